/*
 * Builds the cart's rows from the sealed Item cases, and each case's layout id also serves as its
 * view type, so onCreateViewHolder knows which holder to make. Click listeners are set once per
 * holder, at creation, and each click looks the row up again through bindingAdapterPosition, so a
 * recycled holder acts on the row it shows now. Quantity and variant changes edit the
 * configuration's view in place and then tell every listener in changeListeners. Prices shown come
 * from CartControllerImpl.totalsOf.
 */
package app.photo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cart.controller.CartControllerImpl
import com.bumptech.glide.Glide
import com.google.common.base.Optional
import com.talrerel.quadenix.android.interfaces.objects.OnCartItemButtonCliked
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemConfig
import com.talrerel.quadenix.android.runtimeObjects.cart.adapteritems.CartItemProject
import com.talrerel.quadenix.android.util.recycler.AbstractAdapter
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.runtime.views.project.ProjectRecapView
import com.talrerel.quadenix.core.model.objects.runtime.views.project.RecapViewsByProject
import java.io.File

/**
 * The cart's list: a header, then a row per configuration, with its quantity and variant, or per
 * project put in the cart whole. The rows' buttons go to [changeListeners].
 */
class CartAdapter(listener: OnCartItemButtonCliked) : AbstractAdapter<CartAdapter.Item>() {

    /**
     * Each case needs a layout in getItemViewType and a holder in onCreateViewHolder, where any
     * layout other than the header and config ones gets a ProjectHolder.
     */
    sealed class Item {
        class Header(val title: String) : Item()
        class Config(val item: CartItemConfig) : Item()
        class Project(val item: CartItemProject) : Item()
    }

    /**
     * Insertion order is kept, and a listener added twice is told only once; the constructor's
     * listener is first.
     */
    val changeListeners: MutableSet<OnCartItemButtonCliked> = LinkedHashSet<OnCartItemButtonCliked>().apply { add(listener) }

    fun createHeaderItem(title: String): Item = Item.Header(title)

    /** A project of one configuration shows as that configuration's row. */
    fun createItem(views: RecapViewsByProject): Item =
        if (views.items().size == 1) Item.Config(CartItemConfig(views.items()[0])) else Item.Project(CartItemProject(views))

    /** Binds the rows again, after their configurations changed. */
    fun updateItems() = rebindAll()

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates viewType directly.
     */
    override fun getItemViewType(position: Int) = when (items()[position]) {
        is Item.Header -> R.layout.item_cart_header
        is Item.Config -> R.layout.item_cart_config
        is Item.Project -> R.layout.item_cart_project
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_cart_header -> object : RecyclerView.ViewHolder(view) {}
            R.layout.item_cart_config -> ConfigHolder(view).also { holder ->
                holder.delete.setOnClickListener { onConfig(holder) { listener, item, position -> listener.onCartItemDeleteClicked(item, position) } }
                holder.visualize.setOnClickListener { onConfig(holder) { listener, item, position -> listener.onCartItemVisualizeClicked(item, position) } }
                // Steps are +1 and -1; changeQuantity refuses a step that would bring the quantity
                // below one.
                holder.minus.setOnClickListener { changeQuantity(holder, -1) }
                holder.plus.setOnClickListener { changeQuantity(holder, 1) }
                // The spinner can report a selection when it is bound, not only on a user's
                // choice; changeVariant ignores a selection equal to the current variant.
                holder.variant.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) = changeVariant(holder, index)
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            else -> ProjectHolder(view).also { holder ->
                holder.delete.setOnClickListener { onProject(holder) { listener, item, position -> listener.onCartItemDeleteClicked(item, position) } }
                holder.visualize.setOnClickListener { onProject(holder) { listener, item, position -> listener.onCartItemVisualizeClicked(item, position) } }
            }
        }
    }

    private fun onConfig(holder: RecyclerView.ViewHolder, call: (OnCartItemButtonCliked, CartItemConfig, Int) -> Unit) {
        // An unbound holder (NO_POSITION) or a stale index gives null from getOrNull and the click
        // is dropped, as is a row of another type.
        val position = holder.bindingAdapterPosition
        val item = items().getOrNull(position) as? Item.Config ?: return
        // A copy is iterated, so a listener may add or remove listeners while being told.
        changeListeners.toList().forEach { call(it, item.item, position) }
    }

    private fun onProject(holder: RecyclerView.ViewHolder, call: (OnCartItemButtonCliked, CartItemProject, Int) -> Unit) {
        val position = holder.bindingAdapterPosition
        val item = items().getOrNull(position) as? Item.Project ?: return
        changeListeners.toList().forEach { call(it, item.item, position) }
    }

    /** One more or one less, never below one. */
    private fun changeQuantity(holder: ConfigHolder, change: Int) {
        val view = (items().getOrNull(holder.bindingAdapterPosition) as? Item.Config)?.item?.view ?: return
        // Example: at quantity 1, a step of -1 gives 0 and is refused; at quantity 3 it gives 2,
        // the row is rebound, and then the listeners hear of it.
        if (view.quantity + change < 1) return
        view.quantity += change
        // Rebinding refreshes the quantity text, the enabled state of minus and the price from
        // totalsOf.
        notifyItemChanged(holder.bindingAdapterPosition)
        onConfig(holder) { listener, item, position -> listener.onCartItemQuantityChanged(item, position) }
    }

    private fun changeVariant(holder: ConfigHolder, index: Int) {
        // A null at any step, such as an unbound holder or a row that is not a configuration, ends
        // the change.
        val furniture = (items().getOrNull(holder.bindingAdapterPosition) as? Item.Config)?.item?.view?.configuration?.furniture() ?: return
        val variant = furniture.variants().getOrNull(index) ?: return
        // Selecting the current variant again tells no one; a furniture without a current variant
        // compares against null.
        if (variant.id() == furniture.currentVariant().orNull()?.id()) return
        // Unlike a quantity change, this does not rebind the row.
        furniture.setCurrentVariant(Optional.of(variant))
        onConfig(holder) { listener, item, position -> listener.onCartItemVariantChanged(item, position) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items()[position]) {
            is Item.Header -> (holder.itemView as TextView).text = item.title
            is Item.Config -> bindConfig(holder as ConfigHolder, item.item.view)
            is Item.Project -> bindProject(holder as ProjectHolder, item.item.views)
        }
    }

    private fun bindConfig(holder: ConfigHolder, view: ProjectRecapView) {
        val furniture = view.configuration.furniture()
        holder.name.text = furniture.name()
        holder.reference.text = furniture.reference()
        // The first value of totalsOf's pair is the text shown, and it is blank when null.
        holder.price.text = CartControllerImpl.totalsOf(listOf(view)).first.orEmpty()
        holder.quantity.text = view.quantity.toString()
        // Minus is disabled at quantity one, matching the floor kept by changeQuantity.
        holder.minus.isEnabled = view.quantity > 1
        Glide.with(holder.image).load(DataManager.thumbnails().forFurniture(furniture)).fallback(R.drawable.item_category_child_placeholder).into(holder.image)
        // For a single-variant furniture the spinner is hidden and its adapter is left as it was.
        holder.variant.visibility = if (furniture.hasMultipleVariants()) View.VISIBLE else View.GONE
        if (furniture.hasMultipleVariants()) {
            holder.variant.adapter = ArrayAdapter(holder.itemView.context, android.R.layout.simple_spinner_item, furniture.variants().map { it.name() })
            // When no variant matches the current one, indexOfFirst gives -1, and coerceAtLeast(0)
            // selects the first entry instead.
            holder.variant.setSelection(furniture.variants().indexOfFirst { it.id() == furniture.currentVariant().orNull()?.id() }.coerceAtLeast(0), false)
        }
    }

    private fun bindProject(holder: ProjectHolder, views: RecapViewsByProject) {
        val project = views.project()
        // A null or blank project name falls back to the generic project string.
        holder.name.text = project.name()?.takeIf { it.isNotBlank() } ?: holder.itemView.context.getString(R.string.project)
        holder.reference.text = views.items().joinToString(", ") { it.configuration.furniture().name() }
        holder.price.text = CartControllerImpl.totalsOf(views.items()).first.orEmpty()
        // A project without a photo loads null, so Glide shows the fallback image.
        Glide.with(holder.image).load(project.photo().orNull()?.let(::File)).fallback(R.drawable.item_category_child_placeholder).into(holder.image)
    }

    /** A row's views; a project row shows its furniture's names in the reference's place. */
    private open class ProjectHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.requireViewById(R.id.item_cart_image)
        val name: TextView = view.requireViewById(R.id.item_cart_name)
        val reference: TextView = view.requireViewById(R.id.item_cart_reference)
        val price: TextView = view.requireViewById(R.id.item_cart_price)
        val visualize: View = view.requireViewById(R.id.item_cart_visualize)
        val delete: View = view.requireViewById(R.id.item_cart_delete)
    }

    /**
     * Extends ProjectHolder, so a configuration row has the same image, text and button views,
     * plus its quantity and variant controls.
     */
    private class ConfigHolder(view: View) : ProjectHolder(view) {
        val variant: Spinner = view.requireViewById(R.id.item_cart_variant)
        val minus: View = view.requireViewById(R.id.item_cart_quantity_minus)
        val quantity: TextView = view.requireViewById(R.id.item_cart_quantity)
        val plus: View = view.requireViewById(R.id.item_cart_quantity_plus)
    }
}
