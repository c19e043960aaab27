package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.microsoft.clarity.L5.e
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.objects.UalabeeUser
import pe.treep.app.R

class RouteDetailsActivity : b() {

  class AddFavoriteListener(private val activity: RouteDetailsActivity) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
      if (task.isSuccessful) {
        val params = Bundle()
        params.putString("line_id", this.activity.route?.routeId)
        // With no city config this sends the literal string "null", because toString() is called
        // on a nullable value.
        params.putString("city_id", this.activity.cityConfig?.cityId.toString())
        params.putString("line_name", this.activity.route?.routeName)
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("os", "android")
        // Coordinates are added only when a location is known; the event is sent without lat and
        // lng otherwise.
        if (UalabeeUser.getInstance().location != null) {
          params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
          params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        params.putString("from", "button_line_details")
        // A successful save sends the "fav_line_added" event tagged with "from" so the button that
        // triggered it can be told apart.
        l0.O0(this.activity.context, "fav_line_added", params)
      } else {
        Log.e("RouteAdapter.onComplete", task.exception.toString(), task.exception)
        FirebaseCrashlytics.getInstance().log("E/" + AddFavoriteListener::class.java.name + "RouteAdapter.onComplete:Route: " + l0.k0())
        // The exception is recorded only when present, since a failed task may carry none.
        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
        Toast.makeText(this.activity.context, R.string.fav_route_error, Toast.LENGTH_SHORT).show()
      }
    }
  }

  class SaveFavoriteCallback(private val activity: RouteDetailsActivity) : Function1<DocumentReference, Unit> {
    override fun invoke(it: DocumentReference): Unit {
      saveFavorite(it)
      return Unit
    }

    private fun saveFavorite(it: DocumentReference) {
      // Fails with a null-pointer error on the next line if route is null, since containsKey(null)
      // is false and the key then uses route!!.
      if (!UalabeeUser.getInstance().favRoutes.containsKey(this.activity.route?.routeId)) {
        // The map key is checked first so that an existing favorite's entry is never overwritten;
        // an already-saved route only shows the toast below.
        UalabeeUser.getInstance().favRoutes[this.activity.route!!.routeId] = bundleOf("documentId" to it.id, "cityId" to UalabeeUser.getInstance().favRoutes[this.activity.route!!.routeId]?.getString("cityId"))
        UalabeeUser.getInstance().setUserProperty(this.activity, "has_fav_lines", "true")
        println(this.activity.getString(R.string.route_saved_successfully))
      } else {
        Toast.makeText(this.activity, R.string.alreadyFav, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Every callback is left empty, for callers that need an e but react to no button events.
   */
  class NoOpButtonListener : e {
    override fun a(button: ImageView, removed: Boolean) {}
    override fun b(button: ImageView, removed: Boolean) {}
    override fun c(button: ImageView, removed: Boolean) {}
  }

  /**
   * The fragments list must hold Fragment instances only; getItem casts each entry and throws on
   * anything else.
   */
  internal class RouteDetailsPagerAdapter(private val fragments: ArrayList<Any>, private val activity: RouteDetailsActivity, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
      return fragments.size
    }

    override fun getItem(position: Int): Fragment {
      return fragments[position] as Fragment
    }

    override fun getPageTitle(position: Int): CharSequence {
      // Only position 0 gets the route title; every other index is labeled as the status tab.
      return if (position == 0) activity.getString(R.string.route_text_capital) else activity.getString(R.string.stop_details_status_tab_title)
    }

  }

  class RemoveFavoriteAction(private val activity: RouteDetailsActivity) : Function1<Void?, Unit> {
    override fun invoke(it: Void?): Unit {
      UalabeeUser.getInstance().favRoutes.remove(this.activity.route?.routeId)
      // The "has_fav_lines" property is reset to false only when the last favorite is removed,
      // matching the "true" set on the first save.
      if (UalabeeUser.getInstance().favRoutes.isEmpty()) {
        UalabeeUser.getInstance().setUserProperty(this.activity, "has_fav_lines", "false")
      }
      return Unit
    }
  }

  class RemoveFavoriteListener(private val activity: RouteDetailsActivity) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
      if (task.isSuccessful) {
        val params = Bundle()
        params.putString("line_id", this.activity.route?.routeId)
        params.putString("city_id", this.activity.cityConfig?.cityId.toString())
        params.putString("line_name", this.activity.route?.routeName)
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
          params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
          params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        l0.O0(this.activity.context, "fav_line_removed", params)
      } else {
        Log.e("LineAdapter.onComplete", task.exception.toString(), task.exception)
        FirebaseCrashlytics.getInstance().log("E/" + RemoveFavoriteListener::class.java.name + "LineAdapter.onComplete:Route: " + l0.k0())
        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
        Toast.makeText(this.activity.context, "Se produjo un error al intentar eliminar de tus favoritos", Toast.LENGTH_SHORT).show()
      }
    }
  }
}
