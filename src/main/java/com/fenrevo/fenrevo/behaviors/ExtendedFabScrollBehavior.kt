/*
 * Shrinks and dims the extended action button inside FeedbackButtonView while a sibling list
 * scrolls, and restores it at rest. layoutDependsOn treats any FrameLayout sibling as a
 * dependency. As a side effect it attaches one scroll listener to the recyclerview_stopsArrivals
 * list inside it or, failing that, to its NestedScrollView. Both listeners set the shared
 * isScrolled flag and then call the matching update method, which reads it to pick the button's
 * state. The button is extended again only when the list is back at its first item or zero scroll.
 */
package com.fenrevo.fenrevo.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.fenrevo.fenrevo.views.FeedbackButtonView
import pe.treep.app.R
import java.util.Collections
import java.util.WeakHashMap

class ExtendedFabScrollBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<FeedbackButtonView>(context, attrs) {
    /**
     * Shared by both listeners. It is true while a scroll is in progress and is read by the update
     * methods right after being set.
     */
    private var isScrolled = false
    /**
     * Backed by a WeakHashMap so remembered views can still be garbage collected. add returns
     * false for a view already seen, which keeps repeated layoutDependsOn calls from stacking
     * listeners.
     */
    private val listenedViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    override fun layoutDependsOn(parent: CoordinatorLayout, child: FeedbackButtonView, dependency: View): Boolean {

        // 1. We check that dependency (the view that any changes will be received from)
        //  is an instance of FrameLayout (Container of NestedScrollView).
        if (dependency is FrameLayout) {
            // 2.1 We try to find our scrollable RecyclerView and set onScrollListener.
            val recycler = dependency.findViewById<View>(R.id.recyclerview_stopsArrivals)
            if (recycler != null){
                if (listenedViews.add(recycler)) (recycler as RecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener(){
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // 0 is the idle scroll state, so any other state counts as scrolling.
                        if (newState == 0){
                            isScrolled = false
                            updateFabForRecycler(child, recyclerView)
                        } else {
                            isScrolled = true
                            updateFabForRecycler(child, recyclerView)
                        }

                    }
                })
            } else {
                // 2.2 Otherwise we look for the NestedScrollView and listen to its scroll changes.
                val scrollableView = dependency.findViewById<NestedScrollView>(R.id.result_nested_scroll_view)
                if (listenedViews.add(scrollableView)) scrollableView.viewTreeObserver.addOnScrollChangedListener {
                    // 3. Handling onScrollChanged
                    val bottomViewShown = scrollableView.scrollY >= (scrollableView.getChildAt(0).height - scrollableView.height)
                    if (scrollableView.scrollY == 0 || bottomViewShown) {
                        // Called when the top or the bottom of the <scrollableView> is reached
                        isScrolled = false
                        updateFabForScrollView(child, scrollableView)
                    } else {
                        isScrolled = true
                        updateFabForScrollView(child, scrollableView)
                    }
                }
            }


            // We return true so the parent treats this FrameLayout as a dependency
            return true
        }
        return false
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: FeedbackButtonView, dependency: View): Boolean {
        // Tells the parent the child changed on every dependency update. The button's look is
        // driven by the scroll listeners, not here.
        return true
    }

    private fun updateFabForScrollView(child: FeedbackButtonView, scrollableView: NestedScrollView) {
        val fab = child.findViewById<ExtendedFloatingActionButton>(R.id.new_alert_report_fab)
        if (isScrolled) {
            fab.shrink()
            fab.alpha = 0.5f
        } else {
            // Resting at the bottom only restores full opacity. The label is extended only at zero
            // scroll.
            fab.alpha = 1f
            // At top of list
            if (scrollableView.scrollY == 0) {
                fab.extend()
            }
        }
    }

    private fun updateFabForRecycler(child: FeedbackButtonView, recycler: RecyclerView) {
        val fab = child.findViewById<ExtendedFloatingActionButton>(R.id.new_alert_report_fab)
        if (isScrolled) {
            fab.shrink()
            fab.alpha = 0.5f
        } else {
            fab.alpha = 1f
            // At top of list
            val layoutManager = recycler.layoutManager
            // With any other layout manager the button is made opaque but never re-extended here.
            if (layoutManager is LinearLayoutManager) {
                if (layoutManager.findFirstVisibleItemPosition() == 0) fab.extend()
            }
        }
    }
}
