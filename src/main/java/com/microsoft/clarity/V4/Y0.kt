/*
 * Shows one page of the routine setup intro by picking a title and description from two parallel
 * arrays, using the page index a() stores in the arguments.
 */
package com.microsoft.clarity.V4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import pe.treep.app.R

/** One intro page of the routines setup (pages 0 to 3), shown in its pager. */
class Y0 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_routine_setup_page, container, false)
        // Clamped to the arrays' range, so a page of 7 shows the last page and -1 the first.
        val page = requireArguments().getInt(ARG_PAGE).coerceIn(0, TITLES.size - 1)
        view.findViewById<TextView>(R.id.routine_page_title).setText(TITLES[page])
        view.findViewById<TextView>(R.id.routine_page_description).setText(DESCRIPTIONS[page])
        return view
    }

    companion object {
        private const val ARG_PAGE = "page"
        /**
         * TITLES and DESCRIPTIONS are read at the same index, so they must keep the same length
         * and order.
         */
        private val TITLES = intArrayOf(
            R.string.routine_page_title_1, R.string.routine_page_title_2,
            R.string.routine_page_title_3, R.string.routine_page_title_4
        )
        private val DESCRIPTIONS = intArrayOf(
            R.string.routine_page_description_1, R.string.routine_page_description_2,
            R.string.routine_page_description_3, R.string.routine_page_description_4
        )

        /** The page at [page] (0 to 3). */
        fun a(page: Int): Fragment = Y0().apply { arguments = Bundle().apply { putInt(ARG_PAGE, page) } }
    }
}
