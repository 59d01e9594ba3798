package app.wrap.providers.cache

import com.google.common.base.Optional
import com.talrerel.quadenix.core.model.enums.SortingOrder
import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch.ShadeSearchOutput
import app.database.query.QueryCursor

/** The themes of the dressings, from the catalogue cache database. */
interface DressingThemeProvider {
    /** What a theme search reads: the themes, their ids only, or their count. */
    enum class ThemeRequestType { CLASSIC, IDS_ONLY, FOR_COUNT }

    fun deleteUnusedThemes()

    fun searchThemes(
        themeId: Optional<Long>, dressingId: Long, search: ShadeSearchOutput, onlyDefault: Boolean,
        request: ThemeRequestType, order: SortingOrder
    ): QueryCursor
}
