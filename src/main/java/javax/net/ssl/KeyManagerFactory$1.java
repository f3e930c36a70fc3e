/*
 * Wraps one security-property read in a PrivilegedAction so that
 * KeyManagerFactory.getDefaultAlgorithm can run it through AccessController.doPrivileged. run
 * returns Security.getProperty for a key produced by decodeText, or null when that property is
 * unset, and the caller falls back to its own default in that case. decodeText XORs each character
 * with a key that repeats every five positions.
 */
package javax.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class KeyManagerFactory$1 implements PrivilegedAction {
    KeyManagerFactory$1() {
    }

    /**
     * Declared to return Object because the action is a raw PrivilegedAction; getDefaultAlgorithm
     * casts the result to String.
     */
    public Object run() {
        return Security.getProperty(decodeText(""));
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decodeText(String str) {
        char[] charArray;
        int key;
        char[] chars;
        int done;
        int position;
        int i;
        char c;
        int count;
        chars = str.toCharArray();
        count = chars.length;
        // For a single character done starts at 0 so it is handled at once; longer input starts
        // with done at 1 and is checked before each character.
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
                    // Index 3 takes key 74, and index 8 takes it again because 8 % 5 = 3.
                    switch (position%5) {
                        case 0: {
                            key = 18;
                            break;
                        }

                        case 1: {
                            key = 14;
                            break;
                        }

                        case 2: {
                            key = 22;
                            break;
                        }

                        case 3: {
                            key = 74;
                            break;
                        }

                        default: {
                            key = 114;
                            break;
                        }

                    }
                    // Each character is replaced in place by itself XORed with its key, so the
                    // array ends up holding the result.
                    charArray[i] = (char)(c^key);
                    position++;
                    if (count != 0) {
                        done = 1;
                        break;
                    }
                    charArray = chars;
                    i = count;
                }
                continue;
            }
            // position counts processed characters, so reaching count means every character has
            // been changed once.
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}
