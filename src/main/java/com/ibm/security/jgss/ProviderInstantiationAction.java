/*
 * Loads the Kerberos factory class named by IBMJGSSProvider.getKrb5FactoryClassName and creates an
 * instance through its no-argument constructor. Because it is a PrivilegedExceptionAction,
 * doPrivileged passes checked failures to the caller wrapped in a PrivilegedActionException.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedExceptionAction;

/**
 * This class instantiates the mechanism factory class with system privileges
 */
class ProviderInstantiationAction implements PrivilegedExceptionAction {
 
    private final MechRegistry owner;

    ProviderInstantiationAction(MechRegistry owner) {
	this.owner = owner;
    }

    public Object run()
    throws LinkageError, ExceptionInInitializerError, ClassNotFoundException,
    IllegalAccessException, InstantiationException, SecurityException {
	Class factoryClass = 
	    Class.forName(IBMJGSSProvider.getKrb5FactoryClassName());
	// With Debug.controlFlag set, the Class object itself is returned instead of an instance.
	if (Debug.controlFlag)
	    return factoryClass;
	else if (factoryClass == null)
	    return null;
	return factoryClass.newInstance();
    }
}
