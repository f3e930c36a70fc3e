/*
 * Loads Kerberos settings once per process into nested tables and answers lookups for defaults,
 * realms, KDCs and encryption types. The constructor reads three properties through privileged
 * actions and requires the realm and KDC properties to be set together. It parses the named file,
 * or /etc/krb5.conf, only if the file exists. load walks the file line by line and keeps a stack
 * of open tables, so values land in the current section or sub-section. Each sub-section is also
 * registered under its own name, so a lookup can reach a realm's settings by the realm name alone.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Kerberos configuration: a krb5.conf file of [sections] holding
 * "name = value" lines and "NAME = { ... }" sub-sections (realms, capaths).
 * The file is the one a system property names, else /etc/krb5.conf; two
 * other properties, when both are set, stand in for the file's realm and KDC.
 * The properties are read through ConfigPropertyAction1, 2 and 3.
 */
public class Config {

    /**
     * Created by the first getInstance call and then shared; if the constructor fails, this stays
     * null and the next call tries again.
     */
    private static Config singleton = null;

    /** section (or sub-section) name -> Hashtable of name -> Vector of values */
    private Hashtable stanzaTable = new Hashtable();

    private String defaultRealm;
    private String defaultKDC;

    private Config() throws KrbException {
        defaultRealm = (String) AccessController.doPrivileged(new ConfigPropertyAction1(this));
        defaultKDC = (String) AccessController.doPrivileged(new ConfigPropertyAction2(this));
        // Exactly one of the two being set is a configuration error; when both are null, the file
        // supplies the realm and the KDC.
        if ((defaultKDC == null && defaultRealm != null) || (defaultRealm == null && defaultKDC != null)) {
            throw new KrbException("The realm and KDC properties must both be set or neither.");
        }
        String fileName = (String) AccessController.doPrivileged(new ConfigPropertyAction3(this));
        if (fileName == null) {
            fileName = "/etc/krb5.conf";
        }
        // A missing file is not an error: the tables stay empty, and lookups fall back to the
        // properties or fail with their own exceptions.
        if (new File(fileName).exists()) {
            try {
                load(fileName);
            } catch (IOException e) {
                // Read failures surface as code 101, "Configuration error".
                throw new KrbException(101, e.toString());
            }
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null) {
            singleton = new Config();
        }
        return singleton;
    }

    private void load(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            Vector path = new Vector();   // open tables, outermost first
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[")) {
                    int end = line.indexOf(']');
                    String name = line.substring(1, end < 0 ? line.length() : end).trim();
                    // A [section] header resets the stack, so any braces left open in the previous
                    // section are discarded.
                    path.removeAllElements();
                    path.addElement(table(name));
                } else if (line.startsWith("}")) {
                    // The section itself is never popped, so a stray } keeps the following lines
                    // in the current section.
                    if (path.size() > 1) {
                        path.removeElementAt(path.size() - 1);
                    }
                } else if (!path.isEmpty()) {
                    // Lines before the first header never reach this point; a line without = is
                    // skipped.
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    Hashtable current = (Hashtable) path.lastElement();
                    if (value.startsWith("{")) {
                        // a sub-section such as a realm is also found by its own name
                        Hashtable sub = table(key);
                        put(current, key, sub);
                        // Pushing the sub-section sends the following lines into it until the
                        // matching }. Because sub-sections are keyed by name alone, two blocks
                        // with the same name in different sections share one table. Example:
                        // EXAMPLE.COM = { opens a table that getDefault("kdc", "EXAMPLE.COM") can
                        // read.
                        path.addElement(sub);
                    } else {
                        // Strips one pair of surrounding double quotes; a value made of a single
                        // quote character is kept as it is.
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        // Repeated names add to a Vector, so a kdc listed twice keeps both values
                        // in file order.
                        put(current, key, value);
                    }
                }
            }
        } finally {
            br.close();
        }
    }

    /**
     * Returns the shared table for the name and creates it on first use; both sections and
     * sub-sections go through here.
     */
    private Hashtable table(String name) {
        Hashtable t = (Hashtable) stanzaTable.get(name);
        if (t == null) {
            t = new Hashtable();
            stanzaTable.put(name, t);
        }
        return t;
    }

    private static void put(Hashtable t, String key, Object value) {
        Vector v = (Vector) t.get(key);
        if (v == null) {
            v = new Vector();
            t.put(key, v);
        }
        v.addElement(value);
    }

    /**
     * The first value of name in the section (a top-level section such as
     * libdefaults, or a sub-section such as a realm); null if there is none.
     */
    public String getDefault(String name, String section) {
        Vector v = getValues(name, section);
        if (v == null) {
            return null;
        }
        // Skips Hashtable entries left by sub-sections, so a name used both for a block and for a
        // value returns the value.
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof String) {
                return (String) o;
            }
        }
        return null;
    }

    private Vector getValues(String name, String section) {
        if (name == null || section == null) {
            return null;
        }
        Hashtable t = (Hashtable) stanzaTable.get(section);
        if (t == null) {
            return null;
        }
        return (Vector) t.get(name);
    }

    /** The value as an int, Integer.MIN_VALUE if it is missing or not a number. */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        try {
            // Example: 0x1F gives 31 and 25 gives 25, while abc or 0xZZ give Integer.MIN_VALUE.
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return Integer.parseInt(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public String getDefaultRealm() throws KrbException {
        // A realm from the property, or one set by resetDefaultRealm, takes precedence over
        // default_realm in libdefaults.
        if (defaultRealm != null) {
            return defaultRealm;
        }
        String realm = getDefault("default_realm", "libdefaults");
        if (realm == null) {
            throw new KrbException(101, "Cannot locate default realm");
        }
        return realm;
    }

    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /** The realm's master_kdc, else its first kdc. */
    public String getMasterKDC(String realm) throws KrbException {
        // The property KDC answers only for the default realm or when no realm is given; other
        // realms still come from the file.
        if (defaultKDC != null && (realm == null || realm.equals(defaultRealm))) {
            return defaultKDC;
        }
        if (realm == null) {
            realm = getDefaultRealm();
        }
        String kdc = getDefault("master_kdc", realm);
        if (kdc == null) {
            kdc = getDefault("kdc", realm);
        }
        if (kdc == null) {
            throw new KrbException(101, "Cannot locate KDC");
        }
        return kdc;
    }

    /**
     * The encryption types listed under enctypes in [libdefaults]; those this
     * package does not know are left out.
     */
    public int[] defaultEtype(String enctypes) throws KrbException {
        String value = getDefault(enctypes, "libdefaults");
        if (value == null) {
            throw new KrbException(101, enctypes + " not set");
        }
        // Tokens are split on spaces and commas; unknown names are dropped, and a repeated type is
        // kept only once, in first-seen order. Example: "des3-hmac-sha1 des-cbc-md5,
        // des3-cbc-sha1" gives the DES3 type followed by DES-CBC-MD5.
        StringTokenizer st = new StringTokenizer(value, " ,");
        Vector ls = new Vector();
        while (st.hasMoreTokens()) {
            int type = getType(st.nextToken());
            if (type != -1 && !ls.contains(Integer.valueOf(type))) {
                ls.addElement(Integer.valueOf(type));
            }
        }
        // A list made only of unknown names fails the same way as a missing list, so a caller such
        // as KrbAsReq.defaultEtypes falls back to its own list.
        if (ls.isEmpty()) {
            throw new KrbException(101, "no supported default etypes for " + enctypes);
        }
        int[] etypes = new int[ls.size()];
        for (int i = 0; i < etypes.length; i++) {
            etypes[i] = ((Integer) ls.elementAt(i)).intValue();
        }
        return etypes;
    }

    /** The number of an encryption or checksum type name (RFC 3961), -1 if unknown. */
    public int getType(String input) {
        if (input == null) {
            return -1;
        }
        // Matching ignores case, and several aliases map to the same encryption type.
        String s = input.toLowerCase();
        if (s.equals("des-cbc-crc")) return EncryptedData.ETYPE_DES_CBC_CRC;
        if (s.equals("des-cbc-md4")) return EncryptedData.ETYPE_DES_CBC_MD4;
        if (s.equals("des-cbc-md5")) return EncryptedData.ETYPE_DES_CBC_MD5;
        if (s.equals("des3-cbc-sha1") || s.equals("des3-hmac-sha1") || s.equals("des3-cbc-sha1-kd")
                || s.equals("des3-cbc-hmac-sha1-kd")) return EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD;
        if (s.equals("arcfour-hmac") || s.equals("arcfour-hmac-md5") || s.equals("rc4-hmac")) return EncryptedData.ETYPE_ARCFOUR_HMAC;
        if (s.equals("arcfour-hmac-exp") || s.equals("rc4-hmac-exp")) return EncryptedData.ETYPE_ARCFOUR_HMAC_EXP;
        // From here on the names are checksum types, and the results are checksum numbers instead
        // of encryption types.
        if (s.equals("crc32")) return 1;
        if (s.equals("rsa-md4")) return 2;
        if (s.equals("rsa-md4-des")) return 3;
        if (s.equals("des-mac")) return 4;
        if (s.equals("des-mac-k")) return 5;
        if (s.equals("rsa-md5")) return 7;
        if (s.equals("rsa-md5-des")) return 8;
        if (s.equals("hmac-sha1-des3-kd")) return 12;
        if (s.equals("hmac-md5-rc4") || s.equals("hmac-md5-arcfour")) return -138;
        return -1;
    }
}
