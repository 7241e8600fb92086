/*
 * A checked exception that carries only a message, with no cause.
 */
package com.brineza.pboc.exception;

public class CSMPResultException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSMPResultException(String message) {
        super(message);
    }
}
