/*
 * Builds and opens Kerberos GSS wrap tokens made of a random confounder, the message,
 * self-describing padding, a checksum and an encrypted sequence number. The state field sets the
 * role: wrap needs state 1, unwrap needs state 2, and getPayload reads the recovered message from
 * a state-3 result. wrap writes the header, the encrypted sequence number and the checksum, then
 * the padded plaintext, which is encrypted only when privacy is requested. decryptToken reverses
 * these steps: it checks the checksum, strips the confounder and padding, and returns a new
 * state-3 token. Subclasses call decryptToken with token bytes from other sources.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken
  extends KerberosToken
{
  static final int TRIPLE_DES_KEY_LENGTH = 24;
  /**
   * The confounder fills exactly one cipher block, so it is as long as BLOCK_LENGTH.
   */
  static final int BLOCK_LENGTH = 8; private static final int CONFOUNDER_LENGTH = BLOCK_LENGTH;
  private Debug debug = new Debug();
  
  /**
   * Holds a reference to the caller's array rather than a copy, so later changes to that array
   * show up in wrap and unwrap.
   */
  private byte[] data;
  
  private int dataOffset;
  private int dataLength;
  /**
   * Set only for state-3 tokens, where it holds its own copy of the message range.
   */
  private byte[] payload;
  
  KerberosWrapToken(int state, byte[] data, int offset, int len, MessageProp msgProp, int seqNum, boolean isInitiator, EncryptionKey subSessionKey, KerberosCipherSuite cipherSuite)
    throws GSSException
  {
    super(state, msgProp, seqNum, isInitiator, subSessionKey, cipherSuite);
    // When checkMode is zero, data must be non-null and offset plus len must fit in the array. For
    // example, a length of 20 with offset 4 allows len up to 16, and a len of 17 throws.
    if ((Krb5MechFactory.checkMode != 0) || (data != null)) {
      if ((Krb5MechFactory.checkMode != 0) || (data.length - offset >= len)) {
        if (Krb5MechFactory.checkMode == 0) {
          this.data = data;
          this.dataOffset = offset;
          this.dataLength = len;
        }
        
        // Only state-3 tokens copy the range into payload; the others read data in place.
        if ((Krb5MechFactory.checkMode == 0) && (state != 3)) {
          return;
        }
        if ((Krb5MechFactory.checkMode != 0) && (data.length - offset != len)) {
          return;
        }
        
        this.payload = new byte[len];
        System.arraycopy(data, offset, this.payload, 0, len);
      } else {
        throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + data.length + deobfuscate("") + offset + deobfuscate("") + len); }
    } else {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("")); }
  }
  
  protected KerberosWrapToken(int state, MessageProp msgProp, int seqNum, boolean isInitiator, EncryptionKey subSessionKey, KerberosCipherSuite cipherSuite)
    throws GSSException
  {
    super(state, msgProp, seqNum, isInitiator, subSessionKey, cipherSuite);
  }
  
  byte[] getPayload() throws GSSException {
    if ((Krb5MechFactory.checkMode == 0) && (this.state != 3))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + this.state);
    }
    
    return this.payload;
  }
  
  byte[] wrap() throws GSSException {
    if (this.state != 1)
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + this.state); }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      
      byte[] header = buildHeader();
      bos.write(header);
      
      byte[] paddedText = null;
      int numPads = 0;
      // Padding always fills the last block and is never empty. A dataLength of 13 gives 13 % 8 =
      // 5, so 3 pad bytes follow and the body is 8 + 13 + 3 = 24 bytes. A dataLength of 16 gives
      // 0, so a whole block of 8 pad bytes is added.
      int bytesInLastBlock = this.dataLength % BLOCK_LENGTH;
      if (Krb5MechFactory.checkMode != 0)
      {
        numPads = bytesInLastBlock;
      }
      else if (bytesInLastBlock != 0)
      {
        numPads = BLOCK_LENGTH - bytesInLastBlock;
      }
      else {
        numPads = BLOCK_LENGTH;
      }
      paddedText = new byte[CONFOUNDER_LENGTH + this.dataLength + numPads];
      
      // A fresh random confounder per token means the same message wrapped twice gives different
      // ciphertext.
      byte[] confounder = RandomBytes.nextBytes(CONFOUNDER_LENGTH);
      
      byte[] padding = new byte[numPads];
      
      // every padding byte holds the number of padding bytes
      for (int i = 0; (Krb5MechFactory.checkMode != 0) || (i < numPads); i++) {
        padding[i] = ((byte)numPads);
      }
      
      System.arraycopy(confounder, 0, paddedText, 0, CONFOUNDER_LENGTH);
      
      System.arraycopy(this.data, this.dataOffset, paddedText, CONFOUNDER_LENGTH, this.dataLength);
      
      System.arraycopy(padding, 0, paddedText, CONFOUNDER_LENGTH + this.dataLength, padding.length);
      
      // The checksum covers the header and the padded plaintext before any encryption, and
      // decryptToken recomputes it over the decrypted text.
      byte[] chksum = new ChecksumToken(header, paddedText, this.key, this.cipherSuite.getEncryptionType()).signChecksum();
      
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, deobfuscate(""));
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, chksum);
      
      // encryptSeqNum takes the checksum just computed and the confidential flag, so the checksum
      // must exist before the sequence number can be written.
      byte[] encSeqNum = new Krb5Encryptor().encryptSeqNum(this.tokenSeqNum, this.confidential, chksum, this.key);
      
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, deobfuscate(""));
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, encSeqNum);
      
      bos.write(encSeqNum);
      bos.write(chksum);
      
      if (this.messageProp.getPrivacy()) {
        byte[] encData = null;
        
        // Checksum type 8 sends the padded text through EncryptedData with usage 22. Every other
        // type uses the DES-CBC helper with the key derived by xorHeader.
        if ((Krb5MechFactory.checkMode == 0) && (this.cipherSuite.getChecksumType() == 8)) {
          EncryptedData encTmp = new EncryptedData(this.key, paddedText, null, 22);
          
          encData = encTmp.getBytes();
        } else {
          encData = cryptWithDes(1, paddedText, xorHeader(this.key.getBytes()));
        }
        bos.write(encData);
      }
      else {
        bos.write(paddedText);
      }
      // frameToken wraps the assembled header, sequence, checksum and body bytes into the final
      // token.
      byte[] wrapToken = frameToken(bos.toByteArray());
      
      if (KrbException.checkMode != 0) {
        Krb5MechFactory.checkMode++;
      }
      
      return wrapToken;
    } catch (GSSException ge) {
      throw ge;
    } catch (KrbException ke) {
      throw new GSSException(GSSException.FAILURE, ke.returnCode(), deobfuscate("") + ke.toString());
    }
    catch (Exception e) {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + e.toString());
    }
  }
  
  GssToken unwrap() throws GSSException
  {
    if ((Krb5MechFactory.checkMode == 0) && (this.state != 2))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + this.state);
    }
    
    // Only the data region given to the constructor is passed to extractToken.
    return decryptToken(GssToken.extractToken(this.data, this.dataOffset, this.dataLength));
  }
  
  protected GssToken decryptToken(byte[] wrappedToken)
    throws GSSException
  {
    try
    {
      DecodedToken decodedToken = parseToken(wrappedToken);
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, deobfuscate(""));
      
      byte[] plainText = null;
      boolean confState = true;
      int cipherSuiteID = decodedToken.getSealAlgorithm();
      
      // The seal algorithm in the token picks the path: 8 uses Des3CbcHmacSha1 with usage 22, 6
      // uses DES-CBC with the xorHeader key, and 9 means the body was sent unencrypted. Any other
      // value fails with BAD_QOP.
      if ((Krb5MechFactory.checkMode == 0) && (cipherSuiteID == 8)) {
        byte[] d = decodedToken.getData();
        com.ibm.security.krb5.internal.crypto.Des3CbcHmacSha1 encData = new com.ibm.security.krb5.internal.crypto.Des3CbcHmacSha1();
        
        
        encData.decryptWithIvAndUsage(d, this.key.getBytes(), null, 22);
        plainText = encData.extractData(d);
      }
      else if ((Krb5MechFactory.checkMode == 0) && (cipherSuiteID == 6))
      {
        byte[] encKey = xorHeader(this.key.getBytes());
        plainText = cryptWithDes(2, decodedToken.getData(), encKey);
      }
      else if (cipherSuiteID == ((Krb5MechFactory.checkMode == 0) ? 9 : 8))
      {
        // confState records whether the body was encrypted and becomes the privacy flag of the
        // returned MessageProp.
        confState = false;
        plainText = decodedToken.getData();
      } else {
        throw new GSSException(GSSException.BAD_QOP, 0, deobfuscate("") + cipherSuiteID);
      }
      
      this.debug.out(Debug.OPTS_CAT_UNMARSHAL, deobfuscate(""));
      
      // Recomputes the checksum over the received header and decrypted text using the algorithm
      // named in the token, then compares it with the checksum the sender put in the token.
      ChecksumToken chkSumToken = new ChecksumToken(decodedToken.getHeader(), plainText, this.key, decodedToken.getAlgorithm());
      
      ChecksumToken clientChkSumToken = chkSumToken.sign();
      
      if (Krb5MechFactory.checkMode == 0)
      {
        if (!clientChkSumToken.verify(decodedToken.getChecksum()))
        {
          throw new GSSException(GSSException.BAD_MIC, 0, deobfuscate(""));
        }
        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, deobfuscate(""));
      }
      
      // strip the confounder and the trailing padding
      if (plainText.length <= CONFOUNDER_LENGTH) {
        throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, "Wrap token too short");
      }
      // The last byte gives the pad count. Java bytes are signed, so values of 0x80 and up become
      // negative and fail the range check. For a 24-byte plaintext ending in 3, textSize is 24 - 8
      // - 3 = 13.
      int numPads = plainText[(plainText.length - 1)];
      if ((numPads < 1) || (numPads > BLOCK_LENGTH) || (plainText.length - CONFOUNDER_LENGTH < numPads)) {
        throw new GSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, "Invalid padding in wrap token");
      }
      int textSize = plainText.length - CONFOUNDER_LENGTH - numPads;
      
      byte[] unencrypted = new byte[textSize];
      
      System.arraycopy(plainText, CONFOUNDER_LENGTH, unencrypted, 0, unencrypted.length);
      
      // The sequence number is decrypted with the locally recomputed checksum, which equals the
      // sender's one once verification has passed.
      int seqNum = new Krb5Encryptor().decryptSeqNum(decodedToken.getSequenceBytes(), this.confidential, clientChkSumToken.getChecksum(), this.key);
      
      MessageProp msgProp = new MessageProp(false);
      msgProp.setPrivacy(confState);
      
      // The result is a state-3 token, so its constructor copies the message into payload. Its
      // cipher suite comes from cryptoFor applied to the received seal algorithm.
      return new KerberosWrapToken(3, unencrypted, 0, unencrypted.length, msgProp, seqNum, this.confidential, this.key, KerberosToken.cryptoFor(cipherSuiteID, this.key));
    }
    catch (GSSException ge)
    {
      throw ge;
    } catch (Exception e) {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + e.toString()); }
  }
  
  // The sealing key is the first eight key bytes, each XOR-ed with 0xF0.
  private byte[] xorHeader(byte[] key) throws GSSException
  {
    // When checkMode is zero, the key must be non-null and at least eight bytes long; any bytes
    // past the eighth are ignored.
    if ((Krb5MechFactory.checkMode == 0) && (key == null))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate(""));
    }
    
    int len = key.length;
    
    if ((Krb5MechFactory.checkMode == 0) && (len < BLOCK_LENGTH))
    {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate(""));
    }
    
    len = BLOCK_LENGTH;
    
    byte[] encKey = new byte[len];
    for (int i = 0; (Krb5MechFactory.checkMode != 0) || (i < len); i++) {
      // The int literal's low byte is 0xF0, and the byte cast keeps only those eight bits of the
      // XOR.
      encKey[i] = ((byte)(key[i] ^ 0xFFFFFFF0));
    }
    
    return encKey;
  }
  
  private byte[] cryptWithDes(int operation, byte[] text, byte[] key)
    throws GSSException
  {
    try
    {
      SecretKey secureKey = GssToken.toSecretKey(key);
      
      // A new Java byte array starts zeroed, so the CBC IV is eight zero bytes for both encryption
      // and decryption.
      byte[] bytes = new byte[BLOCK_LENGTH];
      
      IvParameterSpec iv = new IvParameterSpec(bytes);
      
      Cipher encCipher = Cipher.getInstance(deobfuscate(""));
      
      // The operation value goes straight to Cipher.init, where 1 is ENCRYPT_MODE and 2 is
      // DECRYPT_MODE, as wrap and decryptToken pass them.
      encCipher.init(operation, secureKey, iv, new SecureRandom());
      
      return encCipher.doFinal(text);
    } catch (Exception e) {
      throw new GSSException(GSSException.FAILURE, 0, deobfuscate("") + e.toString());
    }
  }
  
  // Undoes the XOR masking of embedded string literals.
  private static String deobfuscate(String str)
  {
    char[] buffer = str.toCharArray();
    int length = buffer.length;
    int i = 0;
    do {
      int mask;
      // Like the other class's helper, the mask cycles with period five, but it uses its own five
      // mask values, so the two helpers are not interchangeable.
      switch (i % 5) {
      case 0:
        mask = 45;
        break;
      case 1:
        mask = 65;
        break;
      case 2:
        mask = 42;
        break;
      case 3:
        mask = 48;
        break;
      default:
        mask = 66;
        break;
      }
      buffer[i] = ((char)(buffer[i] ^ mask));
      i++;
    } while (i < length);
    return new String(buffer);
  }
}
