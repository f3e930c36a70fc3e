package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Test helper: an Apache Kerby KDC on a free port of 127.0.0.1 (UDP and TCP) for the
 * realm {@link #REALM}, with a user principal that has a password and a service
 * principal whose key is exported to a keytab. The KDC does not require pre-authentication and
 * keeps des3-cbc-sha1 and rc4-hmac keys, the types this code's crypto handles.
 */
public final class LocalKdc implements AutoCloseable {
    public static final String REALM = "TEST.LOCAL";
    public static final String USER = "alice@" + REALM;
    public static final String PASSWORD = "alice-pw-1";
    public static final String SERVICE = "host/localhost@" + REALM;

    public final File dir;
    public final File keytab;
    public final int port;
    private final SimpleKdcServer kdc;

    public LocalKdc(File dir) throws Exception {
        this.dir = dir;
        this.keytab = new File(dir, "service.keytab");
        // One port serves both UDP and TCP. freePort checks both can bind.
        this.port = freePort();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(true);
        kdc.setAllowTcp(true);
        kdc.setKdcUdpPort(port);
        kdc.setKdcTcpPort(port);
        // Off so that an AS-REQ without PA data gets an AS-REP.
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, false);
        // Keys only of the two types the code's crypto handles.
        kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "des3-cbc-sha1-kd rc4-hmac");
        kdc.init();
        kdc.start();
        kdc.createPrincipal(USER, PASSWORD);
        kdc.createAndExportPrincipals(keytab, SERVICE);
    }

    @Override
    public void close() throws Exception {
        kdc.stop();
    }

    private static int freePort() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        while (true) {
            // Backlog 1, bound to loopback. The socket closes at the end of the try, so the port
            // is not held afterwards.
            try (ServerSocket s = new ServerSocket(0, 1, lo)) {
                int p = s.getLocalPort();
                // The port must also bind for UDP. If that fails, the loop tries another.
                try (DatagramSocket d = new DatagramSocket(p, lo)) {
                    return p;
                } catch (IOException busy) {
                    // try another
                }
            }
        }
    }
}
