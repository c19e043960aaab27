/*
 * Shows the inbox messages stored for one city, lets the user delete them all, and opens the
 * target of a tapped message. onCreate reads the city config and the user reports from intent
 * extras, and onResume then calls loadMessages. loadMessages queries the database on the IO
 * dispatcher and either shows the list or the empty animation. It then starts fetchUserReports for
 * each message, which marks that message read and replaces the adapter data with a fresh query.
 * The delete menu item opens a confirmation dialog, and deleteMessages clears both the stored rows
 * and the adapter.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.adapters.MessagesAdapter
import com.microsoft.clarity.O4.b as BaseActivity
import com.microsoft.clarity.databinding.MessagesBinding
import com.microsoft.clarity.T4.b as InboxMessage
import com.microsoft.clarity.utils.AnalyticsLogger
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.treep.app.R

class MessagesActivity : BaseActivity() {
    /**
     * Set only from the intent in onCreate. When it is null, onResume never loads messages and the
     * delete dialog's confirm button deletes nothing.
     */
    private var cityConfig:ConfigCiudad? = null

    private lateinit var binding: MessagesBinding
    /**
     * Created on the first non-empty load and reused on later loads. While it is null, every
     * adapter?. call in this class does nothing.
     */
    private var adapter: MessagesAdapter? = null

    /**
     * Checked when a tapped link points at user_reports. Null when the intent has no such extra,
     * in which case no link is blocked.
     */
    private var userReports: ArrayList<UserReport>? = null

    private fun setupViews() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        title = getString(R.string.notifications)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The list is vertical and not reversed, so messages appear in the order the query returns
        // them.
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MessagesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extras are read here because onResume, which always follows onCreate, needs
        // cityConfig to start the first load.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        userReports = intent.getParcelableArrayListExtra("extra-user-reports")

        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messages_delete_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_item_delete -> {

                // The empty view is GONE only after a load found at least one message. When there
                // is nothing to delete, the tap opens no dialog but is still consumed by returning
                // true.
                if (binding.emptyView.visibility == View.GONE) {

                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.dialog_stop_exit_edit_report)


                    val txtTitle = dialog.findViewById<TextView>(R.id.txtTitle)
                    val txtSubTitle = dialog.findViewById<TextView>(R.id.txtSubTitle)
                    val btnOk = dialog.findViewById<Button>(R.id.btnOk)
                    val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

                    txtTitle.text = getString(R.string.are_you_sure)
                    txtSubTitle.text = getString(R.string.your_messages_will_be_gone)
                    txtSubTitle.gravity = Gravity.CENTER

                    btnOk.text = getString(R.string.yes_delete)
                    btnCancel.text = getString(R.string.cancel)

                    btnCancel.setOnClickListener {
                        dialog.dismiss()
                    }

                    btnOk.setOnClickListener {
                        // If cityConfig is null, nothing is deleted, yet the dialog is still
                        // dismissed.
                        cityConfig?.let {
                           deleteMessages(it)
                        }
                        dialog.dismiss()
                    }

                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.show()
                }

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the launched Job. The database call runs on IO and the UI update runs back on Main.
     */
    fun deleteMessages(cityConfig: ConfigCiudad) = GlobalScope.launch(Dispatchers.Main) {
        val delete = withContext(Dispatchers.IO) {
            var success = false
            try {
                AnalyticsLogger.getDatabase(this@MessagesActivity)
                    .messageDao().deleteMessages(cityConfig.cityId.toString())
                // Set only after deleteMessages returns without throwing. A thrown exception is
                // recorded and leaves the list untouched.
                success = true
            } catch (ex: Exception) {
                //cloud logging
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(ex)
                //debug logging
                ex.printStackTrace()
            }
            success
        }

        // On success the adapter is given an empty list and the empty animation is shown, matching
        // the state loadMessages produces for zero rows.
        if(delete){
            adapter?.setMessages(ArrayList())
            adapter?.notifyDataSetChanged()

            binding.emptyView.visibility =  View.VISIBLE
            binding.emptyView.playAnimation()
        }

    }

    /**
     * A failed query yields null, so a database error shows the same empty state as a city with no
     * messages.
     */
    fun loadMessages(cityConfig: ConfigCiudad) = GlobalScope.launch(Dispatchers.Main) {
        val messages = withContext(Dispatchers.IO) {
            try {
                AnalyticsLogger.getDatabase(applicationContext)
                    .messageDao().getMessages(cityConfig.cityId.toString())
            } catch (ex: Exception) {
                //cloud logging
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(ex)
                //debug logging
                ex.printStackTrace()
                null
            }
        }

        if (messages != null && messages.isNotEmpty()) {
            // The animation is paused before hiding the view, so it does not keep running while
            // hidden.
            binding.emptyView.pauseAnimation()
            binding.emptyView.visibility = View.GONE

            if (adapter == null) {
                // The listener is built only once, so it keeps the cityConfig passed to the first
                // non-empty load.
                adapter = MessagesAdapter(messages, object : AnalyticsLogger.OnMessageClickListener {
                    override fun onMessageClick(msg: InboxMessage) {
                        val bundle = Bundle()
                        bundle.putString("user_id", UalabeeUser.getInstance().userId)
                        bundle.putString("os", "android")
                        // lat and lng are put in the bundle only when a location is known. The
                        // other fields are always sent.
                        if(UalabeeUser.getInstance().location != null) {
                            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                        }
                        bundle.putLong("user_birthday_timestamp",  UalabeeUser.getInstance().birthdayTimestamp)
                        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                        bundle.putString("city_id", cityConfig.cityId.toString())
                        bundle.putString("notification_id", msg.notificationId)
                        AnalyticsLogger.logEvent(
                            this@MessagesActivity,
                            "read_inbox_message",
                            bundle
                        )

                        // MapsActivity is the target when the message has a null or empty url. Any
                        // other url goes to WebViewActivity.
                        var intent = Intent(this@MessagesActivity, MapsActivity::class.java)
                        val url = msg.url
                        if (url != null && url.length > 0) {
                            intent = Intent(this@MessagesActivity, WebViewActivity::class.java)
                            intent.putExtra("url", url)
                            // The first blacklist entry found inside the url decides the route,
                            // and break stops the loop there.
                            for (deeplinkToBlock in AnalyticsLogger.deeplinksBlacklist) {
                                if(url.contains(deeplinkToBlock)){
                                    val uri = Uri.parse(url)

                                    if((uri.pathSegments.size > 0 && uri.pathSegments.get(0)  == "user_reports") ||
                                        uri.host == "user_reports"){
                                        if(userReports != null) {
                                            for(userReport in userReports!!){
                                                // If any passed report's component1 equals that last
                                                // segment, a toast is shown and return leaves
                                                // onMessageClick, so no activity starts.
                                                if(userReport.component1() == uri.lastPathSegment){
                                                    Toast.makeText(this@MessagesActivity,  getString(R.string.expired_report), Toast.LENGTH_SHORT).show()
                                                    return
                                                }
                                            }
                                        }
                                    }

                                    // A blacklisted url that is not blocked is handed to the
                                    // system as an ACTION_VIEW intent instead of the WebView.
                                    intent = Intent(Intent.ACTION_VIEW, uri)
                                    break
                                }
                            }
                        }
                        startActivity(intent)
                    }
                })
                binding.recyclerMessages.adapter = adapter
            } else {
                adapter!!.setMessages(messages)
                adapter!!.notifyDataSetChanged()
            }
        } else {
            binding.emptyView.setVisibility( View.VISIBLE)
            binding.emptyView.playAnimation()
        }


        // With 3 messages the range is 0..2. With a null result the count falls back to 0, the
        // range 0..-1 is empty, and messages!! is never reached.
        for (i in 0..(messages?.orEmpty()?.count() ?: 0) - 1) {
            if(messages!![i] != null) {
                // Each non-null message's id is passed as reportType, so every loaded message gets
                // its own fetchUserReports job.
                fetchUserReports(cityConfig, messages[i]!!.id)
            }
        }
    }

    /**
     * Looks up the message by id and city. If it exists, it is marked read and the whole city list
     * is queried again. If it is missing, or if anything throws, the result is null.
     */
    fun fetchUserReports(cityConfig: ConfigCiudad, reportType: Int) = GlobalScope.launch(Dispatchers.Main) {
        val report = withContext(Dispatchers.IO) {
            try {
                val logger = AnalyticsLogger.getDatabase(this@MessagesActivity)
                val report = logger.messageDao().getMessage(reportType, cityConfig.cityId.toString())

                if(report != null) {
                    logger.messageDao().setRead(
                        reportType,
                        true,
                        cityConfig.cityId.toString()
                    )
                    logger.messageDao().getMessages(cityConfig.cityId.toString())
                }else{
                    null
                }
            } catch (ex: Exception) {
                //cloud logging
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(ex)
                //debug logging
                ex.printStackTrace()
                null
            }
        }

        // Whatever the IO block returned, null included, is passed to setMessages unchanged. With
        // several messages, each finishing job overwrites the adapter data again.
        adapter?.setMessages(report)
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the list and read states are re-queried each time the screen
        // comes back into view.
        cityConfig?.let {
            loadMessages(it)

        }
    }
}
