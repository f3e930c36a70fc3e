package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

/**
 * The Provider class for this JGSS implementation.
 *
 */
public final class IBMJGSSProvider extends Provider
{
	/*
     * Provider Name, Version and Information.
     */
    private final static String className = "";
    private final static String info = "";
    private final static double version = 1.00;
	private final static String krb5FactoryClassName = "";
    
    public IBMJGSSProvider()
    {
		super(decodeString(""), version,
			  decodeString(""));
		AccessController.doPrivileged(new PrivilegedRegistrar(this));
		(new Debug()).out(Debug.OPTS_CAT_PROVIDER, decodeString(""));
    }
    
	static final String getProviderClassName()
	{
		return decodeString("");
	}
	
	static final Oid getKrb5Oid()
	{
		return GSSManagerImpl.MECH_TYPE_KRB5;
	}
	
	static String getKrb5FactoryClassName()
	{
		return decodeString("");
	}
	
	private static String decodeString(String input) 
	{
		final int size = input.length();
		char[] result = new char[size];
		input.getChars(0, size, result, 0);
		int pos = 0;
		do 
		{
			char c = result[pos];
			result[pos] = (char) (c ^ ((pos % 5) == 0 ? 'O' : (pos % 5) == 1 ? '6' :
			(pos % 5) == 2 ? '\u000e' : (pos % 5) == 3 ? '{' : '\u0012'));
			++pos;
		} while (pos < size);
		return new String(result);
	}

}
