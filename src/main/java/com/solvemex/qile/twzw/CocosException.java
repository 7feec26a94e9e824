/*
 * Unchecked exception type whose four constructors pass the message and cause straight to
 * RuntimeException, so callers need no throws clause.
 */
package com.solvemex.qile.twzw;

public class CocosException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CocosException() {
    }

    public CocosException(String msg) {
        super(msg);
    }

    public CocosException(String msg, Throwable th) {
        super(msg, th);
    }

    public CocosException(Throwable th) {
        super(th);
    }
}
