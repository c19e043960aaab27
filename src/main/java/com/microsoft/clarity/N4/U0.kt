/*
 * Fills one row per ranking entry from a list the adapter holds by reference. onCreateViewHolder
 * inflates item_ranking into a Holder, which looks up its six views once. onBindViewHolder copies
 * the entry at the row's position into those views and sets the row's tap. [e] only swaps the
 * reference and makes no notify call here.
 */
package com.microsoft.clarity.N4

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.Ranking
import pe.treep.app.R

/**
 * The ranking below the podium: place, picture, nickname, level and score of each user. A tap
 * hands the user's entry to [listener]; [e] swaps in a new list.
 */
class U0(
    private var rankings: ArrayList<Ranking>,
    private val listener: (Ranking?) -> Unit,
) : RecyclerView.Adapter<U0.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val place: TextView = view.findViewById(R.id.ranking_place)
        val picture: SimpleDraweeView = view.findViewById(R.id.profile_picture)
        val nickname: TextView = view.findViewById(R.id.profile_nickname)
        val levelIcon: ImageView = view.findViewById(R.id.level_icon)
        val levelText: TextView = view.findViewById(R.id.level_text)
        val score: TextView = view.findViewById(R.id.score_text)
    }

    fun e(rankings: ArrayList<Ranking>) {
        this.rankings = rankings
    }

    override fun getItemCount() = rankings.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_ranking, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ranking = rankings[position]
        // podium is the entry's place in the ranking, shown as its number in text.
        holder.place.text = ranking.podium.toString()
        holder.picture.setImageURI(ranking.photoUrl)
        holder.nickname.text = ranking.nickname
        holder.levelText.text = ranking.levelName
        // Color.parseColor throws IllegalArgumentException, a RuntimeException, for text it can't
        // read. A level colour such as "#FF8800" tints the icon, and an unreadable one falls back
        // to gray_text.
        try {
            holder.levelIcon.setColorFilter(Color.parseColor(ranking.levelColor))
        } catch (e: RuntimeException) {
            holder.levelIcon.setColorFilter(holder.itemView.context.getColor(R.color.gray_text))
        }
        holder.score.text = ranking.score.toString()
        // The click listener is set again on each bind, so a recycled row hands over the entry it
        // now shows.
        holder.itemView.setOnClickListener { listener(ranking) }
    }
}
