/*
 * Builds a bottom sheet where the user composes a custom map button from groups of layers, picks
 * an opacity and a name, and stores it among all custom buttons, which are kept as one JSON map in
 * the default shared preferences. onCreateView loads the stored map and calls createUi, which
 * passes one ConstraintLayout through a builder for each group type. The builders chain their
 * groups through the fixed separator ids, so each group's title hangs below the previous group's
 * separator. Every layer control is tagged with its layer id, which is how preselection and
 * collection find it again. Saving takes two taps in order: the first collects the checked layers
 * into listOfCustomButtonConfigs, assigns editText and opens the name panel; the second validates
 * the name, writes the map and reports to the listener.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.newssynergy.wciaweather.R
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonConfigurationSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings

/**
 * Receives the groups to render, the id and name of the button being edited, and an operation type
 * that the code compares against "ADD" and "UPDATE". The listener hears about each save or delete
 * before the sheet dismisses itself.
 */
class LayerConfigurationBottomSheet(
    private val customConfigs: List<MapCarouselCustomConfigValueSettings>,
    private val buttonId: String,
    private val buttonName: String,
    private val operationType: String,
    private val listener: OnCustomMapSaveEvent,
) : BottomSheetDialogFragment() {

    /**
     * Group type names matched against each config's type in createUi and fetchSelectedLayers. A
     * group with any other type gets no views and contributes no layers.
     */
    private val E_WEATHER_CONDITIONS_CUSTOM_CONFIG = "WeatherConditions"
    private val E_OVERLAYS_CUSTOM_CONFIG = "Overlays"
    private val E_ALERTS_CUSTOM_CONFIG = "Alerts";
    // Fixed ids of the group separators, so the following group can anchor below them
    private val SEPARATOR_ID0 = 10001;
    /**
     * Set on the separator that closes the overlay group; the alert title is constrained below it.
     */
    private val SEPARATOR_ID1 = 10002;
    /**
     * Tag of the opacity seek bar. Only the weather conditions builder creates that seek bar, and
     * setSelectedValues and the save step look it up by this tag, so both rely on that group
     * having been built.
     */
    private val SEEKBAR_TAG = "seekbarTag"

    /**
     * The system re-creates a shown sheet through this constructor after rotation or process
     * restore. The groups and the listener are not kept, so such a sheet closes itself.
     */
    constructor() : this(emptyList(), "", "", "", object : OnCustomMapSaveEvent {
        override fun onCustomMapSaved(operationType: String, buttonName: String, buttonId: String, setting: MapCarouselButtonSettingsImpl?) {}
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Views and state shared between createUi's click handlers. editText and
     * listOfCustomButtonConfigs are assigned only when the first save button is tapped, and the
     * name panel holding the second save button becomes visible only in that same step.
     */
    lateinit var saveCustomMapButton: AppCompatButton;
    lateinit var saveButton: AppCompatButton;
    lateinit var backButton: AppCompatTextView;
    lateinit var deleteButton: AppCompatTextView;
    lateinit var listOfCustomButtonConfigs: ArrayList<MapCarouselButtonConfigurationSettingsImpl>
    lateinit var editText: AppCompatEditText
    /**
     * Stored buttons as loaded when the view is created. It is used only to preselect controls;
     * save and delete reload the map from preferences.
     */
    lateinit var customButtons: LinkedHashMap<String, MapCarouselButtonSettingsImpl>

    /**
     * Preselection runs only when the stored map already holds this buttonId. A new button
     * therefore keeps the builders' defaults: the radio named map_layer_radar checked on ADD,
     * every switch off and opacity at 100.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?, ): View {
        customButtons = loadFromSharedPreferences()
        val view = createUi(customConfigs, inflater, container);
        if (customButtons.containsKey(buttonId)) {
            setSelectedValues(view)
        }
        return view;
    }

    /**
     * Checks the control tagged with each saved layer id. A stored id with no matching view is
     * skipped, because neither type check passes on null. Checking a radio button inside its
     * RadioGroup unchecks whichever radio was checked before, so the saved weather layer replaces
     * any earlier check.
     */
    private fun setSelectedValues(view: View) {
        val buttonSetting = customButtons[buttonId]
        buttonSetting?.let {
            it.configuration.forEach { config ->
                val switch = view.findViewWithTag<View>(config.layerId)
                if (switch is SwitchCompat) {
                    switch.isChecked = true
                } else if (switch is AppCompatRadioButton) {
                    switch.isChecked = true
                }
            }
            val opacity = view.findViewWithTag<SeekBar>(SEEKBAR_TAG)
            // Stored opacity is a double and is truncated, so 72.0 sets progress 72. The seek
            // bar's change listener is already attached at this point, so the percent label also
            // changes to "72%".
            opacity.progress = it.opacity.toInt()
        }
    }

    /**
     * Serialises the whole map and replaces the "custom_button_list" entry, so every save or
     * delete rewrites all buttons at once. apply updates the in-memory preferences immediately and
     * writes to disk in the background.
     */
    fun saveToSharedPreferences(buttons: LinkedHashMap<String, MapCarouselButtonSettingsImpl>) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = sharedPref.edit()
        val json = MapCarouselCustomButtonParser.convertMapToJson(buttons)
        editor.putString("custom_button_list", json)
        editor.apply()
    }

    /**
     * Reads the same "custom_button_list" entry. When there is no entry yet, it returns an empty
     * map; a null result from the parser would throw at the non-null assertion.
     */
    fun loadFromSharedPreferences(): LinkedHashMap<String, MapCarouselButtonSettingsImpl> {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val json = sharedPref.getString("custom_button_list", null)
        return if (json != null) {
            MapCarouselCustomButtonParser.parseJsonToMap(json)!!
        } else {
            linkedMapOf()
        }
    }

    /**
     * Matches names exactly as getName(null) returns them, so names differing only in case count
     * as different. The button whose id equals this sheet's buttonId is skipped, which lets an
     * update keep its own name. For example, editing "custom_5" named "Storm" and saving "Storm"
     * returns false, while adding another button called "Storm" returns true.
     */
    fun containsSameName(
        buttons: LinkedHashMap<String, MapCarouselButtonSettingsImpl>,
        nameToCheck: String,
    ): Boolean {
        // An empty map has no names to clash with.
        if (buttons.values.isNullOrEmpty()) return false
        for (button in buttons.values) {
            if (button.getName(null) == nameToCheck) {
                if (button.buttonId != buttonId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Inflates the sheet layout, fills one ConstraintLayout with a group per config and places it
     * in the scroll view, then wires close, both save steps, back and delete. The main_layout and
     * save_name_layout panels swap visibility between the layer picker and the name entry.
     */
    private fun createUi(
        customConfigs: List<MapCarouselCustomConfigValueSettings>,
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View {
        val view = inflater.inflate(R.layout.custom_map_bottom_sheet, container, false)
        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollview)
        var mainConstraintLayout = ConstraintLayout(requireContext())
        mainConstraintLayout.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            setMargins(
                mainConstraintLayout.resources.getDimensionPixelSize(R.dimen.map_custom_pill_padding), 0,
                mainConstraintLayout.resources.getDimensionPixelSize(R.dimen.map_custom_pill_padding), 0
            )
        }
        // Groups are built in list order. The overlay title is constrained below SEPARATOR_ID0,
        // which only the weather conditions builder creates, and the alert title below
        // SEPARATOR_ID1, which only the overlay builder creates, so the layout relies on that
        // order in customConfigs. Each builder returns the layout it was given, so the
        // reassignment keeps the same instance.
        for (customConfig in customConfigs) {
            when {
                customConfig.type == E_WEATHER_CONDITIONS_CUSTOM_CONFIG -> {
                    mainConstraintLayout = createWeatherConditionUI(
                        requireContext(),
                        mainConstraintLayout,
                        customConfig
                    )
                }

                customConfig.type == E_OVERLAYS_CUSTOM_CONFIG -> {
                    mainConstraintLayout = createOverlayUI(mainConstraintLayout, customConfig)
                }

                customConfig.type == E_ALERTS_CUSTOM_CONFIG -> {
                    mainConstraintLayout = createAlertUI(mainConstraintLayout, customConfig)
                }
            }
        }
        scrollView.addView(mainConstraintLayout)
        val closeButton = view.findViewById<AppCompatImageView>(R.id.close)
        closeButton.setOnClickListener {
            dismiss()
        }

        saveCustomMapButton = view.findViewById(R.id.save_custom_map_button)
        // First save step: rebuilds the selected layer list from the current state of the controls
        // before validating it.
        saveCustomMapButton.setOnClickListener {
            fetchSelectedLayers(view)
            // Rejects an empty selection, and also a selection whose only entry is named
            // "map_layer_none". With that layer plus one switched-on overlay, the list has two
            // entries and passes.
            if (listOfCustomButtonConfigs.isNullOrEmpty() || (listOfCustomButtonConfigs.size == 1 && listOfCustomButtonConfigs[0].name.equals(
                    "map_layer_none"
                ))
            ) {
                showMessageDialog(
                    requireContext(),
                    getString(R.string.map_button_select_at_least_one_layer)
                )
            } else {
                // Hides the layer picker and shows the name panel. The picker's controls keep
                // their state, so the back button returns to the same selection.
                val mainLayout = view.findViewById<RelativeLayout>(R.id.main_layout)
                val nameLayout =
                    view.findViewById<ConstraintLayout>(R.id.save_name_layout)
                mainLayout.visibility = View.GONE
                nameLayout.visibility = View.VISIBLE

                // Assigned here, so the second save step can read the field only after this
                // handler has run.
                editText = view.findViewById(R.id.edt_name)

                // On UPDATE the current name is prefilled. On ADD the field keeps whatever it
                // held, which includes text typed on an earlier visit to this panel.
                if (operationType == "UPDATE") {
                    editText.setText(buttonName)
                }
                // Focuses the field, puts the cursor after the last character and asks for the
                // soft keyboard.
                editText.requestFocus()
                editText.setSelection(editText.text.toString().length)
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        saveButton = view.findViewById(R.id.save_button)
        // Second save step. A null or blank name only shows a toast and leaves the panel open.
        saveButton.setOnClickListener {
            val nameTxt= editText.text
            nameTxt?.let {
                if (it.trim().length == 0) {
                    Toast.makeText(
                        requireContext(),
                        requireContext().getString(R.string.map_button_name_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Reloads the stored map instead of using customButtons, so the name check and
                    // the write work on what is stored at this moment.
                    val buttons = loadFromSharedPreferences()
                    // The trimmed text is what gets checked and stored, so "  Storm " is saved as
                    // "Storm".
                    val enteredName = editText.text.toString().trim()
                    if (containsSameName(buttons, enteredName)) {
                        showMessageDialog(
                            requireContext(),
                            getString(R.string.map_button_same_name_not_allowed)
                        )
                    } else {
                        val customSetting = MapCarouselButtonSettingsImpl()
                        // Opacity is the seek bar's progress, from 0 to 100, stored as a double.
                        customSetting.opacity =
                            view.findViewWithTag<SeekBar>(SEEKBAR_TAG).progress.toDouble()
                        customSetting.type = "custom"
                        customSetting.setConfiguration(listOfCustomButtonConfigs)

                        // ADD creates a new key from "custom_" plus the current time in
                        // milliseconds. UPDATE keeps buttonId, so the put overwrites the existing
                        // entry and keeps its place in the LinkedHashMap's order, while a new key
                        // goes to the end.
                        val savedButtonId =
                            if (operationType == "ADD") "custom_" + System.currentTimeMillis() else buttonId;
                        customSetting.buttonId = savedButtonId
                        customSetting.setName(enteredName);
                        buttons[savedButtonId] = customSetting
                        // The map is written before the listener is called, so a listener that
                        // reloads preferences sees the new button. The sheet is dismissed last.
                        saveToSharedPreferences(buttons)
                        listener.onCustomMapSaved(operationType, enteredName, savedButtonId, customSetting)
                        dismiss()
                    }
                }
            }

        }

        backButton = view.findViewById(R.id.back_button)
        // Returns to the layer picker without clearing the selection or the typed name.
        backButton.setOnClickListener { clickedView ->
            val mainLayout = view.findViewById<RelativeLayout>(R.id.main_layout)
            val nameLayout =
                view.findViewById<ConstraintLayout>(R.id.save_name_layout)
            mainLayout.visibility = View.VISIBLE
            nameLayout.visibility = View.GONE
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The tapped view's window token is enough to close the keyboard opened for the name
            // field.
            imm.hideSoftInputFromWindow(clickedView.getWindowToken(), 0)
        }

        deleteButton = view.findViewById(R.id.delete_button)
        // Delete is offered only when an existing button is being edited.
        if (operationType == "UPDATE") {
            deleteButton.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.GONE
        }
        deleteButton.setOnClickListener {
            // An empty buttonId, as with the no-argument constructor, makes the tap do nothing.
            if (buttonId.isNotEmpty()) {
                showDeleteConfirmationDialog(requireContext(), buttonName, {
                    // Runs only after the user confirms. The button is removed from a fresh load,
                    // the map is rewritten, and the listener receives "DELETE" with a null
                    // setting.
                    val buttons = loadFromSharedPreferences()
                    buttons.remove(buttonId)
                    saveToSharedPreferences(buttons)
                    listener.onCustomMapSaved("DELETE", buttonName, buttonId, null)
                    dismiss()
                })
            }
        }

        return view
    }

    /**
     * Rebuilds listOfCustomButtonConfigs from scratch on each call, making one config object per
     * layer and keeping it only when its control is checked. A weather conditions group
     * contributes at most one layer, because the break leaves that group's layer loop at the first
     * checked radio. For layers [radar, satellite] with satellite checked, radar is skipped,
     * satellite is added and the loop ends.
     */
    private fun fetchSelectedLayers(view: View) {
        listOfCustomButtonConfigs = arrayListOf();
        for (customConfig in customConfigs) {
            val groupType = customConfig.type
            for (layerSetting in customConfig.layerList) {
                val configSetting = MapCarouselButtonConfigurationSettingsImpl()
                if (groupType == E_WEATHER_CONDITIONS_CUSTOM_CONFIG) {
                    val radioButton =
                        view.findViewWithTag<AppCompatRadioButton>(layerSetting.layerId)
                    if (radioButton.isChecked) {
                        configSetting.name = layerSetting.name
                        configSetting.layerId = layerSetting.layerId
                        listOfCustomButtonConfigs.add(configSetting)
                        break;
                    }
                } else if (groupType == E_OVERLAYS_CUSTOM_CONFIG || groupType == E_ALERTS_CUSTOM_CONFIG) {
                    // Overlay and alert layers are switches, and every checked one is kept. Other
                    // group types have no views, so their layers are skipped.
                    val switchView = view.findViewWithTag<SwitchCompat>(layerSetting.layerId)
                    if (switchView.isChecked) {
                        configSetting.name = layerSetting.name
                        configSetting.layerId = layerSetting.layerId
                        listOfCustomButtonConfigs.add(configSetting)
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation with the delete message, a space, the button name and a question mark.
     * The positive button runs onConfirm before closing the dialog; cancel only closes it.
     */
    private fun showDeleteConfirmationDialog(
        context: Context,
        buttonName: String,
        onConfirm: () -> Unit,
    ) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.map_button_delete_title))
        dialogBuilder.setMessage(
            getString(R.string.map_button_delete_confirm_message)
                    + " " + buttonName + "?"
        )
        dialogBuilder.setPositiveButton(
            getString(R.string.map_button_delete_button)
        ) { dialog, _ ->
            onConfirm.invoke()
            dialog.dismiss()
        }
        dialogBuilder.setNegativeButton(
            getString(R.string.map_button_cancel_button)
        ) { dialog, _ -> dialog.dismiss() }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Shows a message with a single OK button. That button sits in the negative slot and only
     * closes the dialog.
     */
    private fun showMessageDialog(context: Context, message: String) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setMessage(message)

        dialogBuilder.setNegativeButton(
            getString(R.string.map_button_ok_button)
        ) { dialog, _ -> dialog.dismiss() }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Adds the alert group below the separator with SEPARATOR_ID1: a two-part title, then a padded
     * vertical container with one row per layer. This group adds no separator after itself.
     */
    private fun createAlertUI(
        mainConstraintLayout: ConstraintLayout,
        customConfig: MapCarouselCustomConfigValueSettings
    ): ConstraintLayout {
        val groupTitle = customConfig.getGroupName(requireContext()) + " "
        val infoText = customConfig.getGroupNameInfo(requireContext())

        // The title is the group name plus a space, in 16sp semi-bold with the title color,
        // followed by the info text in 14sp regular with the info color. Each span covers only its
        // own part, and exclusive bounds keep a span from spreading onto text appended after it.
        val fullText = SpannableStringBuilder()
        val titleStart = fullText.length
        fullText.append(groupTitle)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(requireContext(), R.color.custom_pill_content_text_color)
            ),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(requireContext(), 16f)),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(
                getFont(
                    requireContext(), R.string.font_figtree_semi_bold
                )
            ),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // infoStart is the length after the title, so the info spans begin right after the
        // trailing space.
        val infoStart = fullText.length
        fullText.append(infoText)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.custom_pill_content_info_text_color
                )
            ),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(requireContext(), 14f)),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(getFont(requireContext(), R.string.font_figtree_regular)),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The name and info text share at most two lines.
        val title = AppCompatTextView(requireContext()).apply {
            id = View.generateViewId()
            text = fullText
            maxLines = 2
            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }

        mainConstraintLayout.addView(title, ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = SEPARATOR_ID1
            startToStart = ConstraintSet.PARENT_ID
            setMargins(0, 16.dp(requireContext()), 0, 0)
        })

        val layerContainer = LinearLayoutCompat(requireContext()).apply {
            id = View.generateViewId()
            orientation = LinearLayoutCompat.VERTICAL
        }
        // The 10dp start padding indents the rows under the title.
        layerContainer.setPadding(10.dp(requireContext()), 0, 0, 0);
        mainConstraintLayout.addView(layerContainer, ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = title.id
            startToStart = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
            setMargins(0, 12.dp(requireContext()), 0, 0)
        })


        // Each row holds a switch, an icon and a label that takes the remaining width through its
        // weight of 1.
        for (layer in customConfig.layerList) {
            val row = LinearLayoutCompat(requireContext()).apply {
                id = View.generateViewId()
                layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayoutCompat.HORIZONTAL
                gravity = Gravity.CENTER
            }

            val switch = SwitchCompat(requireContext()).apply {
                id = View.generateViewId()
                // The layer id tag is how fetchSelectedLayers and setSelectedValues find this
                // switch again. The lookup returns the first view with a matching tag, so layer
                // ids need to be unique across all groups.
                tag = layer.layerId

                isChecked = false
                thumbDrawable = ContextCompat.getDrawable(context, R.drawable.thumb)
                trackDrawable = ContextCompat.getDrawable(context, R.drawable.track)
            }
            row.addView(switch)

            val iconView = AppCompatImageView(requireContext()).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                )
                // getIcon yields 0 when no drawable has the layer's icon name.
                val iconRes = getIcon(requireContext(), layer.getIconName())
                setImageResource(iconRes!!)
            }
            row.addView(iconView)

            val titleView = AppCompatTextView(requireContext()).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    0,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    1f
                )
                text = layer.getTitle(requireContext())
                setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_alert_text_color))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = getFont(requireContext(), R.string.font_figtree_regular)
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(titleView)

            // Tapping anywhere on the row toggles the switch, the same as tapping the switch
            // itself.
            row.setOnClickListener {
                switch.isChecked = !switch.isChecked
            }

            layerContainer.addView(row)
        }
        return mainConstraintLayout;
    }

    /**
     * Adds the overlay group below the SEPARATOR_ID0 separator, using the same two-part title and
     * row layout as the alert group. It then adds a separator with SEPARATOR_ID1 below the rows,
     * and the alert title is constrained to that separator.
     */
    private fun createOverlayUI(
        mainConstraintLayout: ConstraintLayout,
        customConfig: MapCarouselCustomConfigValueSettings
    ): ConstraintLayout {
        val groupTitle = customConfig.getGroupName(requireContext()) + " "
        val infoText = customConfig.getGroupNameInfo(requireContext())

        val fullText = SpannableStringBuilder()
        val titleStart = fullText.length
        fullText.append(groupTitle)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(requireContext(), R.color.custom_pill_content_text_color)
            ),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(requireContext(), 16f)),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(
                getFont(
                    requireContext(), R.string.font_figtree_semi_bold
                )
            ),
            titleStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val infoStart = fullText.length
        fullText.append(infoText)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.custom_pill_content_info_text_color
                )
            ),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(requireContext(), 14f)),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(getFont(requireContext(), R.string.font_figtree_regular)),
            infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val title = AppCompatTextView(requireContext()).apply {
            id = View.generateViewId()
            text = fullText
            maxLines = 2
            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }

        mainConstraintLayout.addView(title, ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = SEPARATOR_ID0
            startToStart = ConstraintSet.PARENT_ID
            setMargins(0, 16.dp(requireContext()), 0, 0)
        })

        val layerContainer = LinearLayoutCompat(requireContext()).apply {
            id = View.generateViewId()
            orientation = LinearLayoutCompat.VERTICAL
        }
        layerContainer.setPadding(10.dp(requireContext()), 0, 0, 0);

        mainConstraintLayout.addView(layerContainer, ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToBottom = title.id
            startToStart = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
            setMargins(0, 12.dp(requireContext()), 0, 0)
        })

        for (layer in customConfig.layerList) {
            val row = LinearLayoutCompat(requireContext()).apply {
                id = View.generateViewId()
                orientation = LinearLayoutCompat.HORIZONTAL
                gravity = Gravity.CENTER
            }

            // Only the width and height matter here, because the rows go into a vertical
            // LinearLayoutCompat rather than a ConstraintLayout.
            val rowParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
            }

            val switch = SwitchCompat(requireContext()).apply {
                id = View.generateViewId()
                tag = layer.layerId
                // Overlay switches start unchecked; setSelectedValues turns the saved ones on.
                thumbDrawable = ContextCompat.getDrawable(context, R.drawable.thumb)
                trackDrawable = ContextCompat.getDrawable(context, R.drawable.track)

            }

            val iconView = AppCompatImageView(requireContext()).apply {
                val iconRes = getIcon(requireContext(), layer.getIconName())
                setImageResource(iconRes!!)
            }

            val titleView = AppCompatTextView(requireContext()).apply {
                text = layer.getTitle(requireContext())
                setTextColor(
                    ContextCompat.getColor(
                        context, R.color.custom_pill_content_text_color
                    )
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = getFont(requireContext(), R.string.font_figtree_regular)
                layoutParams = LinearLayoutCompat.LayoutParams(
                    0,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            row.addView(switch)
            row.addView(iconView)
            row.addView(titleView)

            row.setOnClickListener {
                switch.isChecked = !switch.isChecked
            }

            // Rows are stacked in layer order, which is also the order fetchSelectedLayers walks
            // them.
            layerContainer.addView(row, rowParams)
        }

        // Closes the overlay group with a 1dp line below the rows. Its fixed SEPARATOR_ID1 id is
        // the anchor for the alert title.
        val separatorView = View(requireContext()).apply {
            id = SEPARATOR_ID1
            setBackgroundColor(
                ContextCompat.getColor(
                    context, R.color.custom_button_separator_color
                )
            )
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, 1.dp(requireContext())
            ).apply {
                topToBottom = layerContainer.id
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
                setMargins(0, 16.dp(requireContext()), 0, 8.dp(requireContext()))
            }
        }

        mainConstraintLayout.addView(separatorView)
        return mainConstraintLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * When the dialog shows, the bottom sheet container gets the sheet background drawable, is
     * fully expanded and is made non-draggable, so it stays open instead of being swiped down.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.taboola.R.id.design_bottom_sheet)
            bottomSheet?.background =
                resources.getDrawable(R.drawable.bottom_sheet_background, null)
            // The non-null assertion throws if the dialog has no view with that container id.
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
        }
        return dialog
    }

    /**
     * Converts sp to pixels using the font-scaled density and truncates the result. For example,
     * 14sp at a scaled density of 2.75 is 38.5 and becomes 38.
     */
    fun spToPx(context: Context, sp: Float): Int {
        return (sp * context.resources.displayMetrics.scaledDensity).toInt()
    }

    /**
     * Builds the weather conditions group: a two-part title, a radio group with one button per
     * layer, an opacity row and the separator with SEPARATOR_ID0. The views are added without
     * constraints, and one ConstraintSet at the end stacks them from the top of the parent in that
     * order, so this group sits first in the sheet.
     */
    private fun createWeatherConditionUI(
        context: Context,
        mainConstraintLayout: ConstraintLayout,
        customConfig: MapCarouselCustomConfigValueSettings,
    ): ConstraintLayout {
        val groupTitle = customConfig.getGroupName(requireContext()) + " "
        val infoText = customConfig.getGroupNameInfo(requireContext())

        val fullText = SpannableStringBuilder()
        // The title spans run from 0 to groupTitle.length, which matches the builder's length here
        // because the builder starts empty.
        fullText.append(groupTitle)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context, R.color.custom_pill_content_text_color
                )
            ), 0, groupTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(
                getFont(
                    context, R.string.font_figtree_semi_bold
                )
            ), 0, groupTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(context, 16f)),
            0,
            groupTitle.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val infoStart: Int = fullText.length
        fullText.append(infoText)
        fullText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context, R.color.custom_pill_content_info_text_color
                )
            ), infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            TypefaceSpan(
                getFont(
                    context, R.string.font_figtree_regular
                )
            ), infoStart, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullText.setSpan(
            AbsoluteSizeSpan(spToPx(context, 14f)),
            infoStart,
            fullText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val title = AppCompatTextView(context).apply {
            id = View.generateViewId()
            text = fullText
            maxLines = 2
            ellipsize = null
            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
        // Positioned later by groupSet, like the other views of this group.
        mainConstraintLayout.addView(title)

        val radioGroup = RadioGroup(context).apply {
            id = View.generateViewId()
            orientation = RadioGroup.VERTICAL
        }
        for (layerSetting in customConfig.layerList) {
            val radioBtn = AppCompatRadioButton(context).apply {
                id = View.generateViewId()
                // The layer id tag is what fetchSelectedLayers and setSelectedValues use to find
                // this radio.
                tag = layerSetting.layerId
                // Only a new button gets a default: the layer named "map_layer_radar" starts
                // checked. On UPDATE no radio is checked until setSelectedValues applies the saved
                // layer.
                if (operationType == "ADD" && layerSetting.name == "map_layer_radar") {
                    isChecked = true
                }
                setTextColor(
                    ContextCompat.getColor(
                        context, R.color.custom_pill_content_text_color
                    )
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface =
                    getFont(context, R.string.font_figtree_regular)

                buttonTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context, R.color.custom_pill_content_text_color
                    )
                )

                val iconRes = getIcon(context, layerSetting.getIconName())
                setCompoundDrawablesWithIntrinsicBounds(iconRes!!, 0, 0, 0)
                // The gap between icon and text is 16 raw pixels, not converted with dp.
                compoundDrawablePadding = 16
                text = layerSetting.getTitle(requireContext())
            }
            radioGroup.addView(radioBtn)
        }
        // Width 0 lets groupSet's start and end constraints stretch the radio group across the
        // parent.
        radioGroup.layoutParams =
            ConstraintLayout.LayoutParams(0.dp(requireContext()), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        mainConstraintLayout.addView(radioGroup)

        val transparencyOverlay = ConstraintLayout(context).apply {
            id = View.generateViewId()
        }

        val transparencyText = AppCompatTextView(context).apply {
            id = View.generateViewId()
            text = customConfig.getOpacityTitle(requireContext())
            setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface =
                getFont(context, R.string.font_figtree_regular)
        }

        transparencyOverlay.addView(transparencyText)


        val transparencyPercent = AppCompatTextView(context).apply {
            id = View.generateViewId()
            // Starts at "100%" to match the seek bar's initial progress, because the change
            // listener is attached only after that progress is set.
            text = "100%"
            setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface =
                getFont(context, R.string.font_figtree_regular)
            setPadding(4.dp(context), 0, 30.dp(context), 0)
        }

        transparencyOverlay.addView(transparencyPercent)

        // Progress runs from 0 to 100 and is the opacity percent that the save step stores.
        val seekBar = SeekBar(context, null, 0, R.style.SeekbarMaxHeight).apply {
            id = View.generateViewId()
            tag = SEEKBAR_TAG
            max = 100
            progress = 100
            progressDrawable =
                ContextCompat.getDrawable(context, R.drawable.seekbar_transparency_style)
            thumb = ContextCompat.getDrawable(context, R.drawable.map_transparency_thumb)
            setPadding(15.dp(context), 0, 15.dp(context), 0)

        }
        // Width 0 lets the seek bar fill the space between the label and the percent text.
        seekBar.layoutParams = ConstraintLayout.LayoutParams(
            0,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        transparencyOverlay.addView(seekBar)
        // The clone is taken after all three children are added, since clone copies only the
        // children present at that time. The label sits at the start, the percent text at the end
        // with a 30dp margin, and the seek bar between them, all vertically centred.
        val opacityRowSet = ConstraintSet()
        opacityRowSet.clone(transparencyOverlay)
        opacityRowSet.connect(transparencyText.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        opacityRowSet.connect(transparencyText.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        opacityRowSet.connect(transparencyText.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        opacityRowSet.setMargin(transparencyText.id, ConstraintSet.START, 0)
        opacityRowSet.setVerticalBias(transparencyText.id, 0.5f)

        opacityRowSet.connect(transparencyPercent.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        opacityRowSet.connect(transparencyPercent.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        opacityRowSet.connect(transparencyPercent.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        opacityRowSet.setMargin(transparencyPercent.id, ConstraintSet.END, 30.dp(context))
        opacityRowSet.setVerticalBias(transparencyPercent.id, 0.5f)

        opacityRowSet.connect(
            seekBar.id,
            ConstraintSet.START,
            transparencyText.id,
            ConstraintSet.END,
            8.dp(context)
        )
        opacityRowSet.connect(
            seekBar.id,
            ConstraintSet.END,
            transparencyPercent.id,
            ConstraintSet.START,
            4.dp(context)
        )
        opacityRowSet.connect(seekBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        opacityRowSet.connect(seekBar.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        opacityRowSet.setVerticalBias(seekBar.id, 0.5f)
        opacityRowSet.applyTo(transparencyOverlay)

        // Shows the current opacity next to the seek bar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                transparencyPercent.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // The row spans the full width; its position comes from `groupSet` below.
        transparencyOverlay.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // This row and the separator must be in the layout before groupSet is cloned below.
        mainConstraintLayout.addView(transparencyOverlay)

        // A 1dp line whose fixed SEPARATOR_ID0 id is the anchor for the overlay title.
        val separatorView = View(context).apply {
            id = SEPARATOR_ID0
            setBackgroundColor(
                ContextCompat.getColor(
                    context, R.color.custom_button_separator_color
                )
            )
        }
        separatorView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, 1.dp(requireContext())
        ).apply { setMargins(0, 16.dp(context), 0, 8.dp(context)) }
        mainConstraintLayout.addView(separatorView)

        // Cloned after the title, radio group, opacity row and separator are in the layout, so all
        // four get constraints. The title sits 8dp below the parent top, then the radio group 8dp,
        // the opacity row 16dp and the separator 16dp below the view before each. Groups added
        // later by the other builders are not affected by this set.
        val groupSet = ConstraintSet()

        groupSet.clone(mainConstraintLayout)
        groupSet.connect(title.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 8.dp(context))
        groupSet.connect(title.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)

        groupSet.connect(radioGroup.id, ConstraintSet.TOP, title.id, ConstraintSet.BOTTOM, 8.dp(context))
        groupSet.connect(radioGroup.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        groupSet.connect(radioGroup.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        groupSet.connect(transparencyOverlay.id, ConstraintSet.TOP, radioGroup.id, ConstraintSet.BOTTOM, 16.dp(context))
        groupSet.connect(transparencyOverlay.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        groupSet.connect(transparencyOverlay.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        groupSet.connect(separatorView.id, ConstraintSet.TOP, transparencyOverlay.id, ConstraintSet.BOTTOM, 16.dp(context))
        groupSet.connect(separatorView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        groupSet.connect(separatorView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        groupSet.applyTo(mainConstraintLayout)
        return mainConstraintLayout
    }

    /**
     * Multiplies by the display density and truncates. For example, 16 at a density of 2.625 gives
     * 42, and 1 at 1.5 gives 1.
     */
    private fun Int.dp(context: Context): Int {
        return (this * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Loads fonts/<name>.ttf from the app assets, where the name is the text of the given string
     * resource. If the asset is missing, createFromAsset throws.
     */
    private fun getFont(context: Context, id: Int): Typeface {
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getResources().getString(id) + ".ttf")
    }

    /**
     * Looks up a drawable by the layer's icon name in this app's package, returning 0 when none
     * matches.
     */
    @SuppressLint("DiscouragedApi")
    private fun getIcon(context: Context, name: String): Int? {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    /**
     * Receives the sheet's operation type with the saved settings after a save, or "DELETE" with a
     * null setting after a delete, together with the button's name and id.
     */
    interface OnCustomMapSaveEvent {
        fun onCustomMapSaved(
            operationType: String,
            buttonName: String,
            buttonId: String,
            setting: MapCarouselButtonSettingsImpl?,
        )
    }
}
