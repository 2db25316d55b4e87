/*
 * Parses image metadata from a JSON response into a SmugEXIF object. getEXIF unwraps a response
 * whose "stat" field must be "ok" and returns its "photo" object. fromJSON walks that object's
 * "exif" array of tag entries, copying each known tag's raw value into the matching SmugEXIF
 * field. JSON errors in either step are logged and rethrown as a UserException carrying the
 * generic JSON error string.
 */
package com.bravazo.dropfolio.operations;

import android.net.Uri;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SmugEXIF;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugEXIFOperations extends SmugBasicOperations {
	/** Gets EXIF information for image */
	public static JSONObject getEXIF(Account account, String imageID) throws UserException {
		Map<String, String> params = new TreeMap<String, String> ();
		params.put("format", Uri.encode("json"));
		params.put("photo_id", imageID);
		params.put("method", Uri.encode("flickr.photos.getExif"));

		JSONObject stats = new JSONObject();
		try {
			if (Constants.DEBUG_HTTP)
				Log.e("dropfolio", "JSON: " + stats.toString(3));

			// A missing "stat" key throws JSONException, which the catch below turns into a
			// UserException.
			String status = stats.getString("stat");

			if ("ok".equals(status)) {
				return stats.getJSONObject("photo");
			}

			// Any status other than "ok" yields an empty object rather than an error, so fromJSON
			// then sees no "exif" key and returns a blank SmugEXIF.
			return new JSONObject();
		} catch (JSONException e) {
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/** Initializes SmugEXIF object from JSONObject */
	public static SmugEXIF fromJSON(JSONObject stats) throws UserException {
		try {
			SmugEXIF ss = new SmugEXIF();
			// Without an "exif" array the result is a SmugEXIF with no fields set.
			if (stats.has("exif")) {
				JSONArray exif = stats.getJSONArray("exif");
				for (int i=0; i<exif.length(); ++i) {
					JSONObject object = exif.getJSONObject(i);
					String tag = object.getString("tag");
					// Every entry needs a "tag" string and a "raw" object holding "_content"; a
					// single entry lacking them throws and aborts the whole parse instead of being
					// skipped.
					String value = object.getJSONObject("raw").getString("_content");

					System.out.println("tag: " + tag + " = \"" + value + "\"");
					
					// Unlisted tags fall through the chain and are ignored, and a repeated
					// unguarded tag keeps its last value. Width and height are guarded by null
					// checks, so whichever of ExifImageWidth or ImageWidth comes first in the
					// array wins.
					if (tag.equals("ColorSpace"))
						ss.m_colorSpace = value;
					else if (tag.equals("DateTimeOriginal"))
						ss.m_dateTimeOriginal = value;
					else if (tag.equals("ExifImageWidth") && ss.m_width == null)
						ss.m_width = value;
					else if (tag.equals("ExifImageHeight") && ss.m_height == null)
						ss.m_height = value;
					else if (tag.equals("ImageWidth") && ss.m_width == null)
						ss.m_width = value;
					else if (tag.equals("ImageHeight") && ss.m_height == null)
						ss.m_height = value;
					else if (tag.equals("FileSize"))
						ss.m_fileSize = value;
					else if (tag.equals("ISO"))
						ss.m_ISO = value;
					else if (tag.equals("ExposureCompensation"))
						ss.m_exposureBiasValue = value;
					else if (tag.equals("ExposureMode"))
						ss.m_exposureMode = value;
					else if (tag.equals("ExposureProgram"))
						ss.m_program = value;
					else if (tag.equals("ExposureTime"))
						ss.m_exposureTime = value;
					else if (tag.equals("FNumber")) {
						// Apertures get an f/ prefix: "2.8" becomes "f/2.8", while "f/2.8" or
						// "F2.8" are kept as they are.
						if (value.toLowerCase().startsWith("f"))
							ss.m_aperture = value;
						else
							ss.m_aperture = "f/" + value;
					}
					else if (tag.equals("Flash"))
						ss.m_flash = value;
					else if (tag.equals("FocalLength") && ss.m_focalLength == null)
						ss.m_focalLength = value;
					else if (tag.equals("FocalLength35efl"))
						ss.m_focalLength = value;
					else if (tag.equals("HyperfocalDistance"))
						ss.m_hyperfocal = value;
					else if (tag.equals("ICCProfileName"))
						ss.m_iccprofile = value;
					else if (tag.equals("MeteringMode"))
						ss.m_metering = value;
					else if (tag.equals("Make"))
						ss.m_make = value;
					else if (tag.equals("Model"))
						ss.m_model = value;
					else if (tag.equals("Sharpness"))
						ss.m_sharpness = value;
					else if (tag.equals("Saturation"))
						ss.m_saturation = value;
					else if (tag.equals("Software"))
						ss.m_software = value;
					else if (tag.equals("WhiteBalance"))
						ss.m_whiteBalance = value;						
				}
			}
			return ss;
		}
		catch (JSONException e) {
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
