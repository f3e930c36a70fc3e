/*
 * Reads the MIT credentials cache binary format from a stream, one field at a time. All methods
 * share the stream position, so they must be called in the order the file lays fields out. The
 * stored version changes how principals and keys are read, so readVersion must run before them;
 * until it does, the reader assumes FILE_VERSION_1284. Negative lengths, or data that ends early,
 * fail with IOException.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the MIT credentials cache file format, versions 0x0501 to 0x0504,
 * the counterpart of CredentialsCacheWriter.
 */
public class CCacheReader extends KrbDataInputStream implements CacheVersions {

    /**
     * This is replaced by readVersion, and readPrincipal and readKey branch on it.
     */
    private int version = FILE_VERSION_1284;

    public CCacheReader(InputStream is) {
        super(is);
    }

    /** Reads the file format version; the later fields depend on it. */
    public int readVersion() throws IOException {
        version = super.readVersion();
        return version;
    }

    /**
     * Reads the header of version 0x0504: a 16-bit length, then tags of
     * type, length and data. Tag 1 holds the KDC time offset (seconds, microseconds).
     */
    public CacheHeader readHeader() throws IOException {
        // The header length is an unsigned 16-bit count of bytes; each tag takes 4 bytes of type
        // and length plus its data.
        int length = readInt(2) & 0xffff;
        CacheHeader header = new CacheHeader(0);
        while (length > 0) {
            int tag = readInt(2) & 0xffff;
            int len = readInt(2) & 0xffff;
            // For example, one 8-byte time-offset tag makes a 12-byte header, and the loop ends at
            // 0; a length that overshoots the tags goes negative and also ends the loop.
            length -= 4 + len;
            if (tag == 1 && len == 8) {
                int seconds = readInt(4);
                int micros = readInt(4);
                // Only a tag 1 of exactly 8 bytes is kept, as seconds then microseconds, and a
                // later one replaces an earlier one.
                header = new CacheHeader(0, tag, Integer.valueOf(seconds), Integer.valueOf(micros));
            } else {
                // Other tags, and a tag 1 of another length, are skipped by reading their bytes.
                readBytes(len);
            }
        }
        return header;
    }

    private byte[] readBytes(int len) throws IOException {
        // A negative length, such as a 32-bit field with its high bit set, is rejected before
        // anything is allocated.
        if (len < 0) {
            throw new IOException("Invalid credentials cache: length " + len);
        }
        byte[] bytes = new byte[len];
        int off = 0;
        // read may return fewer bytes than asked for, so the loop goes on until len bytes are
        // filled or the stream ends.
        while (off < len) {
            int n = read(bytes, off, len - off);
            if (n < 0) {
                throw new IOException("Invalid credentials cache: end of data");
            }
            off += n;
        }
        return bytes;
    }

    private String readString() throws IOException {
        // A string is a 32-bit length followed by that many bytes, decoded as UTF-8.
        return new String(readBytes(readInt(4)), "UTF-8");
    }

    /** Reads a principal: name type (not in 0x0501), component count, realm and components. */
    public PrincipalName readPrincipal() throws IOException, RealmException {
        int type = PrincipalName.KRB_NT_PRINCIPAL;
        // Version 0x0501 stores no name type, so the principal keeps KRB_NT_PRINCIPAL.
        if (version != FILE_VERSION_1281) {
            type = readInt(4);
        }
        int count = readInt(4);
        if (version == FILE_VERSION_1281) {
            // In 0x0501 the count includes the realm, so one is taken off; a stored 3 means the
            // realm and two components.
            count--;
        }
        if (count < 0) {
            throw new IOException("Invalid credentials cache: " + count + " name components");
        }
        String realm = readString();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        PrincipalName p = new PrincipalName(names, type);
        p.setRealm(new Realm(realm));
        return p;
    }

    private EncryptionKey readKey() throws IOException {
        int keyType = readInt(2);
        // Version 0x0503 has an extra 16-bit field here, which is read and discarded.
        if (version == FILE_VERSION_1283) {
            readInt(2);
        }
        byte[] bytes = readBytes(readInt(4));
        return new EncryptionKey(bytes, keyType, null);
    }

    private KerberosTime readTime() throws IOException {
        // Times are unsigned 32-bit seconds; the mask keeps 0x80000000 positive, giving
        // 2147483648000 ms. A zero time means unset and gives null.
        long t = readInt(4) & 0xffffffffL;
        return (t == 0) ? null : new KerberosTime(t * 1000L);
    }

    /** Flag n is stored as bit (31 - n), as CredentialsCacheWriter writes it. */
    private TicketFlags readFlags() throws IOException, KrbException {
        int bits = readInt(4);
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            // Flag i comes from bit 31 - i, so flag 0 is the most significant bit; bits 0x40000000
            // set only flags[1].
            flags[i] = (bits & (1 << (31 - i))) != 0;
        }
        return new TicketFlags(flags);
    }

    private HostAddresses readAddresses() throws IOException {
        int count = readInt(4);
        // A zero or negative count means no addresses, which gives null rather than an empty set.
        if (count <= 0) {
            return null;
        }
        HostAddress[] addrs = new HostAddress[count];
        for (int i = 0; i < count; i++) {
            int type = readInt(2);
            addrs[i] = new HostAddress(type, readBytes(readInt(4)));
        }
        return new HostAddresses(addrs);
    }

    private AuthorizationData readAuthorizationData() throws IOException {
        int count = readInt(4);
        // As with addresses, a count that is not positive gives null.
        if (count <= 0) {
            return null;
        }
        AuthorizationDataEntry[] entries = new AuthorizationDataEntry[count];
        for (int i = 0; i < count; i++) {
            int type = readInt(2);
            entries[i] = new AuthorizationDataEntry(type, readBytes(readInt(4)));
        }
        return new AuthorizationData(entries);
    }

    private Ticket readTicket() throws IOException, KrbException {
        byte[] bytes = readBytes(readInt(4));
        // An empty ticket field, as for an absent second ticket, gives null.
        return (bytes.length == 0) ? null : new Ticket(bytes);
    }

    /** Reads one credential entry. */
    public CredentialsEntry readCredential() throws IOException, KrbException {
        // These reads follow the exact field order of a cache entry, so reordering any of them
        // misreads every field after it.
        PrincipalName client = readPrincipal();
        PrincipalName server = readPrincipal();
        EncryptionKey key = readKey();
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        // The session-key flag is a single byte, and any nonzero value counts as true.
        boolean skey = read() != 0;
        TicketFlags flags = readFlags();
        HostAddresses addrs = readAddresses();
        AuthorizationData authz = readAuthorizationData();
        Ticket ticket = readTicket();
        Ticket secondTicket = readTicket();
        // the entry copies its times; missing optional times stand as zero
        return new CredentialsEntry(client, server, key,
                authTime == null ? new KerberosTime(0) : authTime,
                startTime == null ? new KerberosTime(0) : startTime,
                endTime == null ? new KerberosTime(0) : endTime,
                renewTill == null ? new KerberosTime(0) : renewTill,
                skey, flags, addrs, authz, ticket, secondTicket);
    }
}
