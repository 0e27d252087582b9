/*
 * Shows the features picked on the map in a bottom sheet dialog. When there are several it first
 * shows a list, and when there is one it opens straight into a swipeable pager with a page
 * indicator. setupRecyclerView makes this choice, and a tapped list row calls showPager with its
 * position. showPager hides the list, opens the pager at that page and asks for the sheet to grow
 * to 60% of the screen height. The sheet's container view is known only once the dialog is shown,
 * so shouldAdjustHeight carries the resize request into the show listener when showPager runs
 * earlier.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKFeature
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.app.analytics.AnalyticEvent
import com.belronor.android.framework.app.ui.widget.CirclePageIndicator
import java.util.TimeZone

/**
 * Elements of dataList are cast to TWCMapSDKFeature where they are used. presentation is passed to
 * both the list adapter and the pager adapter.
 */
class MapCalloutsListBottomSheet(
    private val dataList: List<Any>,
    private val presentation: CalloutPresentation
) : BottomSheetDialogFragment() {

    /**
     * The system re-creates a shown sheet through this constructor after rotation or process
     * restore. The features are not kept, so such a sheet closes itself.
     */
    constructor() : this(emptyList(), CalloutPresentation(TimeZone.getDefault(), null, null, CalloutPresentation.Units(true)))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    private lateinit var bottomSheetRoot: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewPager: ViewPager2
    private lateinit var circleIndicator: CirclePageIndicator
    private lateinit var recyclerLayout: View
    private lateinit var pagerLayout: View
    private lateinit var btnClose: AppCompatImageView
    /**
     * showPager sets this flag, and the dialog's show listener reads it. This covers the
     * single-feature case, where showPager runs from onCreateView before bottomSheet is known.
     */
    private var shouldAdjustHeight: Boolean = false
    /**
     * It stays null until the dialog's show listener finds the container.
     */
    private var bottomSheet: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_alerts_list, container, false)
        bottomSheetRoot = view.findViewById(R.id.rootLayout)
        recyclerView = view.findViewById(R.id.recyclerViewList)
        viewPager = view.findViewById(R.id.viewPager)
        recyclerLayout = view.findViewById(R.id.layout_recyclerViewList)
        pagerLayout = view.findViewById(R.id.pager_view)
        circleIndicator = view.findViewById(R.id.circleIndicator)
        // The lookups above must come first, because setupRecyclerView may call showPager.
        // showPager touches the pager, indicator and both layouts, and an unassigned lateinit
        // field would throw.
        setupRecyclerView()
        btnClose = view.findViewById(R.id.btnClose)
        setupEvents()
        return view
    }

    private fun setupEvents() {
        btnClose.setOnClickListener {
            dismiss()
        }
    }

    private fun setupRecyclerView() {
        if (dataList.size == 1) {
            // With a single feature no list row is ever bound, so the analytics event that the
            // adapter would post is sent here instead. An empty list takes the else branch.
            callAnalyticEvent(recyclerView.context, dataList[0] as TWCMapSDKFeature)
            showPager(0)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            val adapter = MapCalloutsListAdapter(dataList, presentation) { showPager(it) }
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(DividerItemDecoration())
        }
    }

    /**
     * Maps feature types to the same event keys the list adapter uses, so a single-feature sheet
     * reports the same way.
     */
    private fun callAnalyticEvent(context: Context, item: TWCMapSDKFeature) {
        val properties = item.properties
        val type = properties["feature_type"] ?: ""
        if (type.toString().isEmpty()) return
        when (type) {
            "Alerts Layer" -> {
                postEvent(context, "nws_alert")
            }

            "Earthquakes" -> {
                postEvent(context, "earthquake")
            }

            "StormCells" -> {
                postEvent(context, "storm_track")
            }

            "TropicalTracks" -> {
                postEvent(context, "tropical_track")
            }
        }
    }

    private fun postEvent(context: Context, eventKey: String) {
        val analyticsProvider = WSIApp.from(context).analyticsProvider
        analyticsProvider.onEvent(AnalyticEvent.OVERLAY_OPEN_CALLOUT, arrayOf(eventKey))
    }

    private fun showPager(position: Int) {
        shouldAdjustHeight = true
        recyclerLayout.visibility = View.GONE
        // With several features, showPager runs from a row tap after the dialog is shown, so the
        // sheet can resize now. With one feature, bottomSheet is still null and the show listener
        // resizes it instead.
        if (dataList.size > 1) {
            adjustBottomSheetHeight()
        }
        pagerLayout.visibility = View.VISIBLE
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        val adapter = MapCalloutsViewPagerAdapter(dataList, presentation)
        viewPager.adapter = adapter
        // Keeps the indicator in step when the user swipes between pages.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                circleIndicator.setCurrentItem(position)
            }
        })
        // The jump is posted so it runs after the pager has taken its new adapter. Passing false
        // skips the scroll animation.
        viewPager.post {
            viewPager.setCurrentItem(position, false)
        }
        circleIndicator.setViewPager(viewPager)
        // The indicator is set directly as well, because the posted setCurrentItem has not run
        // yet.
        circleIndicator.setCurrentItem(position)
        circleIndicator.setStrokeWidth(0f)
        circleIndicator.setPageColor(ContextCompat.getColor(context!!, R.color.circular_page_indicator_alerts_unselected))
        circleIndicator.setFillColor(ContextCompat.getColor(context!!, R.color.circular_page_indicator_alerts_selected))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            // design_bottom_sheet is the Material container around the content, and its height is
            // what adjustBottomSheetHeight changes.
            bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.background = resources.getDrawable(R.drawable.bottom_sheet_background, null)
            BottomSheetBehavior.from(bottomSheet!!).apply {
                // With dragging off, the user cannot swipe the sheet down to collapse or dismiss
                // it. btnClose is the close control inside the sheet.
                isDraggable = false
            }
            if (shouldAdjustHeight) {
                adjustBottomSheetHeight()
            }
        }
        return dialog
    }

    private fun adjustBottomSheetHeight() {
        if (bottomSheet != null) {
            val displayMetrics = Resources.getSystem().displayMetrics
            // For example, a 2400-pixel-tall display gives 1440. The value comes from the system
            // display metrics rather than the window size.
            val maxHeight = (displayMetrics.heightPixels * 0.60).toInt()
            val params = bottomSheet?.layoutParams
            params?.height = maxHeight
            bottomSheet?.layoutParams = params
        }
    }
}
