package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;

/**
 * What one authentication needs to know of where it applies: whether it
 * answers a server ('s') or a proxy ('p'), its scheme ('D' for digest), the
 * host and port, the path of the URL it was first used for, and the realm.
 */
abstract class AuthenticationInfo {
   char type;
   char authType;
   String host;
   int port;
   String path;
   String realm;

   AuthenticationInfo(char type, char authType, String host, int port, String realm) {
      this.type = type;
      this.authType = authType;
      // The host is kept in lower case so that names differing only in case match.
      this.host = host.toLowerCase();
      this.port = port;
      this.realm = realm;
   }

   AuthenticationInfo(char type, char authType, URL url, String realm) {
      // A URL without a port takes its protocol's default, such as 443 for https.
      this(type, authType, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), realm);
      // Only this constructor records a path; the other one leaves it null.
      this.path = url.getPath();
   }
}
