/*
 * Loads one url into a WebView with JavaScript and DOM storage on, and its client decides for each
 * link whether the WebView follows it or another app opens it. Back steps through the WebView's
 * history first and only then calls close, which is also the exit for the up arrow and a missing
 * url. The share action sends the page currently shown, falling back to the starting url.
 */
package com.fenrevo.fenrevo.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * Shows the web page of the extra "url" under a toolbar titled with the extra "title", with a
 * share action unless "extra-hide-share-action" is set. Links on the remote blacklist (l0.b), and
 * links that are no web pages, open outside the app.
 */
class WebViewActivity : b() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.web_view_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing title leaves an empty title, which is also what the share subject gets.
        supportActionBar?.title = intent.getStringExtra("title") ?: ""

        val url = intent.getStringExtra("url")
        // Without a url the screen closes before the WebView is set up or any page loads.
        if (url.isNullOrEmpty()) {
            close()
            return
        }
        val progress = findViewById<View>(R.id.web_view_progress)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val link = request.url.toString()
                val blacklisted = l0.b?.any { it != null && link.contains(it) } == true
                // Returning false lets the WebView load an unlisted http or https link itself;
                // every other link, such as a tel: link or a listed https link, goes to an
                // ACTION_VIEW intent.
                if (!blacklisted && (request.url.scheme == "http" || request.url.scheme == "https")) {
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Hidden on the first finished page and never shown again for later pages.
                progress.visibility = View.GONE
            }
        }
        webView.loadUrl(url)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Each back press undoes one page of history until none is left.
                if (webView.canGoBack()) webView.goBack() else close()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!intent.getBooleanExtra("extra-hide-share-action", false)) {
            menuInflater.inflate(R.menu.web_view_menu, menu)
        }
        // Returning true keeps the menu even when nothing was inflated, so the toolbar simply
        // shows no share action.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                close()
                return true
            }
            R.id.menu_item_share -> {
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, supportActionBar?.title?.toString())
                    .putExtra(Intent.EXTRA_TEXT, webView.url ?: intent.getStringExtra("url"))
                startActivity(Intent.createChooser(share, getString(R.string.share)))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Opened from a notification as the only screen of its task, it goes on to the map. */
    private fun close() {
        if (isTaskRoot) startActivity(Intent(this, MapsActivity::class.java))
        finish()
    }
}
