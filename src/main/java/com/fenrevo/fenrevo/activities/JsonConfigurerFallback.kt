package com.fenrevo.fenrevo.activities

import kotlinx.serialization.json.JsonBuilder as c

// Sets the two options used by this screen's JSON parser
object JsonConfigurerFallback : (c) -> Unit {
    /**
     * Sets the same two options as JsonConfigurer.
     */
    override fun invoke(builder: c) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
