/*
 * Per-group answers live in two IntArrays indexed by row, selectedType and selectedFuel, where -1
 * means nothing picked. Binding redraws a row's options from those arrays. A tap runs pickType or
 * pickFuel, which first reports the removal of any earlier answer to listener, then the new one,
 * updates the arrays and rebinds the row with notifyItemChanged. The listener therefore hears a
 * drop before the pick that replaces it.
 */
package com.microsoft.clarity.N4

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.clarity.Q4.J1
import com.microsoft.clarity.d5.l0
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R

/**
 * The transport-type survey: one row per group ({"transport_type_group": {"transport_type_group_id",
 * "name", "property_name"}, "transport_types": [{"transport_type": {"transport_type_id", "name"},
 * "transport_type_fuels": [{"transport_type_fuel_id", "name"}]}]}).
 *
 * A group with a single type and no fuels is a yes/no choice, told to [listener] with b. In other
 * groups one type is picked (a with the type and its position, -1 to drop it); a type with fuels
 * is pending (a with no type) until one of its fuels is picked (a with the type and the fuel).
 */
class E2(
    items: JSONArray?,
    private val listener: l0.h0,
) : RecyclerView.Adapter<E2.Holder>() {

    /**
     * A null items array acts as an empty survey; the arrays below are sized once from it, so the
     * group count is fixed for the adapter's life.
     */
    private val groups = items ?: JSONArray()
    /**
     * Index into the group's transport_types; in a yes/no group 0 means yes and -1 means no.
     */
    private val selectedType = IntArray(groups.length()) { -1 }
    private val selectedFuel = IntArray(groups.length()) { -1 }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.survey_group_name)
        val options: LinearLayout = view.findViewById(R.id.survey_group_options)
    }

    override fun getItemCount() = groups.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_transport_type_survey_group, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Missing or malformed entries bind as an empty group instead of failing.
        val item = groups.optJSONObject(position) ?: JSONObject()
        val group = item.optJSONObject("transport_type_group") ?: JSONObject()
        val types = item.optJSONArray("transport_types") ?: JSONArray()
        holder.name.text = group.optString("name")
        // Rows are recycled, so earlier options are cleared before the current ones are added.
        holder.options.removeAllViews()
        val inflater = LayoutInflater.from(holder.itemView.context)
        for (t in 0 until types.length()) {
            // An entry without transport_type is skipped, but t still counts it, so t stays the
            // index into the JSON array that choice reads.
            val type = types.optJSONObject(t)?.optJSONObject("transport_type") ?: continue
            addOption(inflater, holder.options, type.optString("name"), selectedType[position] == t, false) {
                // bindingAdapterPosition is read at tap time, because the row may have moved since
                // it was bound.
                pickType(holder.bindingAdapterPosition, t)
            }
            val fuels = fuels(types, t)
            if (selectedType[position] == t) {
                for (f in 0 until fuels.length()) {
                    val fuel = fuels.optJSONObject(f) ?: continue
                    addOption(inflater, holder.options, fuel.optString("name"), selectedFuel[position] == f, true) {
                        pickFuel(holder.bindingAdapterPosition, t, f)
                    }
                }
            }
        }
    }

    private fun addOption(
        inflater: LayoutInflater, container: LinearLayout, text: String, selected: Boolean, indented: Boolean,
        onClick: () -> Unit,
    ) {
        val binding: J1 = DataBindingUtil.inflate(inflater, R.layout.item_transport_type_survey_option, container, false)
        val option = binding.root as TextView
        option.text = text
        option.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        option.setBackgroundColor(container.context.getColor(if (selected) R.color.ualabee_main_color_30 else R.color.transparent))
        // Triples the left padding, e.g. 16 px becomes 48 px.
        if (indented) option.setPadding(option.paddingLeft * 3, option.paddingTop, option.paddingRight, option.paddingBottom)
        option.setOnClickListener { onClick() }
        container.addView(option)
    }

    private fun fuels(types: JSONArray, t: Int): JSONArray =
        types.optJSONObject(t)?.optJSONArray("transport_type_fuels") ?: JSONArray()

    private fun pickType(position: Int, t: Int) {
        // A tap on a row already removed from the adapter is ignored.
        if (position == RecyclerView.NO_POSITION) return
        val item = groups.optJSONObject(position) ?: return
        val group = item.optJSONObject("transport_type_group") ?: JSONObject()
        val types = item.optJSONArray("transport_types") ?: return
        val propertyName = group.optString("property_name")
        val groupId = group.optInt("transport_type_group_id")
        if (types.length() == 1 && fuels(types, 0).length() == 0) {
            // selected is the new state: true when the group was off (-1) and turns on, false when
            // it was on (0) and turns off.
            val selected = selectedType[position] != 0
            selectedType[position] = if (selected) 0 else -1
            listener.b(types, selected, propertyName)
        } else {
            // Example with types [Bus, Car] where Car has fuels: tapping Car gives a(null, name,
            // 1, id); tapping Bus then drops Car with a(null, name, -1, id), clears both arrays,
            // and reports a({Bus}, name, 0, id). Tapping the picked type again only drops it,
            // since previous == t.
            val previous = selectedType[position]
            if (previous != -1) drop(types, position, previous, propertyName, groupId)
            if (previous != t) {
                selectedType[position] = t
                if (fuels(types, t).length() > 0) {
                    listener.a(null, propertyName, t, groupId)
                } else {
                    listener.a(choice(types, t, -1, groupId), propertyName, t, groupId)
                }
            }
        }
        // Rebinding redraws bold, background and the visible fuel list from the updated arrays.
        notifyItemChanged(position)
    }

    /** Drops the type picked in a group, with its fuel if it has one. */
    private fun drop(types: JSONArray, position: Int, t: Int, propertyName: String, groupId: Int) {
        // A type with fuels is dropped with a null answer, whatever fuel was picked.
        if (fuels(types, t).length() > 0) {
            listener.a(null, propertyName, -1, groupId)
        } else {
            listener.a(choice(types, t, -1, groupId), propertyName, -1, groupId)
        }
        selectedType[position] = -1
        selectedFuel[position] = -1
    }

    private fun pickFuel(position: Int, t: Int, f: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val item = groups.optJSONObject(position) ?: return
        val group = item.optJSONObject("transport_type_group") ?: JSONObject()
        val types = item.optJSONArray("transport_types") ?: return
        val propertyName = group.optString("property_name")
        val groupId = group.optInt("transport_type_group_id")
        val previous = selectedFuel[position]
        // The earlier fuel is withdrawn with -1 first; tapping the same fuel again only withdraws
        // it, leaving the type picked.
        if (previous != -1) listener.a(choice(types, t, previous, groupId), propertyName, -1, groupId)
        if (previous == f) {
            selectedFuel[position] = -1
        } else {
            selectedFuel[position] = f
            listener.a(choice(types, t, f, groupId), propertyName, f, groupId)
        }
        notifyItemChanged(position)
    }

    /** The answer for type [t] (with fuel [f] when not -1) of a group. */
    private fun choice(types: JSONArray, t: Int, f: Int, groupId: Int): JSONObject {
        val answer = JSONObject()
        // Unlike the opt calls used elsewhere, get and getJSONObject throw JSONException when
        // transport_type or its id is missing.
        answer.put("transport_type_id", types.getJSONObject(t).getJSONObject("transport_type").get("transport_type_id"))
        if (f != -1) answer.put("transport_type_fuel_id", fuels(types, t).getJSONObject(f).get("transport_type_fuel_id"))
        // groupId comes from optInt, so a group without transport_type_group_id gives 0.
        answer.put("transport_type_group_id", groupId)
        return answer
    }
}
