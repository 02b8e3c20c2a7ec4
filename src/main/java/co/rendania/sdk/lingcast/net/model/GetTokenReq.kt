/*
 * Request body with three required strings, signature, sn_code and timestamp, which Gson sends
 * under those keys. None of them has a default.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class GetTokenReq(
    @SerializedName("signature") private val signature: String,
    @SerializedName("sn_code") private val sn_code: String,
    @SerializedName("timestamp") private val timestamp: String
) {
    override fun toString(): String {
        return "GetTokenReq(signature=$signature, sn_code=$sn_code, timestamp=$timestamp)"
    }

    /**
     * Computed as (signature*31 + sn_code)*31 + timestamp. Moving a value to a different field
     * usually changes the hash even though the same strings are present.
     */
    override fun hashCode(): Int {
        var result = signature.hashCode()
        result = result * 31 + sn_code.hashCode()
        result = result * 31 + timestamp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetTokenReq) return false
        if (this.signature != other.signature) return false
        if (this.sn_code != other.sn_code) return false
        if (this.timestamp != other.timestamp) return false
        return true
    }
}
