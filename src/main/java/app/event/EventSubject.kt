package app.event

import events.EventSource

interface EventSink<T> {
    fun send(event: T)
}

/** Hands each published event to every subscriber, in subscription order. */
class EventSubject<T> : EventSource<T>, EventSink<T> {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

    override fun subscribe(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun publish(event: T) {
        listeners.forEach { it(event) }
    }

    override fun send(event: T) = publish(event)
}
