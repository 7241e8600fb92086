/*
 * Unchecked exception that carries only a message, so it propagates without throws clauses.
 */
package com.symetor.publicservice.outbound.exception;

/**
 * 外部服务调用失败
 */
public class ServiceInvokeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceInvokeException(String message) {
        super(message);
    }
}
