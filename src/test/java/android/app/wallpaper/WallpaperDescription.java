package android.app.wallpaper;

/**
 * Stands in, for the tests only, for Android 16's android.app.wallpaper.WallpaperDescription.
 * Robolectric 4.18.1's ShadowWallpaperManager names this class in its method signatures, and
 * android-all 35 (the SDK the tests run on) lacks it, so android.app.WallpaperManager could not be
 * loaded under Robolectric at all. Nothing here uses it.
 */
public final class WallpaperDescription
{
	private WallpaperDescription()
	{
	}
}
