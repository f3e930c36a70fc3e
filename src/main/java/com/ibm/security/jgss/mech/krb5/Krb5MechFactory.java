/*
 * Kerberos mechanism factory that hands out Krb5Settings name elements, Krb5Context credential
 * elements and Krb5SecurityContext contexts. When subject-credentials-only mode is on and a
 * SecurityManager is installed, credential acquisition is checked against ServicePermissions,
 * chosen by credential usage. The shared checkMode flag switches between the full validation paths
 * and reduced ones.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public final class Krb5MechFactory implements MechanismFactory
{
    private static final Oid mechOid = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * Package-wide mode switch read here and in AuthenticatorKey; 0 selects name conversion, null
     * checks and usage-specific permission checks, and any other value takes the alternate
     * branches.
     */
    public static int checkMode = 0;
    
    static Provider getDefaultProvider()
    {
        return null;
    }

    static Oid getKrb5Oid()
    {
        return mechOid;
    }

    public Oid getMechanismOid()
    {
        return getKrb5Oid();
    }

    public Provider getProvider()
    {
        return null;
    }

    public Oid[] getNameTypes()
    {
       return Krb5Settings.getSupportedNameTypes();
    }
    
    /**
     * Converts a name from another mechanism into a Krb5Settings by re-parsing its string and name
     * type, then builds the credential. Permission checks run only if getCheckingSecurityManager
     * returns a manager.
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
        int initLifetime, int acceptLifetime, int usage) throws GSSException {

        GSSNameSpi krb5Name = name;
        if (checkMode == 0 && krb5Name != null) {
            if (!(krb5Name instanceof Krb5Settings)){
                krb5Name = getNameElement(name.toString(), 
                    name.getStringNameType());
            }
        }       
        
        Krb5Context credential = new Krb5Context((Krb5Settings) krb5Name, 
            initLifetime, acceptLifetime, usage);
        SecurityManager sm = getCheckingSecurityManager();
        if (sm == null) {
            return credential;
        }
        
        Krb5Settings mechPrincipal = (Krb5Settings) credential.getName();
        if (checkMode == 0) {
          // INITIATE_ONLY checks the principal permission only and ACCEPT_ONLY the name permission
          // only. Any other usage, such as both, checks the principal permission and then falls
          // through to the name check after the switch. With checkMode nonzero, only the name
          // check runs.
          switch (usage) {
            case GSSCredential.INITIATE_ONLY:
                checkPrincipalPermission(sm, mechPrincipal,
                    (Krb5Settings) krb5Name);
                return credential;
            case GSSCredential.ACCEPT_ONLY:
                checkNamePermission(sm, mechPrincipal, (Krb5Settings) krb5Name);
                return credential;
            default:
                checkPrincipalPermission(sm, mechPrincipal,
                    (Krb5Settings) krb5Name);                
            }
        }
        
        checkNamePermission(sm, mechPrincipal, (Krb5Settings) krb5Name);
        return credential;
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType)
        throws GSSException
    {
        return new Krb5Settings(nameStr, nameType);
    }
    
    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException
    {
        return new Krb5Settings(name, nameType);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
        GSSCredentialSpi myInitiatorCred, int lifetime)
        throws GSSException
    {
        GSSNameSpi peerName = peer;
        if (checkMode == 0) {
            if (peerName == null) {
                throw new GSSException(GSSException.BAD_NAME, 0,
                    decodeString(""));
            }
        }

        // A null peer also fails here, because null is not an instance of Krb5Settings.
        if (!(peerName instanceof Krb5Settings)) {
            throw new GSSException(GSSException.BAD_NAME, 0,
                decodeString(""));
        }

        GSSCredentialSpi myCred = myInitiatorCred;
    
        // With checkMode 0 a null credential passes and any non-Krb5Context one gives NO_CRED;
        // with any other mode even null gives NO_CRED, since null fails instanceof.
        if ((checkMode != 0 || myCred != null) && !(myCred instanceof Krb5Context)) {
            throw new GSSException(GSSException.NO_CRED, 0,
                decodeString(""));
        }

        return new Krb5SecurityContext(
            (Krb5Settings) peer, (Krb5Context) myInitiatorCred, lifetime);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
        throws GSSException
    {
        GSSCredentialSpi myCred = myAcceptorCred;
        
        // Same credential rule as the initiator path: null is allowed only when checkMode is 0.
        if ((checkMode != 0 || myCred != null) && !(myCred instanceof Krb5Context)) {
            throw new GSSException(GSSException.NO_CRED, 0,
                decodeString(""));
        }
        return new Krb5SecurityContext((Krb5Context) myAcceptorCred);
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext)
        throws GSSException
    {
        // Rebuilds a context from the bytes of a previously exported one.
        return new Krb5SecurityContext(exportedContext);
    }
    
    /**
     * A null result means no permission checks: subject-credentials-only mode is off, or no
     * SecurityManager is installed.
     */
    static SecurityManager getCheckingSecurityManager()
    {
        if (GSSManagerImpl.useSubjectCredsOnly()){
            return System.getSecurityManager();
        }
        return null;
    }
    
    private void checkPrincipalPermission(SecurityManager sm, 
        Krb5Settings principalName, Krb5Settings targetName)
    {
        String realm = principalName.getRealm();
        // The permission name is built from the principal's realm, inserted twice between constant
        // pieces.
        String stringPrincipal = decodeString("") +
                realm + "" + realm;
        ServicePermission permission = new ServicePermission(stringPrincipal, 
            decodeString(""));
        sm.checkPermission(permission);
    }

    /**
     * On denial, the original SecurityException is rethrown when a target name was given. When
     * targetName is null it is replaced by a new one with a fixed message, so the original
     * exception is not passed on.
     */
    private void checkNamePermission(SecurityManager sm, 
        Krb5Settings principalName, Krb5Settings targetName)
    {
        ServicePermission namePermission = new ServicePermission(
            principalName.toString(), decodeString(""));
        try{
            sm.checkPermission(namePermission);
        } catch (SecurityException se){
            if (targetName != null){
                throw se;
            }else{
                throw new SecurityException(decodeString(""));
            }
        } 
   }
   
   // Undoes the five-character XOR mask applied to string constants
   private static String decodeString(String encStr) {
		char ca[] = encStr.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			ca[i] = (char)(ca[i] ^ (i%5==0? 0x13 : i%5==1? 'v' : i%5==2? 0x1B : i%5==3? 0x1D : 0x1F));
			i++;
		} while (i < n);
	 	return new String(ca);
	}
}
