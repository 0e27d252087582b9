/*
 * Renders a flat list of radar entries in a RecyclerView, giving each RadarItem kind its own view
 * type and holder. Online and offline sites share one row layout, but only online rows keep a
 * radio button and respond to taps. The selection lives in selectedPosition. Binding seeds it from
 * the given site id, and a tap updates it, rebinds the old and new rows, and hands the chosen site
 * to the callback.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.newssynergy.wciaweather.R
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo

class LocalRadarAdapter(
    private val items: List<RadarItem>,
    private val selectedRadar: String,
    private val selectedRadarSiteId: String,
    private val onOptionSelected: (LocalRadarSiteInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Track the selected radar option position
    private var selectedPosition: Int = -1

    /**
     * Type codes returned by getItemViewType and matched in onCreateViewHolder; the two must stay
     * in step.
     */
    companion object {
        private const val TYPE_ITEM_ONLINE = 0
        private const val TYPE_ITEM_OFFLINE = 1
        private const val TYPE_DIVIDER = 2
        private const val TYPE_HEADER = 3
    }

    /**
     * The when has no else branch, so it compiles only while these four cases cover every
     * RadarItem.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is RadarItem.OnlineRadar -> TYPE_ITEM_ONLINE
            is RadarItem.OfflineRadar -> TYPE_ITEM_OFFLINE
            is RadarItem.Divider -> TYPE_DIVIDER
            is RadarItem.OfflineHeader -> TYPE_HEADER
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the four codes above arrive here, and any other value throws. Online and offline rows
     * inflate the same layout, which is why the offline holder has to hide its radio button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_ITEM_ONLINE -> {
                val view = inflater.inflate(R.layout.local_radar_list_item, parent, false)
                OnlineRadarViewHolder(view)
            }
            TYPE_ITEM_OFFLINE -> {
                val view = inflater.inflate(R.layout.local_radar_list_item, parent, false)
                OfflineRadarViewHolder(view)
            }
            TYPE_DIVIDER -> {
                val view = inflater.inflate(R.layout.divider_layout, parent, false)
                DividerViewHolder(view)
            }
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.offline_header_layout, parent, false)
                OfflineHeaderViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is RadarItem.OnlineRadar -> {
                val onlineHolder = holder as OnlineRadarViewHolder
                onlineHolder.bind(item.info)
                // The row whose site id matches the id passed in becomes the selected position
                // once that row is bound, so the initial choice is recorded lazily during binding.
                if (item.info.siteId == selectedRadarSiteId) {
                    selectedPosition = position
                    onlineHolder.radioButton.isChecked = true
                }
                onlineHolder.radioButton.setOnClickListener {
                    // A tap on the row that is already selected does nothing. Otherwise both the
                    // old and new rows are rebound so bind() redraws their radio state from
                    // selectedPosition, and then the site is passed on.
                    if (selectedPosition != position) {
                        val previousPosition = selectedPosition
                        selectedPosition = position
                        notifyItemChanged(previousPosition)
                        notifyItemChanged(selectedPosition)
                        onOptionSelected(item.info)
                    }
                }
                // A tap anywhere on the row runs through the radio button's listener, so both
                // paths share one piece of selection logic.
                holder.itemView.setOnClickListener {
                    onlineHolder.radioButton.performClick()
                }
            }
            is RadarItem.OfflineRadar -> {
                (holder as OfflineRadarViewHolder).bind(item.info)
            }
            is RadarItem.Divider -> {
            }
            is RadarItem.OfflineHeader -> {
            }
        }
    }

    inner class OnlineRadarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         private val textView: TextView = itemView.findViewById(R.id.textView)
         val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)

        fun bind(info: LocalRadarSiteInfo) {
            textView.text = info.name
            // The checked state comes from the shared selectedPosition rather than being stored
            // per row, because holders are reused across positions.
            radioButton.isChecked = adapterPosition == selectedPosition
        }
    }

    inner class OfflineRadarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: AppCompatTextView = itemView.findViewById(R.id.textView)

        fun bind(info: LocalRadarSiteInfo) {
            textView.text = info.name
            // Hide the radio button for offline items
            itemView.findViewById<RadioButton>(R.id.radioButton).visibility = View.GONE
        }
    }

    class DividerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class OfflineHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
