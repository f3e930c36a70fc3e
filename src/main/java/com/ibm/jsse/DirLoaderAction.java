package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * Creates the DirClassLoader over a group of directories.
 */
class DirLoaderAction implements PrivilegedExceptionAction {
    /**
     * Kept as given, not copied, and handed to DirClassLoader when run() is called.
     */
    private File[] dirs;

    DirLoaderAction(File[] dirs) {
        this.dirs = dirs;
    }

    public Object run() throws Exception {
        return new DirClassLoader(dirs);
    }
}
