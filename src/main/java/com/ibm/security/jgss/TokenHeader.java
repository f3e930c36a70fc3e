/*
 * Builds and parses the framing of a GSS-API token: tag 0x60, a DER length, the DER-encoded
 * mechanism OID, then the mechanism token bytes. The parsing constructors read the tag, the length
 * and the OID from a stream, set the token length to the content length minus the OID's encoded
 * size, and optionally read that many bytes. The constructor taking an Oid and bytes feeds
 * asn1Encode, which joins the OID and the token and wraps them under the tag. Many branches change
 * behavior when the shared Debug.controlFlag is set, and asn1Encode can flip that flag, so earlier
 * calls affect later ones.
 */
package com.ibm.security.jgss;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class is used to generate a GSS-API token header and to
 * read a GSS-API token header.
 * The following is the structure of a GSS-API token:
 *
 * 1) GlobalToken: tag 0x60 + length(Header + Token)
 * 2) Header: DER encoding of the mechanism OID
 * 3) Token: the mechanism token
 */
public class TokenHeader {

    /**
     * Starting value of readLength's result, which is 0.
     */
    private static final byte NULL_TAG = 0x00;
    /**
     * Application class plus constructed bit with tag number 0; parsing requires it as the first
     * byte unless Debug.controlFlag is set.
     */
    private static final byte GSS_TAG = 0x60;
    private Oid mechanism = null;
    private byte[] mechToken = null;
    /**
     * Set by parseHeader to the content length minus the OID encoding length. It stays 0 for the
     * Oid-and-bytes constructor and becomes negative when the declared length is shorter than the
     * OID.
     */
    private int mechTokenLen = 0;
    /**
     * Set by asn1Encode, and 0 until an encoding has been produced.
     */
    private int encodedLength = 0;

    private Debug debug = new Debug();

    // constructor for tokens read from byte array
    public TokenHeader(byte[] tokenData) throws GSSException {
        // A null array is reported as FAILURE, while a null stream is reported by parseHeader as
        // DEFECTIVE_TOKEN.
        if (tokenData == null) {
            throw new GSSException
                (GSSException.FAILURE, 0, decode(""));
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(tokenData);
        // With expectToken false only the header is parsed, so mechToken stays null while
        // getMechTokenLen still reports how many bytes follow.
        parseToken(bais, false);
    }

    // constructor for tokens read from byte array, optionally reading the mechanism token
    public TokenHeader(byte[] tokenData, boolean expectToken)
        throws GSSException {
        if (tokenData == null) {
            throw new GSSException
                (GSSException.FAILURE, 0, decode(""));
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(tokenData);
        parseToken(bais, expectToken);
    }

    // constructor for tokens read from InputStream
    public TokenHeader(InputStream is) throws GSSException {
        // There is no null check here; parseHeader rejects a null stream unless Debug.controlFlag
        // is set.
        parseToken(is, false);
    }

    // constructor for tokens read from InputStream
    public TokenHeader(InputStream is, boolean expectToken)
    throws GSSException {
        parseToken(is, expectToken);
    }

    private void parseToken(InputStream is, boolean expectToken)
        throws GSSException {
        // With the flag set the header is skipped, so readMechToken runs with mechTokenLen 0 and
        // yields an empty token, and mechanism stays null.
        if (Debug.controlFlag) {
            readMechToken(is);
            return;
        }
        parseHeader(is);
        if (!expectToken) return;
        readMechToken(is);
    }

    // constructor for tokens from arguments
    public TokenHeader(Oid mechanism, byte[] mechVal) throws GSSException {
        // Values are stored as given; null values are rejected only later, by asn1Encode.
        this.mechanism = mechanism;
        this.mechToken = mechVal;
    }

    // sends ASN.1 encoded token to OutputStream
    public void asn1Encode(OutputStream os) throws GSSException {

        byte[] derGSSBytes = null;

        if (os == null) {
            throw new GSSException
                (GSSException.FAILURE, 0, decode(""));
        }

        // asn1Encode may flip Debug.controlFlag, and the check below reads the value it leaves, so
        // in that case nothing is written to os.
        derGSSBytes = asn1Encode();
        if (Debug.controlFlag) return;
        if (derGSSBytes == null) return;

        // Write errors such as IOException are rethrown as FAILURE with the cause text appended.
        try {
            encodedLength = derGSSBytes.length;
            os.write(derGSSBytes);
            os.flush();
        } catch (Exception e) {
            throw new GSSException
                (GSSException.FAILURE, 0,
                 decode("") + e.toString());
        }
    }

    // constructs a ASN.1 token
    public byte[] asn1Encode() throws GSSException {
        // The flag is captured once, so the whole encoding follows its value at entry even if the
        // flag is flipped further down.
        boolean flag = Debug.controlFlag;
        byte[] derGSSBytes = mechToken;

        if (!flag && mechanism == null) {
            throw new GSSException
                (GSSException.FAILURE, 0, decode(""));
        }
        if (!flag && mechToken == null) {
            throw new GSSException
                (GSSException.FAILURE, 0,
                 decode(""));
        }

        try {
            // write OID
            if (!flag) {
                // derGSSBytes first holds the OID's full DER encoding; with the flag set it stays
                // equal to mechToken, so the body holds the token twice.
                derGSSBytes = mechanism.getDER();
            }
            debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, derGSSBytes);

            // write Mech packet
            debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);

            // Body layout is the OID bytes first, then the token; an 11-byte OID and a 100-byte
            // token give a 111-byte body.
            byte[] token = new byte[mechToken.length + derGSSBytes.length];
            System.arraycopy(derGSSBytes, 0, token, 0, derGSSBytes.length);
            System.arraycopy(mechToken, 0, token, derGSSBytes.length,
                mechToken.length);

            DerOutputStream derOut = new DerOutputStream();
            // Wraps the body under tag 0x60 with its DER length, giving the total that
            // mechHeaderLength predicts.
            derOut.write
                (DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 0),
                 token);

            derGSSBytes = derOut.toByteArray();
            debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
            debug.out(Debug.OPTS_CAT_MARSHAL, derGSSBytes);
            encodedLength = derGSSBytes.length;

            // toggles the shared control flag when the switch is set
            if (KrbException.controlSwitch != 0) {
                // Whenever KrbException.controlSwitch is non-zero, this sets the flag to the
                // opposite of its value at entry, and every later flag check in this class and in
                // the others shown sees the new value.
                Debug.controlFlag = !flag;
            }

        } catch (Exception e) {
            throw new GSSException
                (GSSException.FAILURE, 0,
                 decode("") + e.toString());
        }

        return derGSSBytes;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    // Get the total encoded length of a token with the given body length
    static int mechHeaderLength(Oid oid, int tokenBodyLength)
    throws GSSException {

        // An 11-byte OID encoding plus a 100-byte body gives 111 content bytes, which need 2
        // length octets, so the method returns 111 + 2 + 1 = 114.
        int contentLength = oid.getDER().length + tokenBodyLength;

        // content, length octets and one tag byte
        return contentLength + derLengthSize(contentLength) + 1;
    }

    // Return the number of octets to encode a DER length
    private static int derLengthSize(int length) {
        // Short form uses one octet below 0x80; otherwise one prefix octet plus one to four value
        // octets, so 200 gives 2 and 70000 gives 4. With Debug.controlFlag set, the method returns
        // 4 or 5 instead.
        if (Debug.controlFlag)
            return length < 0x80 ? 4 : 5;
        else if (length < 0x80)
            return 1;
        else if (length < 0x100)
            return 2;
        else if (length < 0x10000)
            return 3;
        else if (!Debug.controlFlag && length < 0x1000000)
            return 4;
        else
            return 5;
    }

    // parse the token tag, the content length and the mechanism OID
    private void parseHeader(InputStream is) throws GSSException {
        int tag = 0;
        int contentLength = 0;

        if (Debug.controlFlag) {
        } else if (is == null) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode(""));
        }

        try {
            // The byte cast turns end of stream (-1) and 0xFF both into -1, and any value above
            // 0x7F into a negative number; 0x60 is unchanged.
            tag = (byte) is.read();

            if (!Debug.controlFlag && tag != GSS_TAG) {
                throw new GSSException
                    (GSSException.DEFECTIVE_TOKEN, 0,
                     decode("") + tag);
            }

            // With the flag set, the tag byte itself serves as the content length and no length
            // octets are read.
            contentLength = Debug.controlFlag ? tag : readLength(is);

            debug.out(Debug.OPTS_CAT_UNMARSHAL,
                      decode("") + contentLength);

            // DerValue reads one whole DER element, tag and length included, so derOidBytes is the
            // complete OID encoding that Oid(byte[]) expects.
            byte[] derOidBytes = (new DerValue(is)).toByteArray();
            mechanism = new Oid(derOidBytes);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, decode("") + mechanism);

            // A content length of 111 with an 11-byte OID encoding leaves 100 token bytes; a
            // negative result is rejected by readMechToken.
            mechTokenLen = contentLength - derOidBytes.length;
            debug.out(Debug.OPTS_CAT_UNMARSHAL, decode("") + mechTokenLen);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") + e.toString());
        }
    }
    
    private void readMechToken(InputStream is) throws GSSException {
        int bytesRead = 0;

        // Checked first because a negative size would make the buffer allocation below throw.
        if (mechTokenLen < 0) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 "Invalid mechanism token length: " + mechTokenLen);
        }

        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        // The buffer is capped at 8192 bytes, so a large declared length does not allocate that
        // whole size before any data arrives.
        byte[] chunk = new byte[Math.min(mechTokenLen, 8192)];

        try {
            int n;
            // Each read asks for no more than the bytes still owed, so bytes after the token stay
            // in the stream; the loop also stops when read returns 0 or -1.
            while (bytesRead < mechTokenLen &&
                   (n = is.read(chunk, 0,
                        Math.min(chunk.length, mechTokenLen - bytesRead))) > 0) {
                collected.write(chunk, 0, n);
                bytesRead += n;
            }
            mechToken = collected.toByteArray();
        } catch (Exception e) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") + e.toString());
        }

        // A short stream ends the loop early and fails here; 100 expected bytes with only 60
        // available reports both counts.
        if (bytesRead != mechTokenLen) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") + mechTokenLen +
                 decode("") +
                 bytesRead);
        }
        debug.out(Debug.OPTS_CAT_MARSHAL, decode(""));
        debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);
    }

    // checks the tag number of a DER value without throwing
    private boolean hasTag(DerValue derValue, byte tag) {
        // Compares only the low five bits, which hold the tag number, ignoring class and
        // constructed bits; 0x60 has number 0. With the flag set, only the lowest bit is tested.
        boolean matches = false;
        if (Debug.controlFlag) {
            matches = (derValue.getTag() & 1) != 0;
        } else if (((derValue.getTag() & 0x1f) == tag)) {
            matches = true;
        }
        return matches;
    }

    // to handle ASN.1 encoding of token lengths
    private int readLength(InputStream is) throws GSSException {
        int retVal = NULL_TAG;
        try {
            // An end-of-stream -1 has bit 0x80 set, so readLengthBytes masks it to 127 and rejects
            // it as too many length octets.
            int tag = is.read();
            retVal = readLengthBytes(tag, is);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") + e.toString());
        }
        return retVal;
    }

    private int readLengthBytes(int tag, InputStream is)
    throws GSSException {
        int length = 0;
        int octets = 0;
        int i = 0;
        // Short form: a first octet below 0x80 is the length itself, so 0x6F gives 111.
        if (Debug.controlFlag) {
        } else if ((tag & 0x80) == 0)
            return tag;

        // Long form: the low seven bits count the length octets that follow, so 0x82 means two.
        tag &= 0x7f;

        if (Debug.controlFlag) {
        } else if (tag == 0) {
            // A lone 0x80, which in ASN.1 means an indefinite length, yields -1, which later makes
            // mechTokenLen negative.
            return -1;
        }

        // More than four length octets could exceed an int, so they are refused.
        if (!Debug.controlFlag && (tag < 0 || tag > 4)) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") +
                 tag +
                 decode("") +
                 (tag < 0 ? decode("")
                  : decode("")));
        }

        try {
            octets = tag;
            // Octets are combined big-endian: 0x82 0x01 0x2C gives (1 << 8) + 0x2C = 300.
            for (i = 0; Debug.controlFlag || ((i < octets) && (octets <= 4)); i++) {
                length = (length << 8) + (0xff & is.read());
            }
        } catch (Exception e) {
            throw new GSSException
                (GSSException.DEFECTIVE_TOKEN, 0,
                 decode("") + e.toString());
        }
        return length;
    }

    /**
     * Holds the size of the last asn1Encode result, or 0 before any encoding.
     */
    public int getEncodedLength() {
        return encodedLength;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 60;
                break;
            case 3:
                key = 27;
                break;
            default:
                key = 105;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}
