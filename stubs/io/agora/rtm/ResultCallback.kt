/*
 * Stand-in for Agora's io.agora.rtm.ResultCallback: the outcome of an asynchronous RTM call.
 */
package io.agora.rtm

interface ResultCallback<T> {
    fun onSuccess(responseInfo: T?)
    fun onFailure(errorInfo: ErrorInfo?)
}
