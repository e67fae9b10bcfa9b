/*
 * Drives MainActivity through start, login (only if the login screen shows) and logout. After each
 * step it prints the status line and saves a PNG of the whole window into target/. Native graphics
 * mode makes the drawn bitmap hold real pixels.
 */
package fr.cyviria.androidv4

import android.graphics.Bitmap
import android.graphics.Canvas
import fr.cyviria.androidv4.TestSupport.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test: the README's start command (see there). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun show(step: String) {
            TestSupport.settle(1500)
            println("[$step] status: ${TestSupport.status(activity)}")
            val root = activity.window.decorView
            // Width and height are raised to at least 1 because createBitmap rejects a zero size,
            // which a decor view not yet laid out would give.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screenshot-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        waitUntil { TestSupport.visible(activity, R.id.login_container) || TestSupport.visible(activity, R.id.app_container) }
        show("start")
        // If start already shows the app container, login is skipped and the flow goes straight to
        // logout.
        if (TestSupport.visible(activity, R.id.login_container)) TestSupport.login(activity, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD)
        show("logged-in")
        TestSupport.click(activity, R.id.logout_button)
        waitUntil { TestSupport.visible(activity, R.id.login_container) }
        show("logged-out")
    }
}
