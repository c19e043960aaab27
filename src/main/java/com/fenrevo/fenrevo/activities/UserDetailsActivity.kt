/*
 * Lets a signed-in user view and edit their profile (nickname, display name, contact email,
 * password, picture and newsletter flag) and sign out or delete the account. onCreate finishes at
 * once when Firebase has no current user; otherwise setupViews fills the fields from the
 * UalabeeUser singleton and then overwrites them from the users/<uid> Firestore document. Each
 * text and newsletter edit is written back into that document with SetOptions.merge(), so fields
 * not named in the write are kept. The picture flow passes through permission requests and
 * activity results: onPhotoClick, onRequestPermissionsResult and onActivityResult pass a URI to
 * the crop screen, and the resulting bitmap is compressed and uploaded to Firebase Storage.
 * Display-name edits are debounced through saveHandler, and sign-out and deletion run
 * asynchronously and finish the activity with result code 1 once they succeed.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.Y
import com.microsoft.clarity.Q4.s0
import com.microsoft.clarity.Q4.t0
import com.microsoft.clarity.Q4.z0
import com.microsoft.clarity.V4.Z
import com.microsoft.clarity.c5.a0
import com.microsoft.clarity.d5.L
import com.microsoft.clarity.d5.l0
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.treep.app.R

/**
 * All screen state lives in this instance: the fields below carry values between the clicks, the
 * permission callbacks and the activity results that make up each flow.
 */
class UserDetailsActivity : b() {
    /**
     * Assigned first thing in onCreate; every other method reads views through it, so none may run
     * before onCreate.
     */
    lateinit var binding: Y
    /**
     * Assigned only when the nickname dialog opens. validateNickname, and so checkNickname and
     * both nickname listener classes, read it, so calling them before that dialog has been shown
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dialogBinding: t0
    /**
     * Time in milliseconds of the last display-name edit, set by DisplayNameTextWatcher and
     * compared in saveDisplayName.
     */
    var lastTapTime = 0L
    /**
     * Holds the picked image URI while the storage permission request is pending;
     * onRequestPermissionsResult reads it back under request code 201 and only crops when it is
     * not null.
     */
    var pendingImageUri: Uri? = null
    /**
     * Set to true when the delete confirmation opens and reset to false after a successful
     * sign-out or deletion.
     */
    var deletingAccount = false
    /**
     * Created in setupViews before the Firestore read. DisplayNameTextWatcher returns early while
     * this is null, so no debounced save can be posted before it exists.
     */
    var displayNameSaver: Runnable? = null
    /**
     * Debounce delay in milliseconds; saveDisplayName subtracts 500 from it for its own check.
     */
    var lastTapInterval = 1000L
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it; field
     * initialisers run on the main thread for an activity, so the saved runnable runs there and
     * may touch views.
     */
    var saveHandler = Handler()
    /**
     * These three getters only return the fields above under other names.
     */
    val handler get() = saveHandler
    val inputFinishChecker get() = displayNameSaver
    val clickIntervalMs get() = lastTapInterval
    /**
     * Read from the "extra-ciudad-id" extra and may be null when the caller omits it; it is sent
     * only with the newsletter analytics event.
     */
    private var cityId: String? = null
    /**
     * Kept as a field so saveEmail, which runs from a click inside the dialog, can dismiss it;
     * each showEmailDialog call replaces it with a new dialog.
     */
    private var emailDialog: Dialog? = null
    /**
     * Assigned in showProfileOptions. showDeleteAccountDialog dismisses it, which works only
     * because the delete action is reachable only from inside that sheet.
     */
    private lateinit var profileDetailsBottomDialogFragment: Z
    private lateinit var preferences: SharedPreferences
    var sendingEmail = -1.0
    /**
     * After the length check in isValidDisplayName, the whole name must consist of ASCII letters,
     * the listed accented letters, spaces and the characters , . ' - because of the ^ and $
     * anchors.
     */
    var displayNameRegEx =
        "^[a-zA-Z\u00e0\u00e1\u00e2\u00e4\u00e3\u00e5\u0105\u010d\u0107\u0119\u00e8\u00e9\u00ea\u00eb\u0117\u012f\u00ec\u00ed\u00ee\u00ef\u0142\u0144\u00f2\u00f3\u00f4\u00f6\u00f5\u00f8\u00f9\u00fa\u00fb\u00fc\u0173\u016b\u00ff\u00fd\u017c\u017a\u00f1\u00e7\u010d\u0161\u017e\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u0104\u0106\u010c\u0116\u0118\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u012e\u0141\u0143\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8\u00d9\u00da\u00db\u00dc\u0172\u016a\u0178\u00dd\u017b\u0179\u00d1\u00df\u00c7\u0152\u00c6\u010c\u0160\u017d\u2202\u00f0 ,.'-]+\$"
    private val logTag = "CompleteProfile"

    /**
     * No user means nothing to show or edit, so the activity closes without calling setupViews;
     * every later Firebase call assumes this check has passed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Y.c(layoutInflater)
        setContentView(binding.root)
        // Keeps the keyboard closed when the screen opens, even though editable fields are on it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cityId = intent.getStringExtra("extra-ciudad-id")
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (FirebaseAuth.getInstance().currentUser != null) {
            setupViews()
        } else {
            finish()
        }
    }

    /**
     * Routes the toolbar's home button through the back dispatcher, so it behaves exactly like the
     * system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Wires every control, then starts one Firestore read whose result replaces the cached values.
     * Listener order matters here: the display-name watcher is attached only after that read has
     * set the text, so filling the field from the server does not trigger a save.
     */
    private fun setupViews() {
        setSupportActionBar(binding.e.e)
        binding.e.h.visibility = View.GONE
        binding.e.g.visibility = View.VISIBLE
        binding.e.i.setText(R.string.profile_edit)

        // The newsletter row is hidden per build by a resource flag; the toggle's listener is
        // still attached below.
        if (resources.getBoolean(R.bool.show_newsletter_subscription_option) == false) {
            binding.m.visibility = View.GONE
        }
        binding.v.setOnClickListener { v: View -> showSignOutDialog(v) }
        // The delete action is wrapped so it can be handed to the options sheet; it runs only when
        // the user picks it there.
        val deleteAccountClickListener =
            l0.E { this.showDeleteAccountDialog() }
        binding.e.g.setOnClickListener { v: View ->
            this.showProfileOptions(
                deleteAccountClickListener,
                v
            )
        }
        findViewById<ImageView>(R.id.button_back).setOnClickListener { v: View? -> this.onBackClick(v) }

        val currentUser = FirebaseAuth.getInstance().getCurrentUser()
        // The verify-email row shows only for a user whose email Firebase reports as unverified.
        binding.x.visibility =
            if (currentUser != null && !currentUser.isEmailVerified) View.VISIBLE else View.GONE
        binding.x.setOnClickListener { v: View? -> this.onVerifyEmailClick(v) }
        val user = FirebaseAuth.getInstance().getCurrentUser()
        if (user != null) {
            // One account can have several sign-in providers. The change-password row appears for
            // an email/password provider and the phone row for a phone provider; a user with
            // neither sees neither.
            for (profile in user.getProviderData()) {
                if ((profile.getProviderId() == "password")) {
                    binding.f.setVisibility(View.VISIBLE)
                }
                if ((profile.getProviderId() == "phone")) {
                    binding.q.setVisibility(View.VISIBLE)
                }
                binding.p.setText(user.getPhoneNumber())
            }
        }
        binding.f.setOnClickListener { v: View? -> this.changePassword(v) }
        // The floating button only forwards to the picture view's click, so both start the same
        // photo flow.
        findViewById<FloatingActionButton>(R.id.profile_picture_fab).setOnClickListener(View.OnClickListener { v: View ->
            this.onPhotoFabClick(
                v
            )
        })

        binding.r.setImageURI(FirebaseAuth.getInstance().getCurrentUser()?.photoUrl)
        binding.r.setOnClickListener { v: View -> onPhotoClick(v) }
        binding.o.setText(UalabeeUser.getInstance().getNickname())
        binding.j_3.setText(UalabeeUser.getInstance().getDisplayName())
        binding.g.setOnClickListener { v: View -> onEmailClick(v) }
        // Only a nickname that still starts with "u#" can be changed here; validateNickname
        // refuses names with that prefix, so once a chosen nickname is saved the edit row is not
        // shown on later visits.
        val nickname = UalabeeUser.getInstance().getNickname()
        if (nickname != null && nickname.startsWith("u#")) {
            binding.i.setOnClickListener { v: View ->
                val dialog = Dialog(this@UserDetailsActivity)
                dialogBinding = t0.c(
                    LayoutInflater.from(this@UserDetailsActivity)
                )
                dialog.setContentView(dialogBinding.root)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
                dialogBinding.f.visibility = View.VISIBLE
                dialogBinding.h.setInputType(InputType.TYPE_CLASS_TEXT)
                // The nickname dialog uses the change-password button id and only changes its
                // label.
                val changeNicknameButton = dialog.findViewById<MaterialButton>(R.id.change_pwd_button)
                changeNicknameButton.setText(R.string.change_nickname)
                dialogBinding.h.addTextChangedListener(NicknameTextWatcher(this@UserDetailsActivity))
                changeNicknameButton.setOnClickListener(
                    NicknameClickListener(this@UserDetailsActivity, dialog)
                )
            }
            binding.i.setVisibility(View.VISIBLE)
        }
        // The Firebase Auth email wins over the cached UalabeeUser email; if both are null the
        // field keeps its layout text. The Firestore read below may still replace it.
        if (FirebaseAuth.getInstance().getCurrentUser()?.email != null) {
            binding.g.setText(FirebaseAuth.getInstance().getCurrentUser()?.email)
        } else if (UalabeeUser.getInstance().getEmail() != null) {
            binding.g.setText(UalabeeUser.getInstance().getEmail())
        }
        binding.w.setChecked(UalabeeUser.getInstance().isNewsletterSubscribed())
        // Must be set before the read completes, because the watcher attached there does nothing
        // while this is null.
        displayNameSaver = Runnable { this.saveDisplayName() }
        l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()?.uid)
            .get().addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                override fun onComplete(task: Task<DocumentSnapshot>) {
                    // On success the stored nickname, email and newsletter flag replace what was
                    // shown. If the read fails, the watcher is never attached, so display-name
                    // edits made during this visit are not saved.
                    if (task.isSuccessful()) {
                        val doc = task.getResult()
                        binding.o.setText(doc.getString("nickname"))

                        if (doc.contains("email") == true) {
                            binding.g.setText(doc.getString("email"))
                        }

                        // The server name is shown when the document has one, or when there is no
                        // local name (then the field is set to whatever getString returns,
                        // possibly null). Only when the document lacks the field and a local name
                        // exists is the local name written to the document and shown.
                        if (doc.contains("display_name") == true || UalabeeUser.getInstance()
                                .getDisplayName() == null
                        ) {
                            binding.j_3.setText(doc.getString("display_name"))
                        } else {
                            val data: MutableMap<String?, Any?> =
                                HashMap<String?, Any?>()
                            data.put("display_name", UalabeeUser.getInstance().getDisplayName())
                            l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()!!.uid)
                                .set(data, SetOptions.merge())
                            binding.j_3.setText(UalabeeUser.getInstance().getDisplayName())
                        }

                        binding.j_3.addTextChangedListener(DisplayNameTextWatcher(this@UserDetailsActivity))

                        if (doc.contains("newsletter_subscribed") == true) {
                            binding.w.setChecked(
                                doc.getBoolean("newsletter_subscribed") == true
                            )
                        }
                    } else {
                        // if the task is not successful
                        Log.e("UserDetailsActivity", task.getException().toString(), task.getException())
                        FirebaseCrashlytics.getInstance().log(
                            "E/"
                                    + javaClass.name + "UserDetailsActivity" + "." + "onComplete" + ":" + "Route" + ": " + l0.k0()
                        )
                        val exception = task.getException()
                        if (exception != null) {
                            FirebaseCrashlytics.getInstance()
                                .recordException(exception)
                        }
                    }
                }
            })
        binding.w.setOnClickListener(View.OnClickListener { v: View ->
            this.onNewsletterToggle(
                v
            )
        })
    }

    private fun onEmailClick(v: View) {
        this.showEmailDialog()
    }

    /**
     * Opens a new dialog prefilled with the trimmed email currently shown; the save button
     * validates and writes it.
     */
    fun showEmailDialog() {
        emailDialog = Dialog(this)
        val dialogBinding = s0.c(LayoutInflater.from(this))
        emailDialog?.setContentView(dialogBinding.root)
        dialogBinding.f.setText(binding.g.text.toString().trim())
        emailDialog?.setCancelable(true)
        emailDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogBinding.e.setOnClickListener { v: View -> this.saveEmail(dialogBinding, v) }
        emailDialog?.show()
    }

    /**
     * Only the users/<uid> document and the shown text change. The UserProfileChangeRequest is
     * built with no fields, so the Firebase sign-in email stays as it was. An invalid address
     * leaves the dialog open and shows a toast.
     */
    private fun saveEmail(dialogBinding: s0, v: View) {
        val userNewEmail = dialogBinding.f.text.toString().trim { it <= ' ' }
        if ((isValidEmail(userNewEmail))) {
            val data: MutableMap<String?, Any?> = HashMap<String?, Any?>()
            data.put("email", userNewEmail)
            l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()?.uid)
                .set(data, SetOptions.merge())
            binding.g.setText(userNewEmail)
            val profileUpdate = UserProfileChangeRequest.Builder()
            FirebaseAuth.getInstance().getCurrentUser()?.updateProfile(profileUpdate.build())
            emailDialog?.dismiss()
            Toast.makeText(this@UserDetailsActivity, R.string.email_updated, Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(
                this@UserDetailsActivity,
                R.string.email_format_incorrect,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * When CropImage.j(this) is true, the camera permission is requested under code 2011 and
     * onRequestPermissionsResult continues the flow; otherwise the picker intent starts at once
     * and its result arrives under USER_PICTURE.
     */
    private fun onPhotoClick(v: View) {
        if (CropImage.j(this)) {
            requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), 2011)
        } else {
            startActivityForResult(
                l0.n0(this, "tmp_profile_pic.webp"),
                USER_PICTURE
            )
        }
    }

    /**
     * Runs from saveHandler once typing pauses. A valid trimmed name is merged into the
     * users/<uid> document and also set as the Firebase Auth display name; an invalid one is
     * neither saved nor reported.
     */
    private fun saveDisplayName() {
        val timestamp = System.currentTimeMillis()
        // Only save once typing has paused for roughly the tap interval
        if (timestamp > lastTapTime + lastTapInterval - 500) {
            val displayName = binding.j_3.getText().toString().trim { it <= ' ' }
            if (isValidDisplayName(displayName)) {
                val data: MutableMap<String?, Any?> =
                    HashMap<String?, Any?>()
                data.put(
                    "display_name",
                    binding.j_3.getText().toString().trim { it <= ' ' })
                l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()?.uid)
                    .set(data, SetOptions.merge())
                val profileUpdate = UserProfileChangeRequest.Builder()
                profileUpdate.setDisplayName(
                    binding.j_3.getText().toString().trim { it <= ' ' })
                FirebaseAuth.getInstance().getCurrentUser()?.updateProfile(profileUpdate.build())
            }
        }
    }

    /**
     * The first of two confirmations. It closes the options sheet that launched it, then a yes
     * opens a second warning dialog and a no only dismisses.
     */
    private fun showDeleteAccountDialog() {
        this.deletingAccount = true
        profileDetailsBottomDialogFragment.dismiss()
        val dialog = Dialog(this)
        val dialogBinding = z0.c(LayoutInflater.from(this))
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The confirmation text takes the app name as its format argument.
        dialogBinding.f.text = getString(R.string.delete_account_confirmation, getString(R.string.app_name))
        dialogBinding.g.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_delete_forever_24px))
        val noButton = dialog.findViewById<Button>(R.id.no_button)
        val yesButton = dialog.findViewById<Button>(R.id.yes_button)
        noButton.setOnClickListener { v: View? -> dialog.dismiss() }
        yesButton.setOnClickListener { v: View -> this.showDeleteAccountWarning(dialog, v) }
        dialog.show()
    }

    /**
     * Reuses the same layout as the first dialog with different texts; only its yes button reaches
     * onDeleteAccountConfirm, so deletion always takes two confirmations.
     */
    private fun showDeleteAccountWarning(dialog: Dialog, v: View) {
        dialog.dismiss()
        val secondDialog = Dialog(this)
        val dialogBinding = z0.c(LayoutInflater.from(this))
        secondDialog.setContentView(dialogBinding.root)
        secondDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogBinding.g.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_delete_forever_24px))
        dialogBinding.f.text = getString(R.string.delete_account_warning)
        dialogBinding.h.setOnClickListener { warningView: View -> this.onWarningCancel(secondDialog) }
        dialogBinding.i.text = getString(R.string.delete_account_warning_yes_button_text)
        dialogBinding.h.text = getString(R.string.cancel)
        dialogBinding.i.setOnClickListener { yesButtonView: View -> this.onDeleteAccountConfirm(secondDialog, yesButtonView) }
        secondDialog.show()
    }

    /**
     * A simple yes/no dialog; only yes starts signOut2.
     */
    private fun showSignOutDialog(v: View) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sign_out)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val noButton = dialog.findViewById<Button>(R.id.no_button)
        val yesButton = dialog.findViewById<Button>(R.id.yes_button)
        noButton.setOnClickListener { v: View? -> this.onSignOutCancel(dialog) }
        yesButton.setOnClickListener { v: View? -> this.onSignOutConfirm(dialog) }
        dialog.show()
    }

    /**
     * The dialog closes right away, but the activity waits for onSignOutComplete before finishing.
     */
    private fun onSignOutConfirm(dialog: Dialog) {
        Toast.makeText(this, R.string.closing_session, Toast.LENGTH_SHORT).show()
        signOut2(this).addOnCompleteListener(OnCompleteListener { task: Task<Boolean> ->
            this.onSignOutComplete(
                task
            )
        })
        dialog.dismiss()
    }

    /**
     * Result code 1 tells the caller the session ended; the activity finishes only when the
     * sign-out task succeeded.
     */
    private fun onSignOutComplete(task: Task<Boolean>) {
        if (task.isSuccessful()) {
            Toast.makeText(this, R.string.session_closed, Toast.LENGTH_SHORT).show()
            deletingAccount = false
            setResult(1, Intent())
            finish()
        }
    }

    private fun onSignOutCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    /**
     * Shows the progress view while deleteAccount runs on the IO dispatcher. Both the progress
     * view and the outcome are handled when the job completes, and the analytics event below is
     * logged right away, before deletion is known to have worked.
     */
    fun onDeleteAccountConfirm(secondDialog: Dialog, v: View?) {
        binding.u.setVisibility(View.VISIBLE)
        // Written inside the coroutine and read only in the completion handler, which runs after
        // the coroutine body has finished; if no user is signed in it stays false.
        var accountDeleted = false
        GlobalScope.launch {
            val userId = FirebaseAuth.getInstance().getCurrentUser()?.uid
            if (userId != null) {
                accountDeleted = deleteAccount(userId)
            }
        }.invokeOnCompletion { cause: Throwable? ->
            // The job may complete off the main thread
            runOnUiThread {
                binding.u.setVisibility(View.GONE)
                if (accountDeleted) {
                    deletingAccount = false
                    // The account is already removed on the server; signing out clears the local
                    // Firebase session before the caller gets result 1.
                    FirebaseAuth.getInstance().signOut()
                    setResult(1, Intent())
                    finish()
                }
            }
        }
        // Location is added only when known. The city id comes from CityData, and a missing config
        // gives the string "null" through toString.
        val defaultParams = Bundle()
        defaultParams.putString("user_id", UalabeeUser.getInstance().getUserId())
        defaultParams.putString("os", "android")
        if (UalabeeUser.getInstance().getLocation() != null) {
            defaultParams.putDouble(
                "lat",
                UalabeeUser.getInstance().getLocation().getLatitude()
            )
            defaultParams.putDouble(
                "lng",
                UalabeeUser.getInstance().getLocation().getLongitude()
            )
        }
        defaultParams.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().getBirthdayTimestamp()
        )
        defaultParams.putString("user_gender", UalabeeUser.getInstance().getGender())
        defaultParams.putString("city_id", CityData.getInstance().config?.cityId.toString())
        l0.O0(
            this,
            "delete_account",
            defaultParams
        )
        secondDialog.dismiss()
    }

    private fun onWarningCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    private fun showProfileOptions(
        deleteAccountClickListener: l0.E,
        v: View?
    ) {
        // A new sheet is created on each open and stored, so showDeleteAccountDialog dismisses the
        // sheet that is currently showing.
        profileDetailsBottomDialogFragment = Z.a()
        profileDetailsBottomDialogFragment.f(deleteAccountClickListener)
        profileDetailsBottomDialogFragment.show(supportFragmentManager, "ProfileDetailsOptionsSheetFragment")
    }

    fun checkNickname() = validateNickname()

    /**
     * Shows the first rule the trimmed nickname breaks in the dialog's error text and returns
     * false; it returns true without hiding that text, which the text watcher does.
     */
    private fun validateNickname(): Boolean {
        val nickname = dialogBinding.h.getText().toString().trim { it <= ' ' }
        // Length 5 to 20 counts characters after trimming, so "  abcd " (4 characters) fails here.
        if (nickname.length < 5 || nickname.length > 20) {
            dialogBinding.g.setText(R.string.nickname_req_characters_quantity)
            dialogBinding.g.visibility = View.VISIBLE
            return false
        }

        if (!nickname[0].isLetter()) {
            dialogBinding.g.setText(R.string.nickname_req_letter_start)
            dialogBinding.g.visibility = View.VISIBLE
            return false
        }

        // Because of the anchors, the whole name may hold only ASCII letters, digits, underscore,
        // dot and hyphen; "abc de" fails on the space.
        val p = Pattern.compile("^[a-zA-Z0-9_.-]*$")
        val m = p.matcher(nickname)
        if (!m.find()) {
            dialogBinding.g.setText(R.string.nickname_req_characters)
            dialogBinding.g.visibility = View.VISIBLE
            return false
        }

        // Names that start with "u#" in any case are refused, so a user cannot pick a name of the
        // form that makes this edit row visible.
        if (nickname.lowercase(Locale.getDefault()).startsWith("u#")) {
            dialogBinding.g.setText(R.string.nickname_req_start_characters)
            dialogBinding.g.visibility = View.VISIBLE
            return false
        }
        return true
    }

    /**
     * Re-asks for the storage permission under code 201, the branch that resumes cropping
     * pendingImageUri.
     */
    private fun onCameraRetryClick(v: View) {
        requestPermissions(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
    }

    /**
     * Verification is offered through a confirm dialog; the positive button sends the email and
     * the negative one only dismisses.
     */
    private fun onVerifyEmailClick(v: View?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.email_not_verified_message)

        builder.setPositiveButton(R.string.verify) { dialog: DialogInterface, which: Int -> this.sendVerificationEmail(dialog, which) }
        builder.setNegativeButton(
            R.string.cancel,
            DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                this.onVerifyCancel(
                    dialog,
                    which
                )
            })
        builder.create().show()
    }

    /**
     * The dialog stays open until onVerificationComplete reports the outcome and dismisses it.
     */
    private fun sendVerificationEmail(dialog: DialogInterface, which: Int) {
        a0.b()
            .addOnCompleteListener { task ->
                this.onVerificationComplete(
                    dialog,
                    task
                )
            }
    }

    private fun onVerifyCancel(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Builds the password dialog. An empty field does nothing; otherwise the input, button and
     * cancel are locked until PasswordChangeListener gets the result.
     */
    private fun changePassword(v: View?) {
        val builder = AlertDialog.Builder(this)
        builder.setView(View.inflate(this, R.layout.dialog_change_password, null))
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        val newPwdInput = dialog.findViewById<EditText>(R.id.new_password)
        val changePwdButton = dialog.findViewById<MaterialButton>(R.id.change_pwd_button)
        changePwdButton.setOnClickListener { v: View? ->
            if (newPwdInput.getText().toString().length > 0) {
                FirebaseAuth.getInstance().getCurrentUser()?.updatePassword(newPwdInput.getText().toString())
                    ?.addOnCompleteListener(
                        PasswordChangeListener(
                            this@UserDetailsActivity,
                            dialog,
                            newPwdInput,
                            changePwdButton
                        )
                    )
                newPwdInput.setEnabled(false)
                dialog.setCancelable(false)
                changePwdButton.setEnabled(false)
            }
        }
    }

    /**
     * Forwards to the picture view's click, so the button and the picture start the same flow
     * through onPhotoClick.
     */
    private fun onPhotoFabClick(v: View) {
        binding.r.performClick()
    }

    /**
     * The switch state has already flipped when the click arrives, so isChecked is the new value;
     * it is merged into the document and sent in the analytics event.
     */
    private fun onNewsletterToggle(v: View) {
        val data: MutableMap<String?, Any?> =
            HashMap<String?, Any?>()
        data.put("newsletter_subscribed", binding.w.isChecked)

        l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()?.uid)
            .set(data, SetOptions.merge())

        val defaultParams = Bundle()
        defaultParams.putString("user_id", UalabeeUser.getInstance().getUserId())
        defaultParams.putString("os", "android")
        if (UalabeeUser.getInstance().getLocation() != null) {
            defaultParams.putDouble(
                "lat",
                UalabeeUser.getInstance().getLocation().getLatitude()
            )
            defaultParams.putDouble(
                "lng",
                UalabeeUser.getInstance().getLocation().getLongitude()
            )
        }
        defaultParams.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().getBirthdayTimestamp()
        )
        defaultParams.putString("user_gender", UalabeeUser.getInstance().getGender())
        defaultParams.putBoolean("subscribed", binding.w.isChecked)
        // Unlike the sign-out and delete events, this uses the city id from the launch intent and
        // may be null.
        defaultParams.putString("city_id", cityId)
        l0.O0(
            this,
            "newsletter_subscription_toggle",
            defaultParams
        )
    }

    private fun onBackClick(v: View?) {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 2011 asks again for the current permission state instead of reading grantResults;
        // when it is still denied the snackbar's action requests the camera again, and when
        // granted the picker starts just as in onPhotoClick.
        if (requestCode == 2011) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                val snack = l0.U0(
                    findViewById(R.id.main_layout),
                    R.string.feature_needs_permission,
                    Snackbar.LENGTH_LONG
                )
                snack.setAction(R.string.grant) { view: View -> this.onCameraPermissionClick(view) }
                snack.show()
            } else {
                startActivityForResult(
                    l0.n0(
                        this,
                        "tmp_profile_pic.webp"
                    ), USER_PICTURE
                )
            }
        } else if (requestCode == 201) {
            // Code 201 resumes cropping only when a URI was saved and the first result is a grant;
            // an empty grantResults, as after a cancelled request, counts as denied.
            val imageUri = pendingImageUri
            if ((imageUri != null) &&
                grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // Start crop since permission is granted
                startImageCrop(imageUri)
            } else {
                val snack = l0.U0(
                    findViewById(R.id.main_layout),
                    R.string.feature_needs_permission,
                    Snackbar.LENGTH_LONG
                )
                snack.setAction(R.string.grant) { view: View -> this.onCameraRetryClick(view) }
                snack.show()
            }
        }
    }

    /**
     * Starts the crop screen with no extra options, unlike the oval, 1:1, fixed-size crops started
     * in onActivityResult.
     */
    private fun startImageCrop(activityResultUri: Uri?) {
        CropImage.a(activityResultUri).i(this)
    }

    private fun onCameraPermissionClick(view: View?) {
        requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), 2011)
    }

    /**
     * Three independent checks, not an else-if chain. A picked image (code 200) needs cropping,
     * the crop result (code 203) is uploaded and shown, and a USER_PICTURE result is turned into a
     * URI and sent to the crop screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When CropImage.k reports the URI needs the storage permission, the URI is parked in
        // pendingImageUri and the crop resumes from onRequestPermissionsResult.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            val imageUri: Uri? = CropImage.h(this, data)
            if (CropImage.k(this, imageUri)) {
                // The picked image needs the storage permission before it can be cropped
                pendingImageUri = imageUri
                requestPermissions(
                    arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    201
                )
            } else {
                // no permissions required or already granted, can start crop image activity
                CropImage.a(imageUri)
                    .f(CropImageView.d.ON).d(CropImageView.c.OVAL).c(1, 1).e(true)
                    .g(
                        l0.I(200.0f, this).toInt(),
                        l0.I(200.0f, this).toInt()
                    ).i(this)
            }
        }
        // On success the bitmap is read from the URI in the result, uploaded, and shown after
        // passing through CropImage.n. An IOException while reading only prints the stack trace,
        // so nothing is uploaded or shown.
        if (requestCode == 203) {
            val result = CropImage.b(data)
            if (resultCode == RESULT_OK) {
                val resultUri = result.g()
                try {
                    val bmp = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
                    uploadProfilePicture(bmp!!)
                    binding.r.setImageBitmap(CropImage.n(bmp))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else if (resultCode == 204) {
                val error = result.c()
                Log.e(logTag, "onActivityResult: $error")
            }
        }
        // A returned data URI is used as is. Without one, the bitmap is read via L.b from l0.p,
        // uploaded at once when not null, written to a new timestamped file, and that file's URI
        // is passed to the crop screen.
        if (requestCode == USER_PICTURE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.uploading_photo, Toast.LENGTH_LONG).show()
                var uri: Uri? = null
                if ((data != null) && data.data != null) {
                    uri = data.data
                } else {
                    val bitmapFromImageFilePath =
                        L.b(
                            this,
                            l0.p
                        )
                    // The time-based name gives each capture its own file in the app's external
                    // pictures directory.
                    val file = File(
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        System.currentTimeMillis().toString() + "_original_tmp_profile_pic.webp"
                    )
                    if (bitmapFromImageFilePath != null) {
                        // The crop result under code 203 uploads again to the same
                        // users/profile_picture/<uid>.webp path, so the cropped picture replaces
                        // this one.
                        uploadProfilePicture(bitmapFromImageFilePath)
                    }
                    l0.H(file, bitmapFromImageFilePath)
                    // From Android Q on, the file goes out as a content URI. The authority must
                    // match a FileProvider declared for the app, or getUriForFile throws
                    // IllegalArgumentException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        uri = FileProvider.getUriForFile(
                            this,
                            packageName + "." + packageName + ".provider",
                            file
                        )
                    } else {
                        uri = Uri.fromFile(file)
                    }
                }
                CropImage.a(uri)
                    .f(CropImageView.d.ON).d(CropImageView.c.OVAL).c(1, 1).e(true)
                    .g(
                        l0.I(200.0f, this).toInt(),
                        l0.I(200.0f, this).toInt()
                    ).i(this)
            }
        }
    }

    /**
     * The bitmap is compressed to WEBP at quality 85 in memory and written to one fixed path per
     * user, so each upload replaces the previous picture. Success does nothing further; failures
     * go to Crashlytics only, and the user is not told.
     */
    private fun uploadProfilePicture(bitmap: Bitmap) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReference()
        val fileRef =
            storageRef.child("users/profile_picture/" + FirebaseAuth.getInstance().getCurrentUser()?.uid + ".webp")
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.WEBP, 85, baos)
        val data = baos.toByteArray()
        val uploadTask = fileRef.putBytes(data)
        uploadTask.addOnSuccessListener(
            OnSuccessListener { taskSnapshot: UploadTask.TaskSnapshot? -> })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            })
    }

    /**
     * A failure is logged locally, as a breadcrumb and as a recorded exception. The user sees a
     * generic error toast unless the exception message is exactly
     * "current-user-is-null-or-email-is-verified". In every case the dialog is dismissed.
     */
    private fun onVerificationComplete(dialog: DialogInterface, task: Task<*>) {
        if (task.isSuccessful()) {
            Toast.makeText(this, R.string.verification_email_sent, Toast.LENGTH_SHORT)
                .show()
        } else {
            Log.e("UserDetailsActivity", task.getException().toString(), task.getException())
            FirebaseCrashlytics.getInstance().log(
                "E/"
                        + this@UserDetailsActivity.javaClass.name + "UserDetailsActivity" + "." + "onComplete" + ":" + "Route" + ": " + l0.k0()
            )
            val exception = task.getException()
            if (exception != null) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
            if (!("current-user-is-null-or-email-is-verified" == task.getException()?.message)) {
                Toast.makeText(this, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
            }
        }
        dialog.dismiss()
    }

    /**
     * Two to forty characters, and every character must be allowed by displayNameRegEx. "A" fails
     * on length, and "Ana 2" fails because digits are not in the set.
     */
    fun isValidDisplayName(displayName: String): Boolean {
        if (displayName.length < 2 || displayName.length > 40) {
            return false
        }

        val p = Pattern.compile(displayNameRegEx)
        val m = p.matcher(displayName)
        return (m.find())
    }

    // Checks the typed nickname and hides the error once it is valid
    private class NicknameTextWatcher(private val activity: UserDetailsActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            if (activity.validateNickname()) {
                activity.dialogBinding.g.visibility = View.GONE
            }
        }
    }

    // Stores a valid nickname and closes the dialog
    private class NicknameSaveClick(
        private val activity: UserDetailsActivity,
        private val dialog: Dialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            if (activity.validateNickname()) {
                val nickname = activity.dialogBinding.h.getText().toString().trim { it <= ' ' }
                val data: MutableMap<String?, Any?> = HashMap<String?, Any?>()
                data.put("nickname", nickname)
                l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser()?.uid)
                    .set(data, SetOptions.merge())
                activity.binding.o.setText(nickname)
                dialog.dismiss()
            }
        }
    }

    // Postpones saving the display name until typing pauses
    private class DisplayNameTextWatcher(private val activity: UserDetailsActivity) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // Returns without posting when no saver has been created yet.
            val saver = activity.displayNameSaver ?: return
            activity.lastTapTime = System.currentTimeMillis()
            activity.saveHandler.removeCallbacks(saver)
            activity.saveHandler.postDelayed(saver, activity.lastTapInterval)
        }
    }

    // Closes the dialog on success, otherwise lets the user try again
    private class PasswordChangeListener(
        private val activity: UserDetailsActivity,
        private val dialog: Dialog,
        private val newPwdInput: EditText,
        private val changePwdButton: MaterialButton
    ) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful()) {
                dialog.dismiss()
            } else {
                val exception = task.getException()
                if (exception != null) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
                Toast.makeText(activity, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
                newPwdInput.setEnabled(true)
                dialog.setCancelable(true)
                changePwdButton.setEnabled(true)
            }
        }
    }

    companion object {
        /**
         * Request code for the picture picker; onPhotoClick and the code 2011 path start it, and
         * onActivityResult matches it.
         */
        val USER_PICTURE = 1

        fun getRequestCode() = USER_PICTURE

        // Runs QueryUserByKey's request off the main thread
        suspend fun queryByKey(key: String?) = withContext(Dispatchers.IO) { queryUserByKey(key) }

        // Removes the signed-in account off the main thread; true once it is gone
        suspend fun deleteAccount(userId: String): Boolean = withContext(Dispatchers.IO) {
            try {
                val user = FirebaseAuth.getInstance().getCurrentUser()
                if (user != null && user.uid == userId) {
                    Tasks.await(user.delete())
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                Log.e("UserDetailsActivity", e.message, e)
                FirebaseCrashlytics.getInstance().recordException(e)
                false
            }
        }

        fun isValidEmail(target: CharSequence?): Boolean {
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * Clears the favourite routes, then waits for l0.r1 before signing out of Firebase and
         * clearing the cached user, preferences and local mission data. The returned task is
         * completed from inside that callback, so callers see it finish only after the Firebase
         * sign-out.
         */
        fun signOut2(context: Context): Task<Boolean> {
            var taskCompletionSource = TaskCompletionSource<Boolean>()
            UalabeeUser.getInstance().setFavRoutes(LinkedHashMap(), context)
            l0.r1(context, false, -1).addOnCompleteListener { task ->
                FirebaseAuth.getInstance().signOut()
                // The token refresh and the clearing of the SQLite data and the cached user wait
                // for l0.S0, and may run after the returned task has completed.
                l0.S0(context).addOnCompleteListener {
                    UalabeeUser.getInstance().updateIdToken()
                    UalabeeUser.getInstance().deleteAllUserSQLite(context)
                    UalabeeUser.getInstance().clean(context)
                }
                UalabeeUser.getInstance().setUserProperty(context, "logged", "false")
                PreferenceManager.getDefaultSharedPreferences(context)?.edit()
                    ?.remove("initial-profile-setup")?.apply()
                // The local database is cleared off the main thread
                Thread { l0.Y(context).missionDao().deleteAll() }.start()
                // trySetResult and trySetException each take effect only on a task that is not yet
                // complete.
                taskCompletionSource.trySetResult(true)
                if (!task.isSuccessful()) {
                    Log.e("UserDetailsActivity", task.getException().toString(), task.getException())
                    taskCompletionSource.trySetException(
                        task.getException() ?: Exception("Sign out exception")
                    )
                    FirebaseCrashlytics.getInstance().log(
                        "E/" + UserDetailsActivity.Companion.javaClass.name
                                + "UserDetailsActivity" + "." + "onComplete" + ":" + "Route" + ": " + l0.k0()
                    )
                    val exception = task.getException()
                    if (exception != null) {
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
                }
            }
            // These lines run in the same call, before the completion callback above, so the
            // analytics event and the stored previous user id are read from the cached user before
            // clean runs.
            val defaultParams = Bundle()
            defaultParams.putString("user_id", UalabeeUser.getInstance().getUserId())
            defaultParams.putString("os", "android")
            if (UalabeeUser.getInstance().getLocation() != null) {
                defaultParams.putDouble(
                    "lat",
                    UalabeeUser.getInstance().getLocation().getLatitude()
                )
                defaultParams.putDouble(
                    "lng",
                    UalabeeUser.getInstance().getLocation().getLongitude()
                )
            }
            defaultParams.putLong(
                "user_birthday_timestamp",
                UalabeeUser.getInstance().getBirthdayTimestamp()
            )
            defaultParams.putString("user_gender", UalabeeUser.getInstance().getGender())
            defaultParams.putString("city_id", CityData.getInstance().config?.cityId.toString())
            l0.O0(context, "logout", defaultParams)
            // The user id is saved as the previous user under "pref-key-previous-user-id" before
            // any of the clearing happens.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref-key-previous-user-id", UalabeeUser.getInstance().getUserId()).apply()
            return taskCompletionSource.task
        }
    }
}
