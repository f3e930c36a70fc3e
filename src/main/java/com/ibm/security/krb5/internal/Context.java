package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Realm;

/**
 * Contains default Kerberos values
 *
 */
public class Context {

	/**
	 * Default list of encryption types allowed for an initial ticket
	 */
	public int[] initialTicketETypes;

	/**
	 * Default list of encryption types allowed for TGS requests
	 */
	public int[] tgsETypes;

	/**
	 * A plain holder: its fields start as null or zero and nothing in this class sets them.
	 */
	public Realm defaultRealm;
	public int defaultAPReqCksumType;
	public int defaultKRBSafeCksumType;
	public int kdcReqCksumType;
	public LocalSeqNumber seqNumber;
	public long clockSkew;

	public KDCOptions defaultKDCOptions;
}
