/*
 * Exercises the feed list, author and text search, the new-publication notification, network
 * errors, like and follow buttons, and the comment dialog with photo, reply and like. Feed rows
 * and dialog contents are found by walking the view tree for TextViews by exact or leading text.
 * The field a is set only by feed(), so the helpers that read string resources need feed() called
 * first.
 */
package fr.cyviria.androidv4

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.*
import android.widget.*
import fr.cyviria.androidv4.TestSupport.click
import fr.cyviria.androidv4.TestSupport.status
import fr.cyviria.androidv4.TestSupport.waitStatus
import fr.cyviria.androidv4.TestSupport.waitUntil
import fr.cyviria.androidv4.api.*
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.imageio.ImageIO

/** The feed, its reactions and comments. */
@RunWith(RobolectricTestRunner::class)
class FeedCommentsTest {
    private lateinit var a: MainActivity
    private fun s(id: Int, vararg x: Any) = a.getString(id, *x)
    /**
     * Depth-first list of the view and every descendant, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
    private fun texts(v: View) = all(v).filterIsInstance<TextView>()
    private fun find(v: View, text: String) = texts(v).first { it.text.toString() == text }
    /**
     * Clicks the first TextView whose text equals the resource string; first throws
     * NoSuchElementException if there is none.
     */
    private fun tap(v: View, id: Int) = find(v, s(id)).performClick()
    private fun has(v: View, text: String) = texts(v).any { it.text.startsWith(text) }
    private fun dialog() = TestSupport.latestDialog().window!!.decorView
    private fun feed(): View {
        a = TestSupport.launchLoggedIn()
        // Login loads a feed of 3 publications from the stub.
        waitStatus(a, s(R.string.message_feed_loaded, 3))
        return a.findViewById(R.id.feed_list)
    }

    @Test
    fun feedAuthorSearchNotificationAndErrors() {
        val feed = feed()
        assertTrue(a.findViewById<View>(R.id.feed_swipe_refresh).height > 0)
        // The first row's author link opens that author's own feed.
        tap(feed, R.string.action_open_author_feed)
        waitStatus(a, s(R.string.message_author_feed_loaded, "Lucas Bernard"))
        val search = a.findViewById<EditText>(R.id.feed_search_input)
        search.setText("marché")
        click(a, R.id.feed_search_button)
        // "marché" must match exactly one publication, and "zzz" none.
        waitUntil { (feed as ViewGroup).childCount == 1 }
        search.setText("zzz")
        click(a, R.id.feed_search_button)
        waitStatus(a, s(R.string.message_feed_empty))

        // The server stops after the feed answers: the new image and bulk call fail.
        val t = { v: Any -> "$v".toRequestBody() }
        // A fourth publication is added straight through the service, with a photo part whose
        // bytes are not an image, so the next feed load finds one new item.
        ApiClient.service.publicationCreate(t(1), t("Neuf"), t("Neuf"), t(47), t(-1), t(0), t(1), t(""), t("app"), null,
            listOf(MultipartBody.Part.createFormData("photo", "p.jpg", t("bad")))).execute()
        search.setText("")
        click(a, R.id.nav_feed)
        // The pause lets the feed request reach the server before it stops, so the feed answers
        // but later calls fail.
        Thread.sleep(500)
        TestSupport.stub.shutdown()
        waitStatus(a, s(R.string.message_feed_loaded, 4))
        // Exactly one notification is posted, announcing 1 new publication.
        val n = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
        assertEquals(s(R.string.notification_feed_body, 1), n.getString(Notification.EXTRA_TEXT))
        // Once the row's own calls fail, its image view is hidden and the row shows the network
        // error text.
        waitUntil { all(feed).first { it is android.widget.ImageView }.visibility == View.GONE && has(feed, s(R.string.message_network_error)) }

        click(a, R.id.feed_refresh_button)
        // With the server down, refresh retries on scheduled delays. Moving the looper clock 400
        // ms per pass lets the retries run until the status reports the feed unavailable.
        waitUntil { TestSupport.advance(400); status(a).startsWith(s(R.string.message_feed_unavailable)) }
    }

    @Test
    fun likeAndFollowToggle() {
        val feed = feed()
        val like = find(feed, s(R.string.action_like_count, 0))
        val follow = find(feed, s(R.string.action_follow))
        // Each button is clicked twice. Like goes to a count of 1 and back to its first text, and
        // follow goes to unfollow and back. Each step waits for the answer to change the label.
        for ((b, text) in listOf(like to s(R.string.action_like_count, 1), like to like.text, follow to s(R.string.action_unfollow), follow to follow.text)) {
            b.performClick()
            waitUntil { b.text == text }
        }
        assertEquals(s(R.string.message_follow_saved), status(a))
    }

    @Test
    fun commentWithPhotoThenReplyAndLike() {
        val feed = feed()
        // Publications without comments get no bulk row: cached as empty.
        waitUntil { a.inlineCommentsCache.size == 3 && texts(feed).count { it.text == s(R.string.message_comments_empty) } == 3 }

        // The wait above ensures all 3 publications are cached with no comments and each row shows
        // the empty message.
        tap(feed, R.string.action_comments)
        var d = dialog()
        tap(d, R.string.action_send_comment)
        // An empty comment is refused locally with a toast, before any server call.
        assertEquals(s(R.string.message_comment_required), ShadowToast.getTextOfLatestToast())
        all(d).filterIsInstance<EditText>().single().setText("Bravo")
        tap(d, R.string.action_add_photo_comment)
        val png = File.createTempFile("cmt", ".png").apply { ImageIO.write(java.awt.image.BufferedImage(4, 4, 1), "png", this) }
        // The next started activity is the image picker. Returning a 4×4 PNG file URI attaches the
        // photo to the comment.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(png)))
        tap(d, R.string.action_send_comment)
        waitUntil { has(feed, "Bravo") }
        // The only cached comment has a photo URL that the server placed under uploads.
        assertTrue(a.inlineCommentsCache.values.flatten().single().commentaire_photo_url!!.contains("/uploads/"))

        tap(feed, R.string.action_comments)
        d = dialog()
        waitUntil { has(d, "Bravo") }
        // After tapping reply, the input and send button are taken from the latest dialog, while d
        // stays the comment list that must show the reply.
        tap(d, R.string.comment_reply_badge)
        all(dialog()).filterIsInstance<EditText>().single().setText("Merci")
        tap(dialog(), R.string.action_send_comment)
        waitUntil { has(d, "Merci") && has(feed, "Merci") }
        tap(d, R.string.action_like)
        // After one like, the reaction line must be formatted with 1 and 0.
        waitUntil { has(d, s(R.string.comment_reactions, 1, 0)) }
    }
}
