package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes credentials cache records to an output stream.
 */
public class CredentialsCacheWriter extends KrbDataOutputStream implements CacheVersions {

    public CredentialsCacheWriter(OutputStream out) {
        super(out);
    }

    public CredentialsCacheWriter(OutputStream out, int version) {
        super(out, version);
    }

    /**
     * Write out the format version followed by the principal.
     */
    public void writePrincipal(PrincipalName princ) throws IOException {
        writeVersion(version);
        // Version 1284 writes an extra zero field before the principal.
        if (version == FILE_VERSION_1284)
            write16(0);
        writePrincipalName(princ);
    }

    /**
     * Write out a principal name and its realm.
     */
    private void writePrincipalName(PrincipalName princ) throws IOException {
        String pname[] = princ.getNameStrings();
        int numPromComps = pname.length;

        if (version != FILE_VERSION_1281) {
            write32(princ.getNameType());
        } else {
            /* version 1281 has no name type and counts the realm as a component */
            numPromComps += 1;
        }
        /* write out the number of name components, then the realm */
        write32(numPromComps);
        writeString(princ.getRealmString());

        for (int i = 0; i < pname.length; i++) {
            writeString(pname[i]);
        }
    }

    /**
     * Write time information from long values. Time is only output in seconds.
     */
    private void writeTimeValues(long[] tm) throws IOException {
        for (int i = 0; i < tm.length; i++) {
            write32((int) (tm[i] / 1000));
        }
    }

    /**
     * Write the auth, start, end and renew-till times of an entry. The
     * getTime() values are in milliseconds; missing optional times are
     * written as 0.
     */
    private void writeTimes(CredentialsEntry cinfo) throws IOException {
        /* authTime, start time,end time,renewtill */
        long[] times = new long[4];

        // Authorisation time is not optional.
        times[0] = cinfo.authTime.getTime();
        times[1] = (cinfo.startTime!=null)? cinfo.startTime.getTime() : 0;
        times[2] = (cinfo.endTime!=null)? cinfo.endTime.getTime() : 0;
        times[3] = (cinfo.renewTill!=null)? cinfo.renewTill.getTime() : 0;

        writeTimeValues(times);
    }

    /**
     * Write out the encryption key.
     */
    private void writeKey(EncryptionKey key) throws IOException {
        int keyType = key.getKeyType();
        write16(keyType);
        // Version 1283 writes the key type twice.
        if (version == FILE_VERSION_1283)
            write16(keyType);
        byte[] bytes = key.getBytes();
        write32(bytes.length);
        write(bytes, 0, bytes.length);
    }

    /**
     * Write out a credential entry.
     */
    public void writeCredential(CredentialsEntry cinfo)
            throws IOException, Asn1Exception {
        writePrincipalName(cinfo.client);
        writePrincipalName(cinfo.server);
        writeKey(cinfo.sessionKey);
        writeTimes(cinfo);
        write8((cinfo.skey == true) ? 1 : 0);
        writeTicketFlags(cinfo.ticketFlags);

        if (cinfo.addresses == null) {
            write32(0);
        } else {
            cinfo.addresses.writeAddrs(this);
        }

        if (cinfo.authzData == null) {
            write32(0);
        } else {
            cinfo.authzData.writeAuth(this);
        }
        writeTicket(cinfo.ticket);
        writeTicket(cinfo.secondTicket);
    }

    /**
     * Write out a ticket, or a zero length if there is none.
     */
    void writeTicket(Ticket ticket) throws IOException, Asn1Exception {
        if (ticket == null) {
            write32(0);
        } else {
            byte[] bytes = ticket.asn1Encode();
            write32(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }

    /**
     * Write out the ticket flags packed into an int.
     */
    void writeTicketFlags(TicketFlags flags) throws IOException {
        int ibuf = 0;
        boolean[] flagsArray = flags.toBooleanArray();

        // Flag n is stored as bit (31 - n).
        if (flagsArray[1])
            ibuf |= FLAG_BIT_30;

        if (flagsArray[2])
            ibuf |= FLAG_BIT_29;

        if (flagsArray[3])
            ibuf |= FLAG_BIT_28;

        if (flagsArray[4])
            ibuf |= FLAG_BIT_27;

        if (flagsArray[5])
            ibuf |= FLAG_BIT_26;

        if (flagsArray[6])
            ibuf |= FLAG_BIT_25;

        if (flagsArray[7])
            ibuf |= FLAG_BIT_24;

        if (flagsArray[8])
            ibuf |= FLAG_BIT_23;

        if (flagsArray[9])
            ibuf |= FLAG_BIT_22;

        if (flagsArray[10])
            ibuf |= FLAG_BIT_21;

        if (flagsArray[11])
            ibuf |= FLAG_BIT_20;

        write32(ibuf);
    }
}
