/*
 * Callback to be told when the set of downloads changes.
 */
package com.bravazo.dropfolio;

public interface DownloadServiceListener
{
    void downloadsChanged();
}
