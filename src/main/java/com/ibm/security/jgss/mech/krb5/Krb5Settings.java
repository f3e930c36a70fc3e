/*
 * Implements the Kerberos v5 mechanism's GSS name element. A name built from a printable string,
 * an exported buffer or a PrincipalName is resolved into the single principal field, which every
 * query method then reads. Printable names pass through importName to resolveName. For host-based
 * service names, resolveName canonicalizes the host through DNS and picks a realm from a
 * privileged action, the Kerberos configuration or the host's domain. Exported names are parsed
 * from a 4-byte big-endian length plus name bytes, the layout export writes. Most null and bounds
 * checks run only while Krb5MechFactory.checkMode is zero.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5Settings implements GSSNameSpi {

    /**
     * Set once by a constructor, through resolveName, parseExportName or a passed-in
     * PrincipalName. Under checkMode zero, each reader returns null, false or an empty array when
     * it is still null, rather than dereferencing it.
     */
    private PrincipalName principal = null;
    // Header for an exported Kerberos v.5 Mechanism Name
    private byte[] headerBytes = {4, 1};
    private Debug debug = new Debug();
    private static Oid krb5Oid;
    /**
     * Only these five OIDs pass importName's check. The fifth is krb5Oid, which stays null if its
     * construction in the static block below throws.
     */
    private static final Oid[] supportedNameTypes;

    static {
        try {
            // A failure here is only logged, so class loading still succeeds and krb5Oid remains
            // null.
            krb5Oid = new Oid(decodeString(""));
        } catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + e);
        }

        supportedNameTypes = new Oid[5];
        supportedNameTypes[0] = GSSName.NT_HOSTBASED_SERVICE;
        supportedNameTypes[1] = GSSName.NT_USER_NAME;
        supportedNameTypes[2] = GSSName.NT_EXPORT_NAME;
        supportedNameTypes[3] = GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743;
        supportedNameTypes[4] = krb5Oid;
    }

    public Provider getProvider() {
        return Krb5MechFactory.getDefaultProvider();
    }

    /**
     * Compares two GSSNames for equality
     * @param another is a GSSNameSpi to compare this GSSNameSpi against
     * @returns true if the GSSNameSpi's refer to the same entity, false
     * otherwise
     */
    public boolean equals(GSSNameSpi another)
            throws GSSException {
        // Under checkMode zero, the result is false for null, for a non-Krb5Settings, for an
        // anonymous name on either side, or for a null principal on either side. Otherwise the two
        // principals are compared with PrincipalName.equals. Under nonzero checkMode, the result
        // is only whether another is a Krb5Settings.
        GSSNameSpi an = another;
        if (Krb5MechFactory.checkMode == 0) {
            if (an == null) {
                return false;
            } else {
                an = another;
            }
        }
        boolean equal = (an instanceof Krb5Settings);
        if (Krb5MechFactory.checkMode != 0) {
            return equal;
        } else if (equal) {
            // isAnonymousName always returns false, so the principal comparison below is the
            // branch taken under checkMode zero.
            equal = this.isAnonymousName();
            if (Krb5MechFactory.checkMode != 0) {
                return equal;
            } else if (!equal) {
                GSSNameSpi anotherElement = another;
                if (Krb5MechFactory.checkMode == 0) {
                    if (anotherElement.isAnonymousName()) {
                        return false;
                    } else {
                        anotherElement = another;
                    }
                }
                // The cast cannot fail here because the instanceof test above already passed.
                Krb5Settings anotherName = (Krb5Settings) anotherElement;
                PrincipalName anotherPrincipal = anotherName.principal;
                PrincipalName selfPrincipal = this.principal;
                if (Krb5MechFactory.checkMode == 0) {
                    if (selfPrincipal != null) {
                        selfPrincipal = this.principal;
                        anotherPrincipal = anotherName.principal;
                    } else {
                        return false;
                    }
                }
                if (Krb5MechFactory.checkMode == 0) {
                    if (anotherPrincipal != null) {
                        anotherPrincipal = anotherName.principal;
                        selfPrincipal = this.principal;
                    } else {
                        return false;
                    }
                }
                return selfPrincipal.equals(anotherPrincipal);
            }
        }
        return false;
    }

    /**
     * This method outputs the principal name as a 4-byte big-endian
     * length followed by the name bytes.
     * @returns the exported name octet-string
     */
    public byte[] export()
            throws GSSException {
        // The output is the principal's string form prefixed by its byte length, and is read back
        // by parseExportName. Under checkMode zero, a missing principal yields an empty array. Any
        // exception inside, including from a null principal under nonzero checkMode, is rethrown
        // as BAD_NAME.
        PrincipalName principal = this.principal;
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        try {
            if (checkMode) {
                if (principal == null) {
                    return new byte[0];
                }
                principal = this.principal;
            }
            String nameString = principal.toString();
            byte[] nameBytes;
            try {
                // The charset is named by decodeString. If it cannot be used, the platform default
                // encoding is used instead.
                nameBytes = nameString.getBytes(decodeString(""));
            } catch (Exception exception) {
                nameBytes = nameString.getBytes();
            }
            int length = nameBytes.length;
            ByteArrayOutputStream exportName = new ByteArrayOutputStream();
            // The length is written most significant byte first. For example, a length of 300
            // (0x12C) is written as 0x00, 0x00, 0x01, 0x2C.
            exportName.write(length >>> 24 & 0xff);
            exportName.write(length >>> 16 & 0xff);
            exportName.write(length >>> 8 & 0xff);
            exportName.write(length >>> 0 & 0xff);
            exportName.write(nameBytes, 0, length);
            return exportName.toByteArray();
        } catch (Exception exception) {
            throw new GSSException(
                    GSSException.BAD_NAME, 0,
                    decodeString("") + exception.toString());
        }
    }

    /**
     * Gets the mechanism type that this NameElement corresponds to
     * @returns the Oid for the krb5 mechanism
     */
    public Oid getMechanism() {
        // The OID comes from the factory, not from the static krb5Oid field of this class.
        return Krb5MechFactory.getKrb5Oid();
    }

    /**
     * @returns the principal name
     */
    public String toString() {
        // Under checkMode zero, a missing principal yields null instead of throwing a
        // NullPointerException.
        PrincipalName principal = this.principal;
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        if (checkMode) {
            if (principal == null) {
                return null;
            }
            principal = this.principal;
        }
        return principal.toString();
    }

    public boolean isAnonymousName() {
        return false;
    }

    /**
     * The shared static array itself is returned, so a caller that writes into it changes which
     * types importName accepts.
     */
    static Oid[] getSupportedNameTypes() {
        return supportedNameTypes;
    }

    // Parses a 4-byte big-endian name length followed by the
    // principal name bytes.
    private PrincipalName parseExportName(byte[] buffer)
            throws GSSException {
        // Reverses export. For example, the bytes 00 00 00 05 followed by five name bytes give
        // nameLen 5 and copy buffer[4] through buffer[8]. Any bytes after the name are ignored.
        int bufLen = buffer.length;
        int lengthPart = 0;
        int nameLen = 0;
        int index = 0;

        if (Krb5MechFactory.checkMode == 0) {
            // The four length bytes must be present before they are read. Under nonzero checkMode,
            // a shorter buffer fails with ArrayIndexOutOfBoundsException instead.
            if (bufLen < index + 4) {
                throw new GSSException(
                        GSSException.BAD_NAME, 0, decodeString("") + buffer.length + decodeString(""));
            }
        }
        nameLen = (buffer[index] & 0xff) << 24;
        lengthPart = (buffer[index + 1] & 0xff) << 16;
        nameLen = nameLen + lengthPart;
        lengthPart = (buffer[index + 2] & 0xff) << 8;
        nameLen = nameLen + lengthPart;
        lengthPart = (buffer[index + 3] & 0xff) << 0;
        nameLen = nameLen + lengthPart;
        index = index + 4;

        if (Krb5MechFactory.checkMode == 0) {
            // A first byte of 0x80 or more makes the assembled int negative, and that is rejected
            // here. The length is also compared against the bytes left after the 4-byte prefix.
            if (nameLen < 0 || bufLen < index + nameLen) {
                throw new GSSException(
                        GSSException.BAD_NAME, 0, decodeString("") + buffer.length + decodeString(""));
            }
        }
        byte[] pnBytes = new byte[nameLen];
        System.arraycopy(buffer, index, pnBytes, 0, nameLen);
        String pnStr;
        try {
            pnStr = new String(pnBytes, decodeString(""));
        } catch (Exception exception) {
            pnStr = new String(pnBytes);
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + pnStr);
        try {
            // Parse failures become BAD_NAME. A KrbException keeps its return code as the minor
            // status.
            return new PrincipalName(pnStr);
        } catch (KrbException exception) {
            throw new GSSException(GSSException.BAD_NAME, exception.returnCode(), decodeString("") + exception.toString());
        } catch (Exception exception) {
            throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exception.toString());
        }
    }

    /**
     * imports a printable name of the given name type; a null name type
     * is treated as NT_USER_NAME.
     */

    private void importName(String str, Oid nameType)
            throws GSSException {
        // A null string is rejected under every checkMode. Under checkMode zero, a null type
        // becomes NT_USER_NAME and skips the supported-type check. Any other type not in
        // supportedNameTypes gives BAD_NAMETYPE.
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        if (str == null) {
            throw new GSSException(GSSException.BAD_NAME, 0, decodeString(""));
        } else if (checkMode) {
            if (nameType == null) {
                nameType = GSSName.NT_USER_NAME;
                resolveName(str, nameType);
                return;
            }
        }
        if (!nameType.containedIn(getSupportedNameTypes())) {
            throw new GSSException(GSSException.BAD_NAMETYPE, 0, decodeString("") + nameType);
        }
        resolveName(str, nameType);
    }

    /**
     * creates an Krb5 Name Element from a string
     */
    Krb5Settings(String printableName, Oid nameType)
            throws GSSException {
        importName(printableName, nameType);
    }

    /**
     * creates an Krb5 Name Element from an exported buffer
     * If name type is not NT_EXPORT_NAME, the buffer is decoded as a
     * printable name.
     */
    Krb5Settings(byte[] exportedName, Oid nameType)
            throws GSSException {
        // A null buffer is rejected. Only NT_EXPORT_NAME uses the binary length-prefixed layout.
        // Every other type, and under checkMode zero a null type, decodes the bytes as text and
        // goes through importName, which turns a null type into NT_USER_NAME.
        if (exportedName == null) {
            throw new GSSException(
                    GSSException.BAD_NAME, 0, decodeString(""));
        }
        String decodeName;
        Oid nameType2 = nameType;
        boolean normalFlow = Krb5MechFactory.checkMode == 0;
        if (normalFlow) {
            if (nameType2 == null) {
                try {
                    decodeName = new String(exportedName, decodeString(""));
                } catch (UnsupportedEncodingException e) {
                    decodeName = new String(exportedName);
                }
                importName(decodeName, nameType);
                return;
            }
            nameType2 = nameType;
        }
        if (nameType2.equals(GSSName.NT_EXPORT_NAME)) {
            principal = parseExportName(exportedName);
        } else {
            try {
                decodeName = new String(exportedName, decodeString(""));
            } catch (UnsupportedEncodingException e) {
                decodeName = new String(exportedName);
            }
            importName(decodeName, nameType);
        }
    }

    /**
     * creates an Krb5 Name Element from a Kerberos principal
     */
    Krb5Settings(PrincipalName principal)
            throws GSSException {
        // A null principal is rejected with BAD_NAME before it is stored.
        if (Krb5MechFactory.checkMode == 0) {
            if (principal == null) {
                throw new GSSException(
                        GSSException.BAD_NAME, 0, decodeString(""));
            }
            this.principal = principal;
        }
    }

    /**
     * Builds a principal string and a Kerberos type code from the printable name and type, then
     * constructs the PrincipalName. Both host-based service OIDs take the same path.
     */
    private void resolveName(String strName, Oid nameType)
            throws GSSException {
        boolean isHostBasedName = nameType.equals(GSSName.NT_HOSTBASED_SERVICE);
        String strPrincipal = strName;
        int atIndex;
        int nType;

        if (!isHostBasedName) {
            isHostBasedName = nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743);
        }

        if (isHostBasedName) {
            // canonicalizeHost returns the service, '@', and the lower-cased canonical host name.
            strName = canonicalizeHost(strName);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + strName);

            // We just canonicalized it to the form svc@host
            atIndex = strName.indexOf('@');
            if (atIndex == -1) {
                String gsserr = decodeString("");
                throw new GSSException(
                        GSSException.BAD_NAME, 0, decodeString("") + strName + decodeString("") + decodeString("")
                                + gsserr + decodeString("") + gsserr + decodeString(""));
            }

            String inst = strName.replace('@', '/');
            String hostName = inst.substring(atIndex + 1);

            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + hostName);
            Config config;
            try {
                config = Config.getInstance();
            } catch (KrbException exception) {
                throw new GSSException(GSSException.FAILURE, 0, exception.returnCodeMessage());
            }
            // The realm is tried in order: the value from PrivilegedPropertyAction, then a
            // configuration default keyed by the full host name, then the steps below.
            String realm = (String) AccessController.doPrivileged(
                    new PrivilegedPropertyAction(this));
            if (realm == null) {
                realm = config.getDefault(hostName, decodeString(""));
            }
            if (realm == null) {
                String realmSuffix = null;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
                // For "kdc.example.org", the suffix is ".example.org". If the configuration has no
                // entry for it, the realm becomes "EXAMPLE.ORG" after the leading dot is dropped.
                // A host with no dot, such as "kdc", has no suffix, so only a configuration
                // default can supply the realm.
                int dotIndex = hostName.indexOf('.');
                if (dotIndex != -1) {
                    realmSuffix = hostName.substring(dotIndex);
                }
                if (realmSuffix != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + realmSuffix);
                    realm = config.getDefault(realmSuffix, decodeString(""));
                    if (realm == null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
                        // Fall back to the upper-cased domain of the host
                        realm = realmSuffix.substring(1).toUpperCase();
                    }
                } else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
                    realm = config.getDefault(decodeString(""), decodeString(""));
                }
            }
            // A realm can still be missing here only if every lookup returned null, and such a
            // name is rejected as BAD_NAME.
            if (realm == null) {
                throw new GSSException(
                        GSSException.BAD_NAME, 0, decodeString("") + inst);
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + realm);

            strPrincipal = inst + "" + realm;
            // nameTypeCode gives 3 for either host-based type under checkMode zero.
            nType = nameTypeCode(nameType);
        } else if (nameType.equals(GSSName.NT_USER_NAME)) {
            Config config;
            try {
                config = Config.getInstance();
            } catch (Exception exception) {
                throw new GSSException(
                        GSSException.FAILURE, 0,
                        decodeString("") + exception.toString());
            }
            // A user name that already contains '@' is used exactly as given. Otherwise, a default
            // from the configuration is appended.
            if (strName.indexOf('@') == -1) {
                strPrincipal = strName + "" + config.getDefault(
                        decodeString(""), decodeString(""));
            }
            nType = nameTypeCode(nameType);
        } else {
            // The remaining supported types use the string unchanged. Under checkMode zero,
            // krb5Oid maps to code 1 and NT_EXPORT_NAME to code 0.
            nType = nameTypeCode(nameType);
        }

        /*
         * at this point we have a principal
         */
        try {
            // Failures become BAD_NAME, and a KrbException keeps its return code as the minor
            // status.
            principal = new PrincipalName(strPrincipal, nType);
        } catch (KrbException exception) {
            throw new GSSException(GSSException.BAD_NAME, exception.returnCode(), decodeString("") + exception.toString());
        } catch (Exception exception) {
            throw new GSSException(GSSException.BAD_NAME, 0, decodeString("") + exception.toString());
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + principal.toString());
    }

    /**
     * The principal's integer type is mapped back to an OID. An unmapped code or any other failure
     * prints a stack trace and returns null.
     */
    public Oid getStringNameType() {
        PrincipalName principal = this.principal;
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        if (checkMode) {
            if (principal == null) {
                return null;
            }
            principal = this.principal;
        }
        try {
            int typeCode = principal.getNameType();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + typeCode);
            return oidForNameType(typeCode);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Under checkMode zero, codes 0 and 1 map to NT_USER_NAME, code 3 maps to
     * NT_HOSTBASED_SERVICE, and any other code gives BAD_NAMETYPE. Under nonzero checkMode, no
     * case returns, so every code falls through to the throw.
     */
    private static Oid oidForNameType(int kType)
            throws GSSException {
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        switch (kType) {
            case 1:
                if (checkMode) {
                    return GSSName.NT_USER_NAME;
                }
            case 0:
                if (checkMode) {
                    return GSSName.NT_USER_NAME;
                }
            case 3:
                if (checkMode) {
                    return GSSName.NT_HOSTBASED_SERVICE;
                }
            default:
                throw new GSSException(GSSException.BAD_NAMETYPE, 0, decodeString("") + kType);
        }
    }

    /**
     * Under checkMode zero, the mapping is: NT_USER_NAME and krb5Oid give 1, either host-based OID
     * gives 3, and anything else gives 0. Under nonzero checkMode, only NT_USER_NAME gives 1 and
     * every other type gives 0. NT_USER_NAME skips the block below and reaches the final
     * assignment of 1.
     */
    private static int nameTypeCode(Oid nameType)
            throws GSSException {
        int code = nameType.equals(GSSName.NT_USER_NAME) ? 1 : 0;
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        if (checkMode) {
            if (code == 0) {
                code = nameType.equals(krb5Oid) ? 1 : 0;
                if (code != 0) {
                    return 1;
                }
                if (checkMode) {
                    if (code == 0) {
                        code = nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ? 1 : 0;
                    }
                }
                if (checkMode) {
                    if (code == 0) {
                        code = nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743) ? 1 : 0;
                        if (checkMode) {
                            if (code == 0) {
                                return 0;
                            }
                        } else {
                            return code;
                        }
                    }
                    code = 3;
                    return code;
                } else {
                    return code;
                }
            }
        } else {
            return code;
        }
        code = 1;
        return code;
    }

    /**
     * Helper method used to return the canonical representation of a host
     * principal name, if the DNS is correctly configured.
     * @param serviceName a service name, optionally followed by '@' and a host
     * name; without a host the local host is used
     * @returns the service name, '@' and the lower-cased canonical host name
     */
    private String canonicalizeHost(String serviceName) throws GSSException {
        // Without '@', the local host's name is used as the host. A name with '@' is rejected if
        // it starts or ends with '@', has a backslash (char code 92) just before the '@', or
        // contains a second '@'.
        try {
            String atChar = new Character('@').toString();
            int indexOfAt = serviceName.indexOf('@');
            String hostName;
            String compName;
            if (indexOfAt == -1) {
                // A localhost
                hostName = InetAddress.getLocalHost().getHostName();
                compName = serviceName;
            } else {
                if (serviceName.startsWith(atChar) || serviceName.endsWith(atChar)) {
                    throw new GSSException(
                            GSSException.BAD_NAME, 0,
                            decodeString("") + serviceName +
                                    decodeString("") + atChar);
                }
                int lastBackslash = serviceName.charAt(indexOfAt - 1);
                if (lastBackslash == 92) {
                    throw new GSSException(
                            GSSException.BAD_NAME, 0,
                            decodeString("") +
                                    atChar + decodeString("") + serviceName);
                }
                if (serviceName.indexOf('@', indexOfAt + 1) != -1) {
                    throw new GSSException(
                            GSSException.BAD_NAME, 0,
                            atChar + decodeString("") + serviceName);
                }
                hostName = serviceName.substring(indexOfAt + 1);
                compName = serviceName.substring(0, indexOfAt);
            }
            String hostIP;
            try {
                // Determine the host's IP address
                InetAddress hostAddress = InetAddress.getByName(hostName);
                hostIP = hostAddress.getHostAddress();
                // Now get the canonical hostname. If we can't for some
                // reason then we use original hostName
                InetAddress canonicalAddress = InetAddress.getByName(hostIP);
                hostIP = canonicalAddress.getHostName();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + hostIP);
            } catch (Exception exception) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
                hostIP = null;
            }
            if (hostIP != null) {
                hostName = hostIP;
            }
            return compName + atChar + hostName.toLowerCase();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, decodeString("") + e.toString());
        }

    }

    /**
     * The principal's own realm is used when there is one. Under checkMode zero, a missing
     * principal or realm falls back to defaultRealm, which may itself return null.
     */
    String getRealm() {
        String realm = null;
        PrincipalName principal = this.principal;
        boolean checkMode = Krb5MechFactory.checkMode == 0;
        if (checkMode) {
            if (principal != null) {
                principal = this.principal;
                realm = principal.getRealmString();
            }
        } else {
            realm = principal.getRealmString();
        }
        if (checkMode) {
            if (realm == null) {
                realm = defaultRealm();
            }
        }
        return realm;
    }

    PrincipalName getPrincipal() {
        return this.principal;
    }

    /**
     * The name is parsed as a host-based service, so the result is the service/host-plus-realm
     * form built by resolveName.
     */
    static String canonicalName(String name) throws GSSException {
        return parsePrincipal(name).toString();
    }

    static PrincipalName parsePrincipal(String principal) throws GSSException {
        String name = principal;
        String principalStr = name;
        // Under checkMode zero, a null input is replaced by a decoded default string before
        // parsing.
        if (Krb5MechFactory.checkMode == 0) {
            if (principalStr == null) {
                principalStr = decodeString("");
                name = principalStr;
            }
        } else {
            name = principalStr;
        }
        Krb5Settings kName = new Krb5Settings(name, GSSName.NT_HOSTBASED_SERVICE);
        return kName.getPrincipal();
    }

    /**
     * If the configuration cannot be loaded, null is returned. Otherwise, the value from
     * PrivilegedSystemPropertyAction is used, and under checkMode zero a null value falls back to
     * a configuration default.
     */
    static String defaultRealm() {
        String useClientRealm = null;
        Config config;
        try {
            config = Config.getInstance();
        } catch (KrbException e) {
            return null;
        }
        useClientRealm = (String) AccessController.doPrivileged(
                new PrivilegedSystemPropertyAction());
        if (Krb5MechFactory.checkMode == 0) {
            if (useClientRealm == null) {
                useClientRealm = config.getDefault(decodeString(""), decodeString(""));
            }
        }
        return useClientRealm;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5, cycling through five fixed
     * values. Because XOR undoes itself, applying this twice restores the input.
     */
    private static String decodeString(String paramString) {
        char[] chars = paramString.toCharArray();
        int j = 0;
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[j] = (char) (chars[j] ^ key);
            ++j;
        } while (j < chars.length);
        return new String(chars);
    }
}
