/*
 * Carries an outcome together with its status. Success and loading never set a message, error
 * always sets one, and any of the three may carry data.
 */
package com.jalberix.wiatag.domain.core

enum class Status { SUCCESS, ERROR, LOADING }

data class Result<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Result<T> = Result(Status.SUCCESS, data, null)

        fun <T> error(message: String, data: T?): Result<T> = Result(Status.ERROR, data, message)

        fun <T> loading(data: T?): Result<T> = Result(Status.LOADING, data, null)
    }
}
