/*
 * The message types a dialog's RTM channel carries, by the type name a message states. Each of them
 * has an object as its data: DATA carries a speech chunk (recognised text and its translations),
 * BUBBLE the end of a bubble (its bubble_id), TEXT the text of a bubble.
 */
package app.message

enum class PayloadTypes(val type: String) {
    DATA("data"),
    BUBBLE("bubble_end"),
    TEXT("text");

    companion object {
        /** Types other than DATA and BUBBLE whose data must be an object. */
        @JvmStatic
        fun isObjectPayloadType(type: String): Boolean = type == TEXT.type
    }
}
