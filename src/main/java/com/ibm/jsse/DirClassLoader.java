package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A URLClassLoader over every file found in a group of directories.
 */
class DirClassLoader extends URLClassLoader {
	private File[] searchDirs;

	/**
	 * Creates a new DirClassLoader over the directories named in a system property.
	 * @throws IOException Thrown if the loader could not be created.
	 */
	public static DirClassLoader createFromProperty() throws IOException {
		File searchDirs[] = parseClassPathProperty();
		try {
			return (DirClassLoader)AccessController.doPrivileged(new DirLoaderAction(searchDirs));
		} catch (PrivilegedActionException ex) {
			throw (IOException) ex.getException();
		}
	}

	/**
	 * Creates a new DirClassLoader over the files in the directories supplied by dirs.
	 * @param dirs An array of base directories.
	 */
	public DirClassLoader(File dirs[]) throws IOException {
		// No parent loader: delegation goes straight to the bootstrap loader.
		super(toUrls(dirs), null, JsseBootstrap.getHandlerFactory());
		searchDirs = dirs;
	}

	/**
	 * Splits the path held in a system property into File objects.
	 * @return an array of File objects, empty if the property is not set.
	 */
	private static File[] parseClassPathProperty() {
		String property = System.getProperty(decode(""));
		if(property != null) {
			StringTokenizer st = new StringTokenizer(property, File.pathSeparator);
			File[] files = new File[st.countTokens()];
			for(int i = 0; i < files.length; i++) {
				files[i] = new File(st.nextToken());
			}
			return files;
		} else {
			return new File[0];
		}
	}

	/**
	 * Collects a URL for every entry listed in the given directories.
	 * @param dirs An array of "base" directories as File objects.
	 * @return An array containing a URL for every entry in the base dirs.
	 */
	private static URL[] toUrls(File[] dirs) throws IOException {
		Vector urls = new Vector();
		for(int i = 0; i < dirs.length; i++) {
			String fileNames[] = dirs[i].list();
			if(fileNames != null) {
				for(int j = 0; j < fileNames.length; j++) {
					urls.add(JsseBootstrap.toUrl(new File(dirs[i], fileNames[j])));
				}
			}
		}
		URL urlArray[] = new URL[urls.size()];
		urls.copyInto(urlArray);
		return (urlArray);
	}

	// Undoes the XOR masking of a string constant; the first character is always processed.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 15;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 103;
				break;
			case 3:
				mask = 70;
				break;
			default:
				mask = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		} while (++i < chars.length);
		return new String(chars);
	}
}
