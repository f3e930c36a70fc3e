/*
 * Keeps a Kerberos credentials cache file in memory. The static load and create methods resolve a
 * path and store it in the shared static defaultName. They then either read an existing file, or
 * write a new file holding only the principal and read it back. read fills the version, header,
 * principal, realm and the credentials vector, which addCredential, the lookups and getCredentials
 * then work on in memory; only save writes the vector back to the file. Because defaultName is
 * static, save and destroy act on the path set by the most recent load or create in the process,
 * which need not be the file this instance was read from.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCache
implements CacheVersions {
    /**
     * File format version as read from the file or chosen by writeNew; save writes the file in
     * this version.
     */
    public int version;
    public CacheHeader header;
    public PrincipalName primaryPrincipal;
    public Realm primaryRealm;
    /**
     * Entries in file order after read, with addCredential appending to the end; set to null by
     * destroy.
     */
    private Vector credentials;
    /**
     * Set from a boolean system property; it gates the diagnostic output below.
     */
    private static boolean DEBUG = Boolean.getBoolean(decrypt(""));
    
    /**
     * Loads a credentials cache from the path specified, or from the
     * default path when no path is given. The ccache file must already
     * exist, otherwise null is returned.
     */
    public static FileCredentialsCache
    load(PrincipalName client, String path) {
        FileCredentialsCache cache;
        try {
            cache = new FileCredentialsCache();
            
            if (path == null) {
                defaultName = getDefaultPath();
                // Unlike the other messages, this one is printed whether or not DEBUG is set.
                System.out.println(decrypt("") + defaultName);
            } else
                defaultName = resolvePath(path);
            // A missing file yields null rather than an empty cache; create is the way to make a
            // new file.
            if ((defaultName == null) || !(new File(defaultName)).exists())
                return null;
            if (client != null) {
                // Setting the principal before read makes read reject a file whose principal does
                // not match the client.
                cache.primaryPrincipal = client;
                cache.primaryRealm = client.getRealm();
            }
            cache.read(defaultName);
            return cache;
        } catch (IOException e) {
            System.out.println(e);
        } catch (KrbException e) {
            System.out.println(e);
        }
        return null;
    }
    
    /**
     * Loads from the default cache.
     */
    public static FileCredentialsCache
    loadDefault() {
        return load(null, null);
    }
    
    /**
     * Creates a new cache at the specified path. It will overwrite any
     * existing file.
     */
    static FileCredentialsCache
    create(PrincipalName principal, String path) {
        FileCredentialsCache cache = null;
        try {
            cache = new FileCredentialsCache();
            // resolvePath returns null when neither the file nor its parent directory exists, and
            // then no file is written.
            defaultName = resolvePath(path);
            if (defaultName == null)
                return null;
            else
                cache.writeNew(principal, defaultName);
        } catch (IOException ioe) {
            cache = null;
        } catch (KrbException e) {
            cache = null;
        }
        return cache;
    }
    
    /**
     * Same as create, but at getDefaultPath without resolvePath's check; that path is never null,
     * because its fallback always builds a string.
     */
    static FileCredentialsCache
    createDefault(PrincipalName principal) {
        FileCredentialsCache cache = null;
        try {
            cache = new FileCredentialsCache();
            defaultName = getDefaultPath();
            cache.writeNew(principal, defaultName);
        } catch (IOException ioe) {
            cache = null;
        } catch (KrbException e) {
            cache = null;
        }
        return cache;
    }
    
    private FileCredentialsCache() {}
    
    boolean 
    fileExists(String path) {
        return new File(path).exists();
    }
    
    synchronized void
    writeNew(PrincipalName principal, String path)
    throws IOException, KrbException {
        int version;
        this.primaryPrincipal = principal;
        primaryRealm = principal.getRealm();
        // -1 means no usable setting, covering a missing setting, a parse failure and an
        // out-of-range value alike.
        version = -1;
        try {
            String s = Config.getInstance().getDefault(decrypt(""), decrypt(""));
            if (s != null) {
                version = Integer.parseInt(s);
                // only configured versions 1 to 4 are accepted
                if (version < 1 || version > 4) {
                    if (DEBUG) {
                        System.out.println(decrypt("") + version);
                    }
                    version = -1;
                }
            }
        } catch (Exception e) {
            // Any exception while reading or parsing the setting, such as a non-numeric value,
            // falls back to the default version.
            version = -1;
        }

        if (version == -1) {
            if (DEBUG) {
                System.out.println(decrypt(""));
            }
            this.version = FILE_VERSION_1283;
        } else {
            if (DEBUG) {
                System.out.println(decrypt("") + version);
            }
            // A configured value of 3 gives 0x500 + 3 = 0x503.
            this.version = 0x500 + version;
        }

        // The new file holds only the version and the principal and replaces any previous content.
        // read then loads it back, so the header, realm and an empty credentials vector are set
        // exactly as for a loaded file.
        CredentialsCacheWriter writer = new CredentialsCacheWriter(new FileOutputStream(path), this.version);
        writer.writePrincipal(principal);
        writer.close();
        read(path);
    }

    
    synchronized void
    read(String path)
    throws IOException, KrbException {
        // The reading order follows the file layout: version, an optional header, the principal,
        // then credentials up to the end of the stream.
        CCacheReader reader = new CCacheReader(new FileInputStream(path));
        version = reader.readVersion();
        if (DEBUG) {
            System.out.println(decrypt("") + Integer.toHexString(version));
        }
        // supported file format versions are 0x501 to 0x504; only 0x504 carries a header
        if (version != FILE_VERSION_1283 && version != FILE_VERSION_1284 && version != FILE_VERSION_1281 && version != FILE_VERSION_1282) {
            throw new IOException(decrypt("") + Integer.toHexString(version));
        }
        if (version == FILE_VERSION_1284) {
            header = reader.readHeader();
        } else {
            header = null;
        }
        PrincipalName cachePrincipal = reader.readPrincipal();
        // A fresh instance adopts the file's principal; an instance seeded by load or writeNew
        // must match it, or the whole read fails.
        if (this.primaryPrincipal == null)
          this.primaryPrincipal = cachePrincipal;
        else if (!this.primaryPrincipal.match(cachePrincipal)) {
            throw new IOException(decrypt(""));
        }
        primaryRealm = this.primaryPrincipal.getRealm();
        // The vector is rebuilt here, so in-memory additions that were never saved are lost.
        credentials = new Vector();
        while (reader.available() > 0)
            credentials.addElement(reader.readCredential());
        reader.close();
    }
    
    public void 
    addCredential(CredentialsEntry c) {
        // Changes only memory; save persists it. Each entry with the same server name parts and
        // realm, compared without case, is removed if it expires no later than c. c is appended if
        // no such entry existed or at least one was removed. Example: an old entry ending at 100
        // and c ending at 200 means the old one is removed and c appended; if the old entry ends
        // at 300, it stays and c is dropped.
        boolean hasServer = false;
        boolean replaced = false;
        if (credentials.isEmpty()) {
            credentials.addElement(c);
        } else {
            for (int i = 0; i < credentials.size(); i++) {
                CredentialsEntry temp = (CredentialsEntry)credentials.elementAt(i);
                boolean serverNameMatch = namesMatch(c.server.getNameStrings(), temp.server.getNameStrings());
                if (serverNameMatch && c.server.getRealmString().equalsIgnoreCase(temp.server.getRealmString())) {
                    hasServer = true;
                    if (c.endTime.getTime() >= temp.endTime.getTime()) 
                    {
                        if (DEBUG) {
                            System.out.println(decrypt(""));
                        }
                        // The i-- keeps the index on the element that shifted into the removed
                        // slot.
                        credentials.removeElementAt(i--);
                        replaced = true;
                    }
                }
            }

            if (!hasServer || replaced) {
                if (DEBUG)
                  System.out.println(decrypt(""));
                credentials.addElement(c);
            }
        }
    }
    
    public PrincipalName
    getPrincipal() {
        return primaryPrincipal;
    }
    
    public synchronized void
    save()
    throws IOException, Asn1Exception {
        // Truncates and rewrites the whole file at the shared defaultName: the principal first,
        // then every entry in vector order.
        CredentialsCacheWriter writer = new CredentialsCacheWriter(new FileOutputStream(defaultName), version);
        writer.writePrincipal(primaryPrincipal);
        CredentialsEntry creds[] = getCredentials();
        // getCredentials returns null for an empty cache, so a cache with no entries is saved as
        // the principal alone.
        if (creds != null) {
            for (int i = 0; i < creds.length; i++)
                writer.writeCredential(creds[i]);
        }

        writer.close();
    }
    
    boolean 
    namesMatch(String name1[], String name2[]) {
        // Names match only when they have the same number of parts and each pair is equal ignoring
        // case, so a one-part name never matches a two-part one.
        if (name1.length != name2.length) {
            return false;
        } else {
            for (int i = 0; i < name1.length; i++) {
                if (!name1[i].equalsIgnoreCase(name2[i]))
                    return false;
            }

            return true;
        }
    }
    
    public CredentialsEntry[] 
    getCredentials() {
        // Returns null rather than an empty array, and every caller here checks for it. The array
        // is a new snapshot, so later additions to the vector do not change an array already
        // returned.
        if (credentials.isEmpty())
            return null;
        CredentialsEntry creds[] = new CredentialsEntry[credentials.size()];
        for (int i = 0; i < creds.length; i++)
            creds[i] = (CredentialsEntry)credentials.elementAt(i);

        return creds;
    }
    
    public CredentialsEntry 
    acquireCredential(LoginOptions options, PrincipalName serverName, Realm serverRealm) {
        // Without options this is a plain lookup by server and realm.
        if (options == null) {
            return findCredential(serverName, serverRealm);
        }
        CredentialsEntry cred[] = getCredentials();
        if (cred == null)
            return null;
        // The first match wins. Unlike addCredential, the realm test here is case-sensitive and
        // the name test uses PrincipalName.match.
        for (int i = 0; i < cred.length; i++) {
            if (serverName.match(cred[i].server)) {
                if (serverRealm.toString().equals(cred[i].serverRealm.toString())) {
                    if (cred[i].ticketFlags.match(options))
                      return cred[i];
                }
            }
        }

        return null;
    }
    
    public CredentialsEntry 
    findCredential(PrincipalName serverName, Realm serverRealm) {
        CredentialsEntry cred[] = getCredentials();
        if (cred == null)
            return null;
        for (int i = 0; i < cred.length; i++) {
            if (serverName.match(cred[i].server)) {
                if (serverRealm.toString().equals(cred[i].serverRealm.toString()))
                    return cred[i];
            }
        }

        return null;
    }
    
    public CredentialsEntry
    getCredentialsEntry() {
        CredentialsEntry cred[] = getCredentials();
        if (cred == null)
            return null;
        // Scans from the end, so the most recently appended entry whose server text starts with
        // the prefix is returned.
        for (int i = cred.length - 1; i >= 0; i--) {
            if (cred[i].server.toString().startsWith(decrypt("")))
                return cred[i];
        }

        return null;
    }
    
    public void 
    destroy() {
        // In-memory state is always cleared; the file is deleted only when the property read
        // through the privileged action is set and starts with the expected prefix.
        credentials = null;
        primaryPrincipal = null;
        primaryRealm = null;
        String str = (String)AccessController.doPrivileged(new SystemPropertyReader(this));
        if (str == null)
            return;
        if (str.startsWith(decrypt(""))) {
            // The file deleted is the one at the shared defaultName, and the result of delete is
            // not checked.
            File file = new File(defaultName);
            if (!file.exists()) {
                return;
            } else {
                file.delete();
                if (DEBUG) {
                    System.out.println(decrypt("") + defaultName);
                    return;
                }
            }
        }
    }
    
    public static String
    getDefaultPath() {
        String ccname = decrypt("");
        // The configured name, read with privileges, is tried first. When a five-character type
        // prefix is present, matched without case, it is stripped and the rest is resolved.
        String name = (String)AccessController.doPrivileged(
                new SystemPropertyFetch()
            );
        if (name != null) {
            // Names shorter than five characters cannot carry the prefix and are resolved as
            // given.
            if (name.length() >= 5) {
                String type = name.substring(0, 5);
                if (type.equalsIgnoreCase(decrypt("")))
                  name = name.substring(5);
                name = resolvePath(name);
            } else {
                name = resolvePath(name);
            }
        }
        // When the name is unset or resolvePath rejects it, the path is built from a directory,
        // the base file name and, when known, a user suffix.
        if (name == null) {
            String uname = (String)AccessController.doPrivileged(
                    new SystemPropertyGetter()
                );
            String dname = (String)AccessController.doPrivileged(
                    new SystemPropertyQuery()
                );
            // A second property supplies the directory when the first is unset.
            if (dname == null)
                dname = (String)AccessController.doPrivileged(
                        new SystemPropertyLookup()
                    );
            StringBuffer dir = new StringBuffer();
            dir.append(dname);
            dir.append(File.separator);
            dir.append(ccname);
            if (uname != null) {
                dir.append("");
                dir.append(uname);
            }
            name = dir.toString();
        }
        if (DEBUG)
          System.out.println(decrypt("") + name);
        return name;
    }
    
    static String
    resolvePath(String path) {
        // A path is accepted if it exists, or if its parent directory exists so that a new file
        // can be made there. For example, a missing /tmp/c under an existing /tmp returns its
        // canonical form, while a path under a missing directory returns null.
        if (path == null)
            return null;
        String canonicalPath = null;
        try {
            canonicalPath = (new File(path)).getCanonicalPath();
            File file = new File(canonicalPath);
            if (file.exists())
                return canonicalPath;
            file = new File((new File(canonicalPath)).getParent());
            if (!file.isDirectory())
                return null;
        } catch (IOException e) {
            // A failure to canonicalize is treated as an unusable path.
            canonicalPath = null;
        }
        return canonicalPath;
    }

    /**
     * Decodes an obfuscated string literal with a repeating five-value XOR key.
     */
    private static String
    decrypt(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // The key cycles with the position modulo 5, so the sixth character uses the same key
            // as the first; applying the function twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
