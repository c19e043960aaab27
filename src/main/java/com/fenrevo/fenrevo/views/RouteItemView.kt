/*
 * Displays one transit route as a row of bound child views, driven by a route JSONObject plus an
 * optional trip headsign. The setters store values and request a redraw, and onDraw copies the
 * JSON into the views only while dataLoaded is false, then sets it to true so later draws skip the
 * work. The companion populate gets the JSONObject from C.F0 using a transit leg and a walking
 * leg, stores it together with the city config, and clears dataLoaded last so the next draw
 * rebinds. The companion create builds a view in code and then populates it.
 */
package com.fenrevo.fenrevo.views

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.fenrevo.fenrevo.activities.RoutesActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.microsoft.clarity.Q4.Z1
import com.microsoft.clarity.d5.C

import org.json.JSONObject

import pe.treep.app.R

class RouteItemView : LinearLayout {
    /**
     * onDraw reads walk_blocks, show_only_transport_legs, route_color, transport_type_id,
     * route_name and affected_route from this object, and the opt getters return 0, false or an
     * empty string for missing keys.
     */
    private var route: JSONObject? = null
    private var configCiudad: ConfigCiudad? = null
    private var tripHeadsign: String? = null

    /**
     * Once onDraw has run, changing the route alone does not refresh the views, because dataLoaded
     * is already true, so callers must also call setDataLoaded(false), as populate does.
     */
    fun setRoute(route: JSONObject) {
        this.route = route
        invalidate()
        requestLayout()
    }

    fun setConfigCiudad(configCiudad: ConfigCiudad) {
        this.configCiudad = configCiudad
        invalidate()
        requestLayout()
    }

    fun setTripHeadsign(tripHeadsign: String?) {
        this.tripHeadsign = tripHeadsign
        invalidate()
        requestLayout()
    }

    private var binding: Z1
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // A LinearLayout with no background skips onDraw by default, and all binding happens in
        // onDraw.
        setWillNotDraw(false)
        val layoutInflater = LayoutInflater.from(context)
        binding = Z1.c(layoutInflater, this, true)
    }

    private var dataLoaded: Boolean = false

    fun setDataLoaded(dataLoaded: Boolean) {
        this.dataLoaded = dataLoaded
        invalidate()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Example: after setDataLoaded(false), the first draw binds every view and sets dataLoaded
        // to true, and each later draw only calls super until the flag is cleared again.
        if(!dataLoaded) {
            val walk_blocks = route?.optInt("walk_blocks")
            val show_only_transport = route?.optBoolean("show_only_transport_legs")
            binding.o.text = walk_blocks.toString()

            if(walk_blocks != null) {
                // With walk_blocks 3 and show_only_transport_legs absent, both p and o become
                // visible; with 0, p is hidden and o keeps whatever visibility it had.
                if(walk_blocks > 0 && show_only_transport != true) {
                    binding.p.visibility = VISIBLE
                    binding.o.visibility = VISIBLE
                } else {
                    binding.p.visibility = GONE
                }
            }
            var color = route?.optString("route_color")
            // A stored value of "1A2B3C" becomes "#1A2B3C" for Color.parseColor, while a value
            // already containing '#' is left unchanged.
            if (color?.contains("#") != true) color = "#$color"
            if (tripHeadsign == null) {
                binding.j.visibility = GONE
            } else {
                binding.j.text = tripHeadsign
                binding.j.ellipsize = TextUtils.TruncateAt.MARQUEE
                binding.j.isSingleLine = true
                binding.j.marqueeRepeatLimit = 2
                // A marquee scrolls only while the view is selected, and here it repeats twice.
                binding.j.isSelected = true
                // i is hidden only when a headsign is shown; when the headsign is null, i keeps
                // its current visibility.
                binding.i.visibility = GONE
            }
            // Type 3 uses the m/n pair, with n tinted in the route color, and every other type
            // uses g with a layered background.
            if(route?.optInt("transport_type_id") == 3) {
                binding.g.visibility = GONE
                binding.m.visibility = VISIBLE
                binding.n.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
                binding.n.text = route?.optString("route_name")
            } else {
                binding.m.visibility = GONE
                binding.g.visibility = View.VISIBLE
                val layerDrawable = ContextCompat.getDrawable(
                    binding.root.context,
                    R.drawable.bg_route_redesign
                ) as LayerDrawable?
                val shape = layerDrawable?.findDrawableByLayerId(R.id.left_vertical_bar)
                (shape as GradientDrawable).setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
                // SRC_IN keeps the left_vertical_bar layer's shape but paints it in the route
                // color.
                binding.g.background = layerDrawable
                binding.h.text = route?.optString("route_name")
            }
            if(route?.optBoolean("affected_route") == true) {
                binding.e.visibility = VISIBLE
            } else {
                binding.e.visibility = GONE
            }
            dataLoaded = true

            // Inside RoutesActivity, e is hidden even when affected_route is true.
            if(context is Activity) {
                if(context is RoutesActivity) {
                    binding.e.visibility = GONE
                }
            }
        }

    }
    companion object {
        @JvmStatic
        fun populate(routeItemView: RouteItemView, publicTransitLeg: Leg, walkLeg: Leg, ciudad: ConfigCiudad?, highlight: Boolean) {
            // When the leg has no route name, the string form of its route is used instead.
            val route = if(publicTransitLeg.getRouteName() == null) publicTransitLeg.route.toString() else publicTransitLeg.getRouteName()!!
            // The affected flag is true if either end of the transit leg is affected.
            routeItemView.setRoute(C.F0(route, publicTransitLeg.routeColor, publicTransitLeg.transportTypeId, publicTransitLeg.from.affected || publicTransitLeg.to.affected, highlight, walkLeg))
            // ciudad is nullable in the signature, but the !! makes a null value throw here.
            routeItemView.setConfigCiudad(ciudad!!)
            // This runs after both setters so that the next draw rebinds using the new route.
            routeItemView.setDataLoaded(false)
        }

        @JvmStatic
        fun create(context: Context, publicTransitLeg: Leg, walkLeg: Leg, configCiudad: ConfigCiudad, highlight: Boolean): RouteItemView {
            val routeItemView = RouteItemView(context, null)
            populate(routeItemView, publicTransitLeg, walkLeg, configCiudad, highlight)
            val vParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // setMargins takes pixels, so this gives 4 px on each side regardless of screen
            // density.
            vParams.setMargins(4, 0, 4, 0)
            routeItemView.layoutParams = vParams
            return routeItemView
        }
    }
}
