package com.microsoft.clarity.O4

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.launch

/**
 * Base of the screens driven by a view model: the screen gives its binding ([G]) and view model
 * ([F]), sets up its views in [n] and draws each state the view model publishes in [g].
 */
abstract class c<VM> : b() where VM : ViewModel, VM : f {

    private lateinit var viewModel: VM

    abstract fun G(): ViewBinding

    abstract fun F(): VM

    abstract fun g(state: g)

    abstract fun n()

    /** The screen's view model, as [F] gave it in onCreate. */
    fun H(): VM = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(G().root)
        viewModel = F()
        n()
        // Read for the whole life of the screen, not only while it is started: a state that
        // opens another screen must not be drawn again when this one comes back.
        lifecycleScope.launch {
            viewModel.b().collect { state -> g(state) }
        }
    }
}
