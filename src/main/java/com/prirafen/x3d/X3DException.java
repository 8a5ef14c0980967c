/*
 * Unchecked exception with an optional message, so callers need no throws clause or catch.
 */
package com.prirafen.x3d;

public class X3DException extends RuntimeException {
    public X3DException() {
        super();
    }
	
    public X3DException(String message) {
        super(message);
    }
}
