/*
 * Shows a route's service frequencies in three tabs. onCreate finishes at once without a city
 * config; otherwise setupToolbar requests getFrequencies when both route and trip came in the
 * extras. The result is handed to showFrequencies on the UI thread, where FrequencyPagerAdapter
 * sorts the entries by serviceId into business-day, Saturday and Sunday-and-holiday pages. A
 * failed request or a missing route or trip leaves the views as they were inflated.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.I
import com.microsoft.clarity.V4.J
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.tasks.getFrequencies
import pe.treep.app.R

class RouteFrequenciesActivity : b() {

  private lateinit var binding: I

  private var route: Route? = null

  private var trip: Trip? = null

  private var cityConfig: ConfigCiudad? = null

  companion object {

    /**
     * Hides binding.i in every case; a null or empty list shows binding.e and hides binding.j
     * instead of building the pager.
     */
    private fun showFrequencies(activity: RouteFrequenciesActivity, frequencyList: ArrayList<Frequency>?) {
      activity.binding.i.visibility = View.GONE
      println("freqs = $frequencyList")
      if (frequencyList.isNullOrEmpty()) {
        activity.binding.e.visibility = View.VISIBLE
        activity.binding.j.visibility = View.GONE
      } else {
        val fragmentAdapter = activity.FrequencyPagerAdapter(activity.supportFragmentManager)
        fragmentAdapter.setFrequencies(frequencyList)
        activity.binding.l.adapter = fragmentAdapter
        activity.binding.j.setupWithViewPager(activity.binding.l)
      }
    }

    private fun onFrequenciesResult(activity: RouteFrequenciesActivity, result: Task<ArrayList<Frequency>?>) {
      if (result.isSuccessful) {
        // Only a successful task updates the views; a failure leaves them unchanged.
        activity.runOnUiThread { showFrequencies(activity, result.result) }
      }
    }

  }

  private fun setupToolbar() {
    title = resources.getString(R.string.frequencies_description)
    setSupportActionBar(binding.k.e)
    supportActionBar?.title = resources.getString(R.string.frequencies)
    supportActionBar?.setHomeButtonEnabled(true)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    // Without both route and trip no request is made.
    if (route != null && trip != null) {
      // Assumes cityConfig is non-null; onCreate calls finish() and returns before reaching here
      // when it is missing.
      getFrequencies(cityConfig!!, route!!.routeId, trip!!.shapeId, trip!!.directionId).addOnCompleteListener { onFrequenciesResult(this, it) }
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = I.c(layoutInflater)
    setContentView(binding.root)
    cityConfig = intent.getParcelableExtra("extra-config-ciudad")
    // Without a city config the activity finishes and the rest of onCreate is skipped.
    if (cityConfig == null) {
      finish()
      return
    }
    route = intent.getParcelableExtra("extra-route")
    trip = intent.getParcelableExtra("extra-trip")
    try {
      binding.g_3.setBackgroundColor(resources.getColor(R.color.ualabee_main_color))
    } catch (e: Exception) {
      e.printStackTrace()
      FirebaseCrashlytics.getInstance().recordException(e)
    }
    setupToolbar()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId

    if (id == android.R.id.home) {
      finish()
    }

    return true
  }

  inner class FrequencyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    var allFrequencies: ArrayList<Frequency> = ArrayList()
    val businessDayFrequencies: ArrayList<Frequency> = ArrayList()
    val saturdayFrequencies: ArrayList<Frequency> = ArrayList()
    val sundayFrequencies: ArrayList<Frequency> = ArrayList()

    /**
     * serviceId 1, 2 and 3 fill the three pages; other values stay only in allFrequencies.
     * Example: ids [1, 1, 2, 4] give two business-day entries, one Saturday entry and none for
     * Sunday.
     */
    fun setFrequencies(frequencies: ArrayList<Frequency>) {
      this.allFrequencies = frequencies
      for (item in frequencies) {
        when (item.serviceId) {
          1 -> {
            businessDayFrequencies.add(item)
          }
          2 -> {
            saturdayFrequencies.add(item)
          }
          3 -> {
            sundayFrequencies.add(item)
          }
        }
      }
    }

    override fun getItem(position: Int): Fragment {
      val routeFrequenciesList = when (position) {
        0 -> {
          businessDayFrequencies
        }
        1 -> {
          saturdayFrequencies
        }
        2 -> {
          sundayFrequencies
        }
        else -> {
          // Positions outside 0 to 2 fall back to the business-day list.
          businessDayFrequencies
        }
      }
      return J.d(routeFrequenciesList, route)
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return when (position) {
        0 -> this@RouteFrequenciesActivity.resources.getString(R.string.business_days)
        1 -> this@RouteFrequenciesActivity.resources.getString(R.string.saturdays)
        2 -> this@RouteFrequenciesActivity.resources.getString(R.string.sunday_and_holidays)
        else -> super.getPageTitle(position)
      }
    }

    override fun getCount(): Int {
      // Always three pages, so a day with no entries still gets an empty tab.
      return 3
    }

  }

}
