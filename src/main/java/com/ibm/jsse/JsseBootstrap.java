package com.ibm.jsse;

import com.ibm.net.ssl.www.FileUrlHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Singleton that sets up the class loaders used by the JSSE implementation
 * and, when a system property names one, installs a security manager.
 */
public class JsseBootstrap {
	private static URLStreamHandlerFactory handlerFactory = new StreamHandlerFactory(null);
	private static JsseBootstrap instance = new JsseBootstrap();
	private static URLStreamHandler streamHandler;
	private ClassLoader classLoader;

	/**
	 * Returns the singleton instance.
	 * @return the shared JsseBootstrap.
	 */
	public static JsseBootstrap getInstance() {
		return instance;
	}

	/**
	 * Constructs the JsseBootstrap singleton.
	 */
	public JsseBootstrap() {
		//Create a loader over the directories named by a system property and
		//wrap it in a loader that checks package access.
		DirClassLoader baseLoader = null;
		try {
			baseLoader = DirClassLoader.createFromProperty();
		} catch (IOException e) {
			throw new InternalError(decode(""));
		}
		try {
			classLoader = RestrictedClassLoader.createLoader(baseLoader);
		} catch (IOException e) {
			throw new InternalError(decode(""));
		}
		Thread.currentThread().setContextClassLoader(classLoader);

		String securityManagerClassName = System.getProperty(decode(""));
		if(securityManagerClassName != null) {
			SecurityManager manager = null;

			if (securityManagerClassName.equals("") || securityManagerClassName.equals(decode(""))) {
				//Use the default SecurityManager.
				manager = new SecurityManager();
			} else {
				//Load the named SecurityManager through the bootstrap class loader.
				try {
					manager = (SecurityManager)classLoader.loadClass(securityManagerClassName).newInstance();
				} catch (IllegalAccessException e) {
				} catch (InstantiationException e) {
				} catch (ClassNotFoundException e) {
				} catch (ClassCastException e) {
				}
			}

			if (manager == null)
				throw new InternalError(decode("")
						+ securityManagerClassName);
			System.setSecurityManager(manager);
		}
	}

	/**
	 * Returns the class loader created by the constructor.
	 * @return The class loader set up at bootstrap.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Converts an array of directory names to corresponding URL objects.
	 * @param dirs An array of directories supplied as File objects.
	 * @return An array of URL objects corresponding to the supplied directories.
	 */
	private static URL[] toUrls(File[] dirs) {
		URL[] files = new URL[dirs.length];
		for(int i = 0; i < dirs.length; i++) {
			files[i] = toUrl(dirs[i]);
		}
		return files;
	}

	/**
	 * Parses a path name (something resembling a class path property) in order
	 * to extract a set of directories.
	 * @param str The class path property to parse.
	 * @return An array of File objects denoting the directories found in str.
	 */
	private static File[] parseClassPath(String str) {
		if(str != null) {
			int count = 1, pos;
			// One more path segment than there are separators.
			for(pos = 0; (pos = str.indexOf(File.pathSeparator, pos)) != -1; ++pos)
				++count;

			// Parse and separate out the paths.
			File[] dirs = new File[count];
			int outPos = 0;
			int beginPos = 0;
			for(;(pos = str.indexOf(File.pathSeparator, beginPos)) != -1; beginPos = pos + 1)
				dirs[outPos++] = (pos - beginPos > 0) ? new File(str.substring(beginPos, pos)) : new File(""); // Handle empty paths as current directory.
			// Set the last path.
			if (beginPos < str.length())
				dirs[outPos++] = new File(str.substring(beginPos));
			else
				dirs[outPos++] = new File("");
			// Truncate to valid size if necessary
			if(outPos != count) {
				File[] tempFiles = new File[outPos];
				System.arraycopy(dirs, 0, tempFiles, 0, outPos);
				dirs = tempFiles;
			}
			return(dirs);
		} else {
			return(new File[0]);
		}
	}

	/**
	 * Obtains the URL for a file, using its canonical form where possible.
	 * @param file The File for which to obtain the URL.
	 * @return The URL for the file.
	 */
	static URL toUrl(File file) {
		try {
			file = file.getCanonicalFile();
		} catch(IOException ex) {
			// Not fatal; the file is used as given.
		}
		try {
			return (FileUrlHandler.createUrl(file));
		} catch(MalformedURLException ex) {
			throw new InternalError();
		}
	}

	/**
	 * Obtains the URL stream handler factory shared by the class loaders.
	 * @return the stream handler factory.
	 */
	static URLStreamHandlerFactory getHandlerFactory() {
		return handlerFactory;
	}

	static File[] splitClassPath(String classPath) {
		return parseClassPath(classPath);
	}
	/**
	 * Converts an array of File objects into their corresponding URL objects.
 	 * @param files An array of files.
	 * @return An array of URLs corresponding directly to the given files. The URL for
	 *   the first file in the files array will be located in the first element of the
	 *   URL array.
	 */
	static URL[] filesToUrls(File[] files) {
		return toUrls(files);
	}

	// Undoes the XOR masking of a string constant; the first character is always processed.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 43;
				break;
			case 1:
				mask = 28;
				break;
			case 2:
				mask = 88;
				break;
			case 3:
				mask = 120;
				break;
			default:
				mask = 37;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		} while (++i < chars.length);
		return new String(chars);
	}
}
