/*
 * Keeps only chooser sections whose type the given shade search output reports as matching.
 */
package app.controller.configurator

import com.talrerel.quadenix.core.model.objects.runtime.search.shades.ShadeSearch
import io.reactivex.functions.Predicate

internal class SectionMatchPredicate<T : ChooserSection> internal constructor(private val output: ShadeSearch.ShadeSearchOutput) :
    Predicate<T> {
    override fun test(t: T): Boolean {
        return output.matchesSection(t.type)
    }
}
