/*
 * Returns the activity's view model store, reading the property from the activity each time it is
 * invoked.
 */
package com.fenrevo.fenrevo.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
            override fun invoke(): ViewModelStore = activity.viewModelStore
        }
