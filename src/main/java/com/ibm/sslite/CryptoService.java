/*
 * Holds the settings of a secure-connection service: protocol flags, a list of algorithm ids,
 * three timeouts kept in milliseconds, and a growable array of ProviderSlot objects. parseNames
 * turns whitespace-separated names into short ids by looking them up in NAMES, and nameOf turns an
 * id back into a name; index j in NAMES pairs with EMPTY_IDS[j]. processOperation and processData
 * walk the registered providers in order, to check a chain of CryptoOperation links or to pick one
 * for a key type. Both methods hand their decisions to protected hooks whose defaults are shown
 * here. addProvider sets restartRequested, which processData clears at the start of each pass.
 */
package com.ibm.sslite;

import java.util.StringTokenizer;

public class CryptoService implements Cloneable
{
    public static final int VERSION = 0x13B;
    public static final String EMPTY = "";
    public static final String DEFAULT_PROVIDER = CipherState.DEFAULT_PROVIDER;
    public static final int TYPE_DSA = 0;
    public static final int TYPE_RSA = 1;
    public static final int TYPE_OTHER = 2;

    public boolean verifyMode;
    public boolean useSessionCache;
    public boolean allowFallback;
    public boolean allowRetry;
    public boolean strictNames;
    public boolean enabled = true;
    public boolean logErrors;
    public int version;

    /**
     * One-element default for cacheData; clone shares this array instead of copying it.
     */
    static final byte[] EMPTY_BYTES = new byte[1];
    /**
     * getDefaultNames returns this same array rather than a copy, so every caller sees the same
     * instance.
     */
    static final String[] DEFAULT_NAMES = new String[]{decodeString("")};
    /**
     * Parsed with no table, so the result is a String[] of tokens; its positions must line up with
     * EMPTY_IDS for nameOf and for lookups in parseNames.
     */
    static String[] NAMES = (String[]) parseNames(decodeString(""), null, false);
    static final short[] EMPTY_IDS = new short[0];

    /**
     * Static and synchronized, so constructors running at the same time still get distinct ids;
     * the post-increment makes the first id 0.
     */
    private static synchronized int nextInstanceId()
    {
        return instanceCounter++;
    }

    /**
     * With table null, returns a String[] of the tokens, split on whitespace. Otherwise each token
     * is matched against table and mapped to EMPTY_IDS at the same index, giving a short[]. A
     * string with no tokens, or any token missing from the table, throws CryptoException(1).
     */
    static final Object parseNames(String names, String[] table, boolean limit)
    {
        StringTokenizer stz = new StringTokenizer(names);
        int cnt;
        if ((cnt = stz.countTokens()) > 0)
        {
            String[] destination = null;
            short[] ids = null;
            if (table == null)
            {
                destination = new String[cnt];
            }
            else
            {
                ids = new short[cnt];
            }
            int result = 0;
            for (int i = 0; i < cnt; i++)
            {
                String name = stz.nextToken();
                if (table != null)
                {
                    // A token with this prefix has its first three characters swapped for another
                    // prefix before lookup, so both spellings match the same table entry.
                    if (name.startsWith(decodeString("")))
                    {
                        name = decodeString("") + name.substring(3);
                    }
                    boolean found = false;
                    int j = 0;
                    for (; j < table.length; j++)
                    {
                        if (name.equals(table[j]))
                        {
                            found = true;
                            ids[result] = EMPTY_IDS[j];
                            // skip names already taken
                            for (int k = result; --k > 0; )
                            {
                                if (ids[k] == ids[result])
                                {
                                    k = 0;
                                    found = false;
                                }
                            }
                            break;
                        }
                    }
                    // j reaches table.length only when the loop ran without a break, that is, when
                    // the name was not in the table.
                    if (j == table.length)
                    {
                        throw new CryptoException(1);
                    }
                    if (found)
                    {
                        result++;
                    }
                }
                else
                {
                    destination[i] = name;
                }
            }
            if (table != null)
            {
                // Trims the array when repeats were dropped; for example, four tokens with one
                // dropped repeat return a three-element array.
                if (result < cnt)
                {
                    short[] dst = new short[result];
                    System.arraycopy(ids, 0, dst, 0, result);
                    ids = dst;
                }
                return ids;
            }
            return destination;
        }
        throw new CryptoException(1);
    }

    /**
     * The do-while reads index 0 before testing the length, so EMPTY_IDS must not be empty. When
     * no id matches, a fixed default string is returned instead of null.
     */
    static final String nameOf(short id)
    {
        int i = 0;
        do
        {
            if (id == EMPTY_IDS[i])
            {
                return NAMES[i];
            }
            i++;
        }
        while (i < EMPTY_IDS.length);
        return decodeString("");
    }

    protected void onUpdate(Object connectionStatistics, long delta)
    {
    }

    protected boolean isAllowed(Object socket)
    {
        return true;
    }

    protected boolean validate(Object socket, CertChain list)
    {
        return true;
    }

    protected boolean validateWithData(Object socket, CertChain list, byte[] selection)
    {
        return true;
    }

    protected boolean canReuse(Object socket, CryptoOperation op)
    {
        return false;
    }

    protected boolean canSelect(Object socket, CryptoOperation op)
    {
        return true;
    }

    /**
     * Returning true makes processOperation carry on past the failed link instead of rethrowing;
     * this default rethrows every failure.
     */
    protected boolean handleFailure(Object socket, CryptoOperation op, CryptoOperation cause, CryptoException error)
    {
        return false;
    }

    protected boolean isSupportedObject(Object socket)
    {
        return false;
    }

    /**
     * The default takes the first element, so the array must be non-empty.
     */
    protected CryptoOperation pickBest(Object socket, CryptoOperation[] array)
    {
        return array[0];
    }

    /**
     * Called by processData only when no provider supplied a candidate; returning null ends that
     * pass.
     */
    protected CryptoOperation createOperation(Object socket, byte[] acceptableIssuers, int offset, int length, int keyType, boolean acceptableIssuersKnown)
    {
        return null;
    }


    /**
     * Uses the first provider whose verifyChain accepts op, then performs each link by following
     * next, passing every failure to handleFailure. A CryptoException with reason 2 is always
     * rethrown. If no provider accepts op, only op's own error state is checked, and the answer
     * comes from canReuse instead of canSelect.
     */
    protected synchronized boolean processOperation(Object socket, CryptoOperation op, boolean cliChain)
            throws CryptoException
    {
        int i = 0;
        for (; i < providerCount; i++)
        {
            if (providers[i].verifyChain(op, cliChain))
            {
                CryptoOperation current = op;
                do
                {
                    try
                    {
                        current.perform(true);
                    }
                    catch (CryptoException error)
                    {
                        if (error.reason == 2 || !handleFailure(socket, op, current, error))
                        {
                            throw error;
                        }
                    }

                    // perform can leave an error recorded without throwing, so hasError is checked
                    // on its own and reported as code 25.
                    if (current.hasError())
                    {
                        CryptoException e = new CryptoException(25);
                        if (!handleFailure(socket, op, current, e))
                        {
                            throw e;
                        }
                    }
                }
                while (current.next != current && (current = current.next) != null);
                return canSelect(socket, op);
            }
        }
        if (op.hasError())
        {
            CryptoException e = new CryptoException(25);
            if (!handleFailure(socket, op, op, e))
            {
                throw e;
            }
        }
        return canReuse(socket, op);
    }

    /**
     * With allowRetry, gathers the candidate arrays from every provider in provider order and lets
     * pickBest choose among them. Otherwise it returns the first non-null chain. An exception from
     * one provider only skips that provider.
     */
    protected synchronized CryptoOperation processData(Object socket, byte[] acceptableIssuers, int offset, int length, int keyType,
                                                       boolean acceptableIssuersKnown)
    {
        CryptoOperation[] extras = null;
        do
        {
            restartRequested = false;
            for (int i = 0; i < providerCount; i++)
            {
                try
                {
                    if (allowRetry)
                    {
                        CryptoOperation[] arr;
                        if ((arr = providers[i].chooseAliasChains(acceptableIssuers, offset, length, keyType, acceptableIssuers == null)) != null)
                        {
                            if (extras == null)
                            {
                                extras = arr;
                            }
                            else
                            {
                                // Appends the new array after the earlier candidates; for example,
                                // 2 earlier and 3 new give a 5-element array with the earlier ones
                                // first.
                                int count = extras.length;
                                CryptoOperation[] tmp = new CryptoOperation[count + arr.length];
                                System.arraycopy(extras, 0, tmp, 0, count);
                                System.arraycopy(arr, 0, tmp, count, arr.length);
                                extras = tmp;
                            }
                        }
                    }
                    else
                    {
                        CryptoOperation chain = providers[i].chooseAliasChain(keyType, acceptableIssuersKnown, acceptableIssuers == null);
                        if (chain != null)
                        {
                            return chain;
                        }
                    }
                }
                catch (Exception ex)
                {
                }
            }
            if (extras != null)
            {
                return pickBest(socket, extras);
            }
            else
            {
                CryptoOperation chain = createOperation(socket, acceptableIssuers, offset, length, keyType, acceptableIssuersKnown);
                if (chain != null)
                {
                    return chain;
                }
            }
        }
        while (restartRequested);
        return null;
    }

    private static int instanceCounter;
    public boolean enableSsl2 = true;
    public boolean enableSsl3 = true;
    public boolean enableTls1 = true;
    private static final int[][] RANGES = new int[][]{};
    /**
     * Milliseconds, indexed 0 to 2; getTimeout divides by 1000, so index 1 reads as 3600 seconds
     * and index 2 as 120 seconds.
     */
    int[] timeouts = new int[]{0, 3600000, 120000};
    short[] algorithmIds = EMPTY_IDS;
    int instanceId;
    /**
     * Only the first providerCount entries are live; slots past that may hold stale references.
     */
    ProviderSlot[] providers;
    int providerCount;
    byte[] cacheData = EMPTY_BYTES;
    boolean restartRequested;

    public CryptoService()
    {
        CipherState.prepare(null, new byte[0], 0, 0);
        this.providers = new ProviderSlot[2];
        instanceId = nextInstanceId();
    }


    /**
     * Builds a new array on each call, so changing it does not change algorithmIds.
     */
    public synchronized String[] getAlgorithmNames()
    {
        String[] result = new String[algorithmIds.length];
        for (int i = 0; i < algorithmIds.length; i++)
        {
            result[i] = nameOf(algorithmIds[i]);
        }
        return result;
    }

    public synchronized String[] getExtraNames()
    {
        return null;
    }

    public synchronized void setAlgorithmList(String list)
            throws CryptoException
    {
        // The field is assigned only after parsing succeeds, so a rejected list leaves the
        // previous ids in place.
        algorithmIds = (short[]) parseNames(list, NAMES, false);
    }

    public synchronized String[] getDefaultNames()
    {
        return DEFAULT_NAMES;
    }

    public synchronized void setTimeout(int what, int seconds) throws CryptoException
    {
        // what selects one of three timeouts, and seconds must lie within the inclusive bounds in
        // RANGES[what].
        if ((what < 0) || (what >= 3) || (seconds < RANGES[what][0]) || (seconds > RANGES[what][1]))
        {
            throw new CryptoException(1);
        }
        // Stored in milliseconds, so 120 seconds becomes 120000.
        timeouts[what] = seconds * 1000;
    }

    public synchronized int getTimeout(int id)
    {
        if ((id < 0) || (id >= 3))
        {
            throw new CryptoException(1);
        }
        return timeouts[id] / 1000;
    }

    /**
     * Providers are compared by identity, so adding the same object twice keeps one entry. The
     * array grows by two when full, for example from 2 to 4. The provider's 32 random bytes are
     * mixed into CipherState even when it was already present. restartRequested is set even for a
     * null argument.
     */
    public synchronized void addProvider(ProviderSlot provider)
    {
        if (provider != null)
        {
            int i = 0;
            for (; i < providerCount; i++)
            {
                if (provider == providers[i])
                {
                    break;
                }
            }
            if (i == providerCount)
            {
                if (providers.length == providerCount)
                {
                    ProviderSlot[] grown = new ProviderSlot[i + 2];
                    System.arraycopy(providers, 0, grown, 0, i);
                    providers = grown;
                }
                providers[providerCount++] = provider;
            }
            byte[] tmp;
            if ((tmp = provider.generateRandomBytes(32)) != null)
            {
                CipherState.update(null, tmp, 0, 32);
            }
        }
        restartRequested = true;
    }

    public synchronized void removeProvider(ProviderSlot provider)
    {
        if (provider != null)
        {
            for (int i = 0; i < providerCount; i++)
            {
                if (provider == providers[i])
                {
                    // Shifts later entries down one place; for example, removing index 0 of 3
                    // copies entries 1 and 2 into 0 and 1, and the count becomes 2.
                    if (i != --providerCount)
                    {
                        System.arraycopy(providers, i + 1, providers, i, providerCount - i);
                    }
                    return;
                }
            }
        }
        // Reached for a null argument or a provider that is not registered.
        throw new CryptoException(1);
    }

    public Object clone() throws CloneNotSupportedException
    {
        CryptoService result = (CryptoService) super.clone();
        // timeouts and providers get their own arrays so changes to the copy do not reach the
        // original. The ProviderSlot objects, algorithmIds and cacheData are still shared.
        result.timeouts = timeouts.clone();
        result.providers = providers.clone();
        return result;
    }

    public final int getMaxProtocolVersion()
    {
        // The highest enabled protocol wins: TLS 1.0 gives 0x301, SSL 3 gives 0x300, SSL 2 gives
        // 0x200, and 0 means none is enabled.
        return enableTls1 ? 0x301 :
                enableSsl3 ? 0x300 :
                        enableSsl2 ? 0x200 : 0;
    }

    // XOR-decodes an obfuscated string literal.
    private static String decodeString(String key)
    {
        char[] a = key.toCharArray();
        int l = a.length;
        boolean t;
        if (l <= 1)
        {
            t = false;
        }
        else
        {
            t = true;
        }
        // The flag t makes each pass either test for the end of the array or transform one
        // character, with the key chosen by position modulo 5.
        for (int i = 0; ; )
        {
            if (t)
            {
                if (i >= l)
                {
                    return new String(a);
                }
                t = false;
                continue;
            }
            int x;
            switch (i % 5)
            {
                case 0:
                    x = 114;
                    break;
                case 1:
                    x = 96;
                    break;
                case 2:
                    x = 20;
                    break;
                case 3:
                    x = 37;
                    break;
                default:
                    x = 78;
                    break;
            }
            a[i] = (char) (a[i] ^ x);
            i++;
            t = l != 0;
        }
    }


    /** Lets the connection fall back to plaintext where acceptsPlaintext allows it. */
    public boolean plaintextFallback;

    /**
     * The default refuses plaintext for every peer.
     */
    protected boolean acceptsPlaintext(Object peer)
    {
        return false;
    }

    /**
     * Unlike the CryptoOperation overload, which returns false, this default accepts reuse.
     */
    protected boolean canReuse(Object socket, CertChain list)
    {
        return true;
    }
}
