package com.ibm.security.x509;

import com.ibm.security.util.BitArray;

/**
 * ReasonFlags ::= BIT STRING { unused(0), keyCompromise(1), cACompromise(2),
 * affiliationChanged(3), superseded(4), cessationOfOperation(5), certificateHold(6),
 * privilegeWithdrawn(7), aACompromise(8) }.
 */
public class ReasonFlags
{
    private final BitArray bits;

    public ReasonFlags(BitArray bits)
    {
        // Holds the given BitArray itself; bit n is the reason numbered n in the class comment.
        this.bits = bits;
    }

    public BitArray getReasonFlags()
    {
        return bits;
    }
}
