/*
 * Implemented by components that can reload their displayed content.
 */
package com.bravazo.dropfolio;

public interface IRefresh {
    public void     refresh();
}
