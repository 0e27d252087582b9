/*
 * Drives the custom map layer sheet end to end: adding, refusing bad input, updating and deleting
 * a custom button, plus a round trip through the parser that stores the buttons. Tests seed and
 * read the default shared preferences under the key custom_button_list, whose JSON the parser
 * turns into an ordered map keyed by button id. Sheets are opened from the main screen's buttons
 * or built directly, and the helpers find views by tag, collect texts and perform the two-step
 * name-and-save.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonConfigurationSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings
import com.belronor.android.weather.ui.MainActivity
import com.belronor.android.weather.ui.idle
import com.belronor.android.weather.ui.launchMain
import com.belronor.android.weather.ui.shown
import com.belronor.android.weather.ui.tap
import com.newssynergy.wciaweather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LayerConfigurationBottomSheetTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Missing preferences read as an empty JSON array; the !! turns stored text the parser cannot
     * read, for which it returns null, into a test failure.
     */
    private fun stored() = MapCarouselCustomButtonParser.parseJsonToMap(prefs.getString("custom_button_list", "[]"))!!

    /**
     * Each layer id becomes a configuration entry named map_layer_ plus that id, so button("x",
     * "N", 60.0, "radar") holds the single entry map_layer_radar with layer id radar.
     */
    private fun button(id: String, name: String, opacity: Double, vararg layers: String) = MapCarouselButtonSettingsImpl().apply {
        buttonId = id
        setName(name)
        type = "custom"
        this.opacity = opacity
        configuration = layers.map { layer -> MapCarouselButtonConfigurationSettingsImpl().apply { this.name = "map_layer_$layer"; layerId = layer } }
    }

    /**
     * associateByTo a LinkedHashMap keeps the buttons in argument order, which the update test
     * relies on; commit writes synchronously, so a screen launched next already sees the list.
     */
    private fun store(vararg buttons: MapCarouselButtonSettingsImpl) = prefs.edit()
        .putString("custom_button_list", MapCarouselCustomButtonParser.convertMapToJson(buttons.associateByTo(LinkedHashMap()) { it.buttonId }))
        .commit()

    /**
     * Walks depth first, so texts come out in layout order; buttons and check boxes are TextViews
     * too, so their labels are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainActivity.sheetView() = shown<LayerConfigurationBottomSheet>()!!.requireView()

    private fun View.checked(tag: String) = findViewWithTag<CompoundButton>(tag).isChecked

    /**
     * Every save in these tests takes the same path: the sheet's save button, typing into
     * edt_name, then save_button.
     */
    private fun View.nameAndSave(name: String) {
        findViewById<View>(R.id.save_custom_map_button).tap()
        findViewById<TextView>(R.id.edt_name).text = name
        findViewById<View>(R.id.save_button).tap()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the row of saved custom buttons in screen order; any child that is not a Button fails
     * the cast.
     */
    private fun savedButtons(activity: MainActivity) =
        activity.findViewById<LinearLayout>(R.id.custom_buttons).let { row -> (0 until row.childCount).map { row.getChildAt(it) as Button } }

    @Test
    fun addsACustomMapButtonThatIsStoredAndShown() {
        val activity = launchMain()
        activity.findViewById<View>(R.id.new_custom_map_button).tap()
        val view = activity.sheetView()
        assertTrue(view.checked("radar"))
        assertTrue(texts(view).containsAll(listOf("Weather (Pick One)", "Radar", "Temperature", "Opacity", "100%", "Storm Tracks", "Flood Alerts")))
        assertEquals(View.GONE, view.findViewById<View>(R.id.delete_button).visibility)

        // Picking temperature in the pick-one weather group drops the default radar, as the stored
        // layers below show; storm cells is toggled by tapping its parent row.
        view.findViewWithTag<View>("temperature").tap()
        (view.findViewWithTag<View>("storm_cells").parent as View).tap()
        // Setting progress to 60 must both relabel the slider as 60% and be saved as opacity 60.0.
        view.findViewWithTag<SeekBar>("seekbarTag").progress = 60
        assertTrue(texts(view).contains("60%"))
        view.nameAndSave("Storms")

        val saved = stored().values.single()
        assertTrue(saved.buttonId.startsWith("custom_"))
        assertEquals(listOf("Storms", "custom", 60.0), listOf(saved.getName(null), saved.type, saved.opacity))
        assertEquals(listOf("temperature", "storm_cells"), saved.configuration.map { it.layerId })
        assertEquals(listOf("Storms"), savedButtons(activity).map { it.text.toString() })
        assertNull(activity.shown<LayerConfigurationBottomSheet>())
    }

    @Test
    fun refusesNoLayerABlankNameAndAnotherButtonsName() {
        store(button("custom_1", "Storms", 100.0, "radar"))
        val activity = launchMain()
        activity.findViewById<View>(R.id.new_custom_map_button).tap()
        val view = activity.sheetView()
        // Tapping the none option leaves no layer selected, so the save is refused with a dialog
        // and the layer list stays on screen.
        view.findViewWithTag<View>("none").tap()
        view.findViewById<View>(R.id.save_custom_map_button).tap()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.main_layout).visibility)
        assertTrue(texts(latestDialog().window!!.decorView).contains("Please select at least one layer."))
        latestDialog().dismiss()

        view.findViewWithTag<View>("radar").tap()
        // A name of only spaces counts as blank: a toast appears and the keyboard stays up for
        // another try.
        view.nameAndSave("  ")
        assertEquals("Name required", ShadowToast.getTextOfLatestToast())
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        assertTrue(keyboard.isSoftInputVisible)
        // Going back hides the keyboard and returns to the layer list with radar still chosen.
        view.findViewById<View>(R.id.back_button).tap()
        assertTrue(!keyboard.isSoftInputVisible)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.main_layout).visibility)
        assertTrue(view.checked("radar"))
        view.nameAndSave("Storms")
        // Reusing the stored button's name is refused, and the stored list still holds just that
        // one button.
        assertTrue(texts(latestDialog().window!!.decorView).any { it.contains("Same name not allowed") })
        assertEquals(1, stored().size)
    }

    @Test
    fun savesWhenAGroupHasATypeTheSheetDoesNotDraw() {
        fun group(type: String, layer: String) = MapCarouselCustomConfigValueSettings().apply {
            this.type = type
            setGroupName("custom_group_weather")
            setGroupNameInfo("custom_group_pick_one")
            setOpacityTitle("custom_group_opacity")
            layerList = listOf(MapCarouselButtonConfigurationSettingsImpl().apply { name = "map_layer_$layer"; layerId = layer; iconName = "ic_layer_$layer" })
        }
        val activity = launchMain()
        // Built directly with two groups, one of type Lightning that the sheet leaves out; the
        // save must still succeed and store radar alone.
        LayerConfigurationBottomSheet(listOf(group("WeatherConditions", "radar"), group("Lightning", "lightning")), "", "", "ADD", activity)
            .show(activity.supportFragmentManager, "test")
        idle()
        activity.sheetView().nameAndSave("Radar")
        assertEquals(listOf("radar"), stored().values.single().configuration.map { it.layerId })
    }

    @Test
    fun updateRestoresTheButtonAndKeepsItsIdAndPlace() {
        store(button("custom_1", "Storms", 60.0, "temperature", "storm_cells"), button("custom_2", "Quakes", 100.0, "radar", "earthquakes"))
        val activity = launchMain()
        // Tapping a saved button reopens the sheet filled from the stored entry: its layers
        // checked, opacity 60 on the slider and the delete button shown.
        savedButtons(activity)[0].tap()
        val view = activity.sheetView()
        assertTrue(view.checked("temperature") && view.checked("storm_cells") && !view.checked("radar"))
        assertEquals(60, view.findViewWithTag<SeekBar>("seekbarTag").progress)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.delete_button).visibility)
        (view.findViewWithTag<View>("alerts_flood").parent as View).tap()
        view.findViewById<View>(R.id.save_custom_map_button).tap()
        // The name step starts with the existing name, so saving it unchanged keeps "Storms".
        assertEquals("Storms", view.findViewById<TextView>(R.id.edt_name).text.toString())
        view.findViewById<View>(R.id.save_button).tap()

        // The id custom_1 and its first place survive the update, and the added layer is appended
        // after the existing two.
        assertEquals(listOf("custom_1", "custom_2"), stored().keys.toList())
        assertEquals(listOf("temperature", "storm_cells", "alerts_flood"), stored()["custom_1"]!!.configuration.map { it.layerId })
        assertEquals(listOf("Storms", "Quakes"), savedButtons(activity).map { it.text.toString() })
    }

    @Test
    fun deleteAsksFirstAndRemovesTheButtonOnYes() {
        store(button("custom_1", "Storms", 60.0, "radar"))
        val activity = launchMain()
        savedButtons(activity)[0].tap()
        val delete = activity.sheetView().findViewById<View>(R.id.delete_button)
        delete.tap()
        assertTrue(texts(latestDialog().window!!.decorView).contains("Do you want to delete Storms?"))
        // Declining leaves the stored list untouched; the second tap on delete opens a fresh
        // dialog, which latestDialog then picks up.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).tap()
        assertEquals(1, stored().size)

        delete.tap()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        assertTrue(stored().isEmpty())
        assertTrue(savedButtons(activity).isEmpty())
        assertNull(activity.shown<LayerConfigurationBottomSheet>())
    }

    @Test
    fun parserCarriesButtonsInOrderAndRefusesUnreadableText() {
        // Inserted as b then a, so the keys show the round trip keeps insertion order rather than
        // sorting; a button with no layers and opacity 0.0 must also survive.
        val buttons = linkedMapOf("b" to button("b", "Bee", 42.5, "radar", "tropical"), "a" to button("a", "Ay", 0.0))
        val parsed = MapCarouselCustomButtonParser.parseJsonToMap(MapCarouselCustomButtonParser.convertMapToJson(buttons))!!
        assertEquals(listOf("b", "a"), parsed.keys.toList())
        assertEquals(listOf("Bee", "custom", 42.5), parsed["b"]!!.let { listOf(it.getName(null), it.type, it.opacity) })
        assertEquals(listOf("map_layer_radar" to "radar", "map_layer_tropical" to "tropical"), parsed["b"]!!.configuration.map { it.name to it.layerId })
        assertNull(MapCarouselCustomButtonParser.parseJsonToMap("not json"))
        // Even well-formed JSON is refused when its entry carries only an id.
        assertNull(MapCarouselCustomButtonParser.parseJsonToMap("[{\"id\": \"x\"}]"))
    }
}
