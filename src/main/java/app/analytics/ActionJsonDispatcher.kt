/*
 * Parses a JSON text and sends its top-level fields to the event sink as one map from field name
 * to the field's text value.
 */
package app.analytics

import app.event.EventSink
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

class ActionJsonDispatcher(private val eventSink: EventSink<Map<String, String>>) {

  fun dispatchActions(actionsJson: String) {
    val fields: Iterator<MutableMap.MutableEntry<String, JsonNode>> = ObjectMapper().readTree(actionsJson).fields()
    // A root that is not a JSON object has no fields, so an empty map is sent.
    eventSink.send(fields.asSequence()
        .map { it.key to it.value.asText() }
        .toMap()
    )
  }
}
