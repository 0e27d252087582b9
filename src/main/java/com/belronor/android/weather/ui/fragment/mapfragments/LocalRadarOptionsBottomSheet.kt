/*
 * Shows a bottom sheet that lists local radar sites under a two-part styled title and lets the
 * user pick an online site. The given sites are split by status into online and offline groups,
 * flattened into RadarItem entries and handed to LocalRadarAdapter. When the user picks a site, it
 * goes to onOptionSelected and the sheet then dismisses itself.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo

class LocalRadarOptionsBottomSheet(
    private val selectedRadar: String,
    private val selectedRadarSiteId: String,
    private val options: List<LocalRadarSiteInfo>,
    private val onOptionSelected: (LocalRadarSiteInfo) -> Unit
) : BottomSheetDialogFragment() {

    /**
     * The system re-creates a shown sheet through this constructor after rotation or process
     * restore. The sites and the callback are not kept, so such a sheet closes itself.
     */
    constructor() : this("", "", emptyList(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.local_radar_options_bottom_sheet, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Work on the sheet container waits until the dialog is shown, when that view exists; the
        // !! below throws if the container is not found. The sheet opens fully expanded instead of
        // at its peek height and stays draggable.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.taboola.R.id.design_bottom_sheet)
            bottomSheet?.background = resources.getDrawable(R.drawable.bottom_sheet_background, null)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = true
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        val titleTextView = view.findViewById<AppCompatTextView>(R.id.titleTextView)

        // Create a SpannableStringBuilder to apply different styles to parts of the text
        val spannableStringBuilder = SpannableStringBuilder()

        // Append text to the builder
        spannableStringBuilder.append("Local Radars ")

        // Apply color, font, and size to "Local Radars "
        val localRadarColor = ContextCompat.getColor(titleTextView.context, R.color.custom_pill_content_text_color)
        // 13 is the length of "Local Radars" plus its trailing space, so the first three spans
        // cover exactly that text; changing the text means changing this number.
        spannableStringBuilder.setSpan(ForegroundColorSpan(localRadarColor), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(TypefaceSpan(titleTextView.context.getFont(R.string.font_figtree_semi_bold)), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(AbsoluteSizeSpan(spToPx(titleTextView.context, 18f)), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Start position of "(Pick One)" text
        val pickOneStart = spannableStringBuilder.length

        // Append (Pick One) text
        spannableStringBuilder.append("(Pick One)")

        // Apply color, font, and size to "(Pick One)"
        val pickOneColor = ContextCompat.getColor(titleTextView.context, R.color.custom_pill_content_info_text_color)
        // pickOneStart is 13 here, and after the 10 characters of "(Pick One)" are appended the
        // builder is 23 long, so these spans cover 13 to 23.
        spannableStringBuilder.setSpan(ForegroundColorSpan(pickOneColor), pickOneStart, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(TypefaceSpan(titleTextView.context.getFont(R.string.font_figtree_regular)), pickOneStart, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(AbsoluteSizeSpan(spToPx(titleTextView.context, 16f)), pickOneStart, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the styled text to the TextView
        titleTextView.text = spannableStringBuilder
        // Status is compared ignoring case; a site whose status is neither value lands in neither
        // list and is not shown.
        val onlineRadars = options.filter { it.status.equals("online", ignoreCase = true) }
        val offlineRadars = options.filter { it.status.equals("offline", ignoreCase = true) }

        val items = mutableListOf<RadarItem>()
        onlineRadars.forEach { items.add(RadarItem.OnlineRadar(it)) }
        // The divider and header appear only when both groups exist. For 3 online and 2 offline
        // sites the list holds 3 online rows, the divider, the header, then 2 offline rows, 7
        // items in all.
        if (onlineRadars.isNotEmpty() && offlineRadars.isNotEmpty()) {
            items.add(RadarItem.Divider)
            items.add(RadarItem.OfflineHeader)
        }
        offlineRadars.forEach { items.add(RadarItem.OfflineRadar(it)) }

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The sheet closes after passing on the chosen site, so a single tap ends the selection.
        val adapter = LocalRadarAdapter(items, selectedRadar, selectedRadarSiteId) {
            onOptionSelected(it)
            dismiss()
        }
        recyclerView.adapter = adapter
    }

    /**
     * Reads the font's file name from a string resource and loads the matching .ttf file from the
     * assets fonts folder.
     */
    private fun Context.getFont(font: Int): Typeface {
        val fontFamilyName = this.resources.getString(font)
        return Typeface.createFromAsset(this.assets, "fonts/${fontFamilyName}.ttf")
    }

    /**
     * Scales sp by the display's scaledDensity, which includes the user's font scale, and
     * truncates toward zero; 18 sp at a scaledDensity of 2.625 gives 47.25, so 47 px.
     */
    fun spToPx(context: Context, sp: Float): Int {
        val metrics = context.resources.displayMetrics
        return (sp * metrics.scaledDensity).toInt()
    }
}
