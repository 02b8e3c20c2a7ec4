/*
 * Reply model that Gson fills from JSON through the @SerializedName keys, carrying the room
 * number, password, scenario and locale list. The private fields are read only through reflection
 * or toString. equals and hashCode walk all four fields in the same order.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class CreateRoomRes(
    @SerializedName("password")
    private val password: String,

    @SerializedName("room_no")
    private val room_no: String,

    @SerializedName("scenario")
    private val scenario: String,

    @SerializedName("translation_locale")
    private val translation_locale : List<String>,
){
    override fun toString(): String {
        return "CreateRoomRes(password=$password, room_no=$room_no, scenario=$scenario, translation_locale=$translation_locale)"
    }

    override fun hashCode(): Int {
        var result = password.hashCode()
        result = result * 31 + room_no.hashCode()
        result = result * 31 + scenario.hashCode()
        result = result * 31 + translation_locale.hashCode()
        return result
    }

    /**
     * Two replies match only when every field matches, and the locale lists must hold the same
     * elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateRoomRes) return false
        if (this.password != other.password) return false
        if (this.room_no != other.room_no) return false
        if (this.scenario != other.scenario) return false
        if (this.translation_locale != other.translation_locale) return false
        return true
    }
}
