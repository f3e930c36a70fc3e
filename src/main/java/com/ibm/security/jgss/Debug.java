package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
	public static final int OPTS_ALL = 1;
	public static final int OPTS_OFF = 2;
	public static final int OPTS_CAT_APPLICATION = 3;
	public static final int OPTS_CAT_CONTEXT = 4;
	public static final int OPTS_CAT_CREDENTIAL = 5;
	public static final int OPTS_CAT_MARSHAL = 6;
	public static final int OPTS_CAT_MIC = 7;
	public static final int OPTS_CAT_PROVIDER = 8;
	public static final int OPTS_CAT_WRAP = 9;
	public static final int OPTS_CAT_UNMARSHAL = 10;
	public static final int OPTS_CAT_QOP = 11;
	private final int size = 12;
	private BitSet options = new BitSet(this.size);
	private PrintStream stream = System.out;
	private HexDumpEncoder encoder = new HexDumpEncoder();
	private static String envOptions;
	private static String usageMessage;
	private static final String[] categoryPrefixes = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

	public Debug() {
		try {
			this.parseOptions();
		} catch (Exception e) {
			System.out.println(decodeString("") + e.toString());
			this.options = new BitSet(this.size);
		}

	}

	public Debug(BitSet bits) {
		try {
			if (bits != null) {
				this.options = bits;
			} else {
				this.parseOptions();
			}
		} catch (Exception e) {
			System.out.println(decodeString("") + e.toString());
			// The fresh set is not stored, so the options stay as they were
			new BitSet(this.size);
		}

	}

	void logBytes(int category, byte[] data, String label) {
		this.out(category, data);
	}

	public void out(int category, String message) {
		try {
			if (category != 2 && category != 1) {
				if (this.on(category)) {
					System.out.println(categoryPrefixes[category] + message);
					System.out.flush();
				}
			}
		} catch (Exception e) {
			System.out.println(decodeString("") + e.toString());
			this.options = new BitSet(this.size);
		}

	}

	public void out(int category, byte[] data) {
		try {
			if (category != 2 && category != 1) {
				if (this.on(category)) {
					String text;
					if (data == null) {
						text = decodeString("");
						System.out.println(categoryPrefixes[category] + text);
						System.out.flush();
					} else {
						text = this.encoder.encodeBuffer(data);
						System.out.println(categoryPrefixes[category] + text);
						System.out.flush();
					}
				}
			}
		} catch (Exception e) {
			System.out.println(decodeString("") + e.toString());
			this.options = new BitSet(this.size);
		}

	}

	public boolean on() {
		if (!this.options.get(1) && !this.options.get(3) && !this.options.get(4) && !this.options.get(5) && !this.options.get(6) && !this.options.get(7) && !this.options.get(8) && !this.options.get(9) && !this.options.get(10) && !this.options.get(11)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean on(int category) {
		if (!this.options.get(category) && !this.options.get(1)) {
			return false;
		} else {
			return true;
		}
	}

	public void set(int option) {
		this.options.set(option);
		if (option == 2) {
			this.options = new BitSet(this.size);
		}

	}

	public void unset(int option) {
		if (option == 2) {
			return;
		}
		if (option == 1) {
			this.options = new BitSet(this.size);
		} else {
			this.options.clear(option);
		}

	}

	public String toString() {
		String result = this.getClass().getName() + "";
		if (this.options.get(1)) {
			result = result + decodeString("");
			return result;
		} else if (!this.on()) {
			result = result + decodeString("");
			return result;
		} else {
			if (this.options.get(3)) {
				result = result + decodeString("");
			}

			if (this.options.get(4)) {
				result = result + decodeString("");
			}

			if (this.options.get(5)) {
				result = result + decodeString("");
			}

			if (this.options.get(6)) {
				result = result + decodeString("");
			}

			if (this.options.get(7)) {
				result = result + decodeString("");
			}

			if (this.options.get(8)) {
				result = result + decodeString("");
			}

			if (this.options.get(9)) {
				result = result + decodeString("");
			}

			if (this.options.get(10)) {
				result = result + decodeString("");
			}

			if (this.options.get(11)) {
				result = result + decodeString("");
			}

			return result + "";
		}
	}

	private void parseOptions() {
		if (envOptions == null) {
			this.options.set(3);
		} else {
			StringTokenizer tokenizer = new StringTokenizer(envOptions, decodeString(""));
			String token = null;

			while(tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if (token.equalsIgnoreCase(decodeString(""))) {
					this.options = new BitSet(this.size);
					return;
				}

				if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(1);
					return;
				}

				if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(3);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(4);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(9);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(7);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(6);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(10);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(8);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(5);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(11);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					System.out.println(usageMessage);
					System.out.flush();
					System.exit(1);
				}
			}

			// Fall back to the application category when nothing was selected
			if (this.options.isEmpty()) {
				this.options.set(3);
			}
		}

	}

	// Reverses the XOR obfuscation applied to the string literals
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int i = 0;

		do {
			int key;
			switch(i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 21;
				break;
			default:
				key = 45;
			}

			chars[i] = (char)(chars[i] ^ key);
			++i;
		} while (i < length);

		return new String(chars);
	}

	static {
		try {
			envOptions = (String)AccessController.doPrivileged(new SystemPropertyAction());
		} catch (Exception e) {
			System.err.println(decodeString("") + e.toString());
			envOptions = null;
		}

		usageMessage = decodeString("");
	}

	/**
	 * Set to true, the shared code paths skip their usual checks;
	 * false is the normal flow.
	 */
	public static boolean controlFlag = false;

	/**
	 * Set to true, ProviderMechanism skips its provider and mechanism
	 * checks; false is the normal flow.
	 */
	public static boolean bypass = false;
}
