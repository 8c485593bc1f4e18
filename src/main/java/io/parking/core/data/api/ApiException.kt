package io.parking.core.data.api

/** A refused request: an HTTP-like [code] and the back end's error type. */
class ApiException(val code: Int, val errorType: String?) : Exception("$code $errorType")
