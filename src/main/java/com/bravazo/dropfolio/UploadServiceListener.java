package com.bravazo.dropfolio;

/**
 * Implemented by components that are told when the upload list changes.
 */
public interface UploadServiceListener
{
    void uploadsChanged();
}
