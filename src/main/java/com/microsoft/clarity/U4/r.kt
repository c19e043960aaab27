/*
 * Ad dialogs share the dialog_ad_action layout through bindAd, which is defined here and also used
 * by the coupon dialog s. Here the action button becomes participate. It first checks for a
 * Firebase user and for l0.B1(activity), and without both it calls l0.o1 and closes. Otherwise it
 * writes an entry document through l0.h0(). Only once the write succeeds does it show a toast,
 * pass an event bundle to l0.O0 and close. A failure goes to Crashlytics and lets the user try
 * again.
 */
package com.microsoft.clarity.U4

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.Ad
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * An ad's contest: the ad's picture, name and text, and "participate", which enters the signed-in
 * user in [contest] (its entry is /contests/{contest}/entries/{uid}) and logs it with the screen
 * it came from ([source]) and the city. Users not signed in are asked to sign in first.
 */
class r(
    private val activity: Activity,
    private val contest: String,
    private val ad: Ad,
    private val source: String?,
    private val cityId: String,
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ad_action)
        bindAd(this, ad)
        val participate = findViewById<Button>(R.id.ad_action_button)
        participate.setText(R.string.participate)
        participate.setOnClickListener {
            val user = FirebaseAuth.getInstance().currentUser
            if (user == null || !l0.B1(activity)) {
                l0.o1(activity, false, true)
                dismiss()
                return@setOnClickListener
            }
            // Disabled until the write completes, so extra taps do not start more writes.
            participate.isEnabled = false
            // created_at is left to Firestore's server timestamp, so the device clock plays no
            // part; source may be null.
            val entry = hashMapOf<String, Any?>(
                "user_id" to user.uid, "city_id" to cityId, "ad_id" to ad.ad_id, "source" to source,
                "created_at" to FieldValue.serverTimestamp()
            )
            // The entry is keyed by uid and written with set, so participating again replaces the
            // same document. For example, contest summer and uid u1 give
            // /contests/summer/entries/u1.
            l0.h0().document("/contests/$contest/entries/${user.uid}").set(entry).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(activity, R.string.contest_participation_sent, Toast.LENGTH_SHORT).show()
                    val bundle = Bundle()
                    bundle.putString("contest", contest)
                    bundle.putInt("ad_id", ad.ad_id)
                    bundle.putString("source", source)
                    bundle.putString("city_id", cityId)
                    l0.O0(activity, "contest_participation", bundle)
                    dismiss()
                } else {
                    // Nothing is shown to the user on failure; the button just becomes usable
                    // again.
                    task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                    participate.isEnabled = true
                }
            }
        }
    }
}

/** Fills the ad part of dialog_ad_action (picture, name, text) and its close button. */
internal fun bindAd(dialog: Dialog, ad: Ad) {
    val picture = dialog.findViewById<SimpleDraweeView>(R.id.ad_action_picture)
    // The picture is hidden, not left blank, when the ad has no picture URI.
    if (ad.background_picture_uri.isNullOrEmpty()) picture.visibility = View.GONE
    else picture.setImageURI(ad.background_picture_uri)
    dialog.findViewById<TextView>(R.id.ad_action_title).text = ad.name
    dialog.findViewById<TextView>(R.id.ad_action_description).text = ad.description
    dialog.findViewById<View>(R.id.ad_action_close).setOnClickListener { dialog.dismiss() }
}
