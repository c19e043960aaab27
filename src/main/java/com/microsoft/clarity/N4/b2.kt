/*
 * Builds one page per picture on demand from a list fixed at construction. instantiateItem
 * inflates and fills the page, adds it to the container and returns the page itself as its key.
 * isViewFromObject matches views to keys by identity, and destroyItem removes the page again.
 */
package com.microsoft.clarity.N4

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopPicture
import com.squareup.picasso.Picasso
import pe.treep.app.R

/** The pictures of a stop, one page each, with who took them. */
class b2(
    private val pictures: List<StopPicture>,
    private val context: Context,
    private val stop: Stop,
    private val configCiudad: ConfigCiudad
) : PagerAdapter() {

    override fun getCount() = pictures.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val picture = pictures[position]
        val page = LayoutInflater.from(context).inflate(R.layout.item_stop_picture, container, false)
        val image = page.findViewById<ImageView>(R.id.stop_picture)
        image.contentDescription = context.getString(R.string.lines_stop_picture_of, stop.stopName, configCiudad.cityName)
        // An empty uri loads nothing, because Picasso rejects an empty path; the image keeps its
        // layout default.
        if (picture.uri.isNotEmpty()) Picasso.get().load(picture.uri).into(image)
        // The nickname wins; the display name is shown only when the nickname is null.
        page.findViewById<TextView>(R.id.stop_picture_author).text = picture.userNickname ?: picture.userDisplayName
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
