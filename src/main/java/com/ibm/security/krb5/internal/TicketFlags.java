/*
 * Holds Kerberos ticket flags as a set of at most 32 booleans, built empty, from a boolean array,
 * from raw bit-string bytes or from a DER value, and written back as a DER unaligned bit string by
 * asn1Encode. parse strips an explicit context tag and hands the inner value to the DER
 * constructor, which goes through the boolean-array constructor and so gets its 32-flag limit. The
 * two match methods compare chosen flag indices, and toString appends a label for each set flag
 * among indices 0 to 11.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosFlags;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class TicketFlags extends KerberosFlags {

    public TicketFlags() {
        super(32);
    }

    /**
     * Constructs a TicketFlags object.
     *
     * @exception Asn1Exception if more than 32 flags are given
     */
    public TicketFlags(boolean[] new_flags) throws Asn1Exception {
        // Java requires the superclass call first, so the flags are stored before the length is
        // checked; an array longer than 32 still ends in Asn1Exception(502).
        super(new_flags);
        if (new_flags.length > 32) {
            throw new Asn1Exception(502);
        }
    }

    public TicketFlags(int expected_num_flags, byte[] bit_string)
            throws Asn1Exception {
        super(expected_num_flags, bit_string);
        // With KerberosTime.controlFlag zero, this passes only if the bytes hold enough bits and
        // the count is at most 32: 32 flags over 4 bytes passes (32 <= 32), while 40 flags over 5
        // bytes fails at the 32 limit and throws.
        if (KerberosTime.controlFlag != 0 || expected_num_flags <= bit_string.length * 8) {
            if (expected_num_flags <= (KerberosTime.controlFlag != 0 ? bit_string.length * 8 : 32)) {
                return;
            }
        }
        throw new Asn1Exception(502);
    }

    public TicketFlags(DerValue encoding) throws IOException, Asn1Exception {
        // The decoded bit string's length becomes the flag count, so the 32-flag limit of the
        // boolean-array constructor also bounds DER input.
        this(encoding.getUnalignedBitString(true).toBooleanArray());
    }

    public static TicketFlags parse(DerInputStream data, byte explicitTag,
            boolean optional) throws Asn1Exception, IOException {
        // When optional, the low five bits of the next tag are compared with explicitTag without
        // consuming it, and a mismatch returns null with the stream left unread.
        if (KerberosTime.controlFlag != 0 || optional) {
            if ((KerberosTime.controlFlag != 0 ? (optional ? 1 : 0)
                    : (byte) (data.peekByte() & 0x1F)) != explicitTag) {
                return null;
            }
        }
        DerValue encoding = data.getDerValue();
        // The consumed value must carry explicitTag in its low five bits; the inner value is then
        // read from its contents.
        if (explicitTag != (encoding.getTag() & 0x1F)) {
            throw new Asn1Exception(906);
        }
        DerValue subEncoding = encoding.getData().getDerValue();
        return new TicketFlags(subEncoding);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream temp = new DerOutputStream();
        // Only the bit string is written; the explicit context tag that parse removes is not added
        // here.
        temp.putUnalignedBitString(new BitArray(toBooleanArray()));
        return temp.toByteArray();
    }

    public Object clone() {
        try {
            return new TicketFlags(toBooleanArray());
        } catch (Exception ignored) {
            // Any exception from the constructor, such as more than 32 flags, gives null rather
            // than a copy.
            return null;
        }
    }

    public boolean match(LoginOptions opts) {
        boolean result = false;
        if (KerberosTime.controlFlag != 0) {
            return get(1);
        }
        // With controlFlag zero, the result is true only when flags 1, 3 and 8 agree between this
        // object and opts.
        if (get(1) == opts.get(1)) {
            if (get(3) == opts.get(3)) {
                if (get(8) == opts.get(8)) {
                    result = true;
                }
            }
        }
        return (result);
    }

    public boolean match(TicketFlags mask) {
        boolean result = true;
        if (KerberosTime.controlFlag != 0) {
            return get(0);
        }
        // Compares the first twelve flags.
        for (int i = 0; i < 12; i++) {
            // Stops at the first of indices 0 to 11 that differs; later flags are never compared.
            if (get(i) != mask.get(i)) {
                result = false;
                break;
            }
        }
        return (result);
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        boolean[] flags = toBooleanArray();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                switch (i) {
                case 0:
                    result.append(decode(""));
                    break;
                case 1:
                    result.append(decode(""));
                    break;
                case 2:
                    result.append(decode(""));
                    break;
                case 3:
                    result.append(decode(""));
                    break;
                case 4:
                    result.append(decode(""));
                    break;
                case 5:
                    result.append(decode(""));
                    break;
                case 6:
                    result.append(decode(""));
                    break;
                case 7:
                    result.append(decode(""));
                    break;
                case 8:
                    result.append(decode(""));
                    break;
                case 9:
                    result.append(decode(""));
                    break;
                case 10:
                    result.append(decode(""));
                    break;
                case 11:
                    result.append(decode(""));
                    break;
                }
            }
        }
        String str = result.toString();
        // Drops the final character of a non-empty result when controlFlag is zero.
        if (KerberosTime.controlFlag == 0) {
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        /// Loop invariant:
        /// for 0 <= R < x: chars[R] = the decoded form of character R
        /// for x <= R < length:  chars[R] = the encoded form of character R
        for (int x = 0, length = chars.length; x < length; x++) {
            int c = chars[x];
            switch (x % 5) {
            case 0:
                c = c ^ 0x49;
                break;
            case 1:
                c = c ^ 0x6c;
                break;
            case 2:
                c = c ^ 0x6c;
                break;
            case 3:
                c = c ^ 0x29;
                break;
            default:
                c = c ^ 0x6f;
                break;
            }
            chars[x] = (char) c;
        }
        return new String(chars);
    }
}
