package com.bravazo.sharedlibrary

import android.app.Activity
import android.text.InputType
import com.afollestad.materialdialogs.MaterialDialog

object DialogUtils {
    /**
     * Asks for a new name, prefilled with currentName. onRename gets the trimmed text when the
     * user confirms a non-empty name that differs from currentName.
     */
    @JvmStatic
    fun renameDialog(activity: Activity, currentName: String?, onRename: (String) -> Unit) {
        if (activity.isFinishing)
            return
        MaterialDialog.Builder(activity)
            .title(R.string.rename)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(null, currentName ?: "", false) { _, input ->
                val name = input.toString().trim()
                if (name.isNotEmpty() && name != currentName)
                    onRename(name)
            }
            .positiveText(R.string.dialog_ok)
            .negativeText(R.string.dialog_cancel)
            .show()
    }
}
