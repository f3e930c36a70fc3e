/*
 * Writes key table data for KeyTab.save. writeVersion emits the header for the version given at
 * construction, and writeEntry serializes one entry in the layout KeyTabInputStream reads,
 * prefixed by the length the entry reports. Callers write the version first, then each entry.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.internal.util.KrbDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class KeyTabOutputStream extends KrbDataOutputStream implements KeyTabFormat
{
  protected int defaultVersion = KEYTAB_VERSION_2;
  private byte[] buffer;
  private int position;
  private KeyTabEntry currentEntry;
  
  public KeyTabOutputStream(OutputStream stream)
  {
    super(stream);
  }
  
  public KeyTabOutputStream(OutputStream stream, int version)
  {
    super(stream);
    // Sets the version that both writeVersion and writeEntry use.
    this.version = version;
  }
  
  public void writeVersion()
    throws IOException
  {
    writeFileVersion(this.version);
  }
  
  public void writeEntry(KeyTabEntry entry)
    throws IOException
  {
    write32(entry.entryLength());
    String[] nameStrings = entry.service.getNameStrings();
    int count = nameStrings.length;
    if (this.version == KEYTAB_VERSION_1) {
      // Version 1 counts the realm as a component, hence one more, matching the decrement on
      // reading.
      write16(count + 1);
    } else {
      write16(count);
    }
    byte[] realmBytes;
    try
    {
      // The realm and each name component are written as a two-byte length followed by bytes in a
      // named charset, or in the platform default if that name is unsupported.
      realmBytes = entry.service.getRealmString().getBytes(decodeString(""));
    }
    catch (UnsupportedEncodingException e)
    {
      realmBytes = entry.service.getRealmString().getBytes();
    }
    write16(realmBytes.length);
    write(realmBytes);
    for (int i = 0; i < count; i++)
    {
      try
      {
        write16(nameStrings[i].getBytes(decodeString("")).length);
        write(nameStrings[i].getBytes(decodeString("")));
      }
      catch (UnsupportedEncodingException e)
      {
        write16(nameStrings[i].getBytes().length);
        write(nameStrings[i].getBytes());
      }
    }
    // Version 1 records carry no name type.
    if (this.version != KEYTAB_VERSION_1) {
      writeNameType(entry.service.getNameType());
    }
    // Milliseconds become whole seconds, so 1500 ms is written as 1 and the fraction is lost.
    write32((int)(entry.timestamp.getTime() / 1000L));
    write8(entry.keyVersion);
    write16(entry.keyType);
    write16(entry.keyBytes.length);
    write(entry.keyBytes);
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
        key = 50;
        break;
      case 1:
        key = 118;
        break;
      case 2:
        key = 53;
        break;
      case 3:
        key = 58;
        break;
      default:
        key = 79;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }
}
