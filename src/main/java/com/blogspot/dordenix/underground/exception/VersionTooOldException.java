/*
 * Checked exception that stores its optional cause itself; getCause returns that stored value
 * instead of the superclass one.
 */
package com.blogspot.dordenix.underground.exception;

public final class VersionTooOldException extends Exception {

    private static final long serialVersionUID = -3715538644534082004L;

    private final Throwable throwable;

    public VersionTooOldException() {
        super();
        throwable = null;
    }

    public VersionTooOldException(final String s) {
        super(s);
        throwable = null;
    }

    public VersionTooOldException(final String s, final Throwable throwable) {
        super(s, throwable);
        this.throwable = throwable;
    }

    /**
     * Non-null only when built with the message-and-cause constructor; initCause has no effect on
     * this result.
     */
    @Override
    public Throwable getCause() {
        return this.throwable;
    }
}
