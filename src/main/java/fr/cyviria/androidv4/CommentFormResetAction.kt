/*
 * Clears the comment form after a comment is posted: empties the text, drops the chosen photo and
 * redraws its preview, reloads that publication's comments in the feed, then closes the dialog.
 */
package fr.cyviria.androidv4

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import fr.cyviria.androidv4.api.PublicationDto

internal class CommentFormResetAction(
    private val input: EditText,
    private val activity: MainActivity,
    private val commentPhotoPreview: LinearLayout,
    private val publication: PublicationDto,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        input.setText("")
        activity.selectedCommentPhotoUri = null
        activity.renderCommentPhotoPreview(commentPhotoPreview)
        activity.refreshPublicationCommentsInFeed(publication.publication_id)
        dialog.dismiss()
    }
}
