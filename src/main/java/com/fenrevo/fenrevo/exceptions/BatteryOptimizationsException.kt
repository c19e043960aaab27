/*
 * Unchecked exception whose message is always the fixed battery-optimization status text.
 */
package com.fenrevo.fenrevo.exceptions

class BatteryOptimizationsException : RuntimeException() {

    private var statusMessage = "isIgnoringBatteryOptimizations: false"

    override val message: String?
        get() = statusMessage


}
