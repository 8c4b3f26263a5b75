package json

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode

/** The text of the named field, or null when it is missing or JSON null. */
fun JsonNode.textOrNull(fieldName: String): String? =
    get(fieldName)?.takeUnless { it.isNull }?.asText()

class StringListType : TypeReference<List<String>>()
