/*
 * Constants for the cache code: the four file versions StreamCredentialsCache.load accepts, 1 and
 * 0 as boolean codes, and single-bit masks where FLAG_BIT_n equals 2^n, e.g. FLAG_BIT_10 = 1024.
 */
package com.ibm.security.krb5.internal.ccache;

public interface CacheVersions {
   int FILE_VERSION_1281 = 1281;
   int FILE_VERSION_1282 = 1282;
   int FILE_VERSION_1283 = 1283;
   int FILE_VERSION_1284 = 1284;
   int TRUE_VALUE = 1;
   int FALSE_VALUE = 0;
   int FLAG_BIT_10 = 1024;
   int FLAG_BIT_30 = 1073741824;
   int FLAG_BIT_29 = 536870912;
   int FLAG_BIT_28 = 268435456;
   int FLAG_BIT_27 = 134217728;
   int FLAG_BIT_26 = 67108864;
   int FLAG_BIT_25 = 33554432;
   int FLAG_BIT_24 = 16777216;
   int FLAG_BIT_23 = 8388608;
   int FLAG_BIT_22 = 4194304;
   int FLAG_BIT_21 = 2097152;
   int FLAG_BIT_20 = 1048576;
}
