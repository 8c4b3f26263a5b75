/*
 * Makes observable properties by delegation. Each delegate keeps its own value, and only on a real
 * change does it call notifyPropertyChanged with the given id so bound views refresh.
 */
package app.bindable

import androidx.databinding.BaseObservable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property that notifies [propertyId] to the observable's callbacks when its value changes. */
fun <T> bindable(propertyId: Int, initial: T): ReadWriteProperty<BaseObservable, T> =
    object : ReadWriteProperty<BaseObservable, T> {
        private var value = initial

        override fun getValue(thisRef: BaseObservable, property: KProperty<*>): T = value

        override fun setValue(thisRef: BaseObservable, property: KProperty<*>, value: T) {
            // Values are compared with equals, so setting an equal value again sends no
            // notification.
            if (this.value != value) {
                this.value = value
                thisRef.notifyPropertyChanged(propertyId)
            }
        }
    }
