/*
 * Fills the screen in two passes that write the same views: the intent extras are shown at once,
 * then loadUser reads "users/<id>" and showUser overwrites whatever that document carries. Both
 * passes go through showLevel and showUserType, so the last caller decides what is seen. When the
 * id is the signed-in user's, setupOwnOptions wires three buttons, and the account button's result
 * in onActivityResult either closes this screen or runs loadUser again to pick up changes.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Ranking
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * A user's profile ("extra-user-id"): picture, nickname, the special-user badge, level and points,
 * read from the user's document. A ranking entry ("extra-user") or the badge the chat shows
 * ("user-type-icon", "user-type-name") fill it in before the document arrives. The user's own
 * profile also leads to the account, the ranking and the statistics; when the account screen ends
 * the session, the profile closes with the same result (1).
 */
class UserProfileActivity : b() {
    /**
     * Passed on unchanged to the ranking and statistics screens and to the logged parameters; may
     * be null, in which case the account screen gets a null city id.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * A null or empty id makes loadUser show the not-found toast without reading anything.
     */
    private var userId: String? = null

    private lateinit var picture: SimpleDraweeView
    private lateinit var nickname: TextView
    private lateinit var userType: LinearLayout
    private lateinit var levelIcon: ImageView
    private lateinit var levelText: TextView
    private lateinit var scoreText: TextView
    private lateinit var levelProgress: ProgressBar
    private lateinit var levelProgressText: TextView
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.profile_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.profile_title)
        picture = findViewById(R.id.profile_picture)
        nickname = findViewById(R.id.profile_nickname)
        userType = findViewById(R.id.profile_user_type)
        levelIcon = findViewById(R.id.level_icon)
        levelText = findViewById(R.id.level_text)
        scoreText = findViewById(R.id.score_text)
        levelProgress = findViewById(R.id.profile_level_progress)
        levelProgressText = findViewById(R.id.profile_level_progress_text)
        loading = findViewById(R.id.profile_loading)

        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        userId = intent.getStringExtra("extra-user-id")
        // The ranking extra is shown first, so the account photo below replaces its photo on the
        // user's own profile.
        intent.getParcelableExtra<Ranking>("extra-user")?.let { showRanking(it) }
        showUserType(intent.getStringExtra("user-type-icon"), intent.getStringExtra("user-type-name"))
        val currentUser = FirebaseAuth.getInstance().currentUser
        // With nobody signed in, currentUser is null and own is false even if the id is set.
        val own = userId != null && userId == currentUser?.uid
        if (own) {
            // Set before the document arrives; showUser then leaves this photo in place rather
            // than the document's photo_url.
            currentUser?.photoUrl?.let { picture.setImageURI(it) }
            setupOwnOptions()
        }

        // The two keys are added to the bundle C.G built, so l0.O0 receives them together with
        // whatever C.G put there.
        val params = C.G(cityConfig)
        params.putString("profile_user_id", userId)
        params.putBoolean("own_profile", own)
        l0.O0(this, "user_profile", params)
        loadUser()
    }

    /**
     * Runs from onCreate and again when the account screen returns without ending the session, so
     * edits made there are shown.
     */
    private fun loadUser() {
        val id = userId
        if (id.isNullOrEmpty()) {
            loading.visibility = View.GONE
            Toast.makeText(this, R.string.profile_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        l0.h0().document("users/$id").get().addOnCompleteListener { task ->
            loading.visibility = View.GONE
            val doc = if (task.isSuccessful) task.result else null
            if (task.isSuccessful && doc != null && doc.exists()) {
                showUser(doc)
            } else if (nickname.text.isNullOrEmpty()) {
                Toast.makeText(this, R.string.profile_not_found, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showUser(doc: DocumentSnapshot) {
        // A document without a nickname keeps the one from the ranking extra.
        doc.getString("nickname")?.let { nickname.text = it }
        val own = userId == FirebaseAuth.getInstance().currentUser?.uid
        val photo = doc.getString("photo_url")
        // Example: own profile with an account photo set keeps that photo; someone else's profile,
        // or an own account without a photo, takes a non-empty photo_url.
        if (!photo.isNullOrEmpty() && !(own && FirebaseAuth.getInstance().currentUser?.photoUrl != null)) {
            picture.setImageURI(photo)
        }
        // A document without a name in special_user_details leaves the badge from the intent
        // extras, because showUserType returns early on an empty name.
        @Suppress("UNCHECKED_CAST")
        val special = doc.get("special_user_details") as Map<String, Any?>?
        if (special != null) showUserType(special["picture_uri"] as String?, special["name"] as String?)
        // A missing score counts as 0.
        val score = doc.getLong("score") ?: 0L
        val levelId = doc.getString("level")
        // The first entry of l0.k whose id equals the document's level gives the name, colour and
        // level score.
        val level = l0.k.firstOrNull { it.id == levelId }
        if (level != null) {
            showLevel(level.name, level.color, score, level.score)
        } else if (levelId != null) {
            // An unknown level id shows as it is, as the home map does.
            showLevel(levelId, null, score, null)
        } else {
            // Without a level id only the score text changes; the level name, colour and progress
            // keep what the ranking extra set.
            scoreText.text = getString(R.string.profile_score, score)
        }
    }

    private fun showRanking(ranking: Ranking) {
        nickname.text = ranking.nickname
        if (!ranking.photoUrl.isNullOrEmpty()) picture.setImageURI(ranking.photoUrl)
        // A levelScore that is not a number becomes null, which hides the progress bar.
        showLevel(ranking.levelName, ranking.levelColor, ranking.score, ranking.levelScore?.toLongOrNull())
    }

    private fun showUserType(icon: String?, name: String?) {
        // Returning without touching the row means a later call without a name never hides a badge
        // shown earlier.
        if (name.isNullOrEmpty()) return
        userType.visibility = View.VISIBLE
        findViewById<TextView>(R.id.profile_user_type_name).text = name
        if (!icon.isNullOrEmpty()) findViewById<SimpleDraweeView>(R.id.profile_user_type_icon).setImageURI(icon)
    }

    /** The level's name and colour, the points, and how far they go towards the level's score. */
    private fun showLevel(name: String?, color: String?, score: Long, levelScore: Long?) {
        levelText.text = name
        // Color.parseColor throws on a null or unrecognised colour, and the catch falls back to
        // gray_text.
        try {
            levelIcon.setColorFilter(Color.parseColor(color))
        } catch (e: RuntimeException) {
            levelIcon.setColorFilter(getColor(R.color.gray_text))
        }
        scoreText.text = getString(R.string.profile_score, score)
        // Example: score 150 and level score 100 give a full bar at 100 and the text with 100 of
        // 100; a null or zero level score hides both views.
        if (levelScore != null && levelScore > 0) {
            levelProgress.visibility = View.VISIBLE
            levelProgressText.visibility = View.VISIBLE
            levelProgress.max = levelScore.toInt()
            levelProgress.progress = minOf(score, levelScore).toInt()
            levelProgressText.text = getString(R.string.profile_level_progress, minOf(score, levelScore), levelScore)
        } else {
            levelProgress.visibility = View.GONE
            levelProgressText.visibility = View.GONE
        }
    }

    private fun setupOwnOptions() {
        findViewById<View>(R.id.profile_own_options).visibility = View.VISIBLE
        findViewById<View>(R.id.profile_account).setOnClickListener {
            val intent = Intent(this, UserDetailsActivity::class.java)
            // The city id travels as a String, null when there is no city config.
            intent.putExtra("extra-ciudad-id", cityConfig?.cityId?.toString())
            // The answer comes back through onActivityResult under REQUEST_ACCOUNT.
            startActivityForResult(intent, REQUEST_ACCOUNT)
        }
        findViewById<View>(R.id.profile_ranking).setOnClickListener {
            val intent = Intent(this, UserRankingActivity::class.java)
            intent.putExtra("extra-config-ciudad", cityConfig)
            startActivity(intent)
        }
        findViewById<View>(R.id.profile_statistics).setOnClickListener {
            val intent = Intent(this, UserProfileStatisticsActivity::class.java)
            intent.putExtra("extra-config-ciudad", cityConfig)
            startActivity(intent)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACCOUNT) {
            if (resultCode == 1) {
                // The session ended (signed out or account deleted): the caller resets the user's data.
                setResult(1, Intent())
                finish()
            } else {
                // Any other result, cancellation included, reloads the document.
                loadUser()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
    }

    companion object {
        private const val REQUEST_ACCOUNT = 1
    }
}
