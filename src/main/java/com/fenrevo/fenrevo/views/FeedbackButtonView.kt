package com.fenrevo.fenrevo.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.fenrevo.fenrevo.objects.CityData
import com.microsoft.clarity.N4.showStopFeedbackDialog
import org.json.JSONObject
import pe.treep.app.R

/**
 * The report (feedback) button of a screen: a frame holding its extended FAB
 * (R.id.new_alert_report_fab). In a CoordinatorLayout, ExtendedFabScrollBehavior shrinks and dims
 * that FAB while the neighbouring content scrolls. Given a stop (setStop), a tap on the FAB sends
 * feedback of that stop; a screen may set its own click listener on the FAB instead.
 */
class FeedbackButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var stop: JSONObject? = null
    private var cityId = 0

    fun setStop(stop: JSONObject) {
        this.stop = stop
    }

    fun setCityId(cityId: Int) {
        this.cityId = cityId
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.new_alert_report_fab)?.setOnClickListener {
            stop?.let { showStopFeedbackDialog(context, cityId, CityData.instance.config?.cityName, it) }
        }
    }
}
