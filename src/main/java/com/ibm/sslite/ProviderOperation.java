/*
 * A CryptoOperation backed by a ProviderSlot. It is built either from an issuer hash, a serial and
 * raw chain data, or from a CipherState with container, user and key names. generateSignature may
 * first hash the input with CipherState.transform, then signs through RsaUtil.sign; exportBytes
 * exports the key through RsaUtil. Both accept only mode 2 or 5. If the first signing failure has
 * a particular exception class, a static setup method is invoked reflectively and signing is tried
 * once more.
 */
package com.ibm.sslite;

class ProviderOperation extends CryptoOperation {
    byte[][] chainData;
    String containerName;
    String keyName;
    /**
     * Holds the storeFlags value passed to the second constructor.
     */
    int keyType;

    ProviderOperation(ProviderSlot provider, byte[] issuerHash, String serial, byte[][] code) {
        super(issuerHash, serial);
        this.slot = provider;
        this.chainData = code;
    }

    ProviderOperation(ProviderSlot provider, CipherState ciphers, String container, String user, String keyName,
                      int storeFlags) {
        super(ciphers, null, container);
        this.slot = provider;
        this.containerName = user;
        this.keyName = keyName;
        this.keyType = storeFlags;
    }

    boolean isReady() {
        return false;
    }

    public byte[] generateSignature(byte[] data, int off, int len, int hash) {
        if ((this.mode != 2) && (this.mode != 5)) {
            throw new CryptoException(1);
        }

        // Only the low three bits select a hash. Zero means the data is signed as given, without
        // transforming it first.
        int hashAlgorithm = hash & 7;
        if (hashAlgorithm != 0) {

            data = CipherState.transform(hashAlgorithm, 0, data, off, len, null, 0);
            off = 0;
            len = data.length;
        }

        // Limits the retry to one; a second failure of any kind becomes CryptoException(15).
        int retry = 0;

        while (true) {
            try {
                // Hash type 2 maps to 0x8003 and type 3 to 0x8004; every other value, 0 included,
                // maps to 0x8008.
                return RsaUtil.sign(data, off, len, this,
                        (hashAlgorithm == 2) ? 0x8003 :
                                (hashAlgorithm == 3 ? 0x8004 : 0x8008));
            } catch (Throwable e) {
                // On the first failure of a known kind, invoke a static setup method reflectively and retry once.
                if (retry == 0 && e.getClass().getName().equals(decodeString(""))) {
                    try {
                        Class c = Class.forName(decodeString(""));
                        Class[] types = {cachedClass == null ? (cachedClass = loadClass(decodeString(""))) : cachedClass};
                        Object[] args = {decodeString("")};
                        // The target argument to invoke is ignored because the method is static.
                        c.getMethod(decodeString(""), types).invoke(c, args);
                    } catch (Exception ignores) {
                    }
                    // Set even if the reflective call failed, so signing is retried only once.
                    retry = 1;
                    continue;
                }

                // Any other Throwable, Errors included, is reported as code 15.
                throw new CryptoException(15);
            }
        }
    }

    public byte[] exportBytes() throws CryptoException {
        if ((this.mode != 2) && (this.mode != 5)) {
            throw new CryptoException(1);
        }
        try {
            return RsaUtil.exportKey(this);
        } catch (Throwable ignore) {
            // Every failure from RsaUtil, whatever its kind, becomes CryptoException(1).
            throw new CryptoException(1);
        }
    }

    /**
     * Requests with caDns set are always refused; all others go to the superclass.
     */
    public synchronized int selectSlot(KeyRef refList, boolean caDns, boolean selectionType) {
        if (caDns) {
            throw new CryptoException(1);
        } else {
            return super.selectSlot(refList, caDns, selectionType);
        }
    }

    /**
     * Filled on first use, so later retries skip the class lookup.
     */
    static Class cachedClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Turns the checked ClassNotFoundException into an unchecked Error so loadClass can be
            // used in a field initializer expression.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String key) {
        char[] a = key.toCharArray();
        int l = a.length;
        boolean t;
        if (l <= 1) {
            t = false;
        } else {
            t = true;
        }
        // Each pass either tests for the end or XORs one character with a key picked by its
        // position modulo 5.
        for (int i = 0; ; ) {
            if (t) {
                if (i >= l) {
                    return new String(a);
                }
                t = false;
                continue;
            }
            int x;
            switch (i % 5) {
                case 0:
                    x = 28;
                    break;
                case 1:
                    x = 81;
                    break;
                case 2:
                    x = 1;
                    break;
                case 3:
                    x = 89;
                    break;
                default:
                    x = 37;
                    break;
            }
            a[i] = (char) (a[i] ^ x);
            i++;
            t = l != 0;
        }
    }
}
