package com.pelranor.app.rest

/**
 * Response envelope parsed by Gson: the payload, or null on failure, and the server's message.
 */
class Result<T>(val data: T?, val message: String)
