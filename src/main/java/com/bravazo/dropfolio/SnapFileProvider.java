package com.bravazo.dropfolio;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority com.bravazo.dropfolio.fileprovider): hands cached photos and
 * videos to other apps, such as an external video player, as content URIs. Its own class keeps it
 * apart from any library's FileProvider in the manifest. Callers use the inherited static
 * getUriForFile.
 */
public class SnapFileProvider extends FileProvider
{
}
