/*
 * A banner that shows the current trip step while trip mode runs in the background, updating its
 * title and image from "new_trip_step" local broadcasts. When the window gains focus, it either
 * restores the window or saves the activity window's flags, status bar color, content
 * fitsSystemWindows and system UI visibility, then forces a colored status bar. restoreWindowState
 * undoes each saved change and clears the saved value, so the next focus gain saves fresh state.
 * Because of the ?: guards, repeated focus gains keep the first saved value until a restore
 * happens.
 */
package com.fenrevo.fenrevo.views

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fenrevo.fenrevo.objects.NotifStep
import com.microsoft.clarity.Q4.V1
import com.microsoft.clarity.d5.l0

import pe.treep.app.R

class TripModeOnBackgroundView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var binding: V1
    /**
     * A null value in any of these fields means there is nothing to restore.
     */
    private var restoreTranslucentStatus: Boolean? = null
    private var restoreTranslucentNav: Boolean? = null
    private var originalFitsSystemWindows: Boolean? = null
    private var originalStatusBarColor: Int? = null
    private var originalWindowFlags: Int? = null
    private var originalSystemUiVisibility: Int? = null

    /**
     * Any assignment, even of the same value, first restores the window.
     */
    var showingTripModeResult = false
        set(value) {
            restoreWindowState()
            field = value
        }

    private val tripStepReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a step extra are ignored.
            val extra = intent.getParcelableExtra("extra-current_trip_step") as NotifStep?
            if (extra != null) {
                binding.f.text = extra.title
                binding.g.setImageBitmap(extra.stepHeaderBitmap)
            }
        }
    }

    init {

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = V1.c(layoutInflater, this, true)
        binding.f.ellipsize = TextUtils.TruncateAt.MARQUEE
        binding.f.isSingleLine = true
        binding.f.isSelected = true

        binding.e.setOnClickListener { context.startActivity(l0.x) }
    }

    companion object

    /**
     * Walks the ContextWrapper chain and returns null if it reaches no Activity; every window call
     * then becomes a no-op through ?.
     */
    private fun getActivity(): Activity? {
        var context = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    fun restoreWindowState() {
        // This re-adds FLAG_TRANSLUCENT_STATUS when the focus handler found it set before clearing
        // it.
        if(restoreTranslucentNav == true) {
            getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        restoreTranslucentNav = null
        // A false value means the focus handler added FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS itself, so
        // it is removed again.
        if(restoreTranslucentStatus == false) {
            getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        restoreTranslucentStatus = null
        // Restore the content to fit system windows if it was changed
        if(originalFitsSystemWindows != null) {
            val root = getActivity()?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
            val viewAsGroup: View? = root?.getChildAt(0)

            if(viewAsGroup == null || originalFitsSystemWindows != viewAsGroup.fitsSystemWindows) {
                viewAsGroup?.fitsSystemWindows = originalFitsSystemWindows!!
            }
            originalFitsSystemWindows = null
        }
        if(originalSystemUiVisibility != null) {
            getActivity()?.window?.decorView?.systemUiVisibility = originalSystemUiVisibility!!
            originalSystemUiVisibility = null
        }
        if(originalWindowFlags != null) {
            // Passing a full mask sets every bit that was saved and clears any added since.
            getActivity()?.window?.setFlags(originalWindowFlags!!, -1)
            originalWindowFlags = null
        }
        if(originalStatusBarColor != null) {
            getActivity()?.window?.setStatusBarColor(originalStatusBarColor!!)
            originalStatusBarColor = null
        }
        if(originalSystemUiVisibility != null) {
            getActivity()?.window?.decorView?.systemUiVisibility = originalSystemUiVisibility!!
            originalSystemUiVisibility = null
        }
        // e is shown only while the window is modified.
        binding.e.visibility = View.GONE
    }

    // The receiver is registered while the view is attached to a window, again on each
    // window-focus gain, and removed on focus loss and on detach.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Unregistering first prevents a double registration from delivering each broadcast twice,
        // and unregistering a receiver that is not registered has no effect.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tripStepReceiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(tripStepReceiver, IntentFilter("new_trip_step"))
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tripStepReceiver)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if(hasWindowFocus) {
            if(l0.w != null) {
                binding.f.text = l0.w!!.title
                binding.g.setImageBitmap(l0.w!!.stepHeaderBitmap)
            }
            // The window is restored when l0.q and l0.o_2 are both false, or whenever a trip
            // result is showing.
            if(!l0.q && !l0.o_2 || showingTripModeResult) {
                restoreWindowState()
            } else {
                binding.e.visibility = View.VISIBLE

                val root = getActivity()?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
                val viewAsGroup = root?.getChildAt(0)


                // The ?: guards keep the values saved before the first change, so a later focus
                // gain does not save the already modified window as the original.
                originalWindowFlags = originalWindowFlags ?: getActivity()?.window?.attributes?.flags
                val sdkInt = Build.VERSION.SDK_INT
                originalStatusBarColor = originalStatusBarColor ?: getActivity()?.window?.statusBarColor
                originalFitsSystemWindows = originalFitsSystemWindows ?: viewAsGroup?.fitsSystemWindows
                originalSystemUiVisibility = originalSystemUiVisibility ?: getActivity()?.window?.decorView?.systemUiVisibility

                // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
                // and FLAG_TRANSLUCENT_STATUS cleared, which the next steps arrange.
                if(originalWindowFlags != null && originalWindowFlags!! and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS == 0) {
                    getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    restoreTranslucentStatus = false
                } else {
                    restoreTranslucentStatus = true
                }

                if(originalWindowFlags == null || originalWindowFlags!! and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0) {
                    restoreTranslucentNav = true
                }
                // From API R on, the window is changed only when the content did not fit system
                // windows; below R, translucent status is always cleared and overscan layout is
                // added.
                if(sdkInt >= Build.VERSION_CODES.R) {
                    if (originalFitsSystemWindows == false) {
                        getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        viewAsGroup!!.fitsSystemWindows = true
                    }
                } else {
                    getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN)
                }
                // Example: an original value of LIGHT_STATUS_BAR | LAYOUT_STABLE | HIDE_NAVIGATION
                // becomes LAYOUT_STABLE, which turns off light status icons and every flag except
                // the two layout bits.
                val systemUiVisibility = originalSystemUiVisibility
                    ?.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                    ?.and(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                if (systemUiVisibility != null) {
                    getActivity()?.window?.decorView?.systemUiVisibility = systemUiVisibility
                }
                getActivity()?.window?.setStatusBarColor(ContextCompat.getColor(context, R.color.trip_mode_on_background_color))
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(tripStepReceiver)
            LocalBroadcastManager.getInstance(context).registerReceiver(tripStepReceiver, IntentFilter("new_trip_step"))
        } else {
            // On focus loss, broadcasts stop reaching the view until focus returns or it is
            // attached again.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(tripStepReceiver)
        }
    }
}
