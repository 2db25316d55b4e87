/*
 * Runs photo metadata storage against a GeocodeStandIn, whose URL replaces
 * LocationUtils.GEOCODE_HOST for each test and is put back after it. photo writes a small JPEG
 * with a position, make and capture time, then stores its EXIF through
 * MetaUtils.writePhotoMetadata, so Bravazo.loadMetadata finds it in the database. The test follows
 * reading back, place lookup shared by nearby photos, no place for open ocean, and deletion.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.database.PhotoMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import standin.GeocodeStandIn;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private GeocodeStandIn geocoder;
	private String host;

	@Before
	public void startGeocoder() throws Exception
	{
		geocoder = GeocodeStandIn.start(0);
		// The original host is saved before it is replaced, and @After restores it before stopping
		// the geocoder.
		host = LocationUtils.GEOCODE_HOST;
		LocationUtils.GEOCODE_HOST = geocoder.getUrl();
	}

	@After
	public void stopGeocoder()
	{
		LocationUtils.GEOCODE_HOST = host;
		geocoder.stop();
	}

	/**
	 * A photo's EXIF data is stored once read; loading it looks up and stores its place, which
	 * nearby photos share. Photos far from any place, and forgotten metadata, read back nothing.
	 */
	@Test
	public void metadataIsStoredAndReadBackWithItsPlace() throws Exception
	{
		SnapImage eiffel = photo("eiffel.jpg", 48.8583, 2.2944, "Canon", "2021:07:14 10:30:00");
		PhotoMetadata meta = Bravazo.loadMetadata(context, eiffel);
		assertEquals(48.8583, meta.getLatitude(), 1e-4);
		assertEquals(2.2944, meta.getLongitude(), 1e-4);
		assertEquals("Canon", meta.getMake());
		// readLocation returns the place stored for these coordinates when the metadata was
		// loaded.
		assertEquals("Paris, France", LocationUtils.readLocation(context, 48.8583, 2.2944));
		assertEquals("Canon", MetaUtils.readPhotoMetadata(context, eiffel.m_data).getMake());

		// The tower is 0.0002° of latitude and 0.0003° of longitude from the first photo; its
		// place is reused, so the geocoder still has only one request.
		SnapImage tower = photo("tower.jpg", 48.8581, 2.2941, "Sony", "2021:07:14 11:00:00");
		Bravazo.loadMetadata(context, tower);
		assertEquals(1, geocoder.getRequests());
		assertEquals("Paris, France", LocationUtils.readLocation(context, 48.8581, 2.2941));

		Bravazo.loadMetadata(context, photo("atlantic.jpg", 0.5, -30.0, "Sony", "2021:08:01 09:00:00"));
		// A point in the open Atlantic gets no place name, so null is read back.
		assertNull(LocationUtils.readLocation(context, 0.5, -30.0));

		// Deleting a photo's metadata leaves stored places in place; deleteAllLocations has to
		// clear those separately.
		MetaUtils.deletePhotoMetadata(context, eiffel.m_data);
		assertNull(MetaUtils.readPhotoMetadata(context, eiffel.m_data));
		DatabaseManager.getInstance(context).deleteAllLocations();
		assertNull(LocationUtils.readLocation(context, 48.8583, 2.2944));
	}

	/** A Dropbox photo whose EXIF data was read from its download (as loadMetadata does online). */
	private SnapImage photo(String name, double lat, double lon, String make, String taken) throws Exception
	{
		File jpeg = folder.newFile(name);
		// ImageIO writes a real 32×24 JPEG, so ExifInterface has a file it can add tags to.
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setLatLong(lat, lon);
		exif.setAttribute(ExifInterface.TAG_MAKE, make);
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
		exif.saveAttributes();

		SnapImage image = new SnapImage();
		image.put("id", "id:" + name);
		image.put("name", name);
		image.put("path", "/Paris/" + name);
		image.put("type", "image");
		try (FileInputStream in = new FileInputStream(jpeg))
		{
			// The metadata is parsed from the file's own bytes; try-with-resources closes the
			// stream afterwards.
			MetaUtils.writePhotoMetadata(context, image.m_data, in);
		}
		return image;
	}
}
