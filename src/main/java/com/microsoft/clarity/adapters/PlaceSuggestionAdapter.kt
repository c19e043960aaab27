package com.microsoft.clarity.adapters

/** The address suggestions of the saved-place editor: the same adapter as the other address boxes. */
typealias PlaceSuggestionAdapter = com.microsoft.clarity.N4.N0
