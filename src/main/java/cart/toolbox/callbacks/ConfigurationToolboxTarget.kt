/*
 * Describes what a configuration toolbox acts on, as a serializable value. The constructor is
 * private, so each instance comes from one of three factories, each setting its own type string.
 * Only the config point target takes keepSameView from the caller and carries point data; the
 * others use false and null.
 */
package cart.toolbox.callbacks

import com.talrerel.quadenix.visualization.gdxengine.manager.selection.POISelector.ConfigPointData
import java.io.Serializable

class ConfigurationToolboxTarget private constructor(val type: String, val configInstanceId: Long, var keepSameView: Boolean, val configPointData: ConfigPointData?) : Serializable {
    companion object {

        fun forConfigPoint(configPointData: ConfigPointData, keepSameView: Boolean): ConfigurationToolboxTarget {
            return ConfigurationToolboxTarget("TARGET_CONFIG_POINT", configPointData.configInstanceId, keepSameView, configPointData)
        }

        fun forThemes(configInstanceId: Long): ConfigurationToolboxTarget {
            return ConfigurationToolboxTarget("TARGET_THEMES", configInstanceId, false, null)
        }

        fun forInAppConfig(configInstanceId: Long): ConfigurationToolboxTarget {
            return ConfigurationToolboxTarget("TARGET_IN_APP_CONFIG", configInstanceId, false, null)
        }
    }
}
