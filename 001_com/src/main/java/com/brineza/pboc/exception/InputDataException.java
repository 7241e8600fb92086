/*
 * A checked exception with a message only; callers must declare or catch it.
 */
package com.brineza.pboc.exception;

public class InputDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public InputDataException(String message) {
        super(message);
    }
}
