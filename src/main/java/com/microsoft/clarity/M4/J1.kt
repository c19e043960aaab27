package com.microsoft.clarity.M4

import android.content.Context
import android.widget.ImageView
import com.fenrevo.fenrevo.activities.MapsActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import org.json.JSONObject

/**
 * When the share link of a new map report is ready, binds the report's share buttons
 * (Facebook, Twitter, WhatsApp, others) to it.
 */
class J1(
    private val facebookIcon: ImageView,
    private val shareDescription: String,
    private val context: Context,
    private val twitterIcon: ImageView,
    private val whatsappIcon: ImageView,
    private val report: JSONObject,
    private val othersIcon: ImageView,
) : OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(link: ShortDynamicLink) {
        MapsActivity.shareLinkWithImage(
            facebookIcon, shareDescription, context, twitterIcon, whatsappIcon, report, othersIcon, link
        )
    }
}
