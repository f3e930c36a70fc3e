/*
 * Reads key table records from a byte stream for KeyTab.loadEntries: readEntryLength gives each
 * record's length, and readEntry parses the body into a KeyTabEntry. The remaining field carries
 * the unread byte count of the current record from readEntry into readString and readTimestamp.
 * They use it to reject component counts and string lengths that cannot fit.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class KeyTabInputStream extends KrbDataInputStream implements KeyTabFormat
{
  boolean debugEnabled = Boolean.getBoolean(decodeString(""));
  /**
   * Bytes left in the current record, reset by each readEntry call and lowered as fields are read.
   */
  int remaining;
  
  public KeyTabInputStream(InputStream stream)
  {
    super(stream);
  }
  
  int readEntryLength()
    throws IOException
  {
    return readInt(4);
  }
  
  KeyTabEntry readEntry(int entryLength, int version)
    throws IOException, RealmException
  {
    remaining = entryLength;
    if (remaining == 0) {
      return null;
    }
    // entries with a negative length are skipped
    if (remaining < 0)
    {
      // For example, a length of -12 skips 12 bytes.
      skip(Math.abs(remaining));
      return null;
    }
    remaining -= 4;
    int componentCount = readInt(2);
    remaining -= 2;
    if (version == KEYTAB_VERSION_1) {
      // Version 1 counts the realm among the components, so one is taken off before the name
      // strings are read.
      componentCount--;
    }
    // Each component needs at least its two-byte length, so a count above the bytes left cannot
    // fit; an entry length of 10 leaves 4 after the deductions, and a count of 5 is rejected.
    if (componentCount < 0 || componentCount > remaining) {
      throw new IOException("Invalid keytab entry");
    }
    // The realm comes before the name components and is applied to the principal once built.
    Realm localRealm = new Realm(readString());
    String[] nameStrings = new String[componentCount];
    for (int i = 0; i < componentCount; i++) {
      nameStrings[i] = readString();
    }
    int nameType = readInt(4);
    remaining -= 4;
    PrincipalName principal = new PrincipalName(nameStrings, nameType);
    principal.setRealm(localRealm);
    KerberosTime timestamp = readTimestamp();
    // The key version is one unsigned byte, 0 to 255.
    int keyVersion = read() & 0xFF;
    int keyType = readInt(2);
    // The key length is a two-byte prefix, and readBytes rejects a negative one.
    byte[] keyBytes = readBytes(readInt(2));
    return new KeyTabEntry(principal, localRealm, timestamp, keyVersion, keyType, keyBytes);
  }
  
  byte[] readBytes(int length)
    throws IOException
  {
    if (length < 0) {
      throw new IOException("Invalid keytab entry");
    }
    byte[] bytes = new byte[length];
    read(bytes, 0, length);
    return bytes;
  }
  
  KerberosTime readTimestamp()
    throws IOException
  {
    remaining -= 4;
    // The stream holds seconds and KerberosTime takes milliseconds; multiplying by 1000L keeps the
    // product in long.
    return new KerberosTime(readInt(4) * 1000L);
  }
  
  String readString()
    throws IOException
  {
    int length = readInt(2);
    remaining -= 2;
    if (length < 0 || length > remaining) {
      throw new IOException("Invalid keytab entry");
    }
    
    byte[] bytes = new byte[length];
    read(bytes, 0, length);
    remaining -= length;
    String str;
    try
    {
      // Bytes are decoded with a named charset, falling back to the platform default when that
      // name is unsupported.
      str = new String(bytes, decodeString(""));
    }
    catch (UnsupportedEncodingException e)
    {
      str = new String(bytes);
    }
    if (this.debugEnabled) {
      System.out.println(decodeString("") + str);
    }
    return str;
  }
  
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
        key = 19;
        break;
      case 1:
        key = 32;
        break;
      case 2:
        key = 56;
        break;
      case 3:
        key = 101;
        break;
      default:
        key = 39;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }
}
