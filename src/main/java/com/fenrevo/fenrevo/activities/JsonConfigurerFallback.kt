package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.J7.c

// Sets the two options used by this screen's JSON parser
object JsonConfigurerFallback : (c) -> Unit {
    /**
     * Sets the same two options as JsonConfigurer.
     */
    override fun invoke(builder: c) {
        builder.c(true)
        builder.d(true)
    }
}
