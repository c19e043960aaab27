package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import com.fenrevo.fenrevo.tasks.getAllRoutes
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.adapters.RouteListAdapter
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.databinding.LayoutRouteSearchToolbarBinding
import pe.treep.app.R

/**
 * The city's lines: the user's favourites first, then the rest in the API's order, each marked when a
 * user report affects it; a search narrows them by name and a tap opens the line (on its status tab when
 * it is affected). Back tells the map whether the user signed in here ("extra-log-in").
 */
class RoutesActivity : b() {

    private var cityConfig: ConfigCiudad? = null
    private lateinit var toolbar: LayoutRouteSearchToolbarBinding
    private lateinit var list: RecyclerView
    private var adapter: RouteListAdapter? = null
    private var routes = ArrayList<Route>()
    private var signedInAtStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routes)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad") ?: C.I(this)
        if (cityConfig == null) {
            finish()
            return
        }
        toolbar = LayoutRouteSearchToolbarBinding.bind(findViewById(R.id.route_search_toolbar))
        setSupportActionBar(toolbar.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        toolbar.searchInput.isEnabled = false
        toolbar.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                toolbar.clearButton.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                adapter?.getSearchFilter()?.filter(s.toString())
            }
        })
        toolbar.clearButton.setOnClickListener { toolbar.searchInput.text.clear() }
        list = findViewById(R.id.routes_list)
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        signedInAtStart = l0.B1(this)
        loadRoutes()
    }

    private fun loadRoutes() {
        findViewById<View>(R.id.routes_loading).visibility = View.VISIBLE
        UalabeeUser.getInstance().loadFavRoutes(this).addOnCompleteListener(this) {
            val favorites = UalabeeUser.getInstance().favRoutes.keys.associateWith { true }
            getAllRoutes(cityConfig, favorites).addOnCompleteListener(this) { task -> showRoutes(task.result) }
        }
    }

    private fun showRoutes(loaded: ArrayList<Route>?) {
        findViewById<View>(R.id.routes_loading).visibility = View.GONE
        routes = loaded ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        val reports = intent.getParcelableArrayListExtra<UserReport>("extra-user-reports") ?: arrayListOf()
        for (report in reports) {
            for (affected in report.affectedRoutesJsonArray) {
                routes.filter { it.routeId == affected.routeId }.forEach {
                    it.affectedRoute = true
                    it.userReportId = report.id
                }
            }
        }
        findViewById<TextView>(R.id.routes_empty).visibility = if (routes.isEmpty()) View.VISIBLE else View.GONE
        val current = adapter
        if (current == null) {
            adapter = RouteListAdapter(routes, this) { _, item -> openRoute(item as Route) }
            list.adapter = adapter
        } else {
            current.updateRoutes(routes)
            current.notifyDataSetChanged()
        }
        toolbar.searchInput.isEnabled = true
    }

    private fun openRoute(route: Route) {
        val intent = Intent(this, RouteDetailsActivity::class.java)
        intent.putExtra("extra-route", route)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-open-status", route.affectedRoute == true)
        startActivityForResult(intent, ROUTE_DETAILS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ROUTE_DETAILS) {
            // The line may have been added to or removed from the favourites there.
            val favorites = UalabeeUser.getInstance().favRoutes.keys
            routes.forEach { it.favorite = it.routeId in favorites }
            routes.sort()
            adapter?.updateRoutes(routes)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun finish() {
        setResult(RESULT_OK, Intent().putExtra("extra-log-in", !signedInAtStart && l0.B1(this)))
        super.finish()
    }

    private companion object {
        const val ROUTE_DETAILS = 24
    }
}
