package com.bravazo.dropfolio.http;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * File helpers of the photo loaders.
 */
public class HttpHelpers
{
	/**
	 * The EXIF tags that the info panel shows (SnapEXIF).
	 */
	private static final String[] EXIF_TAGS = {
		"FNumber",
		"Copyright",
		"DateTime",
		"ExposureTime",
		"ExposureBiasValue",
		"Flash",
		"FocalLength",
		"FocalLengthIn35mmFilm",
		"GPSLatitude",
		"GPSLongitude",
		"ImageDescription",
		"ISOSpeedRatings",
		"Make",
		"MeteringMode",
		"Model",
		"Saturation",
		"Software",
		"ColorSpace",
		"WhiteBalance"
	};

	/**
	 * Reads the EXIF tags of the image file at path, by tag name ("FNumber", "Model"…), with the
	 * values as ExifInterface gives them (rationals as "num/den"). A tag the file lacks is absent.
	 */
	public static Map<String, String> readExif(String path) throws IOException
	{
		ExifInterface exif = new ExifInterface(path);
		Map<String, String> meta = new HashMap<String, String>();
		for (String tag : EXIF_TAGS)
		{
			String value = exif.getAttribute(tag);
			if (value != null)
				meta.put(tag, value);
		}
		return meta;
	}
}
