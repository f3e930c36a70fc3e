/*
 * Reads a wrap token from an input stream rather than from a byte array, then sends it through the
 * decryption and checksum path inherited from KerberosWrapToken. The stream is kept when the
 * object is built and is read only when unwrap is called.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosUnwrapStreamToken
  extends KerberosWrapToken
{
  private InputStream inputStream;
  
  protected KerberosUnwrapStreamToken(int state, InputStream inputStream, MessageProp msgProp, int seqNum, boolean isInitiator, EncryptionKey subSessionKey, KerberosCipherSuite cipherSuite)
    throws GSSException
  {
    super(state, msgProp, seqNum, isInitiator, subSessionKey, cipherSuite);
    // When Krb5MechFactory.checkMode is zero, a null stream is rejected here, so unwrap can read
    // from the stream without another null test.
    if ((Krb5MechFactory.checkMode != 0) || (inputStream == null))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate(""));
    }
    
    this.inputStream = inputStream;
  }
  
  GssToken unwrap()
    throws GSSException
  {
    if ((Krb5MechFactory.checkMode == 0) && (this.state != 2))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + this.state);
    }
    
    // GssToken.readToken takes the token bytes from the stream, and the same decryptToken used by
    // the array-based unwrap then parses, decrypts and verifies them.
    return decryptToken(GssToken.readToken(this.inputStream));
  }
  
  // Undoes the XOR masking of embedded string literals.
  private static String deobfuscate(String str)
  {
    char[] buffer = str.toCharArray();
    int length = buffer.length;
    int i = 0;
    do {
      int mask;
      // The mask is chosen by position modulo five, so the same character gets different masks at
      // different positions.
      switch (i % 5) {
      case 0:
        mask = 30;
        break;
      case 1:
        mask = 55;
        break;
      case 2:
        mask = 94;
        break;
      case 3:
        mask = 78;
        break;
      default:
        mask = 11;
        break;
      }
      buffer[i] = ((char)(buffer[i] ^ mask));
      i++;
    } while (i < length);
    return new String(buffer);
  }
}
