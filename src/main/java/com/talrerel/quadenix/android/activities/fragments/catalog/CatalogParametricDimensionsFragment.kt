/*
 * Collects the width, height and depth of a niche for a parametric catalog item, bounded by the
 * item's ParametricConfiguration, then moves on to the matching item-count step. onCreateView adds
 * one grid row per dimension and a yes/no niche radio, and each editable dimension gets an
 * InputInfo kept in the view holder's bigDecimalViews map. After layout, each input is pre-filled
 * from the controller's parametric data, then from the shared DEFAULT_VALUES, then from the
 * configuration default. fillParametricData writes the in-range values back into the controller's
 * data and updates DEFAULT_VALUES. onValidateClicked then clears the item-count fields and
 * displays the next catalog item.
 */
package com.talrerel.quadenix.android.activities.fragments.catalog

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.gridlayout.widget.GridLayout
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.android.material.textfield.TextInputLayout
import com.talrerel.quadenix.android.activities.controllers.ParametricCatalogController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData
import com.talrerel.quadenix.android.interfaces.controllers.catalog.CatalogControllerParametric.ParametricData.Integers
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.navigation.catalog.CatalogItem
import app.glide.request.AnimationStyle
import app.glide.request.AnimationType
import app.glide.request.ViewAnimator
import com.talrerel.quadenix.android.util.views.DecimalEditText
import com.talrerel.quadenix.android.util.views.EditTextIconsBinder
import com.talrerel.quadenix.android.util.views.TalrerelTextView
import com.talrerel.quadenix.core.model.enums.furniture.ParametricType
import com.talrerel.quadenix.core.model.objects.server.ParametricConfiguration
import java.math.BigDecimal
import java.util.HashMap

/**
 * Handles two catalog item types, classic and optissime; the flag decides which configuration
 * bounds and defaults apply and whether height can be edited.
 */
class CatalogParametricDimensionsFragment
    : CatalogParametricBaseFragment<CatalogParametricDimensionsFragment.ParametricDimensionsView>() {

    override fun innerViewId() = R.layout.fragment_parametric_dimensions
    override fun title(): String = getString(R.string.dimensions_of_the_niche)
    override fun validateButtonText(): String = getString(R.string.next)
    // Width, height and depth are declared required, though in optissime mode height has no input
    // and is set in fillParametricData.
    override fun requiredBigDecimals() =
        arrayOf(ParametricData.BigDecimals.WIDTH, ParametricData.BigDecimals.HEIGHT, ParametricData.BigDecimals.DEPTH)
    override fun requiredIntegers() = emptyArray<Integers>()
    private val isOptissime get() = catalogItem.type === CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME

    override fun createViewInternal(root: View) = ParametricDimensionsView(root)

    // Copies each input's value into the controller's data, depth being forced to zero when the
    // niche radio is on "yes". A non-null, non-zero value is remembered in DEFAULT_VALUES for
    // later screens, and a null or zero value removes the key so a stale value is not reused.
    override fun fillParametricData() {
        withViews {
            val controller = controller!! as ParametricCatalogController
            val data = controller.parametricState.parametricData
            val nicheRadioId = nicheRadio.checkedRadioButtonId
            val disableDepth = nicheRadioId == R.id.fragment_parametric_radio_yes
            for ((key, item) in bigDecimalViews) {
                val defaultValue = if (key === ParametricData.BigDecimals.DEPTH && disableDepth) BigDecimal.ZERO else null
                val value = applyValue(data, key, item, defaultValue)
                if (value != null && value != BigDecimal.ZERO) {
                    DEFAULT_VALUES.put(key, value)
                }
                else {
                    DEFAULT_VALUES.remove(key)
                }
            }
            // Optissime has no height input, so the height entry is filled from the configuration
            // default instead.
            data.parametricType = if (isOptissime) ParametricType.OPTIMUM_OPTISSIME else ParametricType.OPTIMUM_CLASSIC
            if (isOptissime) {
                val configuration = catalogItem.parametricConfiguration!!
                data[ParametricData.BigDecimals.HEIGHT] = configuration.optissimeHeightDefault
            }
        }
    }

    // Does nothing when no controller is attached; otherwise it resets the item-count data so the
    // next step starts empty.
    override fun onValidateClicked() {
        val controller = controller
        if (controller != null) {
            val parametricController = controller as ParametricCatalogController
            val parametricData = parametricController.parametricState.parametricData
            parametricData[Integers.ITEM_COUNT] = null
            parametricData[Integers.ITEM_WIDTH] = null
            val state = parametricController.parametricState
            val origin = catalogItem
            val stateController = state.controller!!
            // Moves on to the item count step matching the current parametric item
            if (stateController.isStarted && !stateController.state.isFinished()) {
                // Classic dimensions lead to classic item count and optissime dimensions to
                // optissime item count; any other type throws.
                val nextType = when (origin.type) {
                    CatalogItem.Type.PARAMETRIC_DIMENSIONS -> CatalogItem.Type.PARAMETRIC_ITEM_COUNT
                    CatalogItem.Type.PARAMETRIC_DIMENSIONS_OPTISSIME -> CatalogItem.Type.PARAMETRIC_ITEM_COUNT_OPTISSIME
                    else -> throw IllegalArgumentException("Unsupported parametric item : ${origin.type}")
                }
                stateController.catalogNavigation().baseNavigation?.displayItem(CatalogItem.withType(origin, nextType))
            }
        }
    }

    // Rows are added in a fixed order (height, width, niche radio, depth), and the depth state is
    // applied once at once so a pre-checked "yes" starts collapsed.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        withViews {

            // Two columns only on a tablet in landscape; each row uses a weighted zero-width
            // column spec, so the rows share the width evenly.
            gridLayout.columnCount = if (isLandscape && isTablet) 2 else 1

            if (isOptissime) addHeightText(inflater)
            else addDecimalInput(inflater, ParametricData.BigDecimals.HEIGHT)
            addDecimalInput(inflater, ParametricData.BigDecimals.WIDTH)
            addDepthRadioInput(inflater)
            addDecimalInput(inflater, ParametricData.BigDecimals.DEPTH)
            onDepthSwitchStateChanged(nicheRadio.checkedRadioButtonId == R.id.fragment_parametric_radio_yes, AnimationType.INSTANT)
        }

        // Values are set after layout, and hint animation is switched off meanwhile so the
        // floating label jumps into place without animating.
        runAfterLayout {
            for ((key, item) in bigDecimalViews) {
                item.inputLayout.isHintAnimationEnabled = false
                val controller = controller!! as ParametricCatalogController
                var value: BigDecimal? = controller.parametricState.parametricData[key]
                // Fallback order: stored value, then the last remembered value, then the
                // configuration default. Example: a stored width of 0 is rejected, a remembered
                // 1200 within bounds is used, and if nothing is remembered, isValueInRange(null)
                // is false and item.defaultValue is shown.
                if (!isValueInRange(item, value) || value == BigDecimal.ZERO) {
                    value = DEFAULT_VALUES.get(key)
                    if (!isValueInRange(item, value)) {
                        value = item.defaultValue
                    }
                }
                if (value != null) item.input.setValue(value)
                else item.input.setText(null as CharSequence?)
                item.inputLayout.isHintAnimationEnabled = true

                // Passing empty sets clears every error shown on the dimension inputs.
                updateErrors(emptySet(), emptySet())

            }
        }
        return v
    }

    // Read-only row used for optissime height: it shows the label and the configuration default
    // with trailing zeros stripped, e.g. 2400.00 becomes "2400 mm". It is not put in
    // bigDecimalViews, so fills and error updates skip it.
    private fun addHeightText(inflater: LayoutInflater) = withViews {
        val parent = inflater.inflate(R.layout.item_parametric_dimensions_text, gridLayout, false)
        val label = parent.requireViewById<TalrerelTextView>(R.id.item_parametric_dimensions_text_label)
        val value = parent.requireViewById<TalrerelTextView>(R.id.item_parametric_dimensions_text_value)
        label.text = StringBuilder(50).append(AppHelpers.asShown(InputInfo.getLabel(context, ParametricData.BigDecimals.HEIGHT)))!!
        val configuration = catalogItem.parametricConfiguration!!
        value.text = StringBuilder(50).append(InputInfo.defaultValueFor(ParametricData.BigDecimals.HEIGHT, configuration, isOptissime).stripTrailingZeros().toPlainString())!!.append(" ")!!.append(AppHelpers.text(context, R.string.mm))

        val layoutParams = GridLayout.LayoutParams(parent.layoutParams)
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
        layoutParams.width = 0
        layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f)
        layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED)
        layoutParams.setGravity(0)
        gridLayout.addView(parent, layoutParams)

    }

    // Builds the editable row for one dimension and registers its InputInfo under the key, which
    // is how fillParametricData, the post-layout fill and updateErrors find it.
    private fun addDecimalInput(inflater: LayoutInflater, key: ParametricData.BigDecimals) = withViews {
        val parent = inflater.inflate(R.layout.item_parametric_dimensions_input, gridLayout, false)
        val input = parent.requireViewById<DecimalEditText>(R.id.item_parametric_dimensions_edittext)
        val inputLayout = parent.requireViewById<TextInputLayout>(R.id.item_parametric_dimensions_inputlayout)
        val iconEdit = parent.requireViewById<View>(R.id.item_parametric_dimensions_icon_edit)
        val iconValidate = parent.requireViewById<View>(R.id.item_parametric_dimensions_icon_validate)
        var item: InputInfo
        val configuration = catalogItem.parametricConfiguration!!
        item = InputInfo(parent, inputLayout, input, key, configuration, isOptissime)
        inputLayout.hint = item.hint
        // Links the edit and validate icons to the text field.
        EditTextIconsBinder.bind(input, iconEdit, iconValidate)

        val layoutParams = GridLayout.LayoutParams(parent.layoutParams)
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
        layoutParams.width = 0
        layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f)
        layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED)
        layoutParams.setGravity(0)
        gridLayout.addView(parent, layoutParams)
        bigDecimalViews.put(key, item)
    }

    // Adds the niche yes/no row, checks "no" first so depth starts editable, and then listens for
    // changes.
    private fun addDepthRadioInput(inflater: LayoutInflater) = withViews {
        val parent = inflater.inflate(R.layout.item_parametric_dimensions_radio, gridLayout, false)

        val layoutParams = GridLayout.LayoutParams(parent.layoutParams)
        layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
        layoutParams.width = 0
        layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        layoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED)
        layoutParams.setGravity(0)
        gridLayout.addView(parent, layoutParams)
        // nicheRadio is first touched here, after its row has been added to the grid.
        nicheRadio.check(R.id.fragment_parametric_radio_no)
        nicheRadio.setOnCheckedChangeListener { _, checkedId ->
            onDepthSwitchStateChanged(checkedId == R.id.fragment_parametric_radio_yes, AnimationType.INSTANT)
        }
    }

    // "Yes" disables the depth field and collapses its row; "no" enables and expands it. Both
    // callers pass INSTANT, so the change is not animated.
    private fun onDepthSwitchStateChanged(switchValue: Boolean, animType: AnimationType) {
        withViews {
            val depth = bigDecimalViews[ParametricData.BigDecimals.DEPTH]
            if (depth != null) {
                depth.inputLayout.isEnabled = !switchValue
                val animator = ViewAnimator.of(depth.mainView, if (switchValue) AnimationStyle.COLLAPSE_HEIGHT else AnimationStyle.EXPAND_HEIGHT)
                animator.animationType = animType
                animator.start()
            }
        }
    }

    // Integer keys are ignored because this screen requires none.
    override fun updateErrors(
        invalidBigDecimals: Set<ParametricData.BigDecimals>,
        invalidIntegers: Set<Integers>
    ) {
        withViews {
            for (key in ParametricData.BigDecimals.values()) {
                val item = bigDecimalViews[key]
                if (item != null) {
                    // Every registered input is updated, so a key absent from the set has its
                    // previous error removed.
                    item.inputLayout.error = if (invalidBigDecimals.contains(key)) item.error else null
                }
            }
        }
    }

    // Holds the grid, the niche radio group and the map of dimension inputs; free empties the map.
    class ParametricDimensionsView(root: View) : ParametricView(root) {
        override fun free() = bigDecimalViews.clear()
        internal val gridLayout: GridLayout by lazy { findView(R.id.fragment_parametric_dimensions_grid) as GridLayout }
        internal val bigDecimalViews: MutableMap<ParametricData.BigDecimals, InputInfo> = mutableMapOf()
        internal val nicheRadio: RadioGroup by lazy { findView(R.id.fragment_parametric_radiogroup) as RadioGroup }
        override fun bindViews(savedState: Bundle?) {

        }

    }

    // Works out, for one dimension key and mode, the allowed range, the default, the hint and the
    // error text, and caps the field's length. Only width, height and depth are accepted; any
    // other key throws.
    internal class InputInfo internal constructor(internal val mainView: View, internal val inputLayout: TextInputLayout, internal val input: DecimalEditText, key: ParametricData.BigDecimals, configuration: ParametricConfiguration, isOptissime: Boolean) {
        internal val minValue: BigDecimal
        internal val maxValue: BigDecimal
        internal val hint: String
        internal val error: String
        internal val defaultValue: BigDecimal

        init {
            val errorResId: Int
            when (key) {
                ParametricData.BigDecimals.WIDTH -> {
                    minValue = if (isOptissime) configuration.optissimeWidthMin else configuration.widthMin
                    maxValue = if (isOptissime) configuration.optissimeWidthMax else configuration.widthMax
                    errorResId = R.string.sentence_invalid_width
                }
                ParametricData.BigDecimals.HEIGHT -> {
                    minValue = if (isOptissime) configuration.optissimeHeightMin else configuration.heightMin
                    maxValue = if (isOptissime) configuration.optissimeHeightMax else configuration.heightMax
                    errorResId = R.string.sentence_invalid_height
                }
                ParametricData.BigDecimals.DEPTH -> {
                    minValue = if (isOptissime) configuration.optissimeDepthMin else configuration.depthMin
                    maxValue = if (isOptissime) configuration.optissimeDepthMax else configuration.depthMax
                    errorResId = R.string.sentence_invalid_depth
                }
                else -> throw IllegalArgumentException("Unsupported big decimal key : $key")
            }
            defaultValue = defaultValueFor(key, configuration, isOptissime)
            // Bounds are truncated to whole numbers for the length filter and the displayed texts,
            // while range checks use the exact BigDecimal bounds.
            val min = minValue.toInt()
            val max = maxValue.toInt()
            // The cap is the digit count of the truncated maximum, e.g. a maximum of 2400.5 gives
            // 2400 and a 4-character limit.
            input.filters = arrayOf(InputFilter.LengthFilter(max.toString().length))
            val context = inputLayout.context
            // Hint reads like "Width (300 - 2400 mm)", using the truncated bounds.
            hint = AppHelpers.asShown("${getLabel(context, key)} (${BigDecimal(min)} - $max ${AppHelpers.text(context, R.string.mm)})")
            // The error string is formatted with the whole-number min and max.
            error = AppHelpers.text(context, errorResId, min, max)
        }

        companion object {

            fun getLabel(context: Context, key: ParametricData.BigDecimals): String {
                val labelResId: Int

                when (key) {
                    ParametricData.BigDecimals.WIDTH -> labelResId = R.string.width
                    ParametricData.BigDecimals.HEIGHT -> labelResId = R.string.height
                    ParametricData.BigDecimals.DEPTH -> labelResId = R.string.depth
                    else -> throw NoWhenBranchMatchedException()
                }
                return AppHelpers.text(context, labelResId)
            }

            /**
             * Picks the classic or optissime default for the key from the configuration; the
             * post-layout fill uses it as the last fallback, and the optissime height row displays
             * it.
             */
            fun defaultValueFor(key: ParametricData.BigDecimals, configuration: ParametricConfiguration, isOptissime: Boolean): BigDecimal {
                return when (key) {
                    ParametricData.BigDecimals.WIDTH -> if (isOptissime) configuration.optissimeWidthDefault else configuration.widthDefault
                    ParametricData.BigDecimals.HEIGHT -> if (isOptissime) configuration.optissimeHeightDefault else configuration.heightDefault
                    ParametricData.BigDecimals.DEPTH -> if (isOptissime) configuration.optissimeDepthDefault else configuration.depthDefault
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }


    }

    companion object {
        // Last valid values entered, reused when the inputs are shown again
        private val DEFAULT_VALUES = HashMap<ParametricData.BigDecimals, BigDecimal?>()
        /**
         * Wraps the item and target controller into the fragment's arguments through the base
         * class helper.
         */
        fun newInstance(catalogItem: CatalogItem,
            targetController: ControllerBase.CatalogVisualization): CatalogParametricDimensionsFragment {
            val fragment = CatalogParametricDimensionsFragment()
            fragment.setArguments(CatalogParametricBaseFragment.newArguments(catalogItem, targetController))
            return fragment
        }

        /**
         * A non-null defaultValue is stored as is, without reading the field or checking range;
         * otherwise the field's value is read and turned into null when out of range. The result
         * is always written to data, so an invalid entry clears the key.
         */
        internal fun applyValue(data: ParametricData, key: ParametricData.BigDecimals, item: InputInfo, defaultValue: BigDecimal?): BigDecimal? {
            var value = defaultValue
            if (value == null) {
                value = item.input.getValue(true)
                if (!isValueInRange(item, value)) {
                    value = null
                }
            }
            data[key] = value
            return value
        }

        /**
         * compareTo ignores scale, so 1200 and 1200.00 both count as in range at the bounds; null
         * is never in range.
         */
        private fun isValueInRange(item: InputInfo, value: BigDecimal?) =
            value != null && value.compareTo(item.minValue) >= 0 && value.compareTo(item.maxValue) <= 0
    }

}
