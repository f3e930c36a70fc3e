/*
 * Holds one Kerberos host address as a numeric type plus raw bytes. It can be built from a Java
 * InetAddress, from explicit values or from a DER SEQUENCE, and asn1Encode writes it back out.
 * equals and hashCode compare the contents of the byte array, so two instances with the same type
 * and bytes act as equal keys in sets and maps.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING } (RFC 4120 5.2.5).
 */
public class HostAddress implements Cloneable {

    /**
     * These are the address-type codes written into addr-type: 2 for IPv4 and 24 for IPv6.
     */
    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    /**
     * Any address that is not an Inet6Address, including an Inet4Address, gets type 2. getAddress
     * yields 4 or 16 bytes to match.
     */
    public HostAddress(InetAddress inetAddress) {
        if (inetAddress instanceof Inet6Address) {
            addrType = ADDRTYPE_INET6;
        } else {
            addrType = ADDRTYPE_INET;
        }
        address = inetAddress.getAddress();
    }

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // The array is cloned so that later changes to the caller's array do not alter this
        // address, and clone relies on this copy.
        this.address = address.clone();
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        DerValue der = encoding.getData().getDerValue();
        // The low five tag bits must be 0 for addr-type and then 1 for address, in that order.
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x00) {
            throw new Asn1Exception(906);
        }
        addrType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != (byte) 0x01) {
            throw new Asn1Exception(906);
        }
        address = der.getData().getOctetString();
        // Any element after address makes the encoding invalid.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    public Object clone() {
        return new HostAddress(addrType, address);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HostAddress)) {
            return false;
        }
        HostAddress h = (HostAddress) obj;
        return addrType == h.addrType && Arrays.equals(address, h.address);
    }

    public int hashCode() {
        // For example, type 2 with bytes {1} hashes to 2*31 + Arrays.hashCode({1}) = 62 + 32 = 94.
        return addrType * 31 + Arrays.hashCode(address);
    }

    /**
     * Wraps each field in an explicit context tag, [0] and then [1], and wraps both in a SEQUENCE,
     * which mirrors what the parsing constructor expects.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(addrType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), temp);
        temp = new DerOutputStream();
        temp.putOctetString(address);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }
}
