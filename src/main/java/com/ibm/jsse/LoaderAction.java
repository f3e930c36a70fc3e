package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Creates the RestrictedClassLoader over the files named by a property.
 */
class LoaderAction implements PrivilegedAction {
    private File[] files;
    private ClassLoader parent;

    LoaderAction(String property, File[] files, ClassLoader parent) {
        this.files = files;
        this.parent = parent;
    }

    /**
     * Unlike DirLoaderAction, this is a PrivilegedAction, so its run cannot throw checked
     * exceptions.
     */
    public Object run() {
        return new RestrictedClassLoader(JsseBootstrap.filesToUrls(files), parent);
    }
}
