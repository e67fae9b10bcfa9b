/*
 * Coil listener that hides its ImageView when the image fails to load; start, cancel and success
 * do nothing.
 */
package fr.cyviria.androidv4

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class RemoteImageListener(
    private val imageView: ImageView,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onError(
        request: ImageRequest,
        result: ErrorResult,
    ) {
        // GONE also removes the view's layout space, unlike INVISIBLE.
        imageView.visibility = View.GONE
    }

    override fun onSuccess(
        request: ImageRequest,
        result: SuccessResult,
    ) = Unit
}
