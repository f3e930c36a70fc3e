/*
 * Checks this code's Kerberos encodings against Kerby, which acts as the reading side. KDCOptions
 * and PAData are encoded here and decoded into Kerby types with KrbCodec. A Kerby-built AS-REQ is
 * carried to a LocalKdc by UDPClient, and the reply is decoded by Kerby. Only the third test
 * touches the network, and try-with-resources stops its KDC even when an assertion fails.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.kerby.kerberos.kerb.type.kdc.AsRep;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOption;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOptions;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parts of the KDC exchanges that run without a realm name: the options
 * Kinit sets and the PA-TGS-REQ wrapping, as a KDC (Kerby) reads them, and the
 * UDP transport to the KDC.
 */
class KdcExchangeTest {

    @Test
    void kdcReadsTheOptionsKinitSets() throws Exception {
        // The bit numbers in KDCOptions and Kerby's KdcOption must line up, or a set flag would
        // read back under a neighbouring name.
        KDCOptions opt = new KDCOptions();
        opt.set(KDCOptions.FORWARDABLE, true);
        opt.set(KDCOptions.PROXIABLE, true);
        KdcOptions read = KrbCodec.decode(opt.asn1Encode(), KdcOptions.class);
        assertTrue(read.isFlagSet(KdcOption.FORWARDABLE));
        assertTrue(read.isFlagSet(KdcOption.PROXIABLE));
        // FORWARDED and PROXY are checked as unset, so a flag that lands on the wrong bit makes
        // the test fail instead of pass.
        assertFalse(read.isFlagSet(KdcOption.FORWARDED));
        assertFalse(read.isFlagSet(KdcOption.PROXY));
    }

    @Test
    void kdcReadsTheTgsPreauthenticationData() throws Exception {
        // The first byte is the [APPLICATION 14] AP-REQ tag. The rest only has to come back byte
        // for byte, because PA-DATA carries its value as an opaque OCTET STRING.
        byte[] apReq = {0x6e, 0x03, 0x30, 0x01, 0x00};
        // Padata type 1 is the type Kerby calls TGS_REQ.
        PaDataEntry read = KrbCodec.decode(new PAData(1, apReq).asn1Encode(), PaDataEntry.class);
        assertEquals(PaDataType.TGS_REQ, read.getPaDataType());
        assertArrayEquals(apReq, read.getPaDataValue());
    }

    @Test
    void udpClientCarriesAnAsExchange(@TempDir File dir) throws Exception {
        try (LocalKdc kdc = new LocalKdc(dir)) {
            KdcReqBody body = new KdcReqBody();
            body.setKdcOptions(new KdcOptions());
            body.setCname(new PrincipalName("alice", NameType.NT_PRINCIPAL));
            body.setRealm(LocalKdc.REALM);
            body.setSname(new PrincipalName("krbtgt/" + LocalKdc.REALM, NameType.NT_SRV_INST));
            // The end time is one hour (3600000 ms) after now.
            body.setTill(new KerberosTime(System.currentTimeMillis() + 3600000L));
            body.setNonce(4711);
            // The only etype offered is one that LocalKdc configures. That KDC does not require
            // pre-authentication, so this bare request can be answered with an AS-REP.
            body.setEtypes(Collections.singletonList(EncryptionType.DES3_CBC_SHA1_KD));
            AsReq req = new AsReq();
            req.setReqBody(body);

            UDPClient udp = new UDPClient("127.0.0.1", kdc.port, 10000);
            udp.send(KrbCodec.encode(req));
            KrbMessage rep = KrbCodec.decodeMessage(ByteBuffer.wrap(udp.receive()));
            // The reply's class name is the failure message, so a KRB-ERROR shows what came back
            // in place of an AS-REP.
            assertTrue(rep instanceof AsRep, rep.getClass().getName());
            assertEquals("alice", ((AsRep) rep).getCname().getName());
            assertEquals("127.0.0.1", udp.getInetAddress().getHostAddress());
        }
    }
}
