/*
 * Lets a listener subscribe to events of type T.
 */
package events

interface EventSource<T> {
    fun subscribe(listener: (T) -> Unit)
}
