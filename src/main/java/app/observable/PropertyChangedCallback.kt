/*
 * Adapts a lambda into a data binding property change callback, handing it each sender and
 * property id.
 */
package app.observable

import androidx.databinding.Observable

class PropertyChangedCallback(private val onChanged: (Observable, Int) -> Unit) :
    Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable, propertyId: Int) = onChanged(sender, propertyId)
}
