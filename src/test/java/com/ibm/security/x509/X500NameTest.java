package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X500NameTest {

    private static byte[] encoding(X500Name name) throws Exception {
        DerOutputStream out = new DerOutputStream();
        name.encode(out);
        return out.toByteArray();
    }

    @Test
    void readsStringAndDerFormsAlike() throws Exception {
        X500Principal p = new X500Principal("CN=Duke\\, Jr., OU=Dev+O=Acme, C=US, EMAILADDRESS=duke@example.com");
        X500Name fromDer = new X500Name(p.getEncoded());
        assertEquals("Duke, Jr.", fromDer.getCommonName());
        assertEquals("duke@example.com", fromDer.getEmail());

        X500Name fromString = new X500Name(fromDer.getName());
        assertEquals(fromDer, fromString);
        assertEquals(fromDer.hashCode(), fromString.hashCode());
        assertArrayEquals(p.getEncoded(), encoding(fromDer));
        assertEquals(p, new X500Principal(encoding(fromString)));

        // PrintableString values compare ignoring case and repeated spaces; other attributes differ
        assertEquals(new X500Name("CN=Test  User, C=US"), new X500Name("cn=test user,c=us"));
        assertNotEquals(new X500Name("CN=Test User, C=US"), new X500Name("CN=Test User, C=DE"));
        assertThrows(java.io.IOException.class, () -> new X500Name("XYZ=1"));
    }

    @Test
    void findsGeneralNamesByForm() throws Exception {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 6), "http://ca.example/crl".getBytes("US-ASCII"));
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 1), "duke@example.com".getBytes("US-ASCII"));
        DerOutputStream dir = new DerOutputStream();
        new X500Name("CN=CRL Issuer, C=US").encode(dir);
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), dir);
        DerOutputStream names = new DerOutputStream();
        names.write(DerValue.tag_Sequence, seq);
        DerOutputStream extensionValue = new DerOutputStream();
        extensionValue.putOctetString(names.toByteArray());

        GeneralNames gnames = new GeneralNames(new DerValue(extensionValue.toByteArray()));
        assertEquals("duke@example.com", gnames.getGeneralName(GeneralNameInterface.NAME_RFC822).toString());
        assertEquals("http://ca.example/crl", gnames.getGeneralName(GeneralNameInterface.NAME_URI).toString());
        GeneralName dn = gnames.getGeneralName(GeneralNameInterface.NAME_DIRECTORY);
        assertEquals(new X500Name("CN=CRL Issuer, C=US"), new X500Name(dn.toString()));
        DerOutputStream encoded = new DerOutputStream();
        dn.encode(encoded);
        assertArrayEquals(dir.toByteArray(), new DerValue(encoded.toByteArray()).getDataBytes());
        assertNull(gnames.getGeneralName(GeneralNameInterface.NAME_DNS));
        assertThrows(GeneralNamesException.class, () -> gnames.getGeneralName(9));
    }
}
