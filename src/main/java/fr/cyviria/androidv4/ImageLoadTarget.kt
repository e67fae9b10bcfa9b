/*
 * Receives Coil image-load events and switches between a loading text and a zoomable image. The
 * text shows while loading and on error; the image appears only once a drawable arrives.
 */
package fr.cyviria.androidv4

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import coil.target.Target
import com.github.chrisbanes.photoview.PhotoView

/**
 * Each event has its own text and image pair, so the caller can pass the same two views three
 * times or separate ones.
 */
class ImageLoadTarget(
    private val loadingTextStart: TextView,
    private val zoomableImageStart: PhotoView,
    private val loadingTextError: TextView,
    private val activity: MainActivity,
    private val zoomableImageError: PhotoView,
    private val loadingTextSuccess: TextView,
    private val zoomableImageSuccess: PhotoView
) : Target {

    override fun onStart(placeholder: Drawable?) {
        loadingTextStart.visibility = View.VISIBLE
        zoomableImageStart.visibility = View.GONE
    }

    override fun onError(error: Drawable?) {
        loadingTextError.text = activity.getString(R.string.message_image_load_failed)
        loadingTextError.visibility = View.VISIBLE
        zoomableImageError.visibility = View.GONE
        // The toast shows the error drawable's toString when there is one, and the failure string
        // otherwise.
        Toast.makeText(activity, error?.toString() ?: activity.getString(R.string.message_image_load_failed), Toast.LENGTH_LONG).show()
    }

    override fun onSuccess(result: Drawable) {
        loadingTextSuccess.visibility = View.GONE
        zoomableImageSuccess.visibility = View.VISIBLE
        zoomableImageSuccess.setImageDrawable(result)
    }
}
