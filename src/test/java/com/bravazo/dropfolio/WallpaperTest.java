package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.DropboxStandIn;

/**
 * Setting a photo as wallpaper (J29) from the gallery's sheet, on the Dropbox stand-in's folders:
 * the system wallpaper becomes the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private File root;

	@Before
	public void setUp() throws Exception
	{
		root = StandInAccount.photos(folder.newFolder("dropbox"));
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
		// Granted at install, as a normal permission is.
		shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private Bitmap wallpaper()
	{
		return shadowOf(android.app.WallpaperManager.getInstance(app)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM);
	}

	/** True when the colours at (x, y), as fractions of each picture's size, differ by little. */
	private static boolean sameColour(Bitmap bitmap, BufferedImage photo, double x, double y)
	{
		int a = bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
		int b = photo.getRGB((int) (x * photo.getWidth()), (int) (y * photo.getHeight()));
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 24)
				return false;
		return true;
	}

	@Test
	public void settingAPhotoAsWallpaperMakesItTheWallpaper() throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Garden"), "garden2.jpg");
		ActionsFixture.overflow(gallery, R.id.action_wallpaper);
		StandInAccount.waitUntil(() -> wallpaper() != null);

		Bitmap wallpaper = wallpaper();
		BufferedImage photo = ImageIO.read(new File(root, "Garden/garden2.jpg"));
		assertEquals(4 / 3.0, wallpaper.getWidth() / (double) wallpaper.getHeight(), 0.02);
		// The gradient's top and bottom, and the disc drawn at the right.
		for (double[] at : new double[][] { { 0.05, 0.05 }, { 0.05, 0.95 }, { 0.7, 0.5 } })
			assertTrue(at[0] + "," + at[1], sameColour(wallpaper, photo, at[0], at[1]));
	}
}
