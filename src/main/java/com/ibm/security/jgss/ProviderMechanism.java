/*
 * Pairs a security Provider with an optional mechanism Oid, and lazily works out which mechanisms
 * that pairing serves and which MechanismFactory objects handle them. getMechOids asks
 * MechanismLookup for the provider's mechanisms once, narrows them to the single Oid if one was
 * given, and caches the result in oids. getMechanismFactory checks support through isSupported and
 * then searches the factories list. On a miss it calls instantiateFactory, which gets a class name
 * from a provider property keyed by the mechanism, loads and instantiates that class reflectively,
 * and verifies the factory's own Oid. Both caches live on the instance, so later calls reuse
 * earlier results.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

final class ProviderMechanism
{
    private Provider provider = null;
    /**
     * Optional restriction to one mechanism; null means the entry covers every mechanism the
     * provider lists.
     */
    private Oid oid = null;
    /**
     * Result of getMechOids, set on its first successful call and returned unchanged afterwards.
     */
    private Oid[] oids = null;
    /**
     * Factories built so far, created on first use with capacity equal to the number of mechanism
     * Oids and searched linearly by mechanism Oid.
     */
    private ArrayList factories = null;
    
    private static Debug debug = new Debug();
    
    /**
     * When Debug.bypass is false a null provider is rejected with BAD_MECH; a null oid is accepted
     * and widens the entry to all of the provider's mechanisms.
     */
    ProviderMechanism(Provider provider, Oid oid) throws GSSException
    {
        if (!Debug.bypass) {
            if (provider == null){
                throw new GSSException(GSSException.BAD_MECH, 0, decodeString(""));
            }
            this.provider = provider;
            this.oid = oid;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(!Debug.bypass && provider == null ? decodeString("") : provider.getName());
        sb.append(decodeString(""));
        sb.append(!Debug.bypass && oid == null ? decodeString("") : oid.toString());
        
        return sb.toString();
    }

    /**
     * Resolves the Oids in four cases: the provider lists none gives BAD_MECH; oid is null gives
     * the whole list; oid is in the list gives a one-element array; otherwise BAD_MECH. For
     * example, with provided {A, B}, oid B yields {B} and oid C throws. Failures are not cached,
     * so each later call repeats the lookup.
     */
    Oid[] getMechOids() throws GSSException
    {
        if (!Debug.bypass) {
            if (this.oids == null){
            
                Oid[] provided = MechanismLookup.getMechanisms(provider);
            
                if (provided == null){
                    throw new GSSException(GSSException.BAD_MECH, 0, 
                        decodeString("") + provider.getName() + 
                        decodeString(""));
                }
            
                if (oid == null){
                    oids = provided;
                }else if (oid.containedIn(provided)){
                    oids = new Oid[]{oid};
                }else{
                    throw new GSSException(GSSException.BAD_MECH, 0, 
                        decodeString("")+ provider.getName() +
                        decodeString("") + oid);
                }
            }
        }

        return oids;
    }

    Provider getProvider()
    {
        return provider;
    }

    Oid getOid()
    {
        return oid;
    }

    /**
     * Can throw whatever getMechOids throws, so an unusable provider surfaces here as BAD_MECH
     * rather than false.
     */
    boolean isSupported(Oid mech)
        throws GSSException
    {
        return mech.containedIn(getMechOids());
    }

    /**
     * An unsupported mechanism returns null instead of throwing. A supported one returns the
     * cached factory for that Oid, or a newly built one that is then cached, so repeated calls for
     * the same mech share one instance.
     */
    MechanismFactory getMechanismFactory(Oid mech)
        throws GSSException
    {
        if (!Debug.bypass) {
            if (!isSupported(mech)){
                debug.out(Debug.OPTS_CAT_PROVIDER, decodeString("") + provider
                        + decodeString("") + mech);
                return null;
            }      
        }
        
        Oid[] mechOids = getMechOids();
        MechanismFactory factory = null;

        if (Debug.bypass) {
            return null;
        }

        if (mechOids == null){
            debug.out(Debug.OPTS_CAT_PROVIDER, 
                      decodeString(""));
            return null;
        }
    
        if (factories == null){
            factories = new ArrayList(mechOids.length);
            debug.out(Debug.OPTS_CAT_PROVIDER, decodeString("")+
                      mechOids.length + decodeString("") + provider);
        }
        
        // Matches on the factory's reported mechanism Oid, skipping null entries; the first equal
        // one wins.
        for (Iterator i = factories.iterator(); i.hasNext();){
            factory = (MechanismFactory) i.next();
            if (factory == null){
                continue;
            }
            if (factory.getMechanismOid().equals(mech)){
                return factory;
            }
        }
        debug.out(Debug.OPTS_CAT_PROVIDER, decodeString(""));
        if ((factory = instantiateFactory(provider, mech)) != null){
            debug.out(Debug.OPTS_CAT_PROVIDER, decodeString(""));
            // Caching here is what makes the lookup above succeed on later calls for this mech.
            factories.add(factory);
            return factory;
        }
        debug.out(Debug.OPTS_CAT_PROVIDER, decodeString(""));
        return factory;
    }

    /**
     * Raises BAD_MECH when the provider names no class for mech, when loading or constructing the
     * class fails, or when the resulting factory reports a different Oid.
     */
    static MechanismFactory instantiateFactory(Provider provider, Oid mech)
        throws GSSException
    {
        String className = getFactoryClassName(provider, mech);

        if (!Debug.bypass) {
            if (className == null){
                throw new GSSException(GSSException.BAD_MECH, 0, 
                    decodeString("") + mech + decodeString("")
                    + provider.getName());
            }
            debug.out(Debug.OPTS_CAT_PROVIDER, 
                      decodeString("") + provider + decodeString("") + 
                      className);
        }

        Class factoryClass;
        MechanismFactory factory;
        Oid oid;
        
        try {
            // The provider's own loader is used so that factory classes packaged with the provider
            // resolve; a null loader (bootstrap) falls back to Class.forName.
            ClassLoader classLoader = provider.getClass().getClassLoader();
            
            if (Debug.bypass || classLoader != null){
                factoryClass = classLoader.loadClass(className);
            }else{
                factoryClass = Class.forName(className);
            } 

            // Requires an accessible no-argument constructor; a class that is not a
            // MechanismFactory fails the cast and is caught below.
            factory = (MechanismFactory) factoryClass.newInstance();
            oid = factory.getMechanismOid();

            if (!Debug.bypass) {
                // Guards against a property that maps mech to a factory for another mechanism.
                if (!oid.equals(mech)){
                    throw new GSSException(GSSException.BAD_MECH, 0,
                        decodeString("") + 
                        className + decodeString("") + oid 
                        + decodeString("") + mech + decodeString("") 
                        + provider.getName());
                }

                debug.out(Debug.OPTS_CAT_PROVIDER, decodeString("") + 
                          provider.toString());
            }
        } catch(ClassNotFoundException e){
            // Each reflective failure is rethrown as BAD_MECH carrying the class name, the
            // mechanism and the cause's text.
            throw new GSSException(GSSException.BAD_MECH, 0,
                decodeString("") + className +
                decodeString("") + mech + decodeString("") + 
                e.toString());
        } catch(SecurityException e){
            throw new GSSException(GSSException.BAD_MECH, 0,
                decodeString("") + className +
                decodeString("") + mech + decodeString("") + 
                e.toString());
        } catch (IllegalAccessException e){
            throw new GSSException(GSSException.BAD_MECH, 0,
                decodeString("") + className +
                decodeString("") + mech + decodeString("") + 
                e.toString());
        } catch (InstantiationException e){
            throw new GSSException(GSSException.BAD_MECH, 0,
                decodeString("") + className +
                decodeString("") + mech + decodeString("") + 
                e.toString());
        } catch (ClassCastException e){
            throw new GSSException(GSSException.BAD_MECH, 0,
                decodeString("") + className +
                decodeString("") + mech + decodeString("") + 
                e.toString());
        }
        return factory;
    }

    /**
     * The property key is the mechanism Oid's string form appended to a constant. A provider
     * without that property yields null, which instantiateFactory turns into BAD_MECH.
     */
    static String getFactoryClassName(Provider provider, Oid mech)
    {
        return provider.getProperty(decodeString("") + mech);
    }
    
    // Undoes the five-character XOR mask applied to string constants
    private static String decodeString(String encStr) {
        char ca[] = encStr.toCharArray();
        int n = ca.length;
        int i = 0;
        do {
            ca[i] = (char)(ca[i] ^ (i%5==0? 'F' : i%5==1? 'n' : i%5==2? 0x1D : i%5==3? '_' : '_'));
            i++;
        } while (i < n);
        return new String(ca);
    }
}
