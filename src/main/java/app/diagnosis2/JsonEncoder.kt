package app.diagnosis2

import com.google.gson.GsonBuilder

/**
 * Turns a diagnosis event into one JSON line: {"event": label, ...fields}, fields in their order,
 * null values kept.
 */
object JsonEncoder {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    fun serializeEvent(label: String, fields: Map<String, Any?>): String =
        gson.toJson(linkedMapOf<String, Any?>("event" to label).apply { putAll(fields) })
}
