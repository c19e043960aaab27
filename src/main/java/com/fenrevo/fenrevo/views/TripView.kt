/*
 * Shows one transit leg as a card: start and end stop names, route and icon, planned or live
 * times, the walk before it, an alert marker, and a collapsible list of stops. The setters only
 * store values and call invalidate() and requestLayout(). All binding happens in onDraw, so
 * nothing is filled in until both setTrip and setConfigCiudad have been called. After that,
 * tripDrawn stops a full rebind on later draws. setTrip also raises tripChanged, so the next draw
 * refreshes only the stop adapter, its title and the times. The alert marker opens stop or route
 * details depending on the first affecting report.
 */
package com.fenrevo.fenrevo.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.L4.d
import com.microsoft.clarity.N4.E1
import com.microsoft.clarity.Q4.X1
import com.microsoft.clarity.d5.L
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pe.treep.app.R

/**
 * The marker pair chosen by order, the saved pager position and the two listeners are all read
 * during drawing or clicks. So a value set later only takes effect on the next invalidate or
 * click.
 */
class TripView : ConstraintLayout {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private lateinit var binding: X1
    private lateinit var trip: Leg
    private lateinit var configCiudad: ConfigCiudad
    private var route: Route? = null
    private var previousWalkLeg: Leg? = null
    private var stopClickListener: l0.d0? = null
    private var seeAllStopsListener: l0.b0? = null
    private var order = 0
    private var positionOnViewPager = -1
    private var showDetails = true
    /**
     * This stays true after the first full bind, until resetDrawn() clears it. While it is true,
     * onDraw skips rebinding names, icons and listeners.
     */
    private var tripDrawn = false
    /**
     * This is set by setTrip and cleared in onDraw once the stop adapter and title have been
     * refreshed from the new leg.
     */
    private var tripChanged = false
    private var lineColor = 0
    private var accentColor = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        binding = X1.c(inflater, this, true)
        // ViewGroups skip onDraw by default. Without this call onDraw never runs, and since all
        // binding happens there, the card would stay empty.
        setWillNotDraw(false)
        val a = context.theme.obtainStyledAttributes(
            attrs,
            d.U2,
            0, 0
        )
        try {
            // Attributes: show details flag, then the two colours handed to the stop list
            showDetails = a.getBoolean(0, true)
            lineColor = a.getColor(1, ContextCompat.getColor(context, R.color.gray_text))
            accentColor = a.getColor(2, ContextCompat.getColor(context, R.color.gray_text))
            if (showDetails) {
                binding.z.visibility = VISIBLE
                binding.y.visibility = VISIBLE
                binding.o.visibility = VISIBLE
                binding.C.visibility = VISIBLE
                binding.E.visibility = VISIBLE
            } else {
                // In the compact mode only binding.n is hidden. The views that the details branch
                // makes visible keep their layout-defined visibility.
                binding.n.visibility = GONE
            }
        } finally {
            a.recycle()
        }
    }

    /**
     * This opens the stop list directly and only swaps the arrow. Unlike the header click, it does
     * not notify seeAllStopsListener.
     */
    fun expandStops() {
        binding.q.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_round_keyboard_arrow_up_24px))
        binding.w.visibility = VISIBLE
    }

    fun getInflater(): LayoutInflater {
        return inflater
    }

    fun getTripCont(): ConstraintLayout {
        return binding.z
    }

    /**
     * The next onDraw will rebind the whole card from the current trip and config. The alert
     * marker's listener is not attached again, because it is only set when none exists.
     */
    fun resetDrawn() {
        tripDrawn = false
    }

    /**
     * The planned start time is written first, then overwritten by realStartTime when present. For
     * a live leg, the raw realtimeArrival string replaces both. Otherwise, when realtimeText is
     * set, it is shortened and realStartTime wins again. binding.o is shown only while the leg is
     * live.
     */
    fun updateTimes() {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        binding.y.text = sdf.format(Date(trip.startTime))

        if(trip.realStartTime != null) {
            binding.y.text = sdf.format(Date(trip.realStartTime!!))
        }

        if (trip.isRealtime) {

            binding.o.visibility = VISIBLE

            if (trip.realtimeArrival != null && !trip.realtimeArrival.isNullOrEmpty()) {
                binding.x.text = O.t(trip.realtimeArrival, true, true)
                binding.y.text = trip.realtimeArrival
            } else if (trip.realtimeText != null && !trip.realtimeText.isNullOrEmpty()) {
                // This shortens the text, for example "5 min." becomes "5'". The line below
                // uses the real start time when one is present.
                binding.x.text = trip.realtimeText!!.replace(" min.", "'")
                trip.realStartTime?.let { binding.y.text = sdf.format(Date(it)) }
            }
        } else {
            binding.o.visibility = GONE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This needs both lateinit fields set, because either property read before assignment
        // throws. The tripDrawn check makes this block run once per bind.
        if (::trip.isInitialized && ::configCiudad.isInitialized && !tripDrawn) {
            if (previousWalkLeg == null)
                binding.F.visibility = GONE
            if (previousWalkLeg != null) {
                // Distance is divided by 1000 to choose between the two forms. For example, 850
                // gives 0.85, which uses the walk_leg_text form with "850" and the short metres
                // label. A distance of 2300 gives 2.3, formatted "%.01f" as "2.3" with kilometres.
                val distance = (previousWalkLeg?.distance!! / 1000).toFloat()
                if (distance < 1) {
                    binding.G.text = context.getString(R.string.walk_leg_text,
                        (previousWalkLeg?.duration!! / 60).toString(),
                        previousWalkLeg?.distance!!.toInt().toString(),
                        context.getString(R.string.meters_abbreviation))
                    // When duration / 60 truncates to 0, the minutes are dropped, and only the
                    // metre count is shown with a singular or plural word. For example, a duration
                    // of 45 gives 0.75, which becomes 0.
                    if ((previousWalkLeg?.duration!! / 60).toInt() == 0) {
                        if (previousWalkLeg?.distance!!.toInt() == 1) {
                            binding.G.text = context.getString(R.string.walk_x_meters, previousWalkLeg?.distance!!.toInt().toString(), context.getString(R.string.meter))
                        } else {
                            binding.G.text = context.getString(R.string.walk_x_meters, previousWalkLeg?.distance!!.toInt().toString(), context.getString(R.string.meters))
                        }
                    }
                    // A walk under one metre means the rider is already at the stop. The first
                    // card (order 0) asks "are you here", and later cards hide the walk row
                    // entirely.
                    if (previousWalkLeg?.distance!! < 1) {
                        if (order == 0) {
                            binding.G.text = context.getString(R.string.are_you_here)
                        } else {
                            binding.F.visibility = GONE
                        }
                    }
                } else {
                    binding.G.text = context.getString(R.string.walk_leg_text,
                        (previousWalkLeg?.duration!! / 60).toString(),
                        String.format(Locale.getDefault(), "%.01f", distance),
                        context.getString(R.string.kilometres))
                }
            }

            binding.g.text = trip.from.name
            binding.e.text = trip.to.name

            val transportType = l0.t0(configCiudad.transportTypes,
                trip.transportTypeId
            )

            if (showDetails) {
                binding.B.text = trip.route
                binding.D.controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(transportType.icon))
                    .setAutoPlayAnimations(true).build()

                // The headsign is shown only for city ids 21 and 22. In every other case the text
                // is just cleared, and binding.A keeps whatever visibility it already had.
                when (configCiudad.cityId) {
                    21, 22 -> if (trip.headsign != null && trip.headsign!!.isNotEmpty()) {
                        binding.A.text = trip.headsign
                        binding.A.visibility = VISIBLE
                    } else {
                        binding.A.text = ""
                    }
                    else -> binding.A.text = ""
                }

                updateTimes()

                // The alert marker shows if the start stop is affected, the end stop is affected,
                // or the leg has any affecting report.
                if (trip.from.affected) {

                    binding.C.visibility = VISIBLE

                } else if (trip.to.affected) {

                    binding.C.visibility = VISIBLE

                } else if (trip.reportsAffected.size > 0) {
                    binding.C.visibility = VISIBLE
                } else {
                    binding.C.visibility = GONE
                }

                // The listener is attached once. Because it reads the trip property when clicked,
                // it still acts on a leg given later through setTrip.
                if (!binding.C.hasOnClickListeners()) {
                    binding.C.setOnClickListener { v ->
                        if (trip.reportsAffected.isEmpty() || trip.reportsAffected[0].entityTypeId.equals("stop")) {
                            val stop: Stop = Stop(trip,
                                if (trip.from.affected) 0 else 1,
                                l0.t0(configCiudad.transportTypes, trip.transportTypeId)
                            )
                            val affectedReports = ArrayList<UserReport>()
                            val intent = Intent(context,
                                StopDetailsActivity::class.java)
                            intent.putExtra("extra-stop", stop)
                            intent.putExtra("extra-config-ciudad", configCiudad)
                            intent.putExtra("extra-stop-report-types", affectedReports)
                            intent.putExtra("extra-open-reports", true)
                            ContextCompat.startActivity(context, intent, bundleOf())
                        } else {
                            // A report on anything but a stop opens route details only when
                            // setRoute has been called. Otherwise the click does nothing.
                            if (route != null) {
                                val intent1 = Intent(context,
                                    RouteDetailsActivity::class.java)
                                intent1.putExtra("extra-config-ciudad", configCiudad)
                                intent1.putExtra("extra-shape-id", trip.shapeId)
                                intent1.putExtra("extra-route", route)
                                intent1.putExtra("extra-open-status", true)
                                ContextCompat.startActivity(context, intent1, bundleOf())
                            }
                        }
                    }
                }
            }
            val reducedRouteStops: ArrayList<Stop>? = trip.details?.reducedRouteStops
            // Only an empty list hides the header. A null reducedRouteStops fails this check, so
            // it still gets a header and listeners, with an empty adapter list.
            if (reducedRouteStops?.size == 0) {
                binding.p.visibility = GONE
            } else {
                val stops = transportType.color
                if (binding.E.visibility == VISIBLE) {
                    val priorityIcon = transportType.flatIcon
                    L.a(priorityIcon, binding.m, context)
                }
                val adapterListener: l0.f0 =
                    object : l0.f0 {
                        override fun b(position: Int, stop: Stop) {

                        }

                        override fun a(position: Int, stop: Stop) {
                            if (stopClickListener != null) {
                                stopClickListener?.a(stop, trip)
                            }
                        }
                    }
                // The adapter is only created when the transport type has a colour. Without one,
                // binding.w has no adapter, and the refresh on a later setTrip skips the update.
                if (stops != null) {
                    binding.w.adapter =
                        E1(trip.details?.reducedRouteStops ?: ArrayList(),
                            stops, context,
                            adapterListener, true, accentColor, lineColor,
                            configCiudad
                        )
                }

                var cardTitle = context.getString(R.string.rv_title_of_trip_card_see_all_stops)
                if (showDetails)
                    // With details, the title is replaced by the stop count and the leg duration
                    // divided by 60. Without details, the generic "see all stops" text is kept.
                    cardTitle = context.getString(R.string.see_stops_text,
                        trip.details?.reducedRouteStops?.size.toString(),  (trip.duration / 60).toString())

                binding.r.text = cardTitle

                // The listener is replaced on every full bind. Each click flips the list and its
                // arrow, then reports the pager position only when one was set, since -1 means
                // unset.
                binding.p.setOnClickListener {
                    if (binding.w.visibility == VISIBLE) {
                        binding.q.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_white_24px))
                        binding.w.visibility = GONE
                    } else {
                        binding.q.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_round_keyboard_arrow_up_24px))
                        binding.w.visibility = VISIBLE
                    }
                    if (positionOnViewPager != -1 && seeAllStopsListener != null)
                        seeAllStopsListener?.a(positionOnViewPager)
                }
            }
            tripDrawn = true
        }
        if (tripChanged) {
            // The visibility is saved before the adapter update and restored after it, so a list
            // the user opened or closed stays that way across setTrip.
            val stopsVisibilityBeforeChange = binding.w.visibility
            if (trip.details?.reducedRouteStops != null && binding.w.adapter != null) {
                (binding.w.adapter as E1).n(trip.details?.reducedRouteStops ?: ArrayList())
            }
            // This notifies over the new list's size, from position 0. A null list passes 0.
            binding.w.adapter?.notifyItemRangeChanged(0, trip.details?.reducedRouteStops?.size ?: 0)
            if (stopsVisibilityBeforeChange == VISIBLE)
                binding.w.visibility = VISIBLE
            else
                binding.w.visibility = GONE
            tripChanged = false
            if (showDetails) {
                val cardTitle = context.getString(R.string.rv_title_of_trip_card_see_all_stops)
                val stops =
                    trip.details?.reducedRouteStops?.size
                val newStops =
                    context.getString(R.string.see_stops_text, stops.toString(),
                        (trip.duration / 60).toString())
                binding.r.text = newStops

                updateTimes()
            }
        }

        // This runs on every draw, outside the tripDrawn guard. Orders 0, 1 and 2 pick their own
        // marker pairs, and any other value, including negative ones, uses marker_7 and marker_8.
        when (order) {
            0 -> {
                binding.h.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_1))
                binding.f.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_2))
            }
            1 -> {
                binding.h.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_3))
                binding.f.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_4))
            }
            2 -> {
                binding.h.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_5))
                binding.f.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_6))
            }
            else -> {
                binding.h.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_7))
                binding.f.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker_8))
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // Without details the card is limited to 30% of the screen height
        if (!showDetails) {
            val metrics = DisplayMetrics()
            // This requires an Activity context. Inflating the view with any other Context throws
            // a ClassCastException when the card is measured in compact mode.
            val windowManager = (context as Activity).windowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            // The height is divided by 10 before multiplying, so for example 1995 pixels gives 199
            // × 3 = 597. AT_MOST lets a shorter card keep its natural height.
            heightSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels / 10 * 3, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    fun setConfigCiudad(configCiudad: ConfigCiudad) {
        this.configCiudad = configCiudad
        invalidate()
        requestLayout()
    }

    fun setOrder(order: Int) {
        this.order = order
        invalidate()
        requestLayout()
    }
    fun setPositionOnViewPager(position: Int) {
        positionOnViewPager = position
        invalidate()
        requestLayout()
    }

    fun setPreviousWalkLeg(walkLeg: Leg) {
        previousWalkLeg = walkLeg
        invalidate()
        requestLayout()
    }

    fun setRoute(route: Route) {
        this.route = route
        invalidate()
        requestLayout()
    }

    fun setSeeAllStopsClickListener(seeAllStopsListener: l0.b0) {
        this.seeAllStopsListener = seeAllStopsListener
        invalidate()
        requestLayout()
    }

    fun setStopClickListener(stopClickListener: l0.d0) {
        this.stopClickListener = stopClickListener
        invalidate()
        requestLayout()
    }

    /**
     * Assigning the leg also raises tripChanged. On the next draw, an already bound card refreshes
     * its stop adapter, title and times without redoing the full bind.
     */
    fun setTrip(leg: Leg) {
        this.trip = leg
        tripChanged = true
        invalidate()
        requestLayout()
    }

    companion object
}
