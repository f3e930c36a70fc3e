/*
 * Holds a list of Kerberos host addresses, built from an array, from a DER SEQUENCE OF, or from
 * the local host's resolved addresses. Each instance keeps its own array, and clone also copies
 * each address. The list can be written out as DER through asn1Encode or in the credentials-cache
 * layout through writeAddrs. parse reads a list from inside an explicit context tag.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.util.KrbDataOutputStream;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * HostAddresses ::= SEQUENCE OF HostAddress  (RFC 4120 5.2.5)
 */
public class HostAddresses implements Cloneable {

    private HostAddress[] addresses = null;

    /**
     * Copies the array but not its elements, so later changes to the caller's array do not reach
     * this list; a null array throws NullPointerException.
     */
    public HostAddresses(HostAddress[] new_addresses) {
        addresses = new HostAddress[new_addresses.length];
        System.arraycopy(new_addresses, 0, addresses, 0, new_addresses.length);
    }

    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        Vector tempAddresses = new Vector();
        // Reads one HostAddress per DER element until the sequence's data is used up; an empty
        // sequence gives a zero-length array.
        while (encoding.getData().available() > 0) {
            tempAddresses.addElement(new HostAddress(encoding.getData().getDerValue()));
        }
        addresses = new HostAddress[tempAddresses.size()];
        tempAddresses.copyInto(addresses);
    }

    public Object clone() {
        // Clones each element as well, so the copy shares no HostAddress objects with this list.
        HostAddress[] copies = new HostAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            copies[i] = (HostAddress) addresses[i].clone();
        }
        return new HostAddresses(copies);
    }

    /** The addresses of this host's name. */
    public static HostAddresses getLocalAddresses() throws IOException {
        String hostname;
        InetAddress[] inetAddresses;
        try {
            // Resolves the local host name and then every address for that name, so a host with
            // several interfaces yields several entries.
            InetAddress localHost = InetAddress.getLocalHost();
            hostname = localHost.getHostName();
            inetAddresses = InetAddress.getAllByName(hostname);
        } catch (UnknownHostException exc) {
            // The UnknownHostException becomes an IOException holding its text, so callers handle
            // only the declared IOException.
            throw new IOException(exc.toString());
        }
        HostAddress[] hAddresses = new HostAddress[inetAddresses.length];
        for (int i = 0; i < inetAddresses.length; i++) {
            hAddresses[i] = new HostAddress(inetAddresses[i]);
        }
        return new HostAddresses(hAddresses);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        // Each address's encoding is appended in order and then wrapped once in the SEQUENCE OF
        // tag; an empty list encodes as an empty sequence.
        for (int i = 0; i < addresses.length; i++) {
            bytes.write(addresses[i].asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_SequenceOf, bytes);
        return temp.toByteArray();
    }

    public static HostAddresses parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // When the field is optional, a tag number other than explicitTag (taken from the low five
        // bits of the next identifier byte) means the field is absent, and null is returned
        // without reading the value.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        // Unwraps the explicit tag and decodes the SEQUENCE OF inside it.
        return new HostAddresses(der.getData().getDerValue());
    }

    /** Writes the count, then type, length and bytes of each address (ccache format). */
    public void writeAddrs(KrbDataOutputStream cos) throws IOException {
        // Example: two addresses write the count 2, then for each address a 16-bit type, a 32-bit
        // length and that many bytes.
        cos.write32(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            cos.write16(addresses[i].addrType);
            cos.write32(addresses[i].address.length);
            cos.write(addresses[i].address, 0, addresses[i].address.length);
        }
    }
}
