/*
 * Request body that Gson writes as JSON under the snake_case keys given by each @SerializedName.
 * Only mode and translation_locale must be passed, and the other strings default to empty. The
 * fields are private with no getters, so only reflection or toString reads them. equals and
 * hashCode give value semantics over all six fields.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class CreateRoomReq(
    @SerializedName("mode")
    private val mode: String,

    @SerializedName("name")
    private val name: String = "",

    @SerializedName("password")
    private val password: String = "",

    @SerializedName("scenario")
    private val scenario: String = "",

    @SerializedName("room_no")
    private val room_no: String = "",

    @SerializedName("translation_locale")
    private val translation_locale : List<String>,
){
    override fun toString(): String {
        return "CreateRoomReq(mode=$mode, name=$name, password=$password, scenario=$scenario, room_no=$room_no, translation_locale=$translation_locale)"
    }

    /**
     * Folds the hashes as ((((mode*31 + name)*31 + password)*31 + scenario)*31 + room_no)*31 +
     * locale list hash. Int overflow just wraps, and requests that are equal by equals always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = mode.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + password.hashCode()
        result = result * 31 + scenario.hashCode()
        result = result * 31 + room_no.hashCode()
        result = result * 31 + translation_locale.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateRoomReq) return false
        if (this.mode != other.mode) return false
        if (this.name != other.name) return false
        if (this.password != other.password) return false
        if (this.scenario != other.scenario) return false
        if (this.room_no != other.room_no) return false
        if (this.translation_locale != other.translation_locale) return false
        return true
    }
}
