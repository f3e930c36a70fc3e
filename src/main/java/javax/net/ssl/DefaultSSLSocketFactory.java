/*
 * Supplies a client socket factory that never connects: each of the five createSocket overloads
 * throws SocketException with a message from decodeText, and both cipher-suite methods return a
 * new empty array. decodeText rebuilds message text from a constant by XORing every character with
 * one of five keys, chosen by the character's index modulo five, and returns it as a new String.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class DefaultSSLSocketFactory extends SSLSocketFactory {
    DefaultSSLSocketFactory() {
    }

    /**
     * Host and port are never resolved or contacted; the exception is thrown before any network
     * work.
     */
    public Socket createSocket(String host, int port) throws IOException {
        throw new SocketException(decodeText(""));
    }

	/**
	 * The layered overload leaves the given socket s open and untouched, so autoClose has no
	 * effect here; the caller still owns s and must close it.
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		throw new SocketException(decodeText(""));
	}

    public Socket createSocket(InetAddress address, int port) throws IOException {
        throw new SocketException(decodeText(""));
    }

    /**
     * Local bind address and port are ignored as well, like every other argument in these
     * overloads.
     */
    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
        throw new SocketException(decodeText(""));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        throw new SocketException(decodeText(""));
    }

    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    /**
     * Returns an empty list just like getDefaultCipherSuites, so a caller checking support finds
     * no suite.
     */
    public String[] getSupportedCipherSuites() {
        return new String[0];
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
        // toCharArray gives a separate array, so the XOR writes below work on that array and the
        // argument itself is not changed.
        chars = str.toCharArray();
        count = chars.length;
        // done starts at 1 when there are at least two characters, making the outer loop test the
        // end condition before the first character is processed.
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
                    // Index 4 gives key 111, and index 5 wraps to 5 % 5 = 0 and key 33, so the key
                    // pattern restarts every five characters.
                    switch (position%5) {
                        case 0: {
                            key = 33;
                            break;
                        }

                        case 1: {
                            key = 2;
                            break;
                        }

                        case 2: {
                            key = 84;
                            break;
                        }

                        case 3: {
                            key = 28;
                            break;
                        }

                        default: {
                            key = 111;
                            break;
                        }

                    }
                    charArray[i] = (char)(c^key);
                    position++;
                    // After one character the inner loop sets done and breaks, so the outer loop
                    // decides between returning and handling the next index.
                    if (count != 0) {
                        done = 1;
                        break;
                    }
                    charArray = chars;
                    i = count;
                }
                continue;
            }
            // The result is built only after every index from 0 to count - 1 has been XORed
            // exactly once.
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}
