/*
 * Holds a Kerberos key table in memory, loaded from a stream and written back on request. The
 * constructors, or the static getInstance and create factories, connect a KeyTabInputStream, a
 * KeyTabOutputStream or both. loadEntries fills the shared entries vector; lookups scan it,
 * addEntry and deleteEntry edit it, and save writes it out in order. Single-key lookups scan from
 * the end, so later entries win. The static name records the last file opened or created.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.CbcCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.util.Vector;

public class KeyTab
{
  private KeyTabInputStream input = null;
  private KeyTabOutputStream output = null;
  /**
   * Set by loadEntries from the input; the two-stream constructor and getInstance pass it to the
   * output, so a saved file keeps the version it was read with.
   */
  private int keyTabVersion = KeyTabFormat.KEYTAB_VERSION_2;
  /**
   * Entries in file order, followed by any added with addEntry; the same principal can appear more
   * than once.
   */
  private Vector entries = new Vector();
  private boolean debugEnabled = Boolean.getBoolean(decodeString(""));
  
  public KeyTab(InputStream inputStream)
    throws IOException, KrbException
  {
    if (inputStream == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    input = new KeyTabInputStream(inputStream);
    // The whole stream is consumed here, so callers such as getInstance can close it right after
    // construction.
    loadEntries(input);
  }
  
  public KeyTab(InputStream inputStream, OutputStream outputStream)
    throws IOException, KrbException
  {
    this(inputStream);
    if (outputStream == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    // Created after loading so it writes with the version just read from the input.
    output = new KeyTabOutputStream(outputStream, keyTabVersion);
  }
  
  public KeyTab(OutputStream outputStream)
    throws IOException, KrbException
  {
    if (outputStream == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    // With no input, entries stays empty until addEntry is called, and keyTabVersion keeps its
    // default.
    output = new KeyTabOutputStream(outputStream);
  }
  
  private void loadEntries(KeyTabInputStream in)
    throws IOException, RealmException
  {
    keyTabVersion = in.readVersion();
    // Each record is a length prefix followed by its body, and reading stops when the stream
    // reports no more bytes; zero-length and negative-length records come back as null and are
    // dropped.
    while (in.available() > 0)
    {
      int entryLength = in.readEntryLength();
      if (debugEnabled) {
        System.out.println(decodeString("") + entryLength);
      }
      KeyTabEntry entry = in.readEntry(entryLength, keyTabVersion);
      if (entry != null) {
        entries.addElement(entry);
      }
    }
  }
  
  public KeyTabEntry getEntry(PrincipalName name)
  {
    if (entries == null) {
      return null;
    }
    int last = entries.size() - 1;
    // without a name the most recently added entry is returned
    if (name == null) {
      return (KeyTabEntry)entries.elementAt(last);
    }
    // Scanning from the end finds an entry appended by addEntry before an older one for the same
    // principal.
    for (int i = last; i >= 0; i--)
    {
      KeyTabEntry entry = (KeyTabEntry)entries.elementAt(i);
      if (entry.service.match(name)) {
        return entry;
      }
    }
    return null;
  }
  
  public EncryptionKey getKeyOfType(PrincipalName name, int keyType)
  {
    if (entries == null) {
      return null;
    }
    if (name == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    // Newest first, and entries of another key type are passed over; with keys of types 1 and 3
    // for one name, asking for 3 returns that key even if it is older.
    for (int i = entries.size() - 1; i >= 0; i--)
    {
      KeyTabEntry entry = (KeyTabEntry)entries.elementAt(i);
      if (entry.service.match(name) && entry.getKeyType() == keyType) {
        return entry.getKey();
      }
    }
    return null;
  }
  
  public EncryptionKey[] getKeys(PrincipalName name)
  {
    if (entries == null) {
      return null;
    }
    if (name == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    Vector keys = new Vector();
    for (int i = entries.size() - 1; i >= 0; i--)
    {
      KeyTabEntry entry = (KeyTabEntry)entries.elementAt(i);
      if (entry.service.match(name))
      {
        EncryptionKey key = entry.getKey();
        if (key != null) {
          keys.add(key);
        }
      }
    }
    // Callers get null rather than an empty array when nothing matches.
    if (keys.size() == 0) {
      return null;
    }
    return (EncryptionKey[])keys.toArray(new EncryptionKey[0]);
  }
  
  public EncryptionKey getKey(PrincipalName name)
  {
    // Goes through getEntry, so a null name yields the last entry's key.
    KeyTabEntry entry = getEntry(name);
    if (entry == null) {
      return null;
    }
    return entry.getKey();
  }
  
  public boolean containsPrincipal(PrincipalName name)
  {
    if (name == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    // Calls match on the entry's service with the name as argument, the opposite order from
    // indexOfEntry.
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        if (((KeyTabEntry)entries.elementAt(i)).service.match(name)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public void addEntry(PrincipalName name, String password)
    throws KrbCryptoException
  {
    int keyType = EncryptionKey.KEYTYPE_DEFAULT;
    // The key is derived from the password followed by the principal's salt, always with the
    // default key type.
    byte[] keyBytes = CbcCipher.stringToKey(password + name.getSalt());
    
    int index = indexOfEntry(name);
    int keyVersion;
    // a replaced entry passes on its key version, incremented by one
    if (index != -1)
    {
      keyVersion = ((KeyTabEntry)entries.elementAt(index)).keyVersion;
      // Removing and then appending moves the principal to the end, where the backward lookups
      // find it first; e.g. an entry at version 3 is replaced by one at version 4.
      entries.removeElementAt(index);
      keyVersion++;
    }
    else
    {
      keyVersion = 1;
    }
    KeyTabEntry entry = new KeyTabEntry(name, name
      .getRealm(), new KerberosTime(System.currentTimeMillis()), keyVersion, keyType, keyBytes);
    
    entries.addElement(entry);
  }
  
  /**
   * Returns the lowest index whose service the name matches, or -1, so addEntry and deleteEntry
   * act only on the first match and leave later duplicates in place.
   */
  int indexOfEntry(PrincipalName name)
  {
    if (name == null) {
      throw new IllegalArgumentException(decodeString(""));
    }
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        if (name.match(((KeyTabEntry)entries.elementAt(i)).getService())) {
          return i;
        }
      }
    }
    return -1;
  }
  
  public KeyTabEntry[] getEntries()
  {
    if (entries == null) {
      return null;
    }
    // A new array each call; changing it leaves the vector alone, though the entry objects are
    // shared.
    KeyTabEntry[] result = new KeyTabEntry[entries.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (KeyTabEntry)entries.elementAt(i);
    }
    return result;
  }
  
  /**
   * Writes the version header, then every entry in vector order, then flushes; synchronized so two
   * saves on one instance do not interleave bytes. An instance built from an input stream alone
   * has no output and throws here.
   */
  public synchronized void save()
    throws IOException
  {
    if (output == null) {
      throw new IOException(decodeString(""));
    }
    output.writeVersion();
    for (int i = 0; i < entries.size(); i++) {
      output.writeEntry((KeyTabEntry)entries.elementAt(i));
    }
    output.flush();
  }
  
  public void deleteEntry(PrincipalName name)
  {
    int index = indexOfEntry(name);
    if (index != -1) {
      entries.removeElementAt(index);
    }
  }
  
  /**
   * Position i uses the key for i % 5, so positions 0, 5 and 10 share a key, and applying the same
   * XOR twice restores the input.
   */
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int i = 0;
    // XOR each character with a key that repeats every five characters
    do
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 102;
        break;
      case 1:
        key = 40;
        break;
      case 2:
        key = 110;
        break;
      case 3:
        key = 113;
        break;
      default:
        key = 57;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }

  /**
   * Shared by all instances: set by every getInstance and create call, even when the file is
   * missing, and returned by tabName.
   */
  private static String name;

  /** The key table named by default_keytab_name in [libdefaults], else krb5.keytab in the directory that SystemPropertyAction reads. */
  static String defaultTabName()
  {
    String tab = null;
    try {
      tab = com.ibm.security.krb5.internal.Config.getInstance().getDefault("default_keytab_name", "libdefaults");
    } catch (KrbException e) {
      tab = null;
    }
    if (tab == null) {
      return (String) AccessController.doPrivileged(new SystemPropertyAction()) + File.separator + "krb5.keytab";
    }
    // A FILE: prefix is dropped in any letter case, e.g. file:/tmp/a.keytab becomes /tmp/a.keytab.
    if (tab.length() >= 5 && tab.substring(0, 5).equalsIgnoreCase("FILE:")) {
      tab = tab.substring(5);
    }
    return tab;
  }

  public static KeyTab getInstance()
    throws IOException, RealmException
  {
    return getInstance(defaultTabName());
  }

  /** Reads the key table file; null if there is none. It is written again only by save(). */
  public static KeyTab getInstance(final String fileName)
    throws IOException, RealmException
  {
    name = fileName;
    // A missing file yields null rather than an empty table; create starts a new one.
    if (!new File(fileName).exists()) {
      return null;
    }
    FileInputStream in = new FileInputStream(fileName);
    try {
      KeyTab kt = new KeyTab(in);
      // The file is opened for writing only when the first byte arrives, so loading leaves it
      // untouched and the first save replaces its contents.
      kt.output = new KeyTabOutputStream(new OutputStream() {
        private FileOutputStream out;
        public void write(int b) throws IOException {
          if (out == null) {
            out = new FileOutputStream(fileName);
          }
          out.write(b);
        }
        public void flush() throws IOException {
          if (out != null) {
            out.flush();
          }
        }
      }, kt.keyTabVersion);
      return kt;
    } catch (RealmException e) {
      throw e;
    } catch (KrbException e) {
      throw new IOException(e.toString());
    } finally {
      // The constructor has already read every entry, so the input can be closed before returning.
      in.close();
    }
  }

  public static KeyTab create()
    throws IOException, RealmException
  {
    return create(defaultTabName());
  }

  public static KeyTab create(String fileName)
    throws IOException, RealmException
  {
    name = fileName;
    try {
      // Opening the FileOutputStream creates or truncates the file at once, and the table starts
      // with no entries.
      return new KeyTab(new FileOutputStream(fileName));
    } catch (RealmException e) {
      throw e;
    } catch (KrbException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * The file name from the most recent getInstance or create call on any instance, or null if none
   * has run.
   */
  public static String tabName()
  {
    return name;
  }
}
