/*
 * Clears the chosen comment photo and its preview container, runs the caller's onDone, then closes
 * the reply dialog, in that order.
 */
package fr.cyviria.androidv4

import android.app.AlertDialog

internal class ReplyDialogResetAction(
    private val activity: MainActivity,
    private val onDone: () -> Unit,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        activity.selectedCommentPhotoUri = null
        activity.currentCommentPhotoPreviewContainer = null
        onDone()
        dialog.dismiss()
    }
}
