package com.microsoft.clarity.U4

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.fenrevo.fenrevo.objects.Ad
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * An ad's discount coupon: the ad's picture, name and text, the coupon's code, and "copy", which
 * puts the code on the clipboard and logs it with the screen it came from ([source]) and the city.
 */
class s(
    private val activity: Activity,
    private val coupon: String,
    private val ad: Ad,
    private val source: String?,
    private val cityId: String,
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ad_action)
        bindAd(this, ad)
        val code = findViewById<TextView>(R.id.ad_action_code)
        code.text = activity.getString(R.string.coupon_code, coupon)
        code.visibility = View.VISIBLE
        val copy = findViewById<Button>(R.id.ad_action_button)
        copy.setText(R.string.copy)
        copy.setOnClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(ad.name ?: coupon, coupon))
            Toast.makeText(activity, R.string.coupon_copied, Toast.LENGTH_SHORT).show()
            val bundle = Bundle()
            bundle.putString("coupon", coupon)
            bundle.putInt("ad_id", ad.ad_id)
            bundle.putString("source", source)
            bundle.putString("city_id", cityId)
            l0.O0(activity, "coupon_copied", bundle)
            dismiss()
        }
    }
}
