/*
 * Each row's look is derived only from the Mission's claimed flag and its current_progress_value
 * against completed_value. The adapter keeps no state of its own and reads the list it was given,
 * so changes to that list show only after the owner notifies the adapter.
 */
package com.microsoft.clarity.N4

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.Mission
import pe.treep.app.R

/**
 * The missions list: each row shows a mission's campaign, title, progress and reward, and what a
 * tap does next (start it, claim its reward, or nothing once claimed). A tap hands the row's
 * position and mission to [listener].
 */
class G0(
    private val missions: List<Mission>,
    private val listener: (Int, Mission) -> Unit,
) : RecyclerView.Adapter<G0.Holder>() {

    /**
     * Views are looked up once per inflated row and reused on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: SimpleDraweeView = view.findViewById(R.id.mission_icon)
        val campaign: TextView = view.findViewById(R.id.mission_campaign)
        val title: TextView = view.findViewById(R.id.mission_title)
        val progress: ProgressBar = view.findViewById(R.id.mission_progress)
        val progressText: TextView = view.findViewById(R.id.mission_progress_text)
        val reward: TextView = view.findViewById(R.id.mission_reward)
        val action: TextView = view.findViewById(R.id.mission_action)
    }

    override fun getItemCount() = missions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_mission, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val mission = missions[position]
        val context = holder.itemView.context
        holder.campaign.text = mission.campaign_name
        holder.campaign.visibility = if (mission.campaign_name.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.title.text = mission.title
        if (mission.icon_uri.isNotEmpty()) holder.icon.setImageURI(mission.icon_uri)
        // Progress shown is capped at the target, e.g. 7 of 5 shows 5 of 5.
        val done = minOf(mission.current_progress_value, mission.completed_value)
        // At least 1, so a mission with a zero target still has a valid bar; claimed missions fill
        // it whatever their progress.
        holder.progress.max = maxOf(mission.completed_value, 1)
        holder.progress.progress = if (mission.claimed) holder.progress.max else done
        // A colour string that parseColor rejects falls back to the app's main colour.
        val color = try {
            Color.parseColor(mission.color)
        } catch (e: IllegalArgumentException) {
            context.getColor(R.color.ualabee_main_color)
        }
        holder.progress.progressTintList = ColorStateList.valueOf(color)
        holder.progressText.text = context.getString(
            R.string.mission_progress, if (mission.claimed) mission.completed_value else done, mission.completed_value
        )
        holder.reward.text = context.getString(
            R.string.mission_reward, mission.reward_points,
            context.getString(if (mission.reward_points == 1) R.string.point else R.string.points)
        )
        // Claimed is checked first, so a claimed mission never offers claim again; progress at or
        // beyond the target, e.g. 5 of 5 or 6 of 5, offers claim, and anything less offers start.
        when {
            mission.claimed -> {
                holder.action.setText(R.string.mission_claimed)
                holder.action.setBackgroundResource(R.drawable.rounded_bg_gray)
            }
            mission.current_progress_value >= mission.completed_value -> {
                holder.action.setText(R.string.mission_claim)
                holder.action.setBackgroundResource(R.drawable.rounded_bg_orange)
            }
            else -> {
                holder.action.setText(R.string.mission_start)
                holder.action.setBackgroundResource(R.drawable.rounded_bg_purple)
            }
        }
        holder.itemView.setOnClickListener {
            // The position is read at tap time and the mission looked up again, so a row that
            // moved reports its current entry; a removed row reports nothing.
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) listener(at, missions[at])
        }
    }
}
