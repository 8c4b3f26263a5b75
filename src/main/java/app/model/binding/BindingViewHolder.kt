/*
 * RecyclerView holder that keeps the data binding whose root view it wraps.
 */
package app.model.binding

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

class BindingViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
