/*
 * Carries a Kerberos return code and an optional message, and turns codes into text through a
 * fixed table filled once when the class loads. When no message is given, getMessage and toString
 * fall back to the table's text for a nonzero code. krbErrorMessage puts the code itself in front
 * of the text. Codes missing from the table are reported as unknown instead of failing.
 */
package com.ibm.security.krb5;

/**
 * Kerberos exception: carries a Kerberos return code (RFC 4120 section 7.5.9,
 * and the local codes of this package) and an optional message.
 */
public class KrbException extends Exception {

    public static int flag;
    public static int checkMode;
    public static int controlCounter;
    public static int controlSwitch;

    /**
     * Zero when the exception is built from a message alone; getMessage treats zero as no code.
     */
    private int returnCode;

    public KrbException(String message) {
        super(message);
    }

    public KrbException(int code) {
        returnCode = code;
    }

    public KrbException(int code, String message) {
        // The message must go through Exception's constructor, because that is the only way to set
        // the superclass message; the code is assigned afterwards.
        this(message);
        returnCode = code;
    }

    public int returnCode() {
        return returnCode;
    }

    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int code) {
        // Example: errorMessage(14) gives "KDC has no support for encryption type", while
        // errorMessage(26), which has no entry, gives "Unknown code 26".
        String message = (String) MESSAGES.get(Integer.valueOf(code));
        return message == null ? "Unknown code " + code : message;
    }

    public String krbErrorMessage() {
        // Example: a code-only KrbException(37) yields "krb_error 37 Clock skew too great",
        // because getMessage supplies the table text.
        StringBuffer sb = new StringBuffer("krb_error " + returnCode);
        String message = getMessage();
        if (message != null) {
            sb.append(" ");
            sb.append(message);
        }
        return sb.toString();
    }

    public String getMessage() {
        String message = super.getMessage();
        // An explicit message always wins. Only a null message with a nonzero code is replaced by
        // the table text, so KrbException(0) still returns null.
        if (message == null && returnCode != 0) {
            return errorMessage(returnCode);
        }
        return message;
    }

    public String toString() {
        // Calls getMessage so that code-only exceptions print their table text instead of null.
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * Declared above the static block so it is initialised before the block's put calls run; in
     * the other order put would find a null table.
     */
    private static final java.util.Hashtable MESSAGES = new java.util.Hashtable();

    private static void put(int code, String message) {
        MESSAGES.put(Integer.valueOf(code), message);
    }

    static {
        // Gaps such as 26 to 30 and 43 have no entry and fall through to the unknown-code text.
        // Config throws 101 and the ASN.1 decoders throw 906 from this table.
        put(0, "No error");
        put(1, "Client's entry in database has expired");
        put(2, "Server's entry in database has expired");
        put(3, "Requested protocol version not supported");
        put(4, "Client's key is encrypted in an old master key");
        put(5, "Server's key is encrypted in an old master key");
        put(6, "Client not found in Kerberos database");
        put(7, "Server not found in Kerberos database");
        put(8, "Multiple principal entries in database");
        put(9, "The client or server has a null key");
        put(10, "Ticket is ineligible for postdating");
        put(11, "Requested effective lifetime is negative or too short");
        put(12, "KDC policy rejects request");
        put(13, "KDC can't fulfill requested option");
        put(14, "KDC has no support for encryption type");
        put(15, "KDC has no support for checksum type");
        put(16, "KDC has no support for padata type");
        put(17, "KDC has no support for transited type");
        put(18, "Clients credentials have been revoked");
        put(19, "Credentials for server have been revoked");
        put(20, "TGT has been revoked");
        put(21, "Client not yet valid - try again later");
        put(22, "Server not yet valid - try again later");
        put(23, "Password has expired");
        put(24, "Pre-authentication information was invalid");
        put(25, "Additional pre-authentication required");
        put(31, "Integrity check on decrypted field failed");
        put(32, "Ticket expired");
        put(33, "Ticket not yet valid");
        put(34, "Request is a replay");
        put(35, "The ticket isn't for us");
        put(36, "Ticket and authenticator don't match");
        put(37, "Clock skew too great");
        put(38, "Incorrect net address");
        put(39, "Protocol version mismatch");
        put(40, "Invalid msg type");
        put(41, "Message stream modified");
        put(42, "Message out of order");
        put(44, "Specified version of key is not available");
        put(45, "Service key not available");
        put(46, "Mutual authentication failed");
        put(47, "Incorrect message direction");
        put(48, "Alternative authentication method required");
        put(49, "Incorrect sequence number in message");
        put(50, "Inappropriate type of checksum in message");
        put(60, "Generic error");
        put(61, "Field is too long for this implementation");
        put(101, "Configuration error");
        put(400, "Message is not a valid Kerberos message");
        put(500, "Encoding error");
        put(501, "ASN.1 encoding ended unexpectedly");
        put(502, "ASN.1 identifier doesn't match expected value");
        put(600, "Illegal character in realm name");
        put(601, "Realm name is empty");
        put(906, "Error decoding ASN.1 value");
    }
}
