/*
 * Stand-in for the maker's utility library, which no registry here serves. It holds only the
 * member that this plugin calls.
 */
package com.atlassian.core.util;

import java.io.InputStream;

public class ClassLoaderUtils {

    /**
     * Looks the resource up through the thread's context class loader, then through the calling
     * class's own loader; returns null when neither has it.
     */
    public static InputStream getResourceAsStream(String resourceName, Class callingClass) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            InputStream in = contextLoader.getResourceAsStream(resourceName);
            if (in != null) {
                return in;
            }
        }
        ClassLoader ownLoader = callingClass.getClassLoader();
        return ownLoader == null ? null : ownLoader.getResourceAsStream(resourceName);
    }
}
