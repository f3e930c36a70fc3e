/*
 * Builds and parses the Kerberos context-establishment tokens used by the krb5 GSS mechanism. Each
 * token is a two-byte token ID followed by the ASN.1 encoding of an AP-REQ, AP-REP or KRB-ERROR. A
 * token is either built from parts or message objects and serialized by encode, with the state
 * field recording which message it holds, or wrapped around raw bytes and split by decode into a
 * new token that carries the parsed message. When encode has no AP-REQ, it builds one around an
 * authenticator whose checksum bytes come from buildChecksumData, and parseChecksum reads that
 * same layout back. The accessors check state, and sometimes tokenType, before returning the held
 * values.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.ietf.jgss.ChannelBinding;

import org.ietf.jgss.GSSException;

class Krb5ContextToken extends Krb5Token {
    /**
     * Checksum type for the authenticator; encode passes the decimal literal 32771, which is the
     * same value as 0x8003.
     */
    public static final int   gssChecksumType = 0x8003;
    /**
     * Shortest checksum parseChecksum accepts: a 4-byte length, 16 binding bytes and 4 flag bytes
     * make 24, the literal that method checks.
     */
    public static final int        minHeaderLength = 24;
    /**
     * Matches the binding length that buildChecksumData writes first and that parseChecksum
     * requires.
     */
    public static final int tokenIdLength = 16;
    static final byte zeroByte = (byte)0x00;
    /**
     * Token IDs: the first byte selects the message kind and the second byte is zero; encode
     * prepends them and decode compares against them.
     */
    public static final byte[] apReqTokenId = { 0x01, zeroByte };
    public static final byte[] apRepTokenId = { 0x02, zeroByte };
    public static final byte[] krbErrorTokenId = { 0x03, zeroByte };
    /**
     * Number of ID bytes before the ASN.1 body, used both to write and to strip the prefix.
     */
    public static final int tokenIdSize = 2;
    /**
     * State values, also accepted as tokenType; every constructor rejects a tokenType other than
     * 1, 2 or 3.
     */
    static final int typeNone = 0;
    static final int typeRequest = 1;
    static final int typeReply = 2;
    static final int typeError = 3;
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * Caller's buffer and range from the raw-bytes constructor; decode reads only tokenCopy.
     */
    private byte[] rawToken = null;
    private int rawOffset = 0;
    private int rawLength = 0;
    /**
     * Which message the token holds; the raw-bytes constructor leaves it at typeNone, so the
     * getters that check state throw on such a token.
     */
    private int state = typeNone;
    private byte[] spareBytes = null;
    private APOptions apOptions = null;
    private int seqNumber = 0;
    private ChannelBinding channelBindings = null;
    /**
     * Filled by parseChecksum with the 16 binding bytes taken from the checksum.
     */
    private byte[] sequenceBytes = null;
    private int contextFlags = 0;
    private KRBCred krbCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    /**
     * Private copy of the raw range, so later changes to the caller's array do not affect decode.
     */
    private byte[] tokenCopy = null;
    private EncryptionKey sessionKey = null;
    /**
     * Gates encode (must equal typeRequest), decode (must equal typeReply) and the checksum
     * getters (must be 3).
     */
    private int tokenType;
    /**
     * Holds the parts needed to build an AP-REQ later in encode; nothing is encoded here, and
     * state becomes typeRequest whichever valid tokenType is given.
     */
    Krb5ContextToken(int tokenType,
        APOptions apOptions,
        Credentials credentials,
        int seqNumber,
        ChannelBinding channelBindings,
        int contextFlags,
        KRBCred krbCred,
        EncryptionKey sessionKey)  throws GSSException {
        GSSException ex;
        ex = null;
        if(typeRequest == tokenType || typeReply == tokenType || typeError == tokenType) {
            this.tokenType = tokenType;
            state = typeRequest;
            this.apOptions = apOptions;
            this.credentials = credentials;
            this.seqNumber = seqNumber;
            this.channelBindings = channelBindings;
            this.contextFlags = contextFlags;
            this.krbCred = krbCred;
            this.sessionKey = sessionKey;
        }
        else {
            ex = new GSSException (GSSException.FAILURE, 0, xorDecode("") + tokenType);
            throw ex;
        }
    }
    /**
     * Wraps an existing AP-REQ; encode then emits it as is instead of building one.
     */
    Krb5ContextToken(int tokenType, APReq apReq) throws GSSException{
        GSSException ex;
        ex = null;
        if(typeRequest == tokenType || typeReply == tokenType || typeError == tokenType) {
            this.tokenType = tokenType;
            this.apReq = apReq;
            state = typeRequest;
        }
         else{
            ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + tokenType);
            throw ex;
        }
    }
    
    /**
     * Wraps an AP-REP and sets state to typeReply, so encode emits it with apRepTokenId.
     */
    Krb5ContextToken(int tokenType, APRep apRep) throws GSSException  {
    	
        GSSException ex;
        ex = null;
    	
        if(typeRequest == tokenType || typeReply == tokenType || typeError == tokenType) {
            this.tokenType = tokenType;
            this.apRep = apRep;
            state = typeReply;
        }
        else {
            ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + tokenType);
            throw ex;
        }
    }
    /**
     * Wraps a KRB-ERROR and sets state to typeError.
     */
    Krb5ContextToken(int tokenType, KRBError krbError) throws GSSException{
        GSSException ex = null;
        if(typeRequest == tokenType || typeReply == tokenType || typeError == tokenType) {
            this.tokenType = tokenType;
            this.krbError = krbError;
            state = typeError;
        }
        else {
            ex = new GSSException (GSSException.FAILURE, 0, xorDecode("") + tokenType);
            throw ex;
        }
    }
    
    /**
     * Keeps a received token for decode. Only this constructor fills tokenCopy, so decode on a
     * token built any other way fails with a wrapped exception.
     */
    Krb5ContextToken(int tokenType, byte token[], int rawOff, int rawLen) throws GSSException {
        GSSException ex = null;
        if(typeRequest == tokenType || typeReply == tokenType || typeError == tokenType){
            this.tokenType = tokenType;
            rawToken = token;
            rawOffset = rawOff;
            rawLength = rawLen;
            // Copies rawLen bytes from rawOff; a range past the end of the array makes arraycopy
            // throw out of this constructor.
            tokenCopy = new byte[rawLen];
            System.arraycopy(rawToken, rawOffset, tokenCopy, 0, rawLen);
        }
        else
        {
            ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + tokenType);
            throw ex;
        }
    }
    
    /**
     * Returns the token ID followed by the ASN.1 message chosen by state. Example: a 500-byte
     * AP-REQ encoding yields 502 bytes starting 0x01, 0x00.
     */
    byte[] encode()throws GSSException{    
        GSSException ex;
        ex = null;
        if(typeRequest != tokenType)
        {
            ex = new GSSException(GSSException.BAD_STATUS, 0, xorDecode("") + tokenType + xorDecode("") + typeRequest);
            throw ex;
        }
        try{
            byte[] asn1encoded = null;
            byte[] tokenIdBytes = null;
            // With no AP-REQ yet, one is built from the stored credentials. Assigning apReq means
            // a second call re-encodes the same request rather than making a new authenticator.
            if(typeRequest == state){
                tokenIdBytes = Krb5ContextToken.apReqTokenId;
                if(null != apReq) asn1encoded = apReq.asn1Encode();
                else{
                    // The checksum bytes must be ready before the authenticator, which embeds them
                    // as a type-32771 checksum.
                    byte[] checksumData = buildChecksumData();
                    KerberosTime now = new KerberosTime(true);
                    // Uses the current time for both the microseconds and the time field, and
                    // passes sessionKey and seqNumber. The result is kept so getAuthenticator can
                    // return it.
                    authenticator = new Authenticator(credentials.getClient().getRealm(), credentials.getClient(), new Checksum(checksumData, 32771), now.getMicroSeconds(), now, sessionKey, new Integer(seqNumber), null);
                    // The authenticator is encrypted with the ticket's session key from the
                    // credentials, not with the sessionKey field.
                    EncryptionKey apReqKey = credentials.getSessionKey();
                    EncryptedData encAuth = null;
                    if(!EncryptedData.isDesEncType(apReqKey.getEType())) encAuth = new EncryptedData(apReqKey, authenticator.asn1Encode(), 11);
                    else encAuth = new EncryptedData(apReqKey, authenticator.asn1Encode(), 11);
                    // Joins apOptions, the credentials' ticket and the encrypted authenticator.
                    apReq = new APReq(apOptions, credentials.getTicket(), encAuth);
                    asn1encoded = apReq.asn1Encode();
                }
            }
            else if(typeReply == state && null != apRep) { 
            	asn1encoded = apRep.asn1Encode();
            	tokenIdBytes = Krb5ContextToken.apRepTokenId;
            }
			else if(typeError == state && null != krbError) {
				asn1encoded = krbError.asn1Encode();
				tokenIdBytes = Krb5ContextToken.krbErrorTokenId;
			}
			else{
				ex = new GSSException(GSSException.BAD_STATUS, 0, xorDecode("") + state + xorDecode(""));
				throw ex;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(tokenIdBytes, 0, tokenIdSize);
			bos.write(asn1encoded, 0, asn1encoded.length);
			return bos.toByteArray();
		}
		catch (GSSException e) {
			throw e;
		}
		catch (KrbException e) {
			ex = new GSSException(GSSException.FAILURE, e.returnCode(), xorDecode("") + e.toString());
			throw ex;
		}
		catch (Exception e) {
			ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + e.toString());
			throw ex;
		}
	}
    
    /**
     * Splits tokenCopy into its ID and ASN.1 body and returns a new token with tokenType 3 holding
     * the parsed message, whose constructor sets its state.
     */
    Krb5Token decode() throws GSSException{
        GSSException ex = null;
        if(typeReply != tokenType){
            ex = new GSSException(GSSException.BAD_STATUS, 0, xorDecode("") + tokenType +  xorDecode("") + typeReply); 
            throw ex;
        }
        try{
            byte[] idBytes = new byte[tokenIdSize];
            // A token shorter than two bytes makes arraycopy throw, and it reaches the caller as a
            // FAILURE GSSException.
            System.arraycopy(tokenCopy, 0, idBytes, 0, tokenIdSize);
            int asn1len = tokenCopy.length-tokenIdSize;
            byte[] asn1encoded = new byte[asn1len];
            System.arraycopy(tokenCopy, tokenIdSize, asn1encoded, 0, asn1len);
            
            // An AP-REQ result gets state typeRequest and tokenType 3, which is what
            // getContextFlags, getKrbCred and getSequenceBytes require.
            if(Arrays.equals(idBytes, Krb5ContextToken.apReqTokenId))
                return new Krb5ContextToken(3, new APReq(asn1encoded));
            if(Arrays.equals(idBytes, Krb5ContextToken.apRepTokenId))
                return new Krb5ContextToken(3, new APRep(asn1encoded));
            if(Arrays.equals(idBytes, Krb5ContextToken.krbErrorTokenId))
                return new Krb5ContextToken(3, new KRBError(asn1encoded));
            // An ID matching none of the three is reported as DEFECTIVE_TOKEN.
            ex = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, xorDecode("") + (new String(idBytes)));
            throw ex;
        } 
        catch (GSSException e) {
            throw e;
        }
        catch (KrbException e){
            ex = new GSSException(GSSException.FAILURE, e.returnCode(), xorDecode("") + e.toString());
            throw ex;
        } 
        catch (Exception e) {
            ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + e.toString());
            throw ex;
        }
    }

    int getState(){
        return state;
    }
    
    /**
     * Only a token in state typeReply hands out its AP-REP; any other state gives UNAVAILABLE.
     */
    APRep getApRep() throws GSSException{
        GSSException ex = null;
        if(typeReply != state) {
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode(""));
            throw ex;
        } 
        else return apRep;
    }
        
    
    /**
     * Returns the held or encode-built AP-REQ when state is typeRequest.
     */
    APReq getApReq() 
        throws GSSException{
        GSSException ex = null;
        if(typeRequest != state) {
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode(""));
            throw ex;
        } 
        else return apReq;
    }
    
    
    /**
     * Returns the KRB-ERROR only when state is typeError.
     */
    KRBError getKrbError() 
        throws GSSException{
        GSSException ex = null;
        if(typeError != state) {
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode(""));
            throw ex;
        } 
        else return krbError;
    }

    /**
     * Always throws UNAVAILABLE.
     */
    byte[] getUnsupported() 
        throws GSSException{
        throw new GSSException(GSSException.UNAVAILABLE);
    }
        
    // Layout: binding length (16), channel binding bytes, context flags,
    // then optionally the delegation option, credential length and KRB-CRED
    private byte[] buildChecksumData() 
        throws GSSException{
        GSSException ex = null;
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = null;
            
            // The first field is the binding length 16 in the encoding Krb5Token.encodeInt
            // produces.
            byte[] tokenId = Krb5Token.encodeInt(16);
            out.write(tokenId, 0, tokenId.length);
            // Without channel bindings, Krb5ChannelBinding.zeroDigest fills the binding field.
            if(null == channelBindings) 
                data = Krb5ChannelBinding.zeroDigest();
            else{
                // serialize is called on the bindings before computeDigest takes the digest.
                Krb5ChannelBinding krb5Bindings = new Krb5ChannelBinding(channelBindings);
                krb5Bindings.serialize();
                data = krb5Bindings.computeDigest();
            }
            out.write(data, 0, data.length);
            data = Krb5Token.encodeInt(contextFlags);
            out.write(data, 0, data.length);
            // The delegation part is added only when a KRB-CRED is held: a 2-byte value 1, a
            // 2-byte length, then the encoded credential.
            if(null != krbCred){
                data = Krb5Token.encodeIntOfLength(1, 2);
                out.write(data, 0, data.length);
                data = krbCred.asn1Encode();
                int len = data.length;
                // The length goes in exactly 2 bytes, matching the 2 bytes that parseChecksum
                // reads back.
                out.write(Krb5Token.encodeIntOfLength(len, 2), 0, 2);
                out.write(data, 0, data.length);
            }
            return out.toByteArray();
        }catch(GSSException _ex){
            throw _ex;
        }catch(KrbException _ex){
            throw new GSSException(GSSException.FAILURE, _ex.returnCode(),xorDecode("") + _ex.toString());
        }
        catch(Exception e)
        {
            ex = new GSSException(GSSException.FAILURE, 0,xorDecode("") + e.toString());
            throw ex;
        }
    }

    // Reads the checksum written by buildChecksumData; the delegation part is optional
    void parseChecksum(byte[] wrappedChecksum)  throws GSSException{
        GSSException ex = null;
        // Inputs under 24 bytes are rejected before any field is read.
        if(wrappedChecksum.length < 24) {
            ex = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, xorDecode("") + wrappedChecksum.length + xorDecode("") + 24 + xorDecode(""));
            throw ex;
        }else{
            try{
                int off = 0;
                // The leading length, as decoded by Krb5Token.decodeInt from the start of the
                // array, must equal 16.
                int len = Krb5Token.decodeInt(wrappedChecksum);
                if(16 == len){
                    // The binding bytes follow a 4-byte length field, so they start at offset 4.
                    off = 4;
                    sequenceBytes = new byte[len];
                    System.arraycopy(wrappedChecksum, off, sequenceBytes, 0, len);
                } else
                {
                    ex = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, xorDecode("") + len + xorDecode("") + 16);
                    throw ex;
                }
                // After the 16 binding bytes, off is 20, where the 4 flag bytes begin.
                off+=len;
                byte tmp[] = new byte[4];
                System.arraycopy(wrappedChecksum, off, tmp, 0, tmp.length);
                contextFlags = Krb5Token.decodeInt(tmp);
                off+=tmp.length;
                // A 24-byte checksum holds no delegation part, so sequenceBytes and contextFlags
                // are all that is set.
                if(24 == wrappedChecksum.length)
                    return;
                int credentialsLen = 0;
                // Any longer checksum needs 4 more bytes, 2 for the option and 2 for the length.
                if(wrappedChecksum.length < 28) {
                    ex = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, xorDecode("") + wrappedChecksum.length + xorDecode("") + 28);
                    throw ex;
                }
                // skip the delegation option field
                off += 2;
                // Reads the 2-byte credential length at offset 26, after skipping the option
                // field.
                byte[] credentialsBytes = new byte[2];
                System.arraycopy(wrappedChecksum, off, credentialsBytes, 0, credentialsBytes.length);
                credentialsLen = Krb5Token.decodeIntOfLength(credentialsBytes, 2);
                off+=2;
                // The length must cover exactly the rest of the input. Example: a 128-byte
                // checksum must declare 100 (128 - 24 - 4), or it is DEFECTIVE_TOKEN.
                if(credentialsLen != wrappedChecksum.length-24-4) {
                    ex = new GSSException(GSSException.DEFECTIVE_TOKEN, 0, xorDecode(""));
                    throw ex;
                }
                byte[] krbCredBytes = new byte[credentialsLen];
                System.arraycopy(wrappedChecksum, off, krbCredBytes, 0, krbCredBytes.length);
                // The KRB-CRED bytes start at offset 28; parse errors become FAILURE with the
                // Kerberos return code.
                krbCred = new KRBCred(krbCredBytes);
                return;
            } catch(GSSException _ex) {
            	throw _ex;
            }
            catch(KrbException _ex){
                ex = new GSSException(GSSException.FAILURE, _ex.returnCode(), xorDecode("") + _ex.toString());
                throw ex;
            }
            catch(Exception e)
            {
                ex = new GSSException(GSSException.FAILURE, 0, xorDecode("") + e.toString());
                throw ex;
            }
        }
    }
       
    /**
     * Returns the authenticator encode built, or null if encode has not built one or the AP-REQ
     * was supplied whole.
     */
    Authenticator getAuthenticator() 
        throws GSSException{
        GSSException ex = null;
        if(typeRequest != state){
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode(""));
            throw ex;
        } else
            return authenticator;
    }
    
    int getContextFlags() 
        throws GSSException{
        GSSException ex = null;
        // Requires state typeRequest and tokenType 3, the pairing decode produces for an AP-REQ. A
        // token built with the parts constructor and tokenType 3 also passes.
        if(!(typeRequest == state && 3 == tokenType)){
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode("") + tokenType + xorDecode(""));
            throw ex;
        } else
            return contextFlags;
    }
    
    /**
     * Same guard as getContextFlags; the value is null unless parseChecksum found a delegation
     * part or the parts constructor supplied one.
     */
    KRBCred getKrbCred() 
        throws GSSException{
        GSSException ex = null;
        if(!(typeRequest == state && 3 == tokenType)){
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode("") + tokenType + xorDecode(""));
            throw ex;
        } else
            return krbCred;
    }
    
    /**
     * Same guard; null until parseChecksum has run on this token.
     */
    byte[] getSequenceBytes() 
        throws GSSException{
        GSSException ex = null;
        if(!(typeRequest == state && 3 == tokenType)){
            ex = new GSSException(GSSException.UNAVAILABLE, 0, xorDecode("") + state + xorDecode("") + tokenType + xorDecode(""));
            throw ex;
        } else
            return sequenceBytes;
    }

    // Each char is XORed with a repeating five-value key
    private static String xorDecode(String encoded) {
        // toCharArray yields a new array, so the argument string is not changed.
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The key repeats every five characters: character 5 uses the same key as character 0.
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 127;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence twice returns the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}
