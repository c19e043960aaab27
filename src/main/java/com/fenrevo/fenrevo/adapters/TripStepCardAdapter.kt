/*
 * Binds each NotifStep to an item_trip_step_card view, taking the icons, title and description
 * straight from the step. The current step is asked for through currentIndex on every bind rather
 * than stored, so after it changes the caller has to rebind the affected cards for the tint to
 * move. Taps report the holder's position at tap time to onStepClick.
 */
package com.fenrevo.fenrevo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.NotifStep
import pe.treep.app.R

/**
 * The step cards of a followed trip (the itinerary screen's step list): each card shows a step's
 * icons, title and description; the card at [currentIndex] is tinted. A tap hands the card's
 * position to [onStepClick].
 */
class TripStepCardAdapter(
    private val steps: List<NotifStep>,
    private val currentIndex: () -> Int,
    private val onStepClick: (Int) -> Unit,
) : RecyclerView.Adapter<TripStepCardAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val headerIcon: ImageView = view.findViewById(R.id.step_card_header_icon)
        val mark: ImageView = view.findViewById(R.id.step_card_mark)
        val title: TextView = view.findViewById(R.id.step_card_title)
        val desc: TextView = view.findViewById(R.id.step_card_desc)
    }

    override fun getItemCount() = steps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_trip_step_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val step = steps[position]
        holder.headerIcon.setImageBitmap(step.stepHeaderBitmap)
        holder.mark.setImageBitmap(step.stepBitmap)
        holder.title.text = step.title
        holder.desc.text = step.desc
        // The tint is set or cleared on every bind because holders are recycled; without the null
        // branch a recycled card would keep the tint of an earlier current step.
        holder.itemView.backgroundTintList = if (position == currentIndex())
            ContextCompat.getColorStateList(holder.itemView.context, R.color.colorAccent_shadow) else null
        // bindingAdapterPosition is read when the tap happens, so it stays right after items move;
        // it can be RecyclerView.NO_POSITION (-1) while the card is being removed.
        holder.itemView.setOnClickListener { onStepClick(holder.bindingAdapterPosition) }
    }
}
