/* Stand-in for the core library's link error. */
package com.mi.milink.core.exception;

public class CoreException extends Exception {
    public CoreException(String message) {
        super(message);
    }
}
