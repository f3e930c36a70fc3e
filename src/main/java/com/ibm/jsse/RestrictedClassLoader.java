/*
 * Builds a URLClassLoader over the path list held in a system property, chained to the given
 * parent, and checks package access with the installed security manager before every class load.
 * createLoader splits the property with JsseBootstrap.splitClassPath and builds the loader through
 * a LoaderAction run under AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

class RestrictedClassLoader extends URLClassLoader {
	public static ClassLoader createLoader(ClassLoader parent) throws IOException {
		String property = System.getProperty(decode(""));
		// An unset property yields an empty file list rather than an error.
		File files[] = property != null ? JsseBootstrap.splitClassPath(property) : new File[0];
		return (RestrictedClassLoader)AccessController.doPrivileged(new LoaderAction(
			property, 
			files, 
			parent
		));
	}

	RestrictedClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent, JsseBootstrap.getHandlerFactory());
	}

	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// For "a.b.C" the checked package is "a.b"; names with no dot skip the check.
		int i = name.lastIndexOf('.');
		if (i != -1) {
			SecurityManager security = System.getSecurityManager();
			if (security != null)
				security.checkPackageAccess(name.substring(0, i));
		}
		return super.loadClass(name, resolve);
	}

	// Undoes the XOR masking of a string constant; the first character is always processed.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 110;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 73;
				break;
			case 3:
				mask = 29;
				break;
			default:
				mask = 86;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		} while (++i < chars.length);
		return new String(chars);
	}
}
