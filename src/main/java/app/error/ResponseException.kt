/*
 * An IOException that carries only a ResponseType, which toString reports.
 */
package app.error

import java.io.IOException

class ResponseException(val type: ResponseType) : IOException() {

    override fun toString(): String =
        "ResponseException(type=$type)"
}
