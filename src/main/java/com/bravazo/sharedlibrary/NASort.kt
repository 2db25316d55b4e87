package com.bravazo.sharedlibrary

/**
 * Natural order of names: runs of digits compare by value, so "img2" < "img10"; other
 * characters compare as text (ignoring case unless caseSensitive). Equal-looking names such as
 * "a01" and "a1" are ordered by their text as a last resort.
 */
class NASort(private val caseSensitive: Boolean) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        if (a == null || b == null)
            return if (a == null && b == null) 0 else if (a == null) -1 else 1
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                val si = i
                val sj = j
                while (i < a.length && a[i].isDigit()) i++
                while (j < b.length && b[j].isDigit()) j++
                val na = a.substring(si, i).trimStart('0')
                val nb = b.substring(sj, j).trimStart('0')
                if (na.length != nb.length)
                    return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0)
                    return c
            } else {
                val c = if (caseSensitive) ca.compareTo(cb) else ca.lowercaseChar().compareTo(cb.lowercaseChar())
                if (c != 0)
                    return c
                i++
                j++
            }
        }
        val rest = (a.length - i) - (b.length - j)
        if (rest != 0)
            return rest
        return a.compareTo(b)
    }
}
