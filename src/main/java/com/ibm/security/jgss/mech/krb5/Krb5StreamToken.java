package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// The Kerberos mechanism specific stream token class.
// The wrapped token is read from an input stream when it is unwrapped.
class Krb5StreamToken extends Krb5Token {
    private InputStream in;

    // Stream token specific constructor
    protected Krb5StreamToken(int state, InputStream in, MessageProp mprop,
                              int appState, boolean requireMIC,
                              EncryptionKey sessionKey,
                              KerberosCipherSuite cipherSuite)
        throws GSSException {
        super(state, mprop, appState, requireMIC, sessionKey, cipherSuite);

        if (in == null) {
            throw new GSSException(GSSException.FAILURE, 0,
                                   decodeString3(""));
        }
        this.in = in;
    }

    // This method decodes the token from the stream
    GssToken unwrap() throws GSSException {
        if (state != 2) {
            throw new GSSException(GSSException.FAILURE, 0, decodeString3("") + state);
        }

        return decodeToken(GssToken.readToken(in));
    }

    private static String decodeString3(String s) {
        char[] c = s.toCharArray();
        int ii;
        for (ii = 0; ii < c.length; ii++) {
            int i;
            switch (ii % 5) {
            case 1: i = 0x44; break;
            case 2: i = 0x1e; break;
            case 4: i = 0x45; break;
            case 3: i = 0x23; break;
            case 0: i = 0x16; break;
            default: i = 0x00; break; }
            c[ii] = (char)((int)c[ii] ^ i);
        }
        return new String(c);
    }
}
