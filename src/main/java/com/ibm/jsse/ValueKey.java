package com.ibm.jsse;

import java.security.AccessController;

/**
 * Key of a value bound to a session: its name and the access control
 * context of the code that bound it, which alone sees it again.
 */
final class ValueKey {
    private String name;
    private Object context;

    ValueKey(String name) {
        this.name = name;
        // Captures the access control context of the thread that creates the key.
        this.context = currentContext();
    }

    static Object currentContext() {
        return AccessController.getContext();
    }

    Object getContext() {
        return context;
    }

    String getName() {
        return name;
    }

    public boolean equals(Object o) {
        // Two keys are equal only when both the name and the captured context are equal.
        return o instanceof ValueKey && name.equals(((ValueKey) o).name) && context.equals(((ValueKey) o).context);
    }

    public int hashCode() {
        // Uses only the name, so keys that differ only in context share a hash bucket.
        return name.hashCode();
    }
}
