package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A name of one of the GeneralName forms of X.509; the constants are the context tags of the
 * forms.
 */
public interface GeneralNameInterface
{
    /**
     * The values match the context tag numbers, so GeneralName reads its form straight from the
     * tag.
     */
    int NAME_ANY = 0;
    int NAME_RFC822 = 1;
    int NAME_DNS = 2;
    int NAME_X400 = 3;
    int NAME_DIRECTORY = 4;
    int NAME_EDI = 5;
    int NAME_URI = 6;
    int NAME_IP = 7;
    int NAME_OID = 8;

    /** The form of the name, one of the NAME_ constants. */
    int getType();

    /** Writes the DER encoding of the name. */
    void encode(DerOutputStream out) throws IOException;
}
