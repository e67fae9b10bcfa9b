/*
 * Clears the author filter, which FeedRequest omits at id 0, then reloads the feed.
 */
package fr.cyviria.androidv4

internal class ResetFeedFilterAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.feedAuthorFilterId = 0
        activity.feedAuthorFilterLabel = ""
        activity.loadFeed()
    }
}
