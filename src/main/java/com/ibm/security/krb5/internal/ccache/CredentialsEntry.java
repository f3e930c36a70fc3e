package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * This class encapsulates all the information held in a single entry in the
 * credentials cache.
 */
public class CredentialsEntry {
    PrincipalName client;
    PrincipalName server;
    EncryptionKey sessionKey;
    KerberosTime authTime;
    private boolean checkFlag;
    /**
     * Start time is optional, so may also be null.
     */
    KerberosTime startTime;
    KerberosTime endTime;
    /**
     * Renew till is optional, so may also be null.
     */
    KerberosTime renewTill;
    /**
     * The clients address - this is not always present, so may be null.
     */
    HostAddresses addresses;
    /**
     * The authorisation data may be null.
     */
    AuthorizationData authzData;
    /**
     * Whether a second ticket is held.
     */
    public boolean skey;
    TicketFlags ticketFlags;
    Ticket ticket;
    Ticket secondTicket;
    Realm clientRealm;
    Realm serverRealm;
    /**
     * Constructor, does a deep copy of all information into an entry.
     */
    public CredentialsEntry(PrincipalName client, PrincipalName server,
            EncryptionKey sessionKey, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, boolean skey, TicketFlags flags,
            HostAddresses addresses, AuthorizationData authzData,
            Ticket ticket, Ticket secondTicket) {
        checkFlag = Boolean.getBoolean(decodeString(""));
        this.client = (PrincipalName) client.clone();
        if (client.getRealm() != null) {
            clientRealm = (Realm) client.getRealm().clone();
        }
        this.server = (PrincipalName) server.clone();
        if (server.getRealm() != null) {
            serverRealm = (Realm) server.getRealm().clone();
        }
        this.sessionKey = (EncryptionKey) sessionKey.clone();

        this.authTime = (KerberosTime) authTime.clone();
        if (startTime != null)
            this.startTime = (KerberosTime) startTime.clone();
        this.endTime = (KerberosTime) endTime.clone();
        if (renewTill != null)
            this.renewTill = (KerberosTime) renewTill.clone();
        if (addresses != null)
            this.addresses = (HostAddresses) addresses.clone();
        if (authzData != null) {
            this.authzData = (AuthorizationData) authzData.clone();
        }
        this.skey = skey;
        this.ticketFlags = (TicketFlags) flags.clone();
        this.ticket = (Ticket) ticket.clone();
        if (secondTicket != null)
            this.secondTicket = (Ticket) secondTicket.clone();
    }

    /**
     * Creates an entry from a KDC reply, a second ticket and authorization
     * data.
     */
    public CredentialsEntry(KDCRep credInfo, Ticket serverTicket,
            AuthorizationData authzData, boolean skey) {
        checkFlag = Boolean.getBoolean(decodeString(""));
        if (credInfo.encKDCRepPart == null)
            return;
        this.clientRealm = (Realm) credInfo.crealm.clone();

        this.client = (PrincipalName) credInfo.cname.clone();
        this.ticket = (Ticket) credInfo.ticket.clone();
        this.sessionKey = (EncryptionKey) credInfo.encKDCRepPart.key.clone();
        this.ticketFlags = (TicketFlags) credInfo.encKDCRepPart.flags.clone();
        this.authTime = (KerberosTime) credInfo.encKDCRepPart.authtime.clone();
        if (credInfo.encKDCRepPart.starttime != null)
            this.startTime = (KerberosTime) credInfo.encKDCRepPart.starttime.clone();
        this.endTime = (KerberosTime) credInfo.encKDCRepPart.endtime.clone();
        if (credInfo.encKDCRepPart.renewTill != null)
            this.renewTill = (KerberosTime) credInfo.encKDCRepPart.renewTill
                    .clone();
        this.serverRealm = (Realm) credInfo.encKDCRepPart.srealm.clone();

        this.server = (PrincipalName) credInfo.encKDCRepPart.sname.clone();
        if (credInfo.encKDCRepPart.caddr != null)
            this.addresses = (HostAddresses) credInfo.encKDCRepPart.caddr.clone();
        if (serverTicket != null)
            this.secondTicket = (Ticket) serverTicket.clone();
        if (authzData != null)
            this.authzData = (AuthorizationData) authzData.clone();
        this.skey = skey;
    }

    /**
     * Creates an entry from a KDC reply.
     */
    public CredentialsEntry(KDCRep credInfo) {
        this(credInfo, null);
    }

    /**
     * Creates an entry from a KDC reply and an optional second ticket.
     */
    public CredentialsEntry(KDCRep credInfo, Ticket serverTicket) {
        checkFlag = Boolean.getBoolean(decodeString(""));
        this.server = (PrincipalName) credInfo.encKDCRepPart.sname.clone();
        this.serverRealm = (Realm) credInfo.encKDCRepPart.srealm.clone();

        try {
            server.setRealm(serverRealm);
        } catch (RealmException e) {
            // the realm is left unset
        }
        this.client = (PrincipalName) credInfo.cname.clone();
        this.clientRealm = (Realm) credInfo.crealm.clone();

        try {
            client.setRealm(clientRealm);
        } catch (RealmException e) {
            // the realm is left unset
        }
        this.sessionKey = (EncryptionKey) credInfo.encKDCRepPart.key.clone();

        this.authTime = (KerberosTime) credInfo.encKDCRepPart.authtime
                .clone();
        if (credInfo.encKDCRepPart.starttime != null)
            this.startTime = (KerberosTime) credInfo.encKDCRepPart.starttime
                    .clone();
        else
            this.startTime = null;
        this.endTime = (KerberosTime) credInfo.encKDCRepPart.endtime.clone();
        if (credInfo.encKDCRepPart.renewTill != null) {
            this.renewTill = (KerberosTime) credInfo.encKDCRepPart.renewTill
                    .clone();
        } else
            this.renewTill = null;
        this.ticketFlags = credInfo.encKDCRepPart.flags;

        if (credInfo.encKDCRepPart.caddr != null)
            this.addresses = (HostAddresses) credInfo.encKDCRepPart.caddr
                    .clone();
        else
            this.addresses = null;

        this.ticket = (Ticket) credInfo.ticket.clone();
        if (serverTicket != null) {
            this.secondTicket = (Ticket) serverTicket.clone();
            this.skey = true;
        } else {
            this.secondTicket = null;
            this.skey = false;
        }
    }

    /**
     * Determines if this entry is still valid.
     */
    public boolean isValid() {
        long time = endTime.getTime();
        long current = System.currentTimeMillis();
        int order = (time < current) ? -1 : (time == current) ? 0 : 1;
        if (order < 0) {
            return false;
        }
        if (startTime != null) {
            time = startTime.getTime();
            current = System.currentTimeMillis();
            order = (time < current) ? -1 : (time == current) ? 0 : 1;
            return order <= 0;
        }
        // Without a start time, the auth time must not lie in the future.
        time = authTime.getTime();
        current = System.currentTimeMillis();
        order = (time < current) ? -1 : (time == current) ? 0 : 1;
        return order <= 0;
    }

    /**
     * Convert to an instance of Credentials.
     */
    public Credentials toCredentials() {
        return new Credentials(ticket, client, server, sessionKey, ticketFlags,
                authTime, startTime, endTime, renewTill, addresses);
    }

    /**
     * Get server principal name, setting the server realm if it has none.
     *
     * @return the server principal name.
     */
    public PrincipalName getServer() throws RealmException {
        if (server.getRealm() == null) {
            server.setRealm(serverRealm);
        }
        return server;
    }

    /**
     * Get authTime.
     *
     * @return the auth time.
     */
    public KerberosTime getAuthTime() {
        return authTime;
    }

    /**
     * Get endTime.
     *
     * @return the end time.
     */
    public KerberosTime getEndTime() {
        return endTime;
    }

    /**
     * get flags
     * @return flags of ticket.
     */
    public TicketFlags getTicketFlags() {
        return ticketFlags;
    }

    /**
     * Get encryption type
     * @return encryption type of the session key
     */
    public int getEType() {
        return sessionKey.getEType();
    }

    /**
     * Get addresses
     * @return the client addresses, may be null
     */
    public HostAddresses getAddresses() {
        return addresses;
    }

    private static String decodeString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, n = ca.length; i < n; i++) {
            char c = ca[i];
            int j = i % 5;
            int k = (j == 0) ? 79 : (j == 1) ? 87 : (j == 2) ? 97 : (j == 3) ? 55 : 52;
            ca[i] = (char) (c ^ k);
        }
        return new String(ca);
    }
}
