/*
 * Works out the chain of realms a cross-realm Kerberos request passes through from a source realm
 * to a destination realm. findRealmPaths tries three strategies in turn: an exact name match, then
 * a walk of configuration entries read through Config, then a path built from name components the
 * two realms share at their end. Every array it returns starts with the source realm. A static
 * debug flag, read once at class load, controls console tracing in all the path-building methods.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class RealmPathResolver {

	/**
	 * Set once in the static initializer from a Boolean system property, and never changed
	 * afterwards.
	 */
	private static boolean debug;

	static {
		debug = Boolean.getBoolean(xorString(""));
	}

	/**
	 * Returns a one-element array holding the source realm when both names are equal, or null so
	 * the caller falls through; a null argument raises KrbException 400 first.
	 */
	private static String[] matchRealm(String sourceRealm, String destinationRealm) throws KrbException {
    	if (sourceRealm == null || destinationRealm == null) {
    		throw new KrbException(400);
    	}

		if (debug) {
			System.out.println(xorString("") + sourceRealm + xorString("") + destinationRealm + "");
		}

        boolean match = sourceRealm.equals(destinationRealm);
   		
		if (match) {
			String[] realmPaths = null;

			// There is one realm in the path.
			realmPaths = new String[1];
			realmPaths[0] = new String(sourceRealm);

			if (debug) {
				System.out.println(xorString("") + realmPaths[0]);
			}

			return realmPaths;
		}

		return null;
	}

	public static String[] findRealmPaths(String sourceRealm, String destinationRealm) throws KrbException {
		String[] realmPaths = null;

		realmPaths = matchRealm(sourceRealm, destinationRealm);

		// Did not match.
		if (realmPaths == null || realmPaths.length == 0) {
			// Query the capaths section and build the realm path(s) if possible.
			realmPaths = walkCapaths(sourceRealm, destinationRealm);
		}

		// No path found in the capaths section.
		if (realmPaths == null || realmPaths.length == 0) {
			// Build the path(s) based on partial hierarchy
			realmPaths = buildPaths(sourceRealm, destinationRealm);
		}

		return realmPaths;
	}

	/**
	 * Looks up Config.getDefault(destination, source) and splits its value on spaces into realms,
	 * which are pushed on a stack. Each realm is then popped, appended to the path, and looked up
	 * in the same way. For example, if the entry for D lists B and B has no entry, the result is
	 * {source, B}.
	 */
	private static String[] walkCapaths(String sourceRealm, String destinationRealm) throws KrbException {
		String[] realmPaths = null;
		String capaths = null;
		Config cfg = null;
		Stack stack = null;
		Vector v = null;
		String nextRealm = null;

		try {
			cfg = Config.getInstance();
		} catch (Exception e) {
			// A configuration that cannot be loaded counts as having no entry, so findRealmPaths
			// moves on to buildPaths.
			return null;
		}

		capaths = cfg.getDefault(destinationRealm, sourceRealm);

		if (capaths == null) {
			if (debug) {
				System.out.println(xorString(""));
			}

			return null;
		}

		nextRealm = null;
		stack = new Stack();
		v = new Vector(8, 8);
		v.add(sourceRealm);
		int count = 0;

		if (debug) {
			nextRealm = destinationRealm;
		}

		// Walk capaths until no realm is left on the stack.
		while (true) {
			if (debug) {
				System.out.println(xorString("") + ++count + xorString("") + nextRealm);
			}

			if (capaths == null || capaths.equals("")) {
				if (debug) {
					System.out.println(xorString("") + count + xorString(""));
				}
			} else {
				if (debug) {
					System.out.println(xorString("") + count + xorString("") + capaths + "");
				}

				StringTokenizer st = new StringTokenizer(capaths, " ");

				while (st.hasMoreTokens()) {
					String token = st.nextToken();

					// Tokens already waiting on the stack are skipped, so a realm is not pending
					// twice.
					if (token.equals("") || stack.contains(token)) {
						if (debug) {
							System.out.println(xorString("") + count + xorString("") + token + "");
						}
					} else {
						stack.push(token);

						if (debug) {
							System.out.println(xorString("") + count + xorString("") + token);
						}
					}
				}
			}

			try {
				// The last token pushed is popped first, so an entry "B C" visits C before B.
				nextRealm = (String) stack.pop();
			} catch (EmptyStackException e) {
				nextRealm = null;
			}

			if (nextRealm == null) {
				break;
			}

			v.add(nextRealm);

			if (debug) {
				System.out.println(xorString("") + count + xorString("") + nextRealm);
			}

			// A null or empty value pushes nothing, and the loop ends once the stack is empty.
			capaths = cfg.getDefault(nextRealm, sourceRealm);
		}

		try {
			realmPaths = new String[v.size()];
			realmPaths = (String[]) v.toArray(realmPaths);
		} catch (ArrayStoreException ase) {
			return null;
		}

		if (debug && realmPaths != null) {
			for (int i = 0; i < realmPaths.length; i++) {
				System.out.println(xorString("") + i + xorString("") + realmPaths[i]);
			}
		}

		return realmPaths;
	}

	/**
	 * Counts the components both realms share at their end. It then lists the source, its shorter
	 * suffixes up to the shared part, and destination suffixes back down, all taken from
	 * domainSuffix.
	 */
	private static String[] buildPaths(String sourceRealm, String destinationRealm) throws KrbException {
        // With an empty delimiter set, StringTokenizer returns a non-empty realm as a single
        // token.
        final StringTokenizer srcDomains = new StringTokenizer(sourceRealm, "");
        final String[] srcArr = new String[srcDomains.countTokens()];
        int i;
        for (i = 0; srcDomains.hasMoreTokens(); ++i) {
            srcArr[i] = srcDomains.nextToken();
        }
        if (debug) {
            System.out.println(xorString("") + i + xorString(""));
            for (int z = 0; z < i; ++z) {
                System.out.println(xorString("") + z + xorString("") + srcArr[z]);
            }
        }
        final StringTokenizer dstDomains = new StringTokenizer(destinationRealm, "");
        final String[] dstArr = new String[dstDomains.countTokens()];
        int dstCount;
        for (dstCount = 0; dstDomains.hasMoreTokens(); ++dstCount) {
            dstArr[dstCount] = dstDomains.nextToken();
        }
        if (debug) {
            System.out.println(xorString("") + dstCount + xorString(""));
            for (int z = 0; z < dstCount; ++z) {
                System.out.println(xorString("") + z + xorString("") + dstArr[z]);
            }
        }
        int j = dstCount - 1;
        int k = i - 1;
        int numEqs = 0;
        // Count the trailing components both realms have in common.
        while (j >= 0 && k >= 0 && dstArr[j].equals(srcArr[k])) {
            --j;
            --k;
            ++numEqs;
        }
        int srcUnique = -1;
        int dstUnique = -1;
        int pathLength = 0;
        // With no shared trailing component the path holds only the source realm. Otherwise its
        // length is the number of unshared components on both sides: source [X,A,B] and
        // destination [Y,A,B] give numEqs 2, srcUnique 1, dstUnique 1 and pathLength 2.
        if (numEqs <= 0) {
            pathLength++;
        }
        else {
            dstUnique = j + 1;
            srcUnique = k + 1;
            pathLength = pathLength + dstUnique + srcUnique;
        }
        if (debug) {
            if (numEqs > 0) {
                System.out.println(xorString("") + numEqs + xorString("") + ((numEqs > 1) ? "" : " "));
                System.out.println(xorString("") + srcUnique + "");
                System.out.println(xorString("") + dstUnique + "");
                final String srcSuffixDomain = domainSuffix(sourceRealm, srcUnique);
                System.out.println(xorString("") + srcSuffixDomain);
                final String dstSuffixDomain = domainSuffix(destinationRealm, dstUnique);
                System.out.println(xorString("") + dstSuffixDomain);
            } else {
                System.out.println(xorString(""));
            }
        }
        if (debug) {
            System.out.println(xorString("") + pathLength);
        }
        final String[] realmPaths = new String[pathLength];
        realmPaths[0] = new String(sourceRealm);
        if (debug) {
            System.out.println(xorString("") + realmPaths[0]);
        }
        int pos = 1;
        // Go up the source hierarchy.
        for (int srcParDomain = 0; pos < pathLength && srcParDomain < srcUnique; ++srcParDomain) {
            final String tmpSuffixDomain = domainSuffix(sourceRealm, srcParDomain + 1);
            realmPaths[pos++] = new String(tmpSuffixDomain);
            if (debug) {
                System.out.println(xorString("") + (pos - 1) + xorString("") + realmPaths[pos - 1]);
            }
        }
        // Go down the destination hierarchy.
        int dstParDomain = dstUnique;
        // Descends from suffix dstUnique - 1 down to suffix 1, so the destination's full name,
        // suffix 0, is never added.
        while (pos < pathLength && dstParDomain - 1 > 0) {
            final String tmpSuffixDomain = domainSuffix(destinationRealm, dstParDomain - 1);
            realmPaths[pos++] = new String(tmpSuffixDomain);
            if (debug) {
                System.out.println(xorString("") + (pos - 1) + xorString("") + realmPaths[pos - 1]);
            }
            dstParDomain--;
        }
        return realmPaths;
	}

	/**
	 * Returns realmName after its first requestedSuffixElement '.' characters: ("X.A.B", 1) gives
	 * "A.B", 0 gives the whole name, and a count above the number of dots gives "".
	 */
	private static String domainSuffix(String realmName, int requestedSuffixElement) {
        int i = 0;
        int delimeterCount = 0;
        int totalRealmLength = realmName.length();
        // Skip past the requested number of '.' delimiters.
        while (i < totalRealmLength && delimeterCount != requestedSuffixElement) {
            if (realmName.charAt(i++) == '.') {
                ++delimeterCount;
            }
        }
        return realmName.substring(i);
	}

	/**
	 * XORs each character with a key picked by its index mod 5, cycling through 23, 127, 123, 53
	 * and 34; applying it twice restores the input.
	 */
	private static String xorString(String string) {
	    final char[] ca = string.toCharArray();

	    for (int i = 0, n = ca.length; i < n; i++) {
            ca[i] = (char) (ca[i] ^ ((i % 5 == 0) ? 23 : ((i % 5 == 1) ? 127 : ((i % 5 == 2) ? 123 : ((i % 5 == 3) ? 53 : 34)))));
        }

        return new String(ca);
    }

}
