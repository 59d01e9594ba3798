/*
 * Forwards each call to DressingRegistry.instance(), as a static method for Java.
 */
package quadenix.core.data.registry

import com.talrerel.quadenix.core.data.session.DressingRegistry

/**
 * Holds the session's [DressingRegistry].
 */
object DressingRegistryHolder {
    @JvmStatic
    fun instance() = DressingRegistry.instance()
}
