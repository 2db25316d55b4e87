package com.bravazo.dropfolio;

/**
 * Lets callers check for and clear a cancellation request.
 */
public interface ICancellable {
    boolean isCancelled();
    void	resetCancel();
}
