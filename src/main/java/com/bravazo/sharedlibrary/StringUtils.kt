package com.bravazo.sharedlibrary

object StringUtils {
    /** "photo.JPG" gives "JPG"; no extension (or a leading-dot name like ".hidden") gives "". */
    @JvmStatic
    fun getFileExtension(name: String?): String {
        if (name == null)
            return ""
        val base = name.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        return if (dot <= 0 || dot == base.length - 1) "" else base.substring(dot + 1)
    }

    /** "photo.jpg" gives "photo"; a name without an extension is returned as it is. */
    @JvmStatic
    fun removeFileExtension(name: String?): String? {
        if (name == null)
            return null
        val slash = name.lastIndexOf('/')
        val dot = name.lastIndexOf('.')
        return if (dot <= slash + 1) name else name.substring(0, dot)
    }
}
