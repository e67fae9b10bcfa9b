package fr.cyviria.androidv4

/** Rafraîchit les commentaires d'une publication dans le fil. */
class InlineCommentsRefresh(
    private val activity: MainActivity,
    private val publicationId: Int,
) : () -> Unit {
    override fun invoke() {
        // Ids of zero or below are ignored, and no refresh is requested.
        if (publicationId > 0) {
            activity.refreshPublicationCommentsInFeed(publicationId)
        }
    }
}
