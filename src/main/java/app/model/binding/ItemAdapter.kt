/*
 * Shows Item objects in a RecyclerView through data binding. Each item's viewType is inflated as
 * its layout resource, and the item is set as binding variable 5. DiffCallback compares the old
 * and new lists by equality.
 */
package app.model.binding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.model.Item
import androidx.recyclerview.widget.DiffUtil

class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list does not notify the adapter; DiffCallback can compute the changes.
     */
    var items: List<Item> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binder = holder as BindingViewHolder

        val item = items[position]

        // variable id of the view model in the layout
        binder.binding.setVariable(5, item)
        // Binds immediately rather than on the next frame, so a recycled row never shows its
        // previous item.
        binder.binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binder: ViewDataBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false)
        val holder = BindingViewHolder(binder)

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return item.viewType
    }

    class DiffCallback(val oldItems: List<Item>, val newItems: List<Item>): DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // getOrNull yields null past either end, so two out-of-range positions count as the
            // same item.
            return oldItems.getOrNull(oldItemPosition) == newItems.getOrNull(newItemPosition)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }
    }
}
