package com.fenrevo.fenrevo.activities

import kotlinx.serialization.json.JsonBuilder as c

// Sets the two options used by this screen's JSON parser
object JsonConfigurer : (c) -> Unit {
    /**
     * Both options are switched on for every builder passed in.
     */
    override fun invoke(builder: c) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
