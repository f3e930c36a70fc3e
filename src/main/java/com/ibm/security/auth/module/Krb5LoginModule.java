/*
 * Gets a ticket-granting ticket for the JAAS login: login turns the options and callback answers
 * into a client principal, sends an AS request signed with a keytab key or the password, and keeps
 * the principal, ticket and any keys in fields. commit and logout hand the subject work to
 * privileged actions; the flags succeeded and committed decide what abort has to undo. clear
 * destroys the credentials and resets every field, so the module can log in again. The static
 * accessors expose the module's state to other classes in this package.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ccache.CredentialsEntry;
import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Date;
import java.util.Map;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS login module for Kerberos: login asks the KDC for a
 * ticket-granting ticket with the user's password (from the callback
 * handler) or with the principal's key from a keytab; commit puts the
 * principal and its ticket (and with storeKey the keytab keys) into
 * the subject, abort and logout take them out again.
 *
 * Options: principal=NAME, useKeyTab=true, keyTab=FILE, storeKey=true.
 */
public class Krb5LoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map options;

    private KerberosPrincipal principal;
    private KerberosTicket credential;
    private KerberosKey[] keys;
    /**
     * Set only at the end of a successful login and reset by clear; commit and abort do nothing
     * while it is false.
     */
    private boolean succeeded = false;
    private boolean committed = false;

    private Debug debug = new Debug();

    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    public boolean login() throws LoginException {
        // Cleared first so that a failed login never leaves an earlier success standing.
        succeeded = false;
        try {
            boolean useKeyTab = "true".equalsIgnoreCase((String) options.get("useKeyTab"));
            String name = (String) options.get("principal");
            char[] password = null;
            // Callbacks are needed unless a keytab is used and the principal option is given.
            if (name == null || !useKeyTab) {
                NameCallback nameCallback = new NameCallback("Kerberos principal: ");
                PasswordCallback passwordCallback =
                    new PasswordCallback("Kerberos password: ", false);
                if (callbackHandler == null)
                    throw new LoginException("no CallbackHandler for the principal and password");
                // A keytab without a principal asks for the name only; no keytab and no principal
                // asks for both; no keytab with a principal asks for the password only.
                callbackHandler.handle(useKeyTab ? new Callback[] { nameCallback }
                                       : name == null ? new Callback[] { nameCallback, passwordCallback }
                                       : new Callback[] { passwordCallback });
                if (name == null)
                    name = nameCallback.getName();
                // In the keytab case the password callback was never handled and its value goes
                // unused.
                password = passwordCallback.getPassword();
                passwordCallback.clearPassword();
            }

            PrincipalName client = new PrincipalName(name);
            // A name without a realm takes the default realm from the Kerberos configuration.
            if (client.getRealm() == null)
                client.setRealm(Config.getInstance().getDefaultRealm());
            String realm = client.getRealmString();
            // The ticket-granting service principal is TGS_DEFAULT_SRV_NAME with the client's
            // realm as its instance, in that same realm.
            PrincipalName tgs = new PrincipalName(
                new String[] { PrincipalName.TGS_DEFAULT_SRV_NAME, realm },
                PrincipalName.KRB_NT_SRV_INST);
            tgs.setRealm(realm);

            KrbAsRep reply;
            EncryptionKey[] tableKeys = null;
            if (useKeyTab) {
                String table = (String) options.get("keyTab");
                // With no keyTab option the default keytab is used.
                KeyTab keyTab = table == null ? KeyTab.getInstance() : KeyTab.getInstance(table);
                tableKeys = keyTab == null ? null : keyTab.getKeys(client);
                if (tableKeys == null || tableKeys.length == 0)
                    throw new LoginException("no key for " + client + " in the keytab");
                // The first keytab key both builds the request and decrypts the reply.
                KrbAsReq request = new KrbAsReq(tableKeys[0], new KDCOptions(), client,
                    tgs, null, null, null, null, null, null);
                request.send(realm);
                reply = request.getReply(tableKeys[0]);
            } else {
                StringBuffer secret = new StringBuffer().append(password);
                KrbAsReq request = new KrbAsReq(secret, new KDCOptions(), client,
                    tgs, null, null, null, null, null, null);
                request.send(realm);
                reply = request.getReply(secret);
            }

            CredentialsEntry entry = reply.setCredentials();
            Credentials creds = entry.toCredentials();
            principal = new KerberosPrincipal(creds.getClient().toString());
            KerberosTime auth = entry.getAuthTime();
            // The ticket has no start time, renew-till time or client addresses; flags and auth
            // time are passed only when the reply has them.
            credential = new KerberosTicket(creds.getTicket().asn1Encode(), principal,
                new KerberosPrincipal(creds.getServer().toString()),
                creds.getSessionKey().getBytes(), creds.getSessionKey().getEType(),
                entry.getTicketFlags() == null ? null : entry.getTicketFlags().toBooleanArray(),
                auth == null ? null : auth.toDate(), null,
                entry.getEndTime().toDate(), null, null);
            // Keys are kept only for a keytab login with storeKey=true; a key without a version
            // number gets 0.
            if (tableKeys != null && "true".equalsIgnoreCase((String) options.get("storeKey"))) {
                keys = new KerberosKey[tableKeys.length];
                for (int i = 0; i < tableKeys.length; i++) {
                    Integer kvno = tableKeys[i].getKeyVersionNumber();
                    keys[i] = new KerberosKey(principal, tableKeys[i].getBytes(),
                        tableKeys[i].getEType(), kvno == null ? 0 : kvno.intValue());
                }
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, "logged in " + principal);
            succeeded = true;
            return true;
        } catch (LoginException e) {
            throw e;
        } catch (KrbException e) {
            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        } catch (Exception e) {
            LoginException le = new LoginException(e.toString());
            le.initCause(e);
            throw le;
        }
    }

    public boolean commit() throws LoginException {
        if (!succeeded)
            return false;
        if (subject.isReadOnly())
            throw new LoginException("the subject is read-only");
        try {
            // A failure inside the privileged action surfaces as a LoginException carrying its
            // text.
            AccessController.doPrivileged(new CommitAction(this));
        } catch (PrivilegedActionException e) {
            throw new LoginException(e.getException().toString());
        }
        committed = true;
        return true;
    }

    public boolean abort() throws LoginException {
        if (!succeeded)
            return false;
        // After a commit the subject has to be cleaned through logout; before it clearing the
        // fields is enough.
        if (committed)
            logout();
        else
            clear();
        return true;
    }

    public boolean logout() throws LoginException {
        if (subject.isReadOnly())
            throw new LoginException("the subject is read-only");
        // The privileged action runs only when a principal is held, and clear follows either way.
        if (principal != null)
            AccessController.doPrivileged(new AbortAction(this));
        clear();
        return true;
    }

    /**
     * A failed destroy is only logged; the fields are reset all the same.
     */
    private void clear() {
        try {
            if (credential != null)
                credential.destroy();
            for (int i = 0; keys != null && i < keys.length; i++)
                keys[i].destroy();
        } catch (DestroyFailedException e) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, e.toString());
        }
        principal = null;
        credential = null;
        keys = null;
        succeeded = false;
        committed = false;
    }

    static Subject getSubject(Krb5LoginModule module) {
        return module.subject;
    }

    static KerberosPrincipal getPrincipal(Krb5LoginModule module) {
        return module.principal;
    }

    static KerberosTicket getCredential(Krb5LoginModule module) {
        return module.credential;
    }

    static KerberosKey[] getKeys(Krb5LoginModule module) {
        return module.keys;
    }

    static Debug getDebug(Krb5LoginModule module) {
        return module.debug;
    }
}
