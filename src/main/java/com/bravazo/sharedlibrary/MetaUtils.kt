/*
 * Turns a photo file's EXIF data into a PhotoMetadata, stores it in the database as JSON and hands
 * it back to the item. writePhotoMetadata parses the stream, converts the result through toJSON
 * and writes it under key(data). readPhotoMetadata reads that row back through fromJSON, so it
 * returns null until writePhotoMetadata has run for the same item. mergeMetadata then fills only
 * the fields the item map lacks.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import androidx.exifinterface.media.ExifInterface
import com.bravazo.sharedlibrary.database.DatabaseManager
import com.bravazo.sharedlibrary.database.PhotoMetadata
import org.json.JSONObject
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Photo metadata read once from a file's EXIF data and kept in the library database, keyed by
 * the item's tab type and id.
 */
object MetaUtils {
    /**
     * Every entry is lower case; supportsMetadata lowercases the extension before looking it up.
     */
    private val EXIF_EXTENSIONS = setOf("jpg", "jpeg", "heic", "heif", "webp", "png", "dng", "cr2", "nef", "arw", "orf", "rw2", "pef", "raf", "srw")

    /**
     * The key joins the tab type and the item id, falling back to "path" when there is no id; for
     * example, type 2 with id "x7" gives "2:x7".
     */
    private fun key(data: Map<String, Any?>): String = PhotoUtils.getType(data).toString() + ":" + (data[PhotoUtils.PROP_ID] ?: data["path"])

    /** Whether photo metadata is read at all ("readMetadata" display setting, on by default). */
    @JvmStatic
    fun metadataSettingEnabled(activity: Activity): Boolean =
        PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("readMetadata", true)

    /** True for photos whose file type carries EXIF data. */
    @JvmStatic
    fun supportsMetadata(data: Map<String, Any?>): Boolean {
        // Videos and folders are refused whatever their file extension.
        if ("video" == data["type"] || "folder" == data["type"])
            return false
        // The name is the first non-null of these four entries, so "IMG_1.JPG" matches "jpg" after
        // lowercasing.
        val name = (data["name"] ?: data[PhotoUtils.PROP_FILENAME] ?: data["path"] ?: data["title"])?.toString()
        return EXIF_EXTENSIONS.contains(StringUtils.getFileExtension(name).lowercase(Locale.ENGLISH))
    }

    /** The stored metadata of the item, null when it was never read. */
    @JvmStatic
    fun readPhotoMetadata(context: Context, data: Map<String, Any?>): PhotoMetadata? {
        // A missing row returns null here, and unparsable JSON is logged and also returns null, so
        // callers treat both as never read.
        val json = DatabaseManager.getInstance(context).readMetadata(key(data)) ?: return null
        return try {
            fromJSON(JSONObject(json))
        } catch (t: Throwable) {
            Logger.log("readPhotoMetadata", t)
            null
        }
    }

    /** Reads the EXIF data of the item's file from input, stores it and returns it. */
    @JvmStatic
    fun writePhotoMetadata(context: Context, data: Map<String, Any?>, input: InputStream): PhotoMetadata? {
        // use closes the caller's stream once ExifInterface has parsed it, so the stream cannot be
        // read again afterwards.
        val exif = input.use { ExifInterface(it) }
        val latLong = exif.latLong
        val id = key(data)
        // Width and height as the photo is shown, i.e. after its EXIF rotation.
        val rotation = exif.rotationDegrees
        // Missing or zero dimensions become null rather than 0.
        val storedWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0).takeIf { it > 0 }
        val storedHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0).takeIf { it > 0 }
        // A stored 4000x3000 image with rotation 90 is recorded as width 3000 and height 4000.
        val sideways = rotation == 90 || rotation == 270
        val meta = PhotoMetadata(
            id = id,
            dateTaken = exifDate(exif),
            make = exif.getAttribute(ExifInterface.TAG_MAKE),
            model = exif.getAttribute(ExifInterface.TAG_MODEL),
            width = if (sideways) storedHeight else storedWidth,
            height = if (sideways) storedWidth else storedHeight,
            orientation = rotation,
            exposureTime = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0).takeIf { it > 0 },
            fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0).takeIf { it > 0 },
            iso = exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0).takeIf { it > 0 },
            focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0).takeIf { it > 0 },
            latitude = latLong?.get(0),
            longitude = latLong?.get(1),
        )
        // The stored JSON replaces any earlier row under the same key before the metadata is
        // returned.
        DatabaseManager.getInstance(context).writeMetadata(id, toJSON(meta).toString())
        return meta
    }

    @JvmStatic
    fun deletePhotoMetadata(context: Context, data: Map<String, Any?>) {
        DatabaseManager.getInstance(context).deleteMetadata(key(data))
    }

    /**
     * Copies size, capture time (PROP_DATE_TAKEN, and "date_taken_long" that the sort by date
     * taken reads) and position into the item where it has none of its own.
     */
    @JvmStatic
    fun mergeMetadata(activity: Activity, meta: PhotoMetadata, data: HashMap<String, Any?>) {
        // Width and height are copied together, and only when the item has no width and both
        // values are known.
        if (data["width"] == null && meta.width != null && meta.height != null) {
            data["width"] = meta.width
            data["height"] = meta.height
        }
        // The same milliseconds value fills both date keys, and each key only when it is empty.
        if (meta.dateTaken != null) {
            if (data[PhotoUtils.PROP_DATE_TAKEN] == null)
                data[PhotoUtils.PROP_DATE_TAKEN] = meta.dateTaken
            if (data["date_taken_long"] == null)
                data["date_taken_long"] = meta.dateTaken
        }
        if (data["latitude"] == null && meta.latitude != null && meta.longitude != null) {
            data["latitude"] = meta.latitude
            data["longitude"] = meta.longitude
        }
    }

    private fun exifDate(exif: ExifInterface): Long? {
        // DateTimeOriginal is preferred, with DateTime as the fallback; null is returned when both
        // are absent.
        val text = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return null
        return try {
            // EXIF dates carry no zone, so "2021:06:01 12:00:00" is read as noon in the device's
            // default time zone; a parse failure gives null instead of throwing.
            val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getDefault()
            format.parse(text)?.time
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * putOpt leaves out null fields, so an absent value writes no key, and fromJSON's has() checks
     * turn it back into null.
     */
    private fun toJSON(m: PhotoMetadata): JSONObject = JSONObject().apply {
        put("id", m.id)
        putOpt("dateTaken", m.dateTaken)
        putOpt("make", m.make)
        putOpt("model", m.model)
        putOpt("width", m.width)
        putOpt("height", m.height)
        putOpt("orientation", m.orientation)
        putOpt("exposureTime", m.exposureTime)
        putOpt("fNumber", m.fNumber)
        putOpt("iso", m.iso)
        putOpt("focalLength", m.focalLength)
        putOpt("latitude", m.latitude)
        putOpt("longitude", m.longitude)
    }

    /**
     * A missing "id" makes getString throw; readPhotoMetadata catches that and returns null.
     */
    private fun fromJSON(j: JSONObject): PhotoMetadata {
        fun long(k: String) = if (j.has(k)) j.getLong(k) else null
        fun int(k: String) = if (j.has(k)) j.getInt(k) else null
        fun double(k: String) = if (j.has(k)) j.getDouble(k) else null
        fun string(k: String) = if (j.has(k)) j.getString(k) else null
        return PhotoMetadata(
            id = j.getString("id"),
            dateTaken = long("dateTaken"),
            make = string("make"),
            model = string("model"),
            width = int("width"),
            height = int("height"),
            orientation = int("orientation"),
            exposureTime = double("exposureTime"),
            fNumber = double("fNumber"),
            iso = int("iso"),
            focalLength = double("focalLength"),
            latitude = double("latitude"),
            longitude = double("longitude"),
        )
    }
}
