/*
 * Keeps a set of enabled debug categories in a BitSet and prints messages to standard output only
 * for categories that are enabled, each line starting with that category's prefix. The option
 * string is read once, when the class loads, through a privileged SystemPropertyAction.
 * parseOptions turns it into bits for each new instance unless a BitSet is supplied. set and unset
 * change the bits later, and on() answers whether logging is enabled. Exceptions while parsing or
 * printing reset the options to an empty set, which silences that instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
	/**
	 * Category numbers are used as BitSet indexes and as indexes into categoryPrefixes; OPTS_ALL
	 * and OPTS_OFF are switches rather than categories, so out() never prints for them.
	 */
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
	/**
	 * Twelve bits cover indexes 0 to 11, matching the twelve prefixes.
	 */
	private final int size = 12;
	private BitSet options = new BitSet(this.size);
	private PrintStream stream = System.out;
	private HexDumpEncoder encoder = new HexDumpEncoder();
	private static String envOptions;
	private static String usageMessage;
	private static final String[] categoryPrefixes = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

	/**
	 * If parsing fails, the options are replaced with an empty set, so this instance logs nothing.
	 */
	public Debug() {
		try {
			this.parseOptions();
		} catch (Exception e) {
			System.out.println(decodeString("") + e.toString());
			this.options = new BitSet(this.size);
		}

	}

	/**
	 * A non-null set is used as the same object, not a copy, so the caller's later changes to it
	 * affect this instance; null falls back to parsing the option string.
	 */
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

	/**
	 * Prints the data exactly as out(category, data) does.
	 */
	void logBytes(int category, byte[] data, String label) {
		this.out(category, data);
	}

	/**
	 * Prints only when the category is enabled or OPTS_ALL is set. A category outside 0 to 11 ends
	 * in the catch block: for example, -1 makes BitSet.get throw, and 12 with OPTS_ALL set
	 * overruns categoryPrefixes. Both cases clear every option.
	 */
	public void out(int category, String message) {
		try {
			if (category != OPTS_OFF && category != OPTS_ALL) {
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
			if (category != OPTS_OFF && category != OPTS_ALL) {
				if (this.on(category)) {
					String text;
					// A null array prints a fixed text instead of reaching encodeBuffer.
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

	/**
	 * True if OPTS_ALL or any of the nine categories is set; the OPTS_OFF bit and index 0 are not
	 * counted.
	 */
	public boolean on() {
		if (!this.options.get(OPTS_ALL) && !this.options.get(OPTS_CAT_APPLICATION) && !this.options.get(OPTS_CAT_CONTEXT) && !this.options.get(OPTS_CAT_CREDENTIAL) && !this.options.get(OPTS_CAT_MARSHAL) && !this.options.get(OPTS_CAT_MIC) && !this.options.get(OPTS_CAT_PROVIDER) && !this.options.get(OPTS_CAT_WRAP) && !this.options.get(OPTS_CAT_UNMARSHAL) && !this.options.get(OPTS_CAT_QOP)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean on(int category) {
		// OPTS_ALL enables every category, whatever its own bit holds.
		if (!this.options.get(category) && !this.options.get(OPTS_ALL)) {
			return false;
		} else {
			return true;
		}
	}

	public void set(int option) {
		this.options.set(option);
		// Setting OPTS_OFF replaces the whole set, so the OFF bit never stays set. Setting
		// OPTS_ALL keeps the bits already set.
		if (option == OPTS_OFF) {
			this.options = new BitSet(this.size);
		}

	}

	public void unset(int option) {
		if (option == OPTS_OFF) {
			return;
		}
		// Unsetting OPTS_ALL clears every category, not just the ALL bit.
		if (option == OPTS_ALL) {
			this.options = new BitSet(this.size);
		} else {
			this.options.clear(option);
		}

	}

	public String toString() {
		String result = this.getClass().getName() + "";
		// OPTS_ALL and the nothing-enabled case each return a single fixed suffix. Otherwise one
		// piece is added for each enabled category, in the order of the constants.
		if (this.options.get(OPTS_ALL)) {
			result = result + decodeString("");
			return result;
		} else if (!this.on()) {
			result = result + decodeString("");
			return result;
		} else {
			if (this.options.get(OPTS_CAT_APPLICATION)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_CONTEXT)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_CREDENTIAL)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_MARSHAL)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_MIC)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_PROVIDER)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_WRAP)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_UNMARSHAL)) {
				result = result + decodeString("");
			}

			if (this.options.get(OPTS_CAT_QOP)) {
				result = result + decodeString("");
			}

			return result + "";
		}
	}

	private void parseOptions() {
		// With no option string, only the application category is enabled.
		if (envOptions == null) {
			this.options.set(OPTS_CAT_APPLICATION);
		} else {
			StringTokenizer tokenizer = new StringTokenizer(envOptions, decodeString(""));
			String token = null;

			// Tokens are handled in order, and the off and all tokens end the loop at once. For
			// example, a context token followed by the all token leaves both bits set and reads no
			// further tokens.
			while(tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if (token.equalsIgnoreCase(decodeString(""))) {
					this.options = new BitSet(this.size);
					return;
				}

				if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_ALL);
					return;
				}

				// Several spellings can map to the same category, and all matches ignore case.
				// Tokens that match nothing are skipped.
				if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_APPLICATION);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_CONTEXT);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_WRAP);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_MIC);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_MARSHAL);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_UNMARSHAL);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_PROVIDER);
				} else if (token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_CREDENTIAL);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					this.options.set(OPTS_CAT_QOP);
				} else if (token.equalsIgnoreCase(decodeString(""))) {
					System.out.println(usageMessage);
					System.out.flush();
					// Ends the whole JVM with status 1, not just this instance.
					System.exit(1);
				}
			}

			// Fall back to the application category when nothing was selected
			if (this.options.isEmpty()) {
				this.options.set(OPTS_CAT_APPLICATION);
			}
		}

	}

	// Reverses the XOR obfuscation applied to the string literals
	private static String decodeString(String encoded) {
		// XORs each character with a key picked by its position.
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int i = 0;

		do {
			int key;
			// The key cycles every five characters; for example, index 7 gives 7 % 5 = 2, so key
			// 78.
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

			// XOR undoes itself, so applying the same key twice gives back the original character.
			chars[i] = (char)(chars[i] ^ key);
			++i;
		} while (i < length);

		return new String(chars);
	}

	static {
		try {
			// Runs once per class load, so every instance parses the same string. Property changes
			// after loading are not seen, and a failure leaves it null, which means
			// application-only logging.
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
