package com.fenrevo.fenrevo.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.Ad
import pe.treep.app.R

/**
 * One page of the itinerary screen's ad slider: the ad's picture and text; a tap opens the ad's
 * web link.
 */
class AdSliderFragmentNew : Fragment() {

    /** The ad of this page, given to [newInstance]. */
    val ad: Ad
        get() = requireArguments().getParcelable("ad")!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ad_slider, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdView(view)
    }

    /** Fills the page's views with the ad. */
    fun initAdView(view: View) {
        val ad = ad
        view.findViewById<SimpleDraweeView>(R.id.ad_slider_image).setImageURI(ad.background_picture_uri)
        view.findViewById<TextView>(R.id.ad_slider_text).text = ad.description ?: ad.name
        view.setOnClickListener {
            val link = ad.action_uri ?: return@setOnClickListener
            if (link.startsWith("http")) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    companion object {
        fun newInstance(ad: Ad) = AdSliderFragmentNew().apply { arguments = bundleOf("ad" to ad) }
    }
}
