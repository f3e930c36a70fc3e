/*
 * Searches the private credentials of the Subject bound to an access control context for a
 * Kerberos ticket, and is run as a privileged action. With no client principal it returns the
 * first KerberosTicket found. Otherwise it returns the first ticket whose server name equals the
 * server principal and whose client name equals the client principal, or null if none match. A
 * context with no Subject fails with NO_CRED. Debug output goes through the owning Krb5Context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

class TicketLookupAction implements PrivilegedExceptionAction {

    private AccessControlContext context;

    private String clientPrincipal;

    private String serverPrincipal;

    /**
     * Used only to reach the debug stream of the context that started the lookup.
     */
    private final Krb5Context owner;

    public TicketLookupAction(Krb5Context owner, AccessControlContext context,
            String clientPrincipal, String serverPrincipal) {
        this.owner = owner;
        this.context = context;
        this.clientPrincipal = clientPrincipal;
        this.serverPrincipal = serverPrincipal;
    }

    /**
     * Returns Object, as PrivilegedExceptionAction requires. Callers receive either a
     * KerberosTicket or null.
     */
    public Object run() throws GSSException {

        Krb5Context.getDebug(owner).out(Debug.OPTS_CAT_CREDENTIAL, decode("") + clientPrincipal +
                decode("") + serverPrincipal);

        Subject caller = Subject.getSubject(context);

        if (caller == null) {

            throw new GSSException(GSSException.NO_CRED, 0, decode(""));
        }

        // Credentials of other types are skipped. Which matching ticket comes first depends on the
        // order of the set's iterator.
        Iterator it = caller.getPrivateCredentials().iterator();

        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof KerberosTicket))
                continue;

            KerberosTicket ticket = (KerberosTicket) o;
            String server = ticket.getServer().getName();
            String client = ticket.getClient().getName();

            // Without a client principal the first ticket found is taken.
            if (clientPrincipal == null) {
                Krb5Context.getDebug(owner).out(Debug.OPTS_CAT_CREDENTIAL, decode("") + client +
                        decode("") + server);

                return ticket;
            }

            // The server name is checked first. If serverPrincipal is null, equals returns false,
            // so no ticket matches.
            if (!server.equals(serverPrincipal))
                continue;

            // Names must match exactly as strings, case included.
            boolean found = client.equals(clientPrincipal);
            if (!found)
                continue;

            Krb5Context.getDebug(owner).out(Debug.OPTS_CAT_CREDENTIAL, decode("") + client +
                    decode("") + server);

            return ticket;
        }
        return null;
    }

    // Reverses the XOR masking applied to the string literals.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the index modulo 5, so index 9 takes the default mask. Each
            // character is XORed on its own.
            switch (i % 5) {
            case 0:
                mask = 12;
                break;
            case 1:
                mask = 30;
                break;
            case 2:
                mask = 62;
                break;
            case 3:
                mask = 110;
                break;
            default:
                mask = 92;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
