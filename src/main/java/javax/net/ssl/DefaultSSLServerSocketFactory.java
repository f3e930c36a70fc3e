/*
 * Supplies a server socket factory that never opens a socket: each createServerSocket overload
 * throws SocketException with a message built by decodeText, and both cipher-suite queries return
 * a new empty array. decodeText turns a constant into message text by XORing each character in
 * place with a key chosen from a five-entry cycle by the character's index.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

class DefaultSSLServerSocketFactory extends SSLServerSocketFactory {
    DefaultSSLServerSocketFactory() {
    }

    /**
     * Port, backlog and interface address are ignored in all three overloads, so a caller gets a
     * checked IOException instead of a bound socket.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        throw new SocketException(decodeText(""));
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        throw new SocketException(decodeText(""));
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        throw new SocketException(decodeText(""));
    }

    /**
     * A fresh zero-length array is returned on each call, so a caller changing it cannot affect
     * later results.
     */
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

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
        chars = str.toCharArray();
        count = chars.length;
        // With two or more characters done starts at 1, so the outer loop first checks whether it
        // has finished; with exactly one character it starts at 0, and that character is processed
        // at once and then returned.
        done = (count <= 1) ? 0 : 1;
        position = 0;
        for (;;) {
            if (!(done != 0)) {
                charArray = chars;
                i = position;
                for (;;) {
                    c = charArray[i];
                    // The key repeats every five characters; for example index 6 gives 6 % 5 = 1
                    // and so key 30, and index 10 gives 0 and returns to key 13.
                    switch (position%5) {
                        case 0: {
                            key = 13;
                            break;
                        }

                        case 1: {
                            key = 30;
                            break;
                        }

                        case 2: {
                            key = 44;
                            break;
                        }

                        case 3: {
                            key = 55;
                            break;
                        }

                        default: {
                            key = 97;
                            break;
                        }

                    }
                    // XOR with the same key is its own inverse, so running the result through the
                    // same key cycle again restores the input.
                    charArray[i] = (char)(c^key);
                    position++;
                    // Each pass of the inner loop handles one character and breaks back out; the
                    // outer loop then returns once position reaches count, or clears done to
                    // handle the next index.
                    if (count != 0) {
                        done = 1;
                        break;
                    }
                    charArray = chars;
                    i = count;
                }
                continue;
            }
            if (position >= count) {
                return new String(chars);
            }
            done = 0;
        }
    }
}
