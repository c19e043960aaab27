/*
 * Collects a nickname, full name, gender, birthday, newsletter choice and profile photo for the
 * signed-in Firebase user, and checks the two text fields both while typing and on the binding.y
 * click. Gender, birthday and newsletter choices are merged into users/<uid> as soon as each is
 * picked. A photo is picked or comes from the l0.n0 intent, then it is cropped, compressed to WEBP
 * and uploaded to Firebase Storage. The binding.y click checks nickname, full name, gender,
 * birthday and isMinor in that order, then starts NicknameCheckListener, which chains
 * ProfileUpdateListener and SetupCompleteListener. Those listeners read binding and
 * sharedPreferences from this activity, so setupViews must have run first.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.s
import com.microsoft.clarity.U4.I
import com.microsoft.clarity.d5.L
import com.microsoft.clarity.d5.l0
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import pe.treep.app.R

class CompleteProfileActivity : b() {
    private val TAG = "CompleteProfile"

    lateinit var binding: s
    /**
     * Sentinel -1.0 means no birthday has been picked, and the binding.y click tests for exactly
     * -1.0 to open the date dialog. onBirthdaySelected replaces it with the picked time in
     * milliseconds, which is also written as long_value.
     */
    private var birthdayMillis: Double = -1.0
    /**
     * String resource id of the chosen gender, or -1 when none is chosen. It is handed to the
     * picker as the current selection and is set by onGenderSelected and prefillFromUser.
     */
    private var genderResId: Int = -1
    /**
     * Set only in onBirthdaySelected, so it stays false until a date is picked. While it is true
     * the binding.y click returns without a message of its own and relies on the error already
     * shown on binding.h.
     */
    var isMinor = false
    /**
     * Holds the picked image while the permission request with code 201 is pending, and
     * onRequestPermissionsResult crops it once permission is granted. It is never cleared, so a
     * later grant through the snackbar reuses it.
     */
    private var pendingPhotoUri: Uri? = null

    /**
     * Allows ASCII letters, digits, underscore, dot and hyphen. The * quantifier also accepts an
     * empty string, so length is enforced separately. For example "ana.b_1" matches and "ana b"
     * fails on the space.
     */
    private var nicknamePattern = "^[a-zA-Z0-9_.-]*$"
    /**
     * Anchored with ^ and $ and using +, so the whole name must be one or more ASCII letters,
     * listed accented letters, spaces, commas, dots, apostrophes or hyphens. "José-María" matches;
     * "Ann3" fails on the digit.
     */
    private var fullNamePattern = "^[a-zA-Zàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšž" +
            "ÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð ,.'-]+$"

    /**
     * Read from the city-id intent extra and may be null. It is only sent in the newsletter
     * analytics bundle.
     */
    private var cityId: String? = null
    /**
     * Holds male, female, prefer_not_to_say or the default none. With none, the binding.y click
     * opens the gender picker instead of continuing.
     */
    private var gender = "none"
    /**
     * Assigned in setupViews, and SetupCompleteListener writes through it. It stays unassigned
     * when onCreate finishes without a signed-in user.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * These handlers live in the companion object, so each takes the activity explicitly.
     * setupViews attaches them through lambdas that pass this.
     */
    companion object {
        /**
         * Maps the chosen string resource to the stored gender code, and any other id gives none,
         * which keeps the binding.y click blocked. Example: R.string.girl sets gender to female
         * and shows that string on binding.n.
         */
        fun onGenderSelected(activity: CompleteProfileActivity, resId: Int) {
            activity.binding.n.setTextColor(activity.resources.getColor(R.color.black))
            activity.binding.n.setText(resId)
            activity.genderResId = resId
            activity.gender = when (resId) {
                R.string.boy -> "male"
                R.string.girl -> "female"
                R.string.rather_not_to_say -> "prefer_not_to_say"
                else -> "none"
            }
            val genderData = HashMap<String, Any>()
            genderData["gender"] = activity.gender
            // The merge write changes only the gender field and runs only when l0.B1(activity) is
            // true. genderResId and gender above are updated either way.
            if (l0.B1(activity)) {
                l0.h0().document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
                    .set(genderData, SetOptions.merge())
            }
            activity.findViewById<TextView>(R.id.text_dummy_hint_gender).visibility = View.VISIBLE
        }

        fun onBackClicked(activity: CompleteProfileActivity, v: View?) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        fun onBirthdayClicked(activity: CompleteProfileActivity, v: View?) {
            if (l0.B1(activity)) {
                // The dialog opens on 1 January 1990 because the month argument is zero-based, and
                // the maxDate set below keeps future dates out. Nothing opens when l0.B1(activity)
                // is false.
                val dialog = DatePickerDialog(activity, { picker, year, month, day ->
                    onBirthdaySelected(activity, picker, year, month, day)
                }, 1990, 0, 1)
                // simulate a click on the picker's first touchable view
                dialog.datePicker.touchables[0].performClick()
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }
        }

        fun onBirthdaySelected(activity: CompleteProfileActivity, picker: DatePicker?, year: Int, month: Int, day: Int) {
            // DatePicker months are zero-based. Picking 5 March 2001 gives month 2 and
            // displayMonth 3, so the text and the stored month read 3 while Calendar.set below
            // still takes 2.
            val displayMonth = month + 1
            activity.binding.g.text = activity.getString(R.string.date_format,
                day.toString(), displayMonth.toString(), year.toString())
            activity.binding.g.contentDescription = "Tu fecha de nacimiento es el " +
                    activity.getString(R.string.date_format, day.toString(), displayMonth.toString(), year.toString())
            // Only year, month and day are overwritten, so the milliseconds keep the current time
            // of day in the default time zone.
            val calendar = Calendar.getInstance()
            calendar.set(year, month, day)
            activity.birthdayMillis = calendar.timeInMillis.toDouble()
            // Written as a nested birthday map with long_value, day, the 1-based month and year.
            // Unlike the gender write, this one is not gated by l0.B1.
            val birthday = HashMap<String, Any>()
            birthday["long_value"] = activity.birthdayMillis
            birthday["day"] = day
            birthday["month"] = displayMonth
            birthday["year"] = year
            val birthdayData = HashMap<String, Any>()
            birthdayData["birthday"] = birthday
            l0.h0().document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
                .set(birthdayData, SetOptions.merge())
            activity.findViewById<TextView>(R.id.text_dummy_hint_birthday_year).visibility = View.VISIBLE
            // Recomputed from the elapsed milliseconds on every pick, so choosing an earlier date
            // can clear the flag. The lines below first clear any old error on binding.h and set
            // it again only when isMinor is true.
            activity.isMinor = System.currentTimeMillis() - activity.birthdayMillis < "504576000000".toLong()
            activity.binding.h.error = null
            activity.binding.h.isErrorEnabled = false
            if (activity.isMinor) {
                activity.binding.h.error = activity.getString(R.string.minors_restricted,
                    activity.getString(R.string.app_name))
                activity.binding.h.isErrorEnabled = true
            }
        }

        fun onNicknameFocusChanged(activity: CompleteProfileActivity, v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                // On focus, binding.E is shown after a 100 ms delay posted on a Handler.
                Handler().postDelayed({ showNicknameHint(activity) }, 100)
            } else {
                // On focus loss, binding.E hides only when binding.s has no error and binding.r is
                // empty. A null text makes isEmpty() yield null, and null != false is true, so
                // null counts as empty.
                if (activity.binding.s.error == null && activity.binding.r.text?.isEmpty() != false) {
                    activity.binding.E.visibility = View.INVISIBLE
                } else {
                    activity.binding.E.visibility = View.VISIBLE
                }
            }
        }

        fun showNicknameHint(activity: CompleteProfileActivity) {
            activity.binding.E.visibility = View.VISIBLE
        }

        fun onFullNameFocusChanged(activity: CompleteProfileActivity, v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                // Same focus behaviour as the nickname handler, using binding.l for the error,
                // binding.k for the text and binding.C for the view whose visibility changes.
                Handler().postDelayed({ showFullNameHint(activity) }, 100)
            } else {
                if (activity.binding.l.error == null && activity.binding.k.text?.isEmpty() != false) {
                    activity.binding.C.visibility = View.INVISIBLE
                } else {
                    activity.binding.C.visibility = View.VISIBLE
                }
            }
        }

        fun showFullNameHint(activity: CompleteProfileActivity) {
            activity.binding.C.visibility = View.VISIBLE
        }

        fun onAvatarClicked(activity: CompleteProfileActivity, v: View?) {
            // Forwards the click to binding.u, whose click listener is onPhotoClicked, so both
            // views start the same photo flow.
            activity.binding.u.performClick()
        }

        fun onNewsletterToggled(activity: CompleteProfileActivity, v: View?) {
            // Stores the current checked state of binding.A with a merge write, then logs an event
            // through l0.O0 with details from the UalabeeUser singleton.
            val newsletterData = HashMap<String, Any>()
            newsletterData["newsletter_subscribed"] = activity.binding.A.isChecked
            l0.h0().document("users/" + FirebaseAuth.getInstance().currentUser?.uid)
                .set(newsletterData, SetOptions.merge())
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            // lat and lng are added only when a location exists, while city_id is put even when
            // cityId is null.
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            bundle.putString("user_gender", UalabeeUser.getInstance().gender)
            bundle.putBoolean("subscribed", activity.binding.A.isChecked)
            bundle.putString("city_id", activity.cityId)
            l0.O0(activity, "newsletter_subscription_toggle", bundle)
        }

        fun onCloseClicked(activity: CompleteProfileActivity, v: View?) {
            activity.onBackPressedDispatcher.onBackPressed()
        }

        fun onPhotoClicked(activity: CompleteProfileActivity, v: View?) {
            // When CropImage.j(activity) is true, CAMERA is requested with code 2011 and
            // onRequestPermissionsResult launches the intent after a grant. Otherwise the l0.n0
            // intent starts at once, and its result arrives in onActivityResult under
            // UserDetailsActivity.getRequestCode().
            if (CropImage.j(activity)) {
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 2011)
            } else {
                activity.startActivityForResult(l0.n0(activity, "tmp_profile_pic.webp"),
                    UserDetailsActivity.getRequestCode())
            }
        }

        fun onGenderClicked(activity: CompleteProfileActivity, v: View?) {
            activity.showGenderPicker()
        }

        private fun reportException(exception: Exception) {
            // Used by the failure listener in uploadProfilePicture.
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    fun startCrop(uri: Uri) {
        // Crops with the builder defaults, without the shape, ratio and size that onActivityResult
        // sets. It runs only after the storage permission is granted.
        CropImage.a(uri)
            .i(this@CompleteProfileActivity)
    }

    /**
     * A stored nickname is shown and locked, unless it starts with u#, which keeps it editable
     * because validateNickname does not accept such values. setupViews calls this after adding the
     * nickname text watcher, so the prefilled text is checked at once.
     */
    private fun prefillFromUser() {
        val nickname = UalabeeUser.getInstance().nickname
        if (nickname != null && nickname.isNotEmpty()) {
            binding.r.setText(nickname)
            if (!nickname.startsWith("u#")) {
                binding.r.isEnabled = false
            }
        }
        val genderVal = UalabeeUser.getInstance().gender
        if (genderVal != null && genderVal.isNotEmpty()) {
            gender = genderVal
            // An unrecognised stored value still replaces gender, so the binding.y click no longer
            // opens the picker. genderResId stays -1, and binding.n stays enabled and unchanged.
            genderResId = when (genderVal) {
                "male" -> R.string.boy
                "female" -> R.string.girl
                "prefer_not_to_say" -> R.string.rather_not_to_say
                else -> -1
            }
            if (genderResId != -1) {
                binding.n.text = getString(genderResId)
                binding.n.isEnabled = false
            }
        }
    }

    private fun validateFullName(): Boolean {
        // Trimming drops leading and trailing characters up to space. The result must have 2 to 40
        // characters and then match fullNamePattern; for example "  A " trims to "A" and fails the
        // length check.
        val fullName = binding.k.text.toString().trim { it <= ' ' }
        if (fullName.length < 2 || fullName.length > 40) {
            binding.l.error = getString(R.string.fullname_req_characters_quantity)
            binding.l.isErrorEnabled = true
            binding.k.requestFocus()
            // Both the layout error on binding.l and the field error on binding.k are set, and
            // binding.k takes focus so the message is seen.
            binding.k.setError(getString(R.string.fullname_req_characters_quantity), null)
            return false
        } else {
            val pattern = Pattern.compile(fullNamePattern)
            val matcher = pattern.matcher(fullName)
            if (!matcher.find()) {
                binding.l.error = getString(R.string.fullname_req_characters)
                binding.l.isErrorEnabled = true
                binding.k.requestFocus()
                binding.k.setError(getString(R.string.fullname_req_characters), null)
                return false
            }
        }
        return true
    }

    private fun getFullNamePattern(): String {
        return fullNamePattern
    }

    private fun getNicknamePattern(): String {
        return nicknamePattern
    }

    /**
     * Three independent checks handle the pick result (200), the crop result (203) and the result
     * under UserDetailsActivity.getRequestCode(). The first and last start a crop, and 203 uploads
     * the cropped image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // handle result of pick image chooser
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val imageUri = CropImage.h(this, data)

            var requirePermissions = false
            // When CropImage.k reports that a permission is needed, the uri is parked in
            // pendingPhotoUri and cropping resumes from onRequestPermissionsResult through
            // startCrop.
            if (CropImage.k(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true
                pendingPhotoUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            }
            if (!requirePermissions) {
                // The chain passes CropImageView.d.ON, the OVAL shape, a 1 to 1 ratio, e(true) and
                // l0.I(200f, this) for both sizes. The branch for
                // UserDetailsActivity.getRequestCode() uses the same chain.
                CropImage.a(imageUri)
                    .f(CropImageView.d.ON)
                    .d(CropImageView.c.OVAL)
                    .c(1, 1)
                    .e(true)
                    .g(l0.I(200f, this).toInt(), l0.I(200f, this).toInt())
                    .i(this)
            }
        }
        if (requestCode == 203) {
            val result = CropImage.b(data)
            // On success the cropped image at result.g() is decoded, uploaded and shown on
            // binding.u through CropImage.n. An IOException is only printed, so nothing is
            // uploaded or shown.
            if (resultCode == RESULT_OK) {
                val resultUri = result.g()
                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                    uploadProfilePicture(bitmap)
                    binding.u.setImageBitmap(CropImage.n(bitmap))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (resultCode == 204) {
                // Only result code 204 logs the error from result.c(); other non-OK results do
                // nothing.
                val error = result.c()
                Log.e(TAG, "onActivityResult: $error")
            }
        }
        if (requestCode == UserDetailsActivity.getRequestCode() && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.uploading_photo, Toast.LENGTH_LONG).show()
            var pictureUri: Uri?
            if (data == null || data.data == null) {
                // Without a returned uri the bitmap comes from L.b(this, l0.p), and a non-null one
                // is uploaded at once. It is then saved to a timestamped file and cropped from
                // there, so the crop result uploads again through the 203 branch to the same
                // storage path.
                val bitmap = L.b(this, l0.p)
                val file = File(
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    System.currentTimeMillis().toString() + "_original_tmp_profile_pic" + ".webp"
                )
                if (bitmap != null) {
                    uploadProfilePicture(bitmap)
                }
                l0.H(file, bitmap)
                // From Android Q the file is shared through FileProvider with the authority
                // packageName + "." + packageName + ".provider", e.g. a.b.a.b.provider for package
                // a.b. Older versions use a plain file uri.
                pictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileProvider.getUriForFile(this, packageName + "." + packageName + ".provider", file)
                } else {
                    Uri.fromFile(file)
                }
            } else {
                pictureUri = data.data
            }
            CropImage.a(pictureUri)
                .f(CropImageView.d.ON)
                .d(CropImageView.c.OVAL)
                .c(1, 1)
                .e(true)
                .g(l0.I(200f, this).toInt(), l0.I(200f, this).toInt())
                .i(this)
        }
    }

    override fun onBackPressed() {
        // Sets RESULT_CANCELED before finishing. The success path in SetupCompleteListener calls
        // finish without setting any result.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated through s.c and its root is set as content before the extras and
        // the signed-in user are read.
        binding = s.c(layoutInflater)

        val view = binding.root
        setContentView(view)

        cityId = intent.getStringExtra("city-id")
        // Without a signed-in user the activity finishes before setupViews, so no listeners are
        // attached and sharedPreferences stays unassigned.
        val currentUser = FirebaseAuth.getInstance().currentUser

        // display the data
        if (currentUser != null) {
            setupViews()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is routed to the back dispatcher, yet super is still called and its value
        // returned.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 201 comes from onActivityResult or its retry. Cropping needs both a parked uri and
        // a grant in the first result slot; otherwise a snackbar offers to request again.
        if (requestCode == 201) {
            // if request is cancelled, the result arrays are empty.
            val photoUri = pendingPhotoUri
            if (photoUri != null && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(photoUri)
            } else {
                l0.U0(findViewById(R.id.main_layout), R.string.feature_needs_permission, Snackbar.LENGTH_LONG)
                    .setAction(R.string.grant) { retryStoragePermission() }
                    .show()
            }
        }
        // Code 2011 ignores grantResults and asks checkSelfPermission instead. On grant it
        // launches the same l0.n0 intent and request code as onPhotoClicked; otherwise the
        // snackbar action requests CAMERA again.
        if (requestCode == 2011) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                l0.U0(findViewById(R.id.main_layout), R.string.feature_needs_permission, Snackbar.LENGTH_LONG)
                    .setAction(R.string.grant) { retryCameraPermissionFromCamera() }
                    .show()
            } else {
                startActivityForResult(l0.n0(this, "tmp_profile_pic.webp"),
                    UserDetailsActivity.getRequestCode())
            }
        }
    }

    private fun retryStoragePermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
    }

    private fun retryCameraPermissionFromCamera() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), 2011)
    }

    /**
     * Checks the trimmed nickname in a fixed order and stops at the first failing rule, setting
     * its message on binding.s and binding.r and focusing binding.r. An empty value skips the
     * letter check and fails length; "1abcd" fails the letter start, "abcd" the 5 to 20 length and
     * "abc de" the pattern. The live watcher does not trim, so " anna5" shows a letter-start error
     * while typing but passes here.
     */
    private fun validateNickname(): Boolean {
        var hasError = false
        // validate nickname first
        val nickname = binding.r.text.toString().trim { it <= ' ' }
        if (nickname.isNotEmpty() && !Character.isLetter(nickname[0])) {
            binding.s.error = getString(R.string.nickname_req_letter_start)
            binding.s.isErrorEnabled = true
            binding.r.requestFocus()
            binding.r.setError(getString(R.string.nickname_req_letter_start), null)
            hasError = true
        } else {
            if (nickname.length < 5 || nickname.length > 20) {
                binding.s.error = getString(R.string.nickname_req_characters_quantity)
                binding.s.isErrorEnabled = true
                binding.r.requestFocus()
                binding.r.setError(getString(R.string.nickname_req_characters_quantity), null)
                hasError = true
            } else {
                val pattern = Pattern.compile(getNicknamePattern())
                val matcher = pattern.matcher(nickname)
                if (!matcher.find()) {
                    binding.s.error = getString(R.string.nickname_req_characters)
                    binding.s.isErrorEnabled = true
                    binding.r.requestFocus()
                    binding.r.setError(getString(R.string.nickname_req_characters), null)
                    hasError = true
                } else {
                    if (nickname.lowercase(Locale.getDefault()).startsWith("u#")) {
                        binding.s.error = getString(R.string.nickname_req_start_characters)
                        binding.s.isErrorEnabled = true
                        binding.r.requestFocus()
                        binding.r.setError(getString(R.string.nickname_req_start_characters), null)
                        hasError = true
                    }
                }
            }
        }
        return !hasError
    }

    private fun uploadProfilePicture(bitmap: Bitmap) {
        // The picture is compressed to WEBP at quality 85 in memory and written to
        // users/profile_picture/<uid>.webp, so each upload replaces the previous one. Success
        // hands the reference to PhotoUploadCallback, which fetches the download URL, and failure
        // only reaches Crashlytics through reportException.
        val storageRef = FirebaseStorage.getInstance().getReference()
        val photoReference = storageRef.child("users/profile_picture/" +
                FirebaseAuth.getInstance().getCurrentUser()?.uid + ".webp")
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.WEBP, 85, baos)
        val data = baos.toByteArray()
        val uploadTask = photoReference.putBytes(data)
        val onUploadSuccessListener: (UploadTask.TaskSnapshot) -> Unit = PhotoUploadCallback(photoReference)
        uploadTask.addOnSuccessListener(onUploadSuccessListener).addOnFailureListener { e ->
            reportException(e)
        }
    }

    private fun showGenderPicker() {
        // The picker gets genders_title and the current genderResId and is shown under the tag
        // show_genders. The lambda passed to i forwards the chosen id to onGenderSelected.
        val genderPicker = I.h()
        genderPicker.l(R.string.genders_title)
        genderPicker.j(genderResId)
        genderPicker.show(supportFragmentManager, "show_genders")
        genderPicker.i { id -> onGenderSelected(this, id) }
    }

    private fun setupViews() {
        // Order matters here. Both text watchers are attached before prefillFromUser and the
        // display-name setText, so prefilled values are checked, and the hint visibility is
        // decided after the prefill.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        setSupportActionBar(binding.e.e)
        // If the newsletter options were disabled
        if (!resources.getBoolean(R.bool.show_newsletter_subscription_option)) {
            binding.q.visibility = View.GONE
        }
        binding.e.f.setOnClickListener { v -> onBackClicked(this, v) }
        binding.e.i.setText(R.string.complete_profile_activity_description)
        binding.e.h.visibility = View.GONE
        binding.e.g.visibility = View.GONE
        // Firstly, we set the nickname validation
        binding.r.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(nickname: Editable) {
            }

            override fun beforeTextChanged(nickname: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Live nickname check with the same rule order as validateNickname, but on untrimmed
            // text and without the u# rule. Each message is reassigned only when it differs from
            // the current one.
            override fun onTextChanged(nickname: CharSequence, start: Int, before: Int, count: Int) {
                if (nickname.isNotEmpty() && !Character.isLetter(nickname[0])) {
                    if (binding.s.error == null || binding.s.error != getString(R.string.nickname_req_letter_start)) {
                        binding.s.error = getString(R.string.nickname_req_letter_start)
                        binding.s.isErrorEnabled = true
                    }
                } else {
                    if (nickname.length < 5 || nickname.length > 20) {
                        if (binding.s.error == null || binding.s.error != getString(R.string.nickname_req_characters_quantity)) {
                            binding.s.error = getString(R.string.nickname_req_characters_quantity)
                            binding.s.isErrorEnabled = true
                        }
                    } else {
                        val pattern = Pattern.compile(getNicknamePattern())
                        val matcher = pattern.matcher(nickname)
                        if (!matcher.find()) {
                            if (binding.s.error == null || binding.s.error != getString(R.string.nickname_req_characters)) {
                                binding.s.error = getString(R.string.nickname_req_characters)
                                binding.s.isErrorEnabled = true
                            }
                        } else {
                            binding.s.isErrorEnabled = false
                            binding.s.error = null
                        }
                    }
                }
            }
        })
        prefillFromUser()
        binding.r.setOnFocusChangeListener { v, hasFocus -> onNicknameFocusChanged(this, v, hasFocus) }
        val show = binding.s.error != null || binding.r.text?.isNotEmpty() == true
        if (show) {
            binding.E.visibility = View.VISIBLE
        }
        // Next, we set the name validation
        binding.k.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(name: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(name: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Live full-name check on the untrimmed text: 2 to 40 characters, then
            // fullNamePattern. When both rules pass the error is cleared.
            override fun afterTextChanged(name: Editable) {
                if (name.length < 2 || name.length > 40) {
                    if (binding.l.error == null || binding.l.error != getString(R.string.fullname_req_characters_quantity)) {
                        binding.l.error = getString(R.string.fullname_req_characters_quantity)
                        binding.l.isErrorEnabled = true
                    }
                } else {
                    val pattern = Pattern.compile(getFullNamePattern())
                    val matcher = pattern.matcher(name)
                    if (name.isNotEmpty() && !matcher.find()) {
                        if (binding.l.error == null || binding.l.error != getString(R.string.fullname_req_characters)) {
                            binding.l.error = getString(R.string.fullname_req_characters)
                            binding.l.isErrorEnabled = true
                        }
                    } else {
                        binding.l.isErrorEnabled = false
                        binding.l.error = null
                    }
                }
            }
        })
        binding.k.setOnFocusChangeListener { v, hasFocus -> onFullNameFocusChanged(this, v, hasFocus) }
        binding.v.setOnClickListener { v -> onAvatarClicked(this, v) }
        binding.A.setOnClickListener { v -> onNewsletterToggled(this, v) }
        // Continue stops at the first unmet step: an invalid nickname or full name, where the
        // validators set the errors; gender none, which opens the picker through binding.n; no
        // birthday, which opens the date dialog and shows a toast; or isMinor, which adds no new
        // message.
        binding.y.setOnClickListener { v ->
            if (!validateNickname()) return@setOnClickListener
            if (!validateFullName()) return@setOnClickListener
            if (gender == "none") {
                binding.n.performClick()
                return@setOnClickListener
            } // check that the user has introduced birthdate
            if (birthdayMillis == -1.0) {
                binding.g.performClick()
                Toast.makeText(this, R.string.birthday_req, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isMinor) return@setOnClickListener
            // Show a progress spinner while the nickname is checked
            binding.x.visibility = View.VISIBLE
            // Check whether the nickname is already taken
            val nicknamesReference = l0.h0().document("nicknames/" + binding.r.text
                .toString().trim { it <= ' ' }.lowercase(Locale.ROOT))
            // The document id is the trimmed nickname lowercased with Locale.ROOT, so Anna_5 and
            // anna_5 share nicknames/anna_5. NicknameCheckListener hides binding.x again on every
            // outcome except an available nickname, which the later listeners handle.
            nicknamesReference.get().addOnCompleteListener(NicknameCheckListener(this))
        }
        binding.z.setOnClickListener { v -> onCloseClicked(this, v) } // set photo from the Firebase user
        binding.u.setImageURI(FirebaseAuth.getInstance().getCurrentUser()?.photoUrl)
        binding.u.setOnClickListener { v -> onPhotoClicked(this, v) }
        // set displayName from the Firebase user
        binding.k.setText(FirebaseAuth.getInstance().getCurrentUser()?.displayName)
        // binding.C is shown when the auth display name filled binding.k or produced an error on
        // binding.l.
        if (binding.l.error != null || binding.k.text?.isNotEmpty() == true) {
            binding.C.visibility = View.VISIBLE
        }

        binding.n.setOnClickListener { v -> onGenderClicked(this, v) }

        binding.g.setOnClickListener { v -> onBirthdayClicked(this, v) }
    }
}
