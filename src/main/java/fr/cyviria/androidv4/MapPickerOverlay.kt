/*
 * Lets a tap on the map choose a location. The tap's pixel is turned into coordinates, the marker
 * moves there, and both coordinate inputs are filled with the formatted values.
 */
package fr.cyviria.androidv4

import android.view.MotionEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

class MapPickerOverlay(
    private val marker: Marker,
    private val activity: MainActivity
) : Overlay() {

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        val geoPoint = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
        marker.position = geoPoint
        mapView.invalidate()
        activity.createLatitudeInput.setText(activity.formatCoordinate(geoPoint.latitude))
        activity.createLongitudeInput.setText(activity.formatCoordinate(geoPoint.longitude))
        // Returning true marks the tap as handled.
        return true
    }
}
