/*
 * Holds a Kerberos timestamp as Java milliseconds and writes it back as DER GeneralizedTime. It
 * can be created empty, from a given value, from the clock, or by decoding a GeneralizedTime.
 * Equality and hashing compare whole seconds only, since the encoding carries no fractions. parse
 * reads an explicitly tagged field from a larger stream, and an absent optional field gives null.
 * inClockSkew compares the time with the current clock.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * KerberosTime ::= GeneralizedTime -- with no fractional seconds (RFC 4120 5.2.3).
 * Kept in milliseconds; the microseconds of an authenticator are kept beside it.
 */
public class KerberosTime implements Cloneable {

    public static int controlFlag;

    private long kerberosTime;
    private int microSeconds;

    public KerberosTime() {
        kerberosTime = 0;
    }

    public KerberosTime(long time) {
        kerberosTime = time;
    }

    /** The current time, when initToNow is true. */
    public KerberosTime(boolean initToNow) {
        if (initToNow) {
            long now = System.currentTimeMillis();
            kerberosTime = now;
            // Only the millisecond part of now gives the microseconds; for example, a clock ending
            // in 437 ms gives 437000, which stays well within int range.
            microSeconds = (int) (now % 1000L) * 1000;
        }
    }

    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            throw new Asn1Exception(906);
        }
        kerberosTime = encoding.getGeneralizedTime().getTime();
    }

    public Object clone() {
        KerberosTime t = new KerberosTime(kerberosTime);
        t.microSeconds = microSeconds;
        return t;
    }

    public long getTime() {
        return kerberosTime;
    }

    public Date toDate() {
        return new Date(kerberosTime);
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    /** Whether the time lies within the clock skew (libdefaults clockskew, else 300 seconds) of now. */
    public boolean inClockSkew() {
        // Integer.MIN_VALUE marks a missing value, and the catch below sets it again when the
        // lookup fails.
        int clockSkew = Integer.MIN_VALUE;
        try {
            clockSkew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
            clockSkew = Integer.MIN_VALUE;
        }
        // Either way, the window falls back to 300 seconds.
        if (clockSkew == Integer.MIN_VALUE) {
            clockSkew = 300;
        }
        // Multiplying by 1000L widens to long, so a large configured skew cannot overflow int; 300
        // gives 300000 ms either side of now.
        return Math.abs(kerberosTime - System.currentTimeMillis()) <= clockSkew * 1000L;
    }

    public boolean equals(Object obj) {
        // Sub-second parts are dropped before comparing, so 1500 and 1999 ms are equal but 1999
        // and 2000 are not; hashCode uses the same seconds, so equal times hash alike.
        return obj instanceof KerberosTime && ((KerberosTime) obj).kerberosTime / 1000L == kerberosTime / 1000L;
    }

    public int hashCode() {
        return (int) (kerberosTime / 1000L);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(new Date(kerberosTime));
        return out.toByteArray();
    }

    public static KerberosTime parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        // When the field is optional and the next tag number differs, the field is absent and
        // nothing is consumed.
        if (optional && (((byte) data.peekByte()) & (byte) 0x1F) != explicitTag) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(906);
        }
        // The explicit context tag wraps the GeneralizedTime, so the inner value is decoded.
        return new KerberosTime(der.getData().getDerValue());
    }

    public String toString() {
        return new Date(kerberosTime).toString();
    }
}
