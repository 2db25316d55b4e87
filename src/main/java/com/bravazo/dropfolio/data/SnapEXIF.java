/*
 * Reads EXIF tags from an image path through HttpHelpers.readExif and keeps them as display
 * strings. The constructor copies selected tags into public fields. It turns coded values such as
 * flash mode, metering mode and color space into readable text, and rational values such as focal
 * length and exposure bias into formatted numbers. A failure while reading is logged, and fields
 * not yet filled stay null.
 */
package com.bravazo.dropfolio.data;

import com.bravazo.dropfolio.http.HttpHelpers;
import com.bravazo.dropfolio.operations.Bravazo;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public class SnapEXIF implements Serializable {
	private static final long serialVersionUID = 8306200050877467769L;
	public String m_dateTimeOriginal;
	public String m_fileSize;
	public String m_colorSpace;
	public String m_copyright;
	public String m_width;
	public String m_height;
	public String m_aperture;
	public String m_exposureBiasValue;
	public String m_exposureMode;
	public int m_exposureProgram;
	public String m_exposureTime;
	public String m_hyperfocal;
	public String m_iccprofile;
	public String m_flash;
	public String m_focalLength;
	public String m_ISO;
	public String m_make;
	public String m_metering;
	public String m_model;
	public String m_program;
	public String m_sharpness;
	public String m_saturation;
	public String m_software;
	public String m_whiteBalance;

	/**
	 * Every field starts null and m_exposureProgram starts at -1, so a missing value can be told
	 * apart from a read one.
	 */
	public SnapEXIF(String path) {
		this.m_dateTimeOriginal = null;
		this.m_fileSize = null;
		this.m_colorSpace = null;
		this.m_copyright = null;
		this.m_width = null;
		this.m_height = null;
		this.m_aperture = null;
		this.m_exposureBiasValue = null;
		this.m_exposureMode = null;
		this.m_exposureProgram = -1;
		this.m_exposureTime = null;
		this.m_hyperfocal = null;
		this.m_iccprofile = null;
		this.m_flash = null;
		this.m_focalLength = null;
		this.m_ISO = null;
		this.m_make = null;
		this.m_metering = null;
		this.m_model = null;
		this.m_program = null;
		this.m_sharpness = null;
		this.m_saturation = null;
		this.m_software = null;
		this.m_whiteBalance = null;
		String[] data = {
		              "FNumber",
		              "Copyright",
		              "DateTime", // use as date taken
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
        try {
			// readExif yields a map from tag name to raw text. A tag it does not report leaves the
			// matching field null, and the converters below turn present values into display text.
			Map<String,String> meta = HttpHelpers.readExif(path);

			this.m_aperture = meta.get("FNumber");
			this.m_copyright = meta.get("Copyright");
			this.m_colorSpace = convertColorSpace(meta.get("ColorSpace"));
			this.m_dateTimeOriginal = meta.get("DateTime");
			this.m_exposureTime = meta.get("ExposureTime");
			this.m_exposureBiasValue = meta.get("ExposureBiasValue");
			this.m_flash = convertFlash(meta.get("Flash"));
			this.m_focalLength = meta.get("FocalLength");
			this.m_ISO = meta.get("ISOSpeedRatings");
			this.m_make = meta.get("Make");
			this.m_model = meta.get("Model");
			this.m_metering = convertMetering(meta.get("MeteringMode"));
			this.m_saturation = meta.get("Saturation");
			this.m_software = meta.get("Software");
			this.m_whiteBalance = meta.get("WhiteBalance");

			// Focal length is rounded to whole millimetres and given an mm suffix. When the
			// 35mm-equivalent tag differs, it is appended, as in "50mm (75mm in 35mm)"; an equal
			// value is not repeated.
			if (this.m_focalLength != null)
				this.m_focalLength = convertFocalLength(this.m_focalLength);
			if (this.m_focalLength != null && !this.m_focalLength.endsWith("mm"))
				this.m_focalLength += "mm";
			String fl = meta.get("FocalLengthIn35mmFilm");
			if (fl != null)
				fl = convertFocalLength(fl);
			if (fl != null && !fl.endsWith("mm"))
				fl += "mm";
			
			if (this.m_focalLength != null && fl != null) {
				if (!this.m_focalLength.equals(fl)) {
					this.m_focalLength += " (" + fl + " in 35mm)";
				}
			}
			// Exposure bias becomes a decimal with up to two digits, so "-2/3" reads "-0.67".
			if (this.m_exposureBiasValue != null) {
				this.m_exposureBiasValue = convertExposureBias(this.m_exposureBiasValue);
			}
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}
	
	/**
	 * Parses a value that is either plain or a numerator/denominator rational, and formats it in
	 * the default locale with no fractional digits, so "500/10" gives "50". The strings inf and
	 * undef become 0, and a part that does not parse is logged and counted as 0.
	 */
	private String convertFocalLength(String f) {
		if (f == null) {
			return null;
		}
		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(0);
	    int pos = f.indexOf("/");
	    if (pos == -1) {
	    	float value = 0;
	    	try {
	    		if ("inf".equals(f) || "undef".equals(f))
	    			value = 0;
	    		else
	    			value = Float.valueOf(f);
		    } catch (NumberFormatException e) {
		        Bravazo.log("",e);
		    }
		    String s = formatter.format(value);	    	
		    return s;
	    }
	    String num = f.substring(0, pos);
	    float n = 0;
	    try {
	        n =	Float.valueOf(num);
	    } catch (NumberFormatException e) {
	        Bravazo.log("",e);
	    }
		String dem = f.substring(pos+1);
		float d = 0;
		try {
			d = Float.valueOf(dem);
	    } catch (NumberFormatException e) {
	        Bravazo.log("",e);
	    }
		float result = n / d;
		
	    String s = formatter.format(result);
	    return s;
	}

	/**
	 * Same parsing as convertFocalLength, but keeps up to two fractional digits: "1/3" gives
	 * "0.33" and "2" gives "2".
	 */
	private String convertExposureBias(String f) {
		if (f == null) {
			return null;
		}
		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(2);
	    int pos = f.indexOf("/");
	    if (pos == -1) {
	    	float value = 0;
	    	try {
	    		if ("inf".equals(f) || "undef".equals(f))
	    			value = 0;
	    		else
	    			value = Float.valueOf(f);
		    } catch (NumberFormatException e) {
		        Bravazo.log("",e);
		    }
		    String s = formatter.format(value);	    	
		    return s;
	    }
	    String num = f.substring(0, pos);
	    float n = 0;
	    try {
	        n =	Float.valueOf(num);
	    } catch (NumberFormatException e) {
	        Bravazo.log("",e);
	    }
		String dem = f.substring(pos+1);
		float d = 0;
		try {
			d = Float.valueOf(dem);
	    } catch (NumberFormatException e) {
	        Bravazo.log("",e);
	    }
		float result = n / d;
		
	    String s = formatter.format(result);
	    return s;
	}

	/**
	 * Maps the numeric ColorSpace code to a name, so "1" gives sRGB and "65535" gives
	 * Uncalibrated. An unmapped number is returned unchanged; non-numeric text is logged and also
	 * returned unchanged.
	 */
	public String convertColorSpace(String s) {
		if (s == null) {
			return null;
		}
		try {
			int n = new Integer(s);
			switch (n) {
			case 1:
				return "sRGB";
			case 2:
				return "Adobe RGB";
			case 65535:
				return "Uncalibrated";
			case 65534:
				return "ICC Profile";
			case 65533:
				return "Wide Gamut RGB";
			}
		}
		catch (Throwable t) {
			Bravazo.log("",t);
		}
		return s;
	}
 	
	/**
	 * Maps MeteringMode codes 0 through 6 by exact text match; any other non-null value, including
	 * a code outside that range, becomes "Other".
	 */
	public String convertMetering(String s) {
		if (s == null) {
			return null;
		}
		if (s.equals("0"))
			return "Unknown";
		if (s.equals("1"))
			return "Average";
		if (s.equals("2"))
			return "Center-weighted average";
		if (s.equals("3"))
			return "Spot";
		if (s.equals("4"))
			return "Multi-spot";
		if (s.equals("5"))
			return "Multi-segment";
		if (s.equals("6"))
			return "Partial";
		else
			return "Other";	
	}

	/**
	 * Maps the numeric Flash value to a description of fired state, mode, return detection and
	 * red-eye reduction. Null, unmapped numbers and non-numeric text are returned as given, the
	 * last after logging.
	 */
	public String convertFlash(String s) {
		try {
			if (s == null)
				return s;
			// The parsed decimal is matched against the hex cases, so "25" equals 0x19 and reads
			// "Auto, Fired".
			int n = new Integer(s);
			switch (n) {
			case 0x00:
				return "No Flash";
			case 0x01:
				return "Fired";
			case 0x05:
				return "Fired, Return not detected";
			case 0x07:
				return "Fired, Return detected";
			case 0x08:
				return "On, Did not fire";
			case 0x09:
				return "On, Fired";
			case 0x0d:
				return "On, Return not detected";
			case 0x0f:
				return "On, Return detected";
			case 0x10:
				return "Off, Did not fire";
			case 0x14:
				return "Off, Did not fire, Return not detected";
			case 0x18:
				return "Auto, Did not fire";
			case 0x19:
				return "Auto, Fired";
			case 0x1d:
				return "Auto, Fired, Return not detected";
			case 0x1f:
				return "Auto, Fired, Return detected";
			case 0x20:
				return "No flash function";
			case 0x30:
				return "Off, No flash function";
			case 0x41:
				return "Fired, Red-eye reduction";
			case 0x45:
				return "Fired, Red-eye reduction, Return not detected";
			case 0x47:
				return "Fired, Red-eye reduction, Return detected";
			case 0x49:
				return "On, Red-eye reduction";
			case 0x4d:
				return "On, Red-eye reduction, Return not detected";
			case 0x4f:
				return "On, Red-eye reduction, Return detected";
			case 0x50:
				return "Off, Red-eye reduction";
			case 0x58:
				return "Auto, Did not fire, Red-eye reduction";
			case 0x59:
				return "Auto, Fired, Red-eye reduction";
			case 0x5d:
				return "Auto, Fired, Red-eye reduction, Return not detected";
			case 0x5f:
				return "Auto, Fired, Red-eye reduction, Return detected";
			}
		}
		catch (Throwable t) {
			Bravazo.log("",t);
		}
		return s;
	}

}
