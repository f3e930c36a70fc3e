package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Each job runs until the first hidden string its code decodes: these tests
 * pin where that is (and so that the patched javax.net.ssl classes are the
 * ones in use).
 */
class JobsTest {

    private static void stopsIn(String where, Executable job) {
        // Walks to the root cause. It must be an ArrayIndexOutOfBoundsException thrown in the
        // named method.
        Throwable t = assertThrows(Throwable.class, job);
        while (t.getCause() != null)
            t = t.getCause();
        StackTraceElement top = t.getStackTrace()[0];
        assertTrue(t instanceof ArrayIndexOutOfBoundsException, t.toString());
        assertEquals(where, top.getClassName() + "." + top.getMethodName());
    }

    @Test
    void installAndGetContext() {
        stopsIn("com.ibm.jsse.IBMJSSEProvider.decodeString", IBMJSSEProvider::install);
        stopsIn("com.ibm.jsse.JSSEProvider.decodeString", JSSEProvider::install);
        stopsIn("javax.net.ssl.SSLContext.decodeText", () -> javax.net.ssl.SSLContext.getInstance("TLS"));
        stopsIn("com.ibm.net.ssl.SSLContext.decodeString", () -> com.ibm.net.ssl.SSLContext.getInstance("TLS"));
    }

    @Test
    void managersFromKeyStore() {
        stopsIn("com.ibm.jsse.PropertyLookupAction.decode", KeyManagerFactoryImpl::new);
        stopsIn("com.ibm.jsse.PropertyLookupAction3.decode", KeyStoreTrustManagerFactory::new);
    }

    @Test
    void socketsStopInTheEngineSetup() {
        stopsIn("com.ibm.sslite.CryptoService.decodeString", SslContextImpl::new);
    }
}
