/*
 * Holds one configuration object, built once when the class initializes. The private constructor
 * reads a directory path from a system property through ConfigPropertyAction under doPrivileged,
 * appends a file name, and loads that file into a Properties object. Callers read the result
 * through getInstance, getProperties and getLocation. main prints the package name, its
 * implementation title and version, and the file location, and can also list the loaded
 * properties.
 */
package com.ibm.security.jgss;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.util.Properties;

/**
 * This class defines a Jgss package instance for a configuration file.
 */

class JgssConfig {

    private Properties properties = null;
    /**
     * Created during class initialization, and every getInstance call returns this same object.
     */
    private static final JgssConfig instance = new JgssConfig();
    /**
     * Package.getPackage returns null if the class loader knows no package by that name.
     */
    private final Package pkg = Package.getPackage(decode(""));
    private String location = null;

    // constructor
    private JgssConfig() {
        // properties is created before the try, so an unset property or an unreadable file still
        // leaves an empty, non-null Properties; any exception is dropped.
        properties = new Properties();
        try {
	    String devDir = (String) AccessController.doPrivileged(
						    new ConfigPropertyAction(this));
	    // If the property is unset, devDir is null and string concatenation starts the path with
	    // the text "null".
	    location = devDir + File.separator + decode("");
	    FileInputStream is = new FileInputStream(location);
	    properties.load(is);
        } catch (Exception e) { }
    }

    public static JgssConfig getInstance() {
        return instance;
    }

    public Package getPackage() {
        return pkg;
    }

    public Properties getProperties() {
        return properties;
    }
    
    String getLocation() {
	return location;
    }

    public static void main(String[] args) {
        boolean flag = Debug.controlFlag;
        JgssConfig instance = JgssConfig.getInstance();
        Package pkg = instance.getPackage();

        String pkgStr =
	    decode("") +
	    pkg.getName() +
	    "\n" +
	    pkg.getImplementationTitle() +
	    decode("") +
	    pkg.getImplementationVersion() +
	    "\n";

        System.out.println(pkgStr);
	System.out.println
	    (decode("") +
	     instance.getLocation());
        // With Debug.controlFlag clear, the properties are listed only when the first argument
        // equals a decoded keyword; with it set, any non-empty argument list is enough.
        if (flag ? args.length != 0
                 : args.length > 0 && args[0].equals(decode(""))) {
            Properties p = instance.getProperties();
            if (flag || p != null) {
                p.list(System.out);
            }
            // The constructor always assigns properties, so with the flag clear this message never
            // prints; with the flag set, both the listing and the message print.
            if (flag || p == null) {
                System.out.println(decode(""));
            }
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 73;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 100;
                break;
            case 3:
                key = 107;
                break;
            default:
                key = 17;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        return new String(chars);
    }
}
