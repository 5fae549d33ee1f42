/*
 * Checked exception that keeps its cause in its own field. getCause reports only that field, so
 * only the two-argument constructor yields a non-null cause.
 */
package com.blogspot.dordenix.underground.exception;

public final class AlreadyInRouteException extends Exception {

    private static final long serialVersionUID = -1703071736015317256L;

    private final Throwable throwable;

    public AlreadyInRouteException() {
        super();
        throwable = null;
    }

    public AlreadyInRouteException(final String s) {
        super(s);
        throwable = null;
    }

    public AlreadyInRouteException(final String s, final Throwable throwable) {
        super(s, throwable);
        this.throwable = throwable;
    }

    /**
     * A cause attached later through initCause is not returned here.
     */
    @Override
    public Throwable getCause() {
        return this.throwable;
    }
}
