package com.microsoft.clarity.N4

import android.app.Activity
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.CityInfo
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The information cards of CityInfoActivity. It shows the list the screen owns ([cityInfos]), so
 * the screen changes that list and calls notifyDataSetChanged. Each card shows its title and
 * description on its colour; a tap opens or closes its content (HTML, links clickable) and is
 * logged with the city's analytics bundle.
 */
class N(
    private val activity: Activity,
    private val cityInfos: ArrayList<CityInfo>,
    private val config: ConfigCiudad?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val opened = HashSet<String?>()

    override fun getItemCount() = cityInfos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_info, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = cityInfos[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.city_info_title).text = info.title
        view.findViewById<TextView>(R.id.city_info_description).text = info.description
        val color = try {
            Color.parseColor(info.color)
        } catch (e: Exception) {
            ContextCompat.getColor(activity, R.color.colorPrimary)
        }
        view.findViewById<View>(R.id.city_info_color).setBackgroundColor(color)
        val content = view.findViewById<TextView>(R.id.city_info_content)
        content.text = HtmlCompat.fromHtml(info.content ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
        content.movementMethod = LinkMovementMethod.getInstance()
        content.visibility = if (opened.contains(info.cityInfoId)) View.VISIBLE else View.GONE
        view.setOnClickListener {
            if (!opened.remove(info.cityInfoId)) {
                opened.add(info.cityInfoId)
                val bundle = C.G(config)
                bundle.putString("city_info_id", info.cityInfoId)
                l0.O0(activity, "city_info_click", bundle)
            }
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }
}
