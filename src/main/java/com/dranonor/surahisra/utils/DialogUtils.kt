package com.dranonor.surahisra.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

interface AlertDialogCallback {
    fun onPositiveButtonClick(btnId: Int?)
    fun onNegativeButtonClick(dialogInterface: DialogInterface)
    fun onNeutralButtonClick(btnId: Int?)
}

/** Asks before leaving the app: Exit, Cancel and Rate us, with [view] (an ad, say) in the dialog when given. */
fun showExitDialog(activity: Activity, view: View?, isCancelable: Boolean, callback: AlertDialogCallback) {
    MaterialAlertDialogBuilder(activity)
        .setTitle("Exit")
        .setMessage("Do you want to exit?")
        .setView(view)
        .setCancelable(isCancelable)
        .setPositiveButton("Exit") { _, which -> callback.onPositiveButtonClick(which) }
        .setNegativeButton("Cancel") { dialog, _ -> callback.onNegativeButtonClick(dialog) }
        .setNeutralButton("Rate us") { _, which -> callback.onNeutralButtonClick(which) }
        .show()
}

/** The drawable with the resource name [name], or null when there is none. */
fun getDrawableByName(context: Context, name: String): Drawable? {
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    return if (id == 0) null else ContextCompat.getDrawable(context, id)
}
