package com.microsoft.clarity.N4

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.fenrevo.fenrevo.fragments.AdSliderFragmentNew

/**
 * Pages of the ad slider of the itinerary screen, one AdSliderFragmentNew per ad.
 */
class c(fragmentManager: FragmentManager, private val fragments: List<AdSliderFragmentNew>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]
}
