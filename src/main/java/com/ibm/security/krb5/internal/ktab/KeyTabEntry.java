package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.UnsupportedEncodingException;

/**
 * One key of a key table: service principal, timestamp, key version, key type and key.
 */
public class KeyTabEntry implements KeyTabFormat {

    PrincipalName service;
    Realm realm;
    KerberosTime timestamp;
    int keyVersion;
    int keyType;
    byte[] keyBytes;

    public KeyTabEntry(PrincipalName new_service, Realm new_realm, KerberosTime new_time,
                       int new_keyVersion, int new_keyType, byte[] new_keyBytes) {
        service = new_service;
        realm = new_realm;
        timestamp = new_time;
        keyVersion = new_keyVersion;
        keyType = new_keyType;
        // A null key stays null. getKey and entryLength then have no key bytes to use.
        if (new_keyBytes != null) {
            keyBytes = new_keyBytes.clone();
        }
    }

    public PrincipalName getService() {
        return service;
    }

    public EncryptionKey getKey() {
        return new EncryptionKey(keyBytes, keyType, Integer.valueOf(keyVersion));
    }

    public int getKeyType() {
        return keyType;
    }

    /** The length of the entry as written after its 32-bit length field (version 0x0502). */
    public int entryLength() {
        // Each name component takes a 2-byte length followed by its UTF-8 bytes.
        int totalPrincipalLength = 0;
        String[] names = service.getNameStrings();
        for (int i = 0; i < names.length; i++) {
            totalPrincipalLength += 2 + utf8Length(names[i]);
        }
        int realmLen = utf8Length(realm.toString());
        // components, realm, name type, timestamp, kvno, key type, key
        return 2 + 2 + realmLen + totalPrincipalLength + 4 + 4 + 1 + 2 + 2 + keyBytes.length;
    }

    /**
     * Lengths are counted in UTF-8 bytes, not chars, so non-ASCII names are sized as they are
     * written.
     */
    private static int utf8Length(String s) {
        try {
            return s.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return s.getBytes().length;
        }
    }
}
