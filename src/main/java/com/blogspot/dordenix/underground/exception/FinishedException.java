/*
 * Checked exception carrying an optional message and cause; the cause is stored separately and is
 * what getCause returns.
 */
package com.blogspot.dordenix.underground.exception;

public final class FinishedException extends Exception {

    private static final long serialVersionUID = 5426946166277557255L;

    private final Throwable throwable;

    public FinishedException() {
        super();
        throwable = null;
    }

    public FinishedException(final String s) {
        super(s);
        throwable = null;
    }

    public FinishedException(final String s, final Throwable throwable) {
        super(s, throwable);
        this.throwable = throwable;
    }

    /**
     * Null unless the message-and-cause constructor was used, even if initCause was called
     * afterwards.
     */
    @Override
    public Throwable getCause() {
        return this.throwable;
    }
}
