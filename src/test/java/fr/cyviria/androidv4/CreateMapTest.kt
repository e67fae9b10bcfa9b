/*
 * Covers publishing from the create screen and showing publications on the map, against the stub
 * server. openCreate logs in, waits for an active commune and a filled type list, then fills title
 * and message. submit clicks the bottom button and checks the status set synchronously by that
 * click. The first test adds a tapped map point, a camera photo and a gallery image, then checks
 * the stored publication and the map. The second seeds device locations and checks the chosen
 * latitude and two refusals.
 */
package fr.cyviria.androidv4

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.*
import android.widget.*
import fr.cyviria.androidv4.TestSupport.click
import fr.cyviria.androidv4.TestSupport.status
import fr.cyviria.androidv4.TestSupport.waitUntil
import fr.cyviria.androidv4.api.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Create a publication, map of publications. */
@RunWith(RobolectricTestRunner::class)
class CreateMapTest {
    /**
     * Copies the bytes of a bundled drawable resource into the file, giving the camera and gallery
     * results a real image to read.
     */
    private fun png(a: MainActivity, file: File) = file.writeBytes(a.resources.openRawResource(R.drawable.ic_location_compact).readBytes())

    private fun openCreate(): MainActivity {
        val a = TestSupport.launchLoggedIn()
        waitUntil { a.activeCommune != null }
        click(a, R.id.fixed_nav_create)
        waitUntil { a.findViewById<Spinner>(R.id.type_spinner).count > 0 }
        a.findViewById<TextView>(R.id.create_title_input).text = "Banc"
        a.findViewById<TextView>(R.id.create_message_input).text = "Place"
        return a
    }

    private fun submit(a: MainActivity, expected: Int) {
        a.findViewById<View>(R.id.create_submit_button).performClick() // checked at once, before any answer
        assertEquals(a.getString(expected), status(a))
    }

    @Test
    fun createWithTwoPhotosAndMapPointThenMap() {
        val a = openCreate()
        // No location permission is granted in this test: the location dialog shows, and the
        // latitude field holds the active commune's latitude, formatted the way the activity
        // formats coordinates.
        assertEquals(a.getString(R.string.location_dialog_message), shadowOf(TestSupport.latestDialog()).message.toString())
        assertEquals(a.formatCoordinate(a.activeCommune!!.latitude!!), a.createLatitudeInput.text.toString())

        click(a, R.id.create_pick_map_button)
        val map = shadowOf(TestSupport.latestDialog()).view as MapView
        (map.overlays[1] as MapPickerOverlay).onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, 30f, 40f, 0), map)
        val point = (map.overlays[0] as Marker).position

        click(a, R.id.create_pick_photos_button)
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        // The camera intent's output URI names a file under cacheDir/photos. Writing the image
        // there before delivering RESULT_OK mimics the camera saving the shot.
        png(a, File(a.cacheDir, "photos/" + camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment))
        shadowOf(a).receiveResult(camera, RESULT_OK, null)
        click(a, R.id.create_pick_gallery_button)
        val gallery = Intent().setData(Uri.fromFile(File(a.cacheDir, "g.png").also { png(a, it) }))
        // The gallery result carries the file URI as its data, giving the second of the two
        // previews counted below.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, RESULT_OK, gallery)
        assertEquals(2, a.findViewById<LinearLayout>(R.id.create_photos_preview).childCount)

        click(a, R.id.create_submit_top_button)
        submit(a, R.string.message_publication_submit_in_progress)
        waitUntil { TestSupport.visible(a, R.id.feed_screen) }
        // Reads the server feed directly; index 0 must be the publication just created, with both
        // images and the tapped point.
        val p = ApiClient.service.feed(40).execute().body()!!.data.publications!![0]
        assertEquals("Banc", p.titre)
        assertEquals(2, p.images!!.size)
        assertEquals(point.longitude, p.longitude!!, 1e-5)
        // A successful submit empties the form.
        assertEquals("", a.text(R.id.create_title_input))

        val count = a.findViewById<TextView>(R.id.publications_map_count)
        click(a, R.id.nav_map)
        // The first visit waits for the count to load. The second click reopens the map, and after
        // settling it must show 4: the three publications the stub starts with plus the new one.
        waitUntil { count.text.isNotEmpty() }
        click(a, R.id.nav_map)
        TestSupport.settle()
        assertEquals(a.getString(R.string.map_count_value, 4), count.text.toString())
        assertEquals(4, a.findViewById<MapView>(R.id.publications_map_view).overlays.count(CommuneMarkerFilter))
    }

    @Test
    fun createChecksAndBestLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Three providers get last known fixes: gps at time 0, network at 1000 ms (both with
        // accuracy 10), and passive at 2000 ms with accuracy 50. Their latitudes are 1, 2 and 3.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // gps and network: same accuracy, the newer wins
        listOf("gps" to 10f, "network" to 10f, "passive" to 50f).forEachIndexed { i, (provider, accuracy) ->
            lm.setProviderEnabled(provider, true)
            lm.setLastKnownLocation(provider, Location(provider).apply { this.accuracy = accuracy; time = i * 1000L; latitude = i + 1.0 })
        }
        val a = openCreate()
        // Network wins with latitude 2.0: it ties gps on accuracy but is newer, and passive,
        // though newest, is less accurate.
        assertEquals(a.formatCoordinate(2.0), a.createLatitudeInput.text.toString())

        a.createLatitudeInput.setText("")
        // An empty latitude is refused at once.
        submit(a, R.string.message_publication_fields_required)
        a.createLatitudeInput.setText("2")
        // Removing the commune on the server and refreshing leaves the activity with no active
        // commune. A submit with every field filled is then refused for that reason.
        ApiClient.service.communeRemove(a.activeCommune!!.commune_id).execute()
        a.refreshActiveCommune()
        waitUntil { a.activeCommune == null }
        submit(a, R.string.message_no_active_commune)
    }
}
