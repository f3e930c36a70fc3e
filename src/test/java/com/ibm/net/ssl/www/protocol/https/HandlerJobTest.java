/*
 * Opens an https URL through Handler twice, once directly and once through a proxy, against local
 * server sockets that never answer. getInputStream is expected to fail with
 * ArrayIndexOutOfBoundsException on a path through HttpsClient.createSocket. The class of the top
 * stack frame shows which of the two routes was taken.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;

import org.junit.jupiter.api.Test;

/** The job: open an https: URL through the handler, directly and through a proxy. */
class HandlerJobTest {

    // Where HttpsClient stops: the first frame of the failure, and that HttpsClient made the call.
    private static String stopOf(URLConnection c) {
        Throwable t = assertThrows(ArrayIndexOutOfBoundsException.class, c::getInputStream);
        boolean viaClient = false;
        // The whole stack is scanned because createSocket may lie several frames below the frame
        // that failed.
        for (StackTraceElement e : t.getStackTrace())
            viaClient |= e.getClassName().equals(HttpsClient.class.getName()) && e.getMethodName().equals("createSocket");
        assertTrue(viaClient, "the request reaches HttpsClient.createSocket");
        return t.getStackTrace()[0].getClassName();
    }

    @Test
    void openUrlStopsOnHiddenPropertyNames() throws Exception {
        // Port 0 lets the system choose free ports, and try-with-resources closes both sockets.
        try (ServerSocket server = new ServerSocket(0); ServerSocket proxy = new ServerSocket(0)) {
            URLConnection direct = new URL(null, "https://localhost:" + server.getLocalPort() + "/", new Handler()).openConnection();
            assertInstanceOf(com.ibm.net.ssl.HttpsURLConnection.class, direct);
            assertEquals(ProxyHostAction.class.getName(), stopOf(direct));

            // A Handler given a host and port routes through the proxy, so the failure moves from
            // ProxyHostAction to NonProxyHostsAction.
            URLConnection proxied = new URL(null, "https://localhost:" + server.getLocalPort() + "/",
                    new Handler("localhost", proxy.getLocalPort())).openConnection();
            assertEquals(NonProxyHostsAction.class.getName(), stopOf(proxied));
        }
    }
}
