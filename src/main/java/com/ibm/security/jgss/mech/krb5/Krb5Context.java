/*
 * Implements a Kerberos credential for the GSS provider layer. A constructor acquires Kerberos
 * credentials for a name and usage, either from privileged lookups of KerberosTicket and
 * KerberosKey objects when subject-only credentials are in force, or through the Credentials class
 * otherwise. It then records a start time and per-role expiry durations derived from the ticket's
 * end time and the requested lifetimes. The lifetime getters later subtract elapsed seconds from
 * those durations, and dispose clears the held state so later lifetime queries fail. Most methods
 * branch on a shared mode flag read from Krb5MechFactory, and the role checks follow the usage
 * constant fixed at construction.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Holds one acquired Credentials object plus timing fields; instances are mutable and disposal is
 * one-way, since nothing resets the disposed flag.
 */
class Krb5Context implements GSSCredentialSpi {
    /**
     * The acquired ticket and, for combined usage, the service keys attached to it; set to null by
     * dispose.
     */
    private Credentials creds = null;
    /**
     * One of the GSSCredential usage constants; stays INITIATE_ONLY until the public constructor
     * assigns the caller's value after the lifetimes are set.
     */
    private int usage = GSSCredential.INITIATE_ONLY;
    /**
     * Both expiry fields are durations in seconds counted from startTime, not absolute times;
     * Integer.MAX_VALUE marks an unlimited lifetime.
     */
    private long acceptExpiry = 0;
    private long initExpiry = 0;
    /**
     * Acquisition time in seconds since the epoch, taken once in a constructor.
     */
    private long startTime = 0;
    private GSSNameSpi name = null;
    private boolean disposed = false;
    private Debug debug = new Debug(null);

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public Provider getProvider() {
        return Krb5MechFactory.getDefaultProvider();
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public void dispose() throws GSSException {
        // Only the flag, name and credentials change; the expiry fields and usage keep their
        // values, so role checks still answer after disposal while the lifetime getters throw
        // UNAVAILABLE.
        this.disposed = true;
        this.name = null;
        this.creds = null;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public GSSNameSpi getName() throws GSSException {
        // Null after dispose, so callers must be ready for a null name.
        return this.name;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public int getInitLifetime() throws GSSException {
        // The shared mode flag selects the regular control flow when it is 0.
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        boolean state = this.disposed;
        if (normalFlow) {
            if (state) {
                // A disposed credential reports no lifetime at all; it fails with UNAVAILABLE
                // instead of returning 0.
                throw new GSSException(GSSException.UNAVAILABLE, 0, decrypt(""));
            }
            state = isInitiatorCredential();
        }
        boolean unlimited;
        if (normalFlow) {
            if (!state) {
                // A credential that cannot initiate has an init lifetime of 0 rather than an
                // error.
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
                return 0;
            }
            unlimited = this.initExpiry == Integer.MAX_VALUE;
        } else {
            unlimited = !state;
        }
        // The unlimited marker is returned unchanged instead of being reduced by elapsed time.
        if (unlimited) {
            return Integer.MAX_VALUE;
        }
        // Remaining seconds are the stored duration minus the time elapsed since startTime; for
        // example startTime 1000, initExpiry 3600 and a clock of 2000 seconds give 1000 + 3600 -
        // 2000 = 2600.
        long remaining = (this.startTime + this.initExpiry) - (System.currentTimeMillis() / 1000L);
        if (!normalFlow) {
            return remaining < 0L ? -1 : remaining == 0L ? 0 : 1;
        }
        // Once the duration has passed the result is clamped to 0, so an expired credential
        // reports 0 rather than a negative count.
        if (remaining < 0L) {
            remaining = 0L;
        }
        return (int) remaining;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public int getAcceptLifetime() throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        boolean state = this.disposed;
        if (normalFlow) {
            if (state) {
                throw new GSSException(GSSException.UNAVAILABLE, 0, decrypt(""));
            }
            state = isAcceptorCredential();
        }
        boolean unlimited;
        if (normalFlow) {
            if (!state) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
                return 0;
            }
            // In the regular flow acceptExpiry is Integer.MAX_VALUE whenever the caller requested
            // 0, so such credentials never count down.
            unlimited = this.acceptExpiry == Integer.MAX_VALUE;
        } else {
            unlimited = !state;
        }
        if (unlimited) {
            return Integer.MAX_VALUE;
        }
        // Same arithmetic as the init lifetime: startTime 1000, acceptExpiry 600 and a clock of
        // 1700 give -100, which the clamp below turns into 0.
        long remaining = (this.startTime + this.acceptExpiry) - (System.currentTimeMillis() / 1000L);
        if (!normalFlow) {
            return remaining < 0L ? -1 : remaining == 0L ? 0 : 1;
        }
        if (remaining < 0L) {
            remaining = 0L;
        }
        return (int) remaining;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public boolean isInitiatorCredential() throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        int currentUsage = this.usage;
        if (normalFlow) {
            // In the regular flow only INITIATE_ONLY and INITIATE_AND_ACCEPT qualify; the value is
            // then forced to 1 so the bit test below yields true.
            if (currentUsage != GSSCredential.INITIATE_ONLY && currentUsage != GSSCredential.INITIATE_AND_ACCEPT) {
                return false;
            }
            currentUsage = 1;
        }
        return (currentUsage & 1) != 0;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public boolean isAcceptorCredential() throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        int currentUsage = this.usage;
        if (normalFlow) {
            // Mirror of the initiator test: ACCEPT_ONLY and INITIATE_AND_ACCEPT qualify.
            if (currentUsage != GSSCredential.ACCEPT_ONLY && currentUsage != GSSCredential.INITIATE_AND_ACCEPT) {
                return false;
            }
            currentUsage = 1;
        }
        return (currentUsage & 1) != 0;
    }

    @Override // com.ibm.security.jgss.spi.GSSCredentialSpi
    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5Oid();
    }

    /**
     * Acquires credentials, derives the name from their client principal, then sets lifetimes; the
     * order matters because initCredentialTimes needs the acquired Credentials and
     * logCredentialState reads usage, which is assigned only after the times succeed.
     */
    public Krb5Context(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage) throws GSSException {
        try {
            this.creds = acquireCreds(name, usage);
            this.name = new Krb5Settings(this.creds.getClient());
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + this.name);
            this.startTime = System.currentTimeMillis() / 1000L;
            initCredentialTimes(usage, initLifetime, acceptLifetime, this.startTime, this.creds);
            this.usage = usage;
            logCredentialState();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt("") + e.toString());
        }
    }

    /**
     * Requests default credentials for the given usage; requested lifetimes of 0 mean the ticket's
     * own lifetime for initiating and an unlimited accept lifetime.
     */
    Krb5Context(int usage) throws GSSException {
        this(null, 0, 0, usage);
    }

    /**
     * Stores the init duration: a request of 0 takes the full ticket lifetime, a positive request
     * is capped by it, and a negative request fails; for example lifetime 3600 with request 600
     * stores 600, and with request 7200 stores 3600.
     */
    private void setInitLifetime(long lifetime, long requested) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + requested + decrypt(""));
        if (normalFlow && requested == 0) {
            this.initExpiry = lifetime;
            return;
        }
        if (requested <= 0) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt(""));
        }
        this.initExpiry = Math.min(lifetime, requested);
    }

    /**
     * Unlike the init side, a positive accept request is stored as given without being capped by
     * the ticket lifetime, and a request of 0 means unlimited; negative requests fail.
     */
    private void setAcceptLifetime(long lifetime, long requested) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + requested + decrypt(""));
        if (normalFlow && requested == 0) {
            this.acceptExpiry = Integer.MAX_VALUE;
            return;
        }
        if (requested <= 0) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt(""));
        }
        this.acceptExpiry = requested;
    }

    /**
     * Derives the ticket lifetime in seconds and hands it to the setter for each role named by
     * usage; both constructors call it, and it is the only place the expiry fields are filled.
     */
    private void initCredentialTimes(int usage, long initLifetime, long acceptLifetime, long now, Credentials credentials) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        if (credentials == null) {
            // Null credentials are reported as NO_CRED, which is how the Credentials-based
            // constructor rejects a null argument.
            throw new GSSException(GSSException.NO_CRED, 0, decrypt(""));
        }
        long lifetime = -1L;
        if (normalFlow && credentials.getEndTime() != null) {
            long endTime = credentials.getEndTime().getTime() / 1000L;
            if (this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + endTime + decrypt("") + new Date(endTime * 1000L));
            }
            // An end time at or before the acquisition time means the ticket already expired.
            if (endTime <= now) {
                throw new GSSException(GSSException.CREDENTIALS_EXPIRED, 0, decrypt(""));
            }
            // Lifetime is measured against a fresh clock reading; an end time of 10000 with a
            // clock of 6400 seconds gives 3600.
            lifetime = endTime - (System.currentTimeMillis() / 1000L);
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + lifetime + decrypt(""));
        } else {
            if (normalFlow) {
                // Credentials without an end time get one day.
                lifetime = 86400L;
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + lifetime + decrypt(""));
        }
        if (normalFlow) {
            // A lifetime that reached 0 between the two clock readings is also treated as expired.
            if (lifetime <= 0) {
                throw new GSSException(GSSException.CREDENTIALS_EXPIRED, 0, decrypt(""));
            }
            // Each single-role usage sets only its own expiry; the other field keeps its default
            // of 0.
            if (usage == GSSCredential.INITIATE_ONLY) {
                setInitLifetime(lifetime, initLifetime);
                return;
            }
            if (usage == GSSCredential.ACCEPT_ONLY) {
                setAcceptLifetime(lifetime, acceptLifetime);
                return;
            }
        }
        // Combined usage sets both expiries from the same lifetime; any usage constant not matched
        // above ends in BAD_STATUS.
        if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            setInitLifetime(lifetime, initLifetime);
            setAcceptLifetime(lifetime, acceptLifetime);
            if (normalFlow) {
                return;
            }
        }
        throw new GSSException(GSSException.BAD_STATUS, 0, decrypt("") + usage);
    }

    /**
     * Package-level access to the held credentials; returns null after dispose.
     */
    Credentials getCredentials() {
        return this.creds;
    }

    /**
     * Chooses the credential source: when subject-only credentials are in force, tickets and keys
     * come from privileged lookups, otherwise from Credentials.acquireCreds and
     * Credentials.getServiceCreds.
     */
    private Credentials acquireCreds(GSSNameSpi name, int usage) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        boolean subjectCredsOnly = GSSManagerImpl.useSubjectCredsOnly();
        if (normalFlow) {
            if (subjectCredsOnly) {
                if (usage == GSSCredential.INITIATE_ONLY) {
                    return fetchTicketCreds(name);
                }
                if (usage == GSSCredential.ACCEPT_ONLY) {
                    return fetchKeyCreds(name);
                }
                if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                    // Combined usage fetches the keys first so the ticket lookup uses the key
                    // credentials' client principal as its name, keeping both halves on one
                    // principal; the service keys are then attached to the ticket credentials so
                    // one object serves both roles.
                    Credentials keyCreds = fetchKeyCreds(name);
                    Credentials ticketCreds = fetchTicketCreds(new Krb5Settings(keyCreds.getClient()));
                    try {
                        ticketCreds.setServiceKeys(keyCreds.getServiceKeys());
                        return ticketCreds;
                    } catch (Exception e) {
                        throw new GSSException(GSSException.FAILURE, 0, e.toString());
                    }
                }
                throw new GSSException(GSSException.FAILURE, 0, decrypt("") + usage);
            }
            if (usage == GSSCredential.INITIATE_ONLY) {
                return acquireNamedCreds(name);
            }
            if (usage == GSSCredential.ACCEPT_ONLY) {
                return acquireServiceCreds(name);
            }
        } else if (subjectCredsOnly) {
            return acquireServiceCreds(name);
        }
        // Any usage outside the three constants ends here with FAILURE.
        if (usage != GSSCredential.INITIATE_AND_ACCEPT) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt("") + usage);
        }
        // Same ordering as the subject path: the service credentials decide which principal's
        // ticket is acquired.
        Credentials serviceCreds = acquireServiceCreds(name);
        Credentials namedCreds = acquireNamedCreds(new Krb5Settings(serviceCreds.getClient()));
        try {
            namedCreds.setServiceKeys(serviceCreds.getServiceKeys());
            return namedCreds;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Acquires initiator credentials: a null name requests default credentials, otherwise
     * credentials for the name's string form.
     */
    private Credentials acquireNamedCreds(GSSNameSpi name) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        String principal = null;
        Credentials credentials;
        try {
            if (normalFlow && name == null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
                credentials = Credentials.acquireDefaultCreds();
            } else {
                principal = name.toString();
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + principal);
                credentials = Credentials.acquireCreds(principal, null);
                if (!normalFlow || credentials != null) {
                    // Credentials whose client differs from the requested principal, compared as
                    // exact strings, are discarded, which turns the mismatch into a NO_CRED
                    // failure below.
                    if (!credentials.getClient().toString().equals(principal)) {
                        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + credentials.getClient().toString());
                        credentials = null;
                    }
                }
            }
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt("") + e.toString());
        }
        if (normalFlow) {
            if (credentials == null) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + (principal == null ? decrypt("") : principal));
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
        }
        return credentials;
    }

    /**
     * Acquires acceptor credentials through Credentials.getServiceCreds; in the regular flow a
     * null name is passed on as a null principal.
     */
    private Credentials acquireServiceCreds(GSSNameSpi name) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        String principal = null;
        String description;
        Credentials credentials;
        try {
            if (!normalFlow || name != null) {
                principal = name.toString();
            }
            description = principal;
            if (normalFlow) {
                description = principal == null ? decrypt("") : decrypt("") + principal;
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + description);
            credentials = Credentials.getServiceCreds(principal, null);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, decrypt("") + e.toString());
        }
        if (normalFlow) {
            if (credentials == null) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + description);
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + description);
        }
        return credentials;
    }

    /**
     * Looks up a KerberosTicket through a privileged action run with the caller's captured
     * context, then copies its fields into a Credentials object.
     */
    private Credentials fetchTicketCreds(GSSNameSpi name) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        Credentials credentials = null;
        String principal = null;
        String serverPrincipal = null;
        if (!normalFlow || name != null) {
            // In the regular flow a non-null name must be a Krb5Settings, because its realm is
            // needed to build the server principal passed to the lookup.
            if (normalFlow && !(name instanceof Krb5Settings)) {
                throw new GSSException(GSSException.FAILURE, 0, decrypt(""));
            }
            principal = name.toString();
            String realm = ((Krb5Settings) name).getRealm();
            // The realm appears twice in the server principal string.
            serverPrincipal = decrypt("") + realm + "" + realm;
        }
        String message = decrypt("");
        if (normalFlow) {
            message = message + (name == null ? decrypt("") : principal);
        }
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, message);
        KerberosTicket kerberosTicket;
        try {
            // The caller's context is captured before entering the privileged block and handed to
            // the action together with both principal strings.
            AccessControlContext context = AccessController.getContext();
            kerberosTicket = (KerberosTicket) AccessController.doPrivileged(new TicketLookupAction(this, context, principal, serverPrincipal));
        } catch (PrivilegedActionException e) {
            // The wrapped exception is cast to GSSException and rethrown, so the action's own
            // major code reaches the caller.
            throw ((GSSException) e.getException());
        }
        if (kerberosTicket != null) {
            try {
                // Every ticket field, including the encoded session key and its type, is copied
                // into the Credentials constructor; a conversion error becomes NO_CRED.
                credentials = new Credentials(kerberosTicket.getEncoded(), kerberosTicket.getClient().getName(), kerberosTicket.getServer().getName(), kerberosTicket.getSessionKey().getEncoded(), kerberosTicket.getSessionKeyType(), kerberosTicket.getFlags(), kerberosTicket.getAuthTime(), kerberosTicket.getStartTime(), kerberosTicket.getEndTime(), kerberosTicket.getRenewTill(), kerberosTicket.getClientAddresses());
            } catch (KrbException e) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + e.toString());
            } catch (Exception e) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + e.toString());
            }
        }
        if (normalFlow) {
            // No ticket found means NO_CRED naming the principal, or a fixed text when none was
            // given.
            if (credentials == null) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + (principal == null ? decrypt("") : principal));
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
        }
        return credentials;
    }

    /**
     * Collects KerberosKey objects through a privileged action and converts them into one
     * Credentials holding all keys under the first key's principal.
     */
    private Credentials fetchKeyCreds(GSSNameSpi name) throws GSSException {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        Credentials credentials = null;
        String principal = null;
        if (!normalFlow || name != null) {
            principal = name.toString();
        }
        String description = principal;
        if (normalFlow) {
            description = principal == null ? decrypt("") : decrypt("") + principal;
        }
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + description);
        KerberosKey[] kerberosKeys;
        try {
            AccessControlContext context = AccessController.getContext();
            kerberosKeys = (KerberosKey[]) AccessController.doPrivileged(new KerberosKeyCollector(this, context, principal));
        } catch (PrivilegedActionException e) {
            throw ((GSSException) e.getException());
        }
        // The loop alternates between a bound check and one conversion step: with two keys it
        // converts index 0, then index 1, and at index 2 builds the Credentials from both
        // converted keys.
        if (!normalFlow || kerberosKeys != null) {
            EncryptionKey[] encryptionKeys = new EncryptionKey[kerberosKeys.length];
            int index = 0;
            boolean checkBound = normalFlow;
            while (true) {
                if (checkBound) {
                    if (index < kerberosKeys.length) {
                        checkBound = false;
                        continue;
                    }
                    if (normalFlow) {
                        try {
                            credentials = new Credentials(kerberosKeys[0].getPrincipal().getName(), encryptionKeys);
                        } catch (KrbException e) {
                            throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + e.toString());
                        }
                        break;
                    }
                } else {
                    // Each key keeps its encoded bytes, key type and version number.
                    encryptionKeys[index] = new EncryptionKey(kerberosKeys[index].getEncoded(), kerberosKeys[index].getKeyType(), new Integer(kerberosKeys[index].getVersionNumber()));
                }
                index++;
                checkBound = true;
            }
        }
        if (normalFlow) {
            // A null result from the collector leaves credentials null and ends in NO_CRED.
            if (credentials == null) {
                throw new GSSException(GSSException.NO_CRED, 0, decrypt("") + principal);
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt(""));
        }
        return credentials;
    }

    /**
     * Wraps already obtained credentials as an initiator-only credential; lifetimes are checked
     * before the field is assigned, so expired or null credentials leave the object unbuilt.
     */
    Krb5Context(Credentials credentials) throws GSSException {
        this.usage = GSSCredential.INITIATE_ONLY;
        this.startTime = System.currentTimeMillis() / 1000L;
        // Requested lifetimes of 0 give an init lifetime equal to the ticket's remaining time.
        initCredentialTimes(this.usage, 0L, 0L, this.startTime, credentials);
        this.creds = credentials;
        this.name = new Krb5Settings(this.creds.getClient());
        logCredentialState();
    }

    /**
     * Builds a description of mechanism, name, usage, start time, lifetimes and client and server
     * principals; any exception, such as UNAVAILABLE from a lifetime getter after dispose or an
     * unknown usage in codeMessage, makes it return null instead of throwing.
     */
    @Override // java.lang.Object
    public String toString() {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        String result;
        try {
            StringBuffer stringBuffer = new StringBuffer(decrypt("") + getMechanism());
            String nameText;
            if (normalFlow && this.name == null) {
                nameText = decrypt("");
            } else {
                nameText = this.name.toString();
            }
            stringBuffer.append(decrypt("") + nameText);
            stringBuffer.append(decrypt("") + codeMessage(this.usage));
            String startText;
            // A start time of 0 means no constructor set it, and a fixed text is shown instead of
            // a date.
            if (normalFlow && this.startTime > 0L) {
                startText = new Date(this.startTime * 1000L).toString();
            } else {
                startText = decrypt("");
            }
            stringBuffer.append(decrypt("") + startText);
            int lifetimeValue = isInitiatorCredential() ? 1 : 0;
            if (normalFlow) {
                if (lifetimeValue != 0) {
                    int initLifetime = getInitLifetime();
                    String initText;
                    // The lifetime is shown as unlimited, as a count, or as a fixed text when it
                    // is 0.
                    if (initLifetime == Integer.MAX_VALUE) {
                        initText = decrypt("");
                    } else if (initLifetime > 0) {
                        initText = initLifetime + decrypt("");
                    } else {
                        initText = decrypt("");
                    }
                    stringBuffer.append(decrypt("") + initText);
                }
                lifetimeValue = isAcceptorCredential() ? 1 : 0;
            }
            if (!normalFlow || lifetimeValue != 0) {
                if (normalFlow) {
                    lifetimeValue = getAcceptLifetime();
                }
                String acceptText;
                if (normalFlow && lifetimeValue == Integer.MAX_VALUE) {
                    acceptText = decrypt("");
                } else if (normalFlow && lifetimeValue > 0) {
                    acceptText = lifetimeValue + decrypt("");
                } else {
                    acceptText = decrypt("");
                }
                stringBuffer.append(decrypt("") + acceptText);
            }
            String principals = decrypt("") + this.creds.getClient() + decrypt("") + this.creds.getServer();
            stringBuffer.append(decrypt("") + principals);
            result = stringBuffer.toString();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Maps each usage constant to its label; any other value fails with FAILURE.
     */
    private static String codeMessage(int usage) throws GSSException {
        switch (usage) {
            case GSSCredential.INITIATE_AND_ACCEPT:
                return decrypt("");
            case GSSCredential.INITIATE_ONLY:
                return decrypt("");
            case GSSCredential.ACCEPT_ONLY:
                return decrypt("");
            default:
                throw new GSSException(GSSException.FAILURE, 0, decrypt("") + usage);
        }
    }

    /**
     * Logs the start time and the expiry for each role the usage covers, and does nothing when
     * credential debugging is off.
     */
    private void logCredentialState() {
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        boolean enabled = this.debug.on(Debug.OPTS_CAT_CREDENTIAL);
        if (normalFlow) {
            if (!enabled) {
                return;
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + this.startTime + decrypt("") + new Date(this.startTime * 1000L).toString());
            if (this.usage == GSSCredential.INITIATE_ONLY) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + formatLifetime(this.initExpiry));
                return;
            }
            if (this.usage == GSSCredential.ACCEPT_ONLY) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + formatLifetime(this.acceptExpiry));
                return;
            }
            if (this.usage != GSSCredential.INITIATE_AND_ACCEPT) {
                return;
            }
            // Combined usage logs the init expiry here and falls through to the accept line below.
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + formatLifetime(this.initExpiry));
        } else if (enabled) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + formatLifetime(this.acceptExpiry));
        }
        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, decrypt("") + formatLifetime(this.acceptExpiry));
    }

    /**
     * Integer.MAX_VALUE gets the unlimited label; any other value is printed as a number followed
     * by fixed text.
     */
    private String formatLifetime(long lifetime) {
        if (lifetime == Integer.MAX_VALUE) {
            return decrypt("");
        }
        return String.valueOf(lifetime) + decrypt("");
    }

    /**
     * Static accessor that exposes an instance's logger to other code in the package.
     */
    static Debug getDebug(Krb5Context credential) {
        return credential.debug;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decrypt(String s) {
        // XOR is its own inverse, so applying the same key sequence twice restores the input; for
        // example position 7 uses key index 7 % 5 = 2, the third value.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
