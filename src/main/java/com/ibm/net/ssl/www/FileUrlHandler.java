package com.ibm.net.ssl.www;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes file: URLs for the directories and jar files the class loaders
 * search; a directory's URL ends with '/' as URLClassLoader expects.
 */
public class FileUrlHandler {
    public static URL createUrl(File file) throws MalformedURLException {
        // toURI adds a trailing '/' for an existing directory, which URLClassLoader needs.
        return file.toURI().toURL();
    }
}
