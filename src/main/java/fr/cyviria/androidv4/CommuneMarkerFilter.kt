/*
 * Predicate over map overlays that accepts only osmdroid Marker instances.
 */
package fr.cyviria.androidv4

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

object CommuneMarkerFilter : (Overlay) -> Boolean {
    override fun invoke(overlay: Overlay): Boolean = overlay is Marker
}
