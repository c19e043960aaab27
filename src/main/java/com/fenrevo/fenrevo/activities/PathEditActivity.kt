package com.fenrevo.fenrevo.activities

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.Toast
import com.google.android.gms.maps.GoogleMap
import com.google.firebase.auth.FirebaseAuth
import com.microsoft.clarity.O4.b
import pe.treep.app.R

class PathEditActivity : b() {
    /**
     * Shown after points are added: a custom long toast with the signed-in user's photo, then the
     * activity closes. With no signed-in user, the image URI is null.
     */
    class AddedPointsToastLambda(private val activity: PathEditActivity) : (Void?) -> Unit {
        override fun invoke(unused: Void?) {
            val inflater = activity.layoutInflater
            val layout = inflater.inflate(
                R.layout.toast_added_points,
                activity.findViewById<ViewGroup>(R.id.toast_layout)
            )
            val image = layout.findViewById<ImageView>(R.id.ivProfilePicture)
            val user = FirebaseAuth.getInstance().currentUser
            image.setImageURI(user?.photoUrl)
            val toast = Toast(activity.applicationContext)
            toast.setView(layout)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
            activity.finish()
        }
    }

    class PulseAnimationListener(private val activity: PathEditActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        // Plays the animation once more on the view, without listening to it again
        override fun onAnimationEnd(animation: Animation) {
            activity.fadeOutAnimation?.setAnimationListener(null)
            activity.binding.j.visibility = View.VISIBLE
            activity.binding.j.startAnimation(activity.fadeOutAnimation)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /**
     * Camera moves on the map need a callback, but nothing happens when they finish or are
     * cancelled.
     */
    class NoOpCameraCallbackFirst : GoogleMap.CancelableCallback {
        override fun onFinish() {
        }

        override fun onCancel() {
        }
    }

    class NoOpCameraCallbackSecond : GoogleMap.CancelableCallback {
        override fun onFinish() {
        }

        override fun onCancel() {
        }
    }

}
