package com.evroren.ott.data

/** An authentication failure. */
class AuthException(message: String) : Exception(message)
