package com.ibm.net.ssl.www.protocol.https;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The hosts to be reached without a proxy. A key may begin or end with '*',
 * which stands for any text, as in "*.example.com" or "192.168.*".
 */
class HostTable extends Hashtable {
    public synchronized Object get(Object host) {
        Object value = super.get(host);
        // An exact match wins over patterns.
        if (value != null)
            return value;
        String name = (String) host;
        for (Enumeration e = keys(); e.hasMoreElements(); ) {
            String pattern = (String) e.nextElement();
            // Patterns are tried in Hashtable order, so when several match, which value comes back
            // is not fixed. A key of just "*" matches every host.
            if (pattern.startsWith("*") && name.endsWith(pattern.substring(1))
                    || pattern.endsWith("*") && name.startsWith(pattern.substring(0, pattern.length() - 1)))
                return super.get(pattern);
        }
        return null;
    }
}
