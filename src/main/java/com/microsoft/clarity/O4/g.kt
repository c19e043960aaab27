package com.microsoft.clarity.O4

/**
 * A state of a screen built on [c]: its view model publishes them and the screen draws each one.
 */
interface g
