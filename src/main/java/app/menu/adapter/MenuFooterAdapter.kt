/*
 * Wraps a list adapter and adds one footer row after its items. The footer returns the given menu
 * item, uses its own view type and runs the click callback when tapped. Every position below the
 * inner adapter's count goes straight to the inner adapter, and only the position equal to that
 * count is the footer.
 */
package app.menu.adapter

import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

class MenuFooterAdapter(private val innerAdapter: ListAdapter,
                        private val itemViewType: Int,
                        private val layoutResId: Int,
                        private val menuItem: Any,
                        private val onClickMenuItem: () -> Unit)
  : ListAdapter by innerAdapter {

  // region Override from ListAdapter

  override fun areAllItemsEnabled() = innerAdapter.areAllItemsEnabled()

  /**
   * The extra row is the footer, so an empty inner adapter still gives a count of 1, with the
   * footer at position 0.
   */
  override fun getCount() = innerAdapter.count + 1

  override fun getItem(position: Int): Any {
    if (isMenuPosition(position)) {
      return menuItem
    } else {
      return innerAdapter.getItem(position)
    }
  }

  override fun getItemId(position: Int): Long {
    if (isMenuPosition(position)) {
      return position.toLong()
    } else {
      return innerAdapter.getItemId(position)
    }
  }

  override fun getItemViewType(position: Int): Int {
    if (isMenuPosition(position)) {
      return itemViewType
    } else {
      return innerAdapter.getItemViewType(position)
    }
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    if (isMenuPosition(position)) {
      // A new view is inflated on each call and convertView is ignored, so the footer view is
      // never recycled.
      val itemView = LayoutInflater.from(parent.context).inflate(layoutResId, null)
      itemView.setOnClickListener {
        onClickMenuItem()
      }
      return itemView
    } else {
      return innerAdapter.getView(position, convertView, parent)
    }
  }

  /**
   * One more view type for the footer; the list expects itemViewType to fall between 0 and this
   * count minus one.
   */
  override fun getViewTypeCount() = innerAdapter.viewTypeCount + 1

  override fun hasStableIds() = innerAdapter.hasStableIds()

  override fun isEmpty() = innerAdapter.isEmpty

  override fun isEnabled(position: Int): Boolean {
    return if (isMenuPosition(position)) true else innerAdapter.isEnabled(position)
  }

  // endregion

  private fun isMenuPosition(position: Int): Boolean {
    // Example: with 5 inner items, positions 0 to 4 belong to the inner adapter and position 5 is
    // the footer.
    return position == innerAdapter.count
  }
}
