package com.fenrevo.fenrevo.activities

import androidx.activity.OnBackPressedCallback

// Enabled from the start and swallows every back press.
class NoOpBackPressCallback : OnBackPressedCallback(true) { override fun handleOnBackPressed() {} }
