package com.ibm.security.util.text;

/**
 * Unicode normalization of strings, as AVA uses it for canonical name forms. The work is done
 * by java.text.Normalizer.
 */
public final class Normalizer
{
    /** Compatibility decomposition (NFKD). */
    public static final int DECOMP_COMPAT = 2;

    private Normalizer()
    {
    }

    /**
     * Normalizes str: compatibility decomposition (NFKD) for DECOMP_COMPAT, canonical
     * decomposition (NFD) for any other mode; options are not used.
     */
    public static String normalize(String str, int mode, int options)
    {
        // Only decomposed forms come out, NFKD or NFD, never a composed form.
        return java.text.Normalizer.normalize(str,
            mode == DECOMP_COMPAT ? java.text.Normalizer.Form.NFKD : java.text.Normalizer.Form.NFD);
    }
}
