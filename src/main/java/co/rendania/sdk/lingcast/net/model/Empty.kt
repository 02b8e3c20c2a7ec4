/*
 * Body with no real content: Gson writes or reads it as an object whose only key is placeholder,
 * which defaults to empty.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class Empty(
    @SerializedName("placeholder")
    private val placeholder: String = "",
){
    override fun toString(): String {
        return "Empty(placeholder=$placeholder)"
    }

    override fun hashCode(): Int {
        return placeholder.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Empty) return false
        if (this.placeholder != other.placeholder) return false
        return true
    }
}
