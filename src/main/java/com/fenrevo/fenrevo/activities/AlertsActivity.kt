package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.N4.A0
import com.microsoft.clarity.N4.t0
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.databinding.ActivityAlertsBinding
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The city's alerts and the users' reports, opened from the home map (request 25). An alert opens
 * in full; a report goes back to the map, which shows it (extra-user-report_id).
 */
class AlertsActivity : b() {

    private lateinit var binding: ActivityAlertsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlertsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val alerts = intent.getParcelableArrayListExtra<Alert>("extra-alerts") ?: ArrayList()
        val reports = intent.getParcelableArrayListExtra<UserReport>("extra-user-reports") ?: ArrayList()
        val reportTypes = intent.getParcelableArrayListExtra<ReportType>("extra-report_types")
        val config = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
        val cityId = intent.getStringExtra("city-id") ?: config?.cityId?.toString() ?: ""

        config?.cityName?.let { binding.title.text = getString(R.string.news_in, it) }
        binding.buttonBack.setOnClickListener { D() }

        binding.recyclerAlerts.layoutManager = LinearLayoutManager(this)
        binding.recyclerAlerts.adapter = A0(this, alerts, cityId)
        binding.recyclerReports.layoutManager = LinearLayoutManager(this)
        binding.recyclerReports.adapter = t0(reports, reportTypes, l0.y { report -> showReport(report) })

        binding.alertsTitle.visibility = if (alerts.isEmpty()) View.GONE else View.VISIBLE
        binding.reportsTitle.visibility = if (reports.isEmpty()) View.GONE else View.VISIBLE
        binding.empty.visibility = if (alerts.isEmpty() && reports.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The map shows the chosen report. */
    private fun showReport(report: UserReport) {
        setResult(RESULT_OK, Intent().putExtra("extra-user-report_id", report.id))
        D()
    }
}
