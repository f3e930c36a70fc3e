package com.ibm.sslite;

import java.io.IOException;

/**
 * Failure of an SSL connection: reason holds the cause code, alert the
 * SSL alert that ended it.
 */
public class SslLiteException extends IOException {
    public int reason;
    public int alert;

    /**
     * Reason 1 is an alert sent here, 2 one received from the peer.
     */
    public SslLiteException(int reason, int alert) {
        super(reason + "/" + alert);
        this.reason = reason;
        this.alert = alert;
    }
}
