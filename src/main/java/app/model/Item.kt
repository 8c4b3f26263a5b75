/*
 * Observable list item whose viewType is the layout ItemAdapter inflates for it.
 */
package app.model

import androidx.databinding.BaseObservable

open class Item : BaseObservable() {
    var viewType: Int = 0
}
