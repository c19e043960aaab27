/*
 * Returns the activity's default view model factory, reading the property on each call rather than
 * holding it here.
 */
package com.fenrevo.fenrevo.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
            override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
        }
