package app.data

import com.google.common.base.Optional
import com.talrerel.quadenix.core.data.CoreModule
import com.talrerel.quadenix.core.datalayer.cached.DressingData

/** Where the configurator reads the catalogue's data from. */
object Gateways {
    /** The catalogue's shade tags. */
    val tags: Optional<DressingData> = Optional.of(CoreModule.dataLayer())
}
