/*
 * Runs a topic-based community chat stored in Firestore. It resolves the city either from intent
 * extras or from a deep-link URI, reads the city's chat configuration, builds one chip per topic,
 * pages messages in, and keeps the newest ones live. Start-up runs from onCreate, or from
 * handleIntentLink through observeRoutes, into loadChatConfig. That method fills the topics, wires
 * the adapter in setupViews, and then calls loadLatestMessages, or loadMessagesAround when a
 * message id is already known. Every loader shares the messages list and re-sorts it after each
 * change. The loaders also move bottomCursor and topCursor, so scrolling can fetch older or newer
 * pages of 25, while subscribeMessages keeps a listener on the two newest documents that
 * selectTopic and onPause remove again. Sending, replying, liking, reporting, pinning, blocking
 * and flagging each write to Firestore, and reports raise a user's warning level through the
 * flagged_users documents using thresholds read from chat_warning_levels.
 */
package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.ChatMessage;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.microsoft.clarity.N4.I;
import com.microsoft.clarity.N4.J0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.T4.a;
import com.microsoft.clarity.U4.q;
import com.microsoft.clarity.c5.J;
import com.microsoft.clarity.c5.a0;
import com.microsoft.clarity.c5.k0;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import com.appenguin.onboarding.ToolTipView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Keeps all chat state in public fields that lifecycle methods, Firestore callbacks and adapter
 * callbacks read and overwrite. Task and snapshot listeners registered without an executor run on
 * the main thread, so these fields are only changed from there.
 */
public class ChatActivity extends b {
    /**
     * Holds the unread counter. It is scaled in when new messages arrive while the user is
     * scrolled away from the end, and scaled out and hidden once the list reaches its last item
     * again.
     */
    public FrameLayout newMessagesLayout;
    private static final String TAG = "ChatActivity";
    /**
     * Minimum gap between two sends, measured from lastSendTime by isSendDelayOver. A second send
     * within three seconds of the previous one is refused and a countdown toast is shown instead.
     */
    public final long SEND_DELAY_MS = 3000L;
    public SharedPreferences preferences;
    public ToolTipRelativeLayout tooltipLayout;
    /**
     * Raw list of ChatMessage objects handed to the adapter in setupViews. Every loader mutates it
     * and then calls Collections.sort, so ChatMessage ordering and equals decide both the display
     * position and de-duplication through contains and indexOf.
     */
    public ArrayList messages = new ArrayList<>();
    /**
     * Either "city" or, when a custom messages path arrives in the intent, "user_report".
     * loadChatConfig builds the topic list from the config document only for "city", and the value
     * is copied into the event bundles.
     */
    public String chatType = "city";
    public LottieAnimationView loadingAnimation;
    //messages
    public RecyclerView messagesList;
    public TextView sendButton;
    public EditText messageInput;
    public LinearLayoutManager layoutManager;
    public FrameLayout quoteLayout;
    /**
     * Set only when onActivityResult gets RESULT_OK for request 3, and returned to the caller as
     * the "extra-log-in" extra in onBackPressed.
     */
    public boolean loggedIn = false;
    /**
     * Counts snapshot passes that brought someone else's message while the user was not at the end
     * of the list. It is reset to zero in onScrolled once the last item becomes visible.
     */
    public int unreadCount = 0;
    // parameters received via intent
    public String cityId = "";
    public ConfigCiudad cityConfig;
    /**
     * Collection holding the chat documents; every query, listener, like, report and send is built
     * on this path. It defaults to cities/<cityId>/community/chat/messages.
     */
    public String messagesPath;
    /**
     * Copied into the "chat_city" event bundle as "from" when the intent carried it.
     */
    public String fromSource;
    //quotes
    public String quotedMessageId = "";
    /**
     * The message currently being acted on: replied to, liked, reported, pinned, shared or banned.
     * Several callbacks overwrite it, so an asynchronous handler reads whatever it holds when that
     * handler finally runs.
     */
    public ChatMessage quotedMessage;
    // timestamps of sent messages
    public ArrayList<Long> sendTimestamps = new ArrayList<>();
    /**
     * Set when sendMessage starts the write, not when it finishes, so the three-second delay
     * counts from the tap.
     */
    public long lastSendTime;
    // chat adapter
    public I chatAdapter;
    //paging
    public DocumentSnapshot bottomCursor = null;
    /**
     * Newest document loaded by loadMessagesAround or loadNewerMessages. Forward paging continues
     * after it in ascending order.
     */
    public DocumentSnapshot topCursor;
    /**
     * True while an older or newer page query is in flight. onScrolled skips paging while it is
     * set, so fast scrolling cannot fire the same page twice.
     */
    public boolean loadingMore = false;
    /**
     * Cleared when an older page comes back empty and set again when one returns documents, which
     * stops further backward paging at the start of the topic.
     */
    public boolean canLoadOlder = true;
    /**
     * True while newer pages may still exist beyond topCursor. It is cleared by an empty newer
     * page or a tap on the scroll arrow, and set again by loadMessagesAround.
     */
    public boolean scrollLatest = true;
    /**
     * True until the first latest page has been positioned. selectTopic sets it again so the new
     * topic opens at its end. The connectivity receiver reloads only when it is false, that is
     * after the first load.
     */
    public boolean autoScroll = true;
    /**
     * Gates whether the input and send button are enabled, together with isOnline. It becomes true
     * for a custom messages path in onCreate, or when loadChatConfig finds the chat enabled.
     */
    public boolean reportMode = false;
    /**
     * False while the show animation of the scroll arrow is running; its listener sets it back to
     * true on end or cancel.
     */
    public boolean arrowVisible = true;
    /**
     * False while the hide animation of the scroll arrow is running; its listener sets it back to
     * true on end or cancel.
     */
    public boolean arrowHidden = true;
    /**
     * Set to the newest document of a latest-page load, to the anchor of a load around a message,
     * and to each document seen by the live listener.
     */
    public DocumentSnapshot latestSnapshot;
    /**
     * Set by loadLatestMessages and cleared by loadMessagesAround. onScrollArrowClick uses it to
     * choose between reloading the latest page and restoring returnCursor.
     */
    public boolean loadingLatest = false;
    /**
     * Copy of bottomCursor saved before jumping to a pinned or quoted message, so the scroll arrow
     * can restore it.
     */
    public DocumentSnapshot returnCursor = null;
    /**
     * Positions of the first and last completely visible items, refreshed on every scroll. They
     * serve as paging thresholds and as scroll targets after pages are added.
     */
    public int firstVisiblePosition;
    public int lastVisiblePosition;

    public FloatingActionButton scrollArrow;
    public AnimatorSet showAnimation;
    public AnimatorSet hideAnimation;
    public TextView newMessagesCountView;
    /**
     * When true, the next snapshot is dropped because the listener's first delivery repeats
     * messages the preceding get query already loaded. onPause sets it again before removing the
     * listener.
     */
    public boolean skipFirstSnapshot = true;
    public MediaPlayer notificationSound;
    /**
     * Non-null while a live listener is attached. subscribeMessages returns early when it is set,
     * so it must be removed and set to null before a topic switch can subscribe again.
     */
    public ListenerRegistration messagesListener;
    public Context appContext;

    /**
     * Topic being shown: a map with at least "id" and "name", plus "message_count" and optional
     * "pinned_message_id" and "pinned_message_text". Its id filters every message query through
     * topic_id, and fetchTopics, loadTopics and selectTopic replace it wholesale.
     */
    public HashMap currentTopic = new HashMap();
    /**
     * Every topic map that received a chip. Pin and unpin update the entry whose name matches the
     * title text after '#'.
     */
    public final ArrayList topics = new ArrayList();
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only reacts
     * while the screen is in the foreground.
     */
    public BroadcastReceiver connectivityReceiver;
    public CardView aiAssistantCard;
    /**
     * Route list produced by the routesTask from loadRoutesSQLite. loadTopics turns its favourite
     * routes into line topics when the user singleton has no favourite routes of its own.
     */
    public ArrayList routes = new ArrayList();
    public Task routesTask;
    //pinned message
    public TextView pinnedMessageView;
    /**
     * The line this chat was opened for. addChips clicks the chip whose sort_name equals lineName,
     * and addTopicsAndRender adds a chip for it when favoriteStatus is false.
     */
    public String lineId;
    public String lineName;
    public boolean favoriteStatus;
    /**
     * Topic map for the opened line when that line is not a favourite. It uses the same keys as
     * the other line topics so the sort by sort_name works on it.
     */
    public final LinkedHashMap lineTopic = new LinkedHashMap();
    public LinearLayout pinnedClickLayout;
    public ImageView clearPinnedButton;
    public LinearLayout pinnedMessageLayout;
    public ChipGroup chipGroup;
    /**
     * Set only in the "chat" deep-link branch, after the stored city config was read and matched.
     */
    public boolean cityLoaded = false;
    /**
     * Set by checkBanStatusFor when the stored ban end time is still in the future. It is passed
     * to the adapter and checked by the reply, like, jump and options callbacks and by
     * onActivityResult.
     */
    public boolean userBanned = false;
    /**
     * Thresholds filled by readLevel1Ban, readLevel2Ban and readLevel3Ban from the
     * chat_warning_levels documents and read by recordReport; they stay at zero until
     * reportMessage runs. Each level holds a ban duration in milliseconds and a count of reported
     * messages.
     */
    public Long warningLevel1Duration = (long) 0;
    public Long warningLevel1Count = (long) 0;
    public Long warningLevel2Duration = (long) 0;
    public Long warningLevel2Count = (long) 0;
    public Long warningLevel3Duration = (long) 0;
    public Long warningLevel3Count = (long) 0;
    /**
     * Set by loadMessagesAround so that the loadOlderMessages call it makes right afterwards flags
     * the anchor message to animate, then clears itself.
     */
    public boolean pinnedScrollPending = false;


    /**
     * Binds views and reads intent extras. With a "city-id" extra it runs the restriction and
     * terms checks and loads the chat config directly; otherwise it hands the intent URI to
     * handleIntentLink, which loads the config only after routes are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        aiAssistantCard = findViewById(R.id.ai_assistant_card);
        // Default shared preferences hold the terms-accepted flag, the tooltip flag, per-city
        // message counters and the last city config as JSON.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        appContext = this;
        Toolbar toolbar = findViewById(R.id.top_views).findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        favoriteStatus = getIntent().getBooleanExtra("favoriteStatus", false);
        lineName = getIntent().getStringExtra("extra-topic-name");
        // The topic id arrives as a Serializable extra and is cast to String, so the sender must
        // put a String there.
        lineId = (String) getIntent().getSerializableExtra("extra-topic-id");
        cityConfig = getIntent().getParcelableExtra("extra-config-ciudad");
        // A non-null custom path switches the screen into user_report mode further down.
        messagesPath = getIntent().getStringExtra("custom-messages-path");
        String customTitle = getIntent().getStringExtra("custom-title");
        // Read from the "from-buttom" extra and used only as the "from" value of the "chat_city"
        // event bundle.
        fromSource = getIntent().getStringExtra("from-buttom");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // On every connectivity broadcast the input and send button are re-enabled only when the
        // device is online and the chat is usable (reportMode).
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check internet connection
                messageInput.setEnabled(isOnline() && reportMode);
                // Uses the same condition as the input, so both controls are always enabled and
                // disabled together.
                sendButton.setEnabled(isOnline() && reportMode);
                // After the first page has been placed (autoScroll false), a regained connection
                // restarts the loader animation and refetches the latest page, which also
                // resubscribes the live listener if onPause removed it.
                if(isOnline() && reportMode){
                    if (!autoScroll) {
                        loadingAnimation.cancelAnimation();
                        loadingAnimation.setAnimation(R.raw.simple_loader);
                        loadingAnimation.playAnimation();
                        loadLatestMessages();
                    }
                }
            }
        };
        // Views must be bound before either start-up path runs, because both end in setupViews and
        // the loaders, which use these fields.
        bindViews();

        // if cityId is empty try and obtain cityId from intent
        if (getIntent().getStringExtra("city-id") == null ||
                getIntent().getStringExtra("city-id").isEmpty()) {
            // The deep-link path runs its own terms and restriction checks and reaches
            // loadChatConfig through observeRoutes, so nothing below may run for it. An intent
            // without data or scheme leaves the screen with nothing loaded.
            handleIntentLink();
            return;
        }

        // From here on cityConfig is expected to come from the "extra-config-ciudad" extra; it is
        // dereferenced for the title right below.
        cityId = getIntent().getStringExtra("city-id");
        // Each check only starts an asynchronous read. A restricted user is closed from
        // checkBanStatus, and a timed ban blocks typing from checkBanStatusFor, possibly after the
        // chat has already started loading.
        checkUserRestricted();
        showTosDialog();
        checkBanStatus();
        setTitle(getString(R.string.chat_title, cityConfig.getCityName()));
        // A custom title replaces the "chat_title" text set just before.
        if(customTitle != null){
            setTitle(customTitle);
        }

        // The city chat path is derived from the city id; a supplied path marks the chat as a user
        // report and enables input right away, even if the config later turns out disabled.
        if (messagesPath == null) {
            messagesPath = "cities/" + cityId + "/community/chat/messages";
        } else {
            chatType = "user_report";
            reportMode = true;
        }
        // Loads topics and the first page of messages; see loadChatConfig.
        loadChatConfig();
    }


    /**
     * Turns a VIEW intent URI into a city, a topic and an optional quoted message id, checks the
     * city against the last stored city config, and then loads routes, which triggers
     * loadChatConfig. Two layouts are accepted: "community_chat" (shared-message links) and
     * "chat". Each comes with the custom scheme, where the keyword is the host, or with
     * http/https, where it is the first path segment.
     */
    private void handleIntentLink() {
        if (getIntent().getData() != null && getIntent().getScheme() != null) {
            System.out.println("getIntent().getData() = " + getIntent().getData());
            System.out.println("getIntent().getScheme() = " + getIntent().getScheme());

            // Dynamic-link handling starts in parallel and does not affect the parsing below.
            checkDynamicLink();
            //Check intent
            switch (getIntent().getScheme()) {
                // The custom scheme and the web schemes share one branch; their path segments
                // differ only by the leading keyword segment that web links carry.
                case "ualabee":
                case "http":
                case "https":
                    // Chat community
                    if (getIntent().getData().getHost().equals("community_chat") ||
                            (getIntent().getData().getPathSegments().size() >= 1 &&
                                    getIntent().getData().getPathSegments().get(0).equals("community_chat"))) {
                        // Every link starts on the "city" topic with a zero count until the path
                        // or fetchTopics names another.
                        currentTopic = new HashMap();
                        currentTopic.put("message_count", 0);
                        currentTopic.put("id", "city");
                        if (getIntent().getData().getPathSegments().size() >= 4 && getIntent()
                                .getData()
                                .getPathSegments()
                                .get(2) != null && !getIntent()
                                .getData()
                                .getPathSegments()
                                .get(2)
                                .isEmpty()) {
                            quotedMessageId = getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(3);
                            currentTopic.put("id", getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2));
                        } else if (getIntent().getData().getPathSegments().size() >= 3 && getIntent()
                                .getData()
                                .getPathSegments()
                                .get(2) != null && !getIntent()
                                .getData()
                                .getPathSegments()
                                .get(2)
                                .isEmpty()) {
                            // Three segments such as [community_chat, 12, abc]: segment 2 is the
                            // message id and the topic stays "city".
                            quotedMessageId = getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2);
                        } else if (getIntent().getData().getScheme().equals("ualabee")){
                            if (getIntent().getData().getPathSegments().size() >= 2 && getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(1) != null && !getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(1)
                                    .isEmpty()) {
                                quotedMessageId = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(1);
                            }
                        }
                        // The city id sits at segment 0 for the custom scheme and at segment 1 for
                        // web links; a web link with only the keyword segment yields "", which
                        // skips the city check below.
                        String cityParam = "";
                        if (getIntent().getData().getPathSegments().size() != 0) {
                            if (getIntent().getData().getScheme().equals("ualabee")) {
                                cityParam = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(0);

                            } else {

                                cityParam = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .size()!=1?getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(1):"";
                            }
                        }
                        // Without a stored city config there is nothing to compare against or
                        // build paths from, so the user is sent to MapsActivity and this screen
                        // closes.
                        if (!preferences.contains("last-city-config-v1") ||
                                preferences.getString("last-city-config-v1", "") == null ||
                                preferences.getString("last-city-config-v1", "").equals("")) {
                            startActivity(new Intent(this, MapsActivity.class));
                            finish();
                            break;
                        }
                        String json = preferences.getString("last-city-config-v1", "");
                        // The stored JSON is turned back into a ConfigCiudad with the type token
                        // from CitiesKt.
                        cityConfig = new Gson().fromJson(json, CitiesKt.cityConfigType);

                        cityId = String.valueOf(cityConfig.getCityId());
                        // A link for another city than the stored one is refused: for example
                        // cityParam "7" against a stored id "12" shows the toast and finishes.
                        if (!cityParam.isEmpty() && !cityId.equals(cityParam)) {
                            Toast.makeText(this, R.string.chat_message_replied_another_city, Toast.LENGTH_LONG)
                                    .show();
                            finish();
                            break;
                        }
                        // The deep-link path always uses the city chat collection, never a custom
                        // path.
                        messagesPath = "cities/" + cityId + "/community/chat/messages";
                        currentTopic.put("name", cityConfig.getCityName());
                        // Same checks as in onCreate, run here because that code is skipped on
                        // this path.
                        showTosDialog();
                        checkUserRestricted();
                        checkBanStatus();

                        // AI Assistant
                        if (FirebaseRemoteConfig
                                .getInstance()
                                .getBoolean("ai_assistant_enabled")||
                                UalabeeUser
                                .getInstance()
                                .isForceAiAssistantEnabled()){
                            // The link targets the current user's own AI topic ("ai_bot_" plus the
                            // user id). The topic name comes from Remote Config and fetchTopics is
                            // skipped, since that topic is only added in loadChatConfig and never
                            // read from the config document.
                            if (null != currentTopic.get("id") && currentTopic.get("id").toString()
                                    .equals("ai_bot_" + UalabeeUser.getInstance().getUserId())) {
                                HashMap hm = new HashMap();
                                currentTopic.put("id","ai_bot_" + UalabeeUser.getInstance().getUserId());
                                currentTopic.put("name",FirebaseRemoteConfig
                                        .getInstance().getString("ai_assistant_topic_name"));
                                routesTask = Route.Companion.loadRoutesSQLite(this, cityId);
                                observeRoutes(routesTask);
                                break;
                            }
                        }
                        // Captured before fetchTopics, which resets currentTopic to an empty map.
                        String topicId = currentTopic.get("id").toString();
                        // Resolves the topic against the config document. A false result clears
                        // quotedMessageId, so loadChatConfig falls back to the latest page instead
                        // of opening around a message.
                        fetchTopics(topicId).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete( @NonNull Task task ) {
                                if (task.isSuccessful()) {
                                    if (!(boolean) task.getResult()) {
                                        quotedMessageId = "";

                                    }
                                    // fetchTopics may leave currentTopic empty when nothing
                                    // matched, so the id from the link is used in that case.
                                    String resolvedTopicId = currentTopic.isEmpty() ? topicId : currentTopic
                                            .get("id")
                                            .toString();
                                    routesTask = Route.Companion.loadRoutesSQLite(ChatActivity.this,
                                            cityId);
                                    // For line topics the route id is everything after the first
                                    // underscore: "line_42" looks up route "42" in city 12 with
                                    // Integer.parseInt("12").
                                    if (resolvedTopicId.startsWith("line_")) {
                                        RoutesKt
                                                .getRouteById(Integer.parseInt(cityId),
                                                        resolvedTopicId.substring(resolvedTopicId.indexOf("_") +
                                                                1))
                                                .addOnCompleteListener(new OnCompleteListener<Route>() {
                                                    @Override
                                                    public void onComplete( @NonNull Task<Route> task ) {
                                                        if (task.isSuccessful()) {
                                                            Route refreshRoutes = task.getResult();
                                                            if (refreshRoutes != null) {
                                                                lineId = refreshRoutes
                                                                        .getRouteId();
                                                                lineName = refreshRoutes
                                                                        .getRouteName();
                                                            }
                                                            // Only a successful lookup continues to
                                                            // observeRoutes, and with it to loadChatConfig; a
                                                            // failed lookup leaves the chat unloaded.
                                                            observeRoutes(routesTask);
                                                        }
                                                    }

                                                });
                                    } else {
                                        // Titles the screen with the city until loadChatConfig
                                        // sets the topic title.
                                        setTitle(getString(R.string.chat_title,
                                                cityConfig.getCityName()));
                                        observeRoutes(routesTask);
                                    }

                                }
                            }
                        });
                        // Ends the switch so the "chat" branch below is not evaluated for this
                        // link.
                        break;
                    }
                    // chat city
                    if (getIntent().getData().getPathSegments().size() >= 1 &&
                            getIntent().getData().getPathSegments().get(0).equals("chat") ||
                            getIntent().getData().getHost().equals("chat")) {
                        // Same defaults as the community_chat branch; here the path can also name
                        // a topic without a message.
                        currentTopic = new HashMap<>();
                        currentTopic.put("message_count", 0);
                        currentTopic.put("id", "city");
                        // Custom scheme [12, line_5, abc] selects topic "line_5" and message
                        // "abc"; [12, line_5] selects only the topic.
                        if (getIntent().getData().getScheme().equals("ualabee")) {
                            if (getIntent().getData().getPathSegments().size() >= 3 && getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2) != null && !getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2)
                                    .equals("")) {
                                quotedMessageId = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(2);
                                currentTopic.put("id", getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(1));
                            } else if (getIntent().getData().getPathSegments().size() >= 2 && getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(1) != null && !getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(1)
                                    .equals("")) {
                                currentTopic.put("id", getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(1));
                            }
                        }else{
                            // Web links carry the "chat" keyword first, so [chat, 12, line_5, abc]
                            // shifts every index by one compared with the custom scheme.
                            if (getIntent().getData().getPathSegments().size() >= 4 && getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(3) != null && !getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(3)
                                    .equals("")) {
                                quotedMessageId = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(3);
                                currentTopic.put("id", getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(2));
                            } else if (getIntent().getData().getPathSegments().size() >= 3 && getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2) != null && !getIntent()
                                    .getData()
                                    .getPathSegments()
                                    .get(2)
                                    .equals("")) {
                                currentTopic.put("id", getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(2));
                            }
                        }

                        // Same rule as above: segment 0 for the custom scheme, segment 1 for web
                        // links, "" when only the keyword is present.
                        String cityParam = "";
                        if (getIntent().getData().getPathSegments().size() != 0) {
                            if (getIntent().getData().getScheme().equals("ualabee")) {
                                cityParam = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(0);

                            } else {

                                cityParam = getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .size()!=1?getIntent()
                                        .getData()
                                        .getPathSegments()
                                        .get(1):"";
                            }
                        }
                        // Opposite layout to the community_chat branch: the stored-config case is
                        // handled inside the if and the map fallback sits in the else.
                        if (preferences.contains("last-city-config-v1") &&
                                !preferences.getString("last-city-config-v1", "").equals("")) {
                            String json = preferences.getString("last-city-config-v1", "");
                            cityConfig = new Gson().fromJson(json, CitiesKt.cityConfigType);

                            cityId = String.valueOf(cityConfig.getCityId());
                            if (!cityParam.isEmpty() && !cityId.equals(cityParam)) {
                                Toast.makeText(this, R.string.chat_message_replied_another_city, Toast.LENGTH_LONG)
                                        .show();
                                finish();
                                break;
                            }
                            messagesPath = "cities/" + cityId + "/community/chat/messages";
                            // Recorded only on this branch.
                            cityLoaded = true;

                            showTosDialog();
                            // check if user is banned
                            checkUserRestricted();
                            // Starts the users/<uid> read; a chat_restricted user is closed when
                            // it returns.
                            checkBanStatus();
                            // AI Assistant
                            if (FirebaseRemoteConfig
                                    .getInstance()
                                    .getBoolean("ai_assistant_enabled")||
                                    UalabeeUser
                                            .getInstance()
                                            .isForceAiAssistantEnabled()) {
                                // The user's own AI topic needs no topic lookup; routes load and
                                // loadChatConfig runs afterwards.
                                if (null != currentTopic.get("id") && currentTopic.get("id")
                                        .toString()
                                        .equals("ai_bot_" + UalabeeUser.getInstance().getUserId())) {
                                    HashMap hm = new HashMap();
                                    currentTopic.put("id", "ai_bot_" +
                                            UalabeeUser.getInstance().getUserId());
                                    currentTopic.put("name", FirebaseRemoteConfig
                                            .getInstance().getString("ai_assistant_topic_name"));
                                    routesTask = Route.Companion.loadRoutesSQLite(this, cityId);
                                    observeRoutes(routesTask);
                                    // Returning here has the same effect as the break used in the
                                    // other branch, since nothing follows the switch.
                                    return;
                                }
                            }

                            // Captured before fetchTopics empties currentTopic.
                            String topicId = currentTopic.get("id").toString();
                            fetchTopics(topicId).addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete( @NonNull Task t) {
                                    if (t.isSuccessful()) {
                                        // An unresolved topic drops the message anchor so the
                                        // newest messages are shown instead.
                                        if (!(boolean) t.getResult()) {
                                            quotedMessageId = "";

                                        }
                                        String resolvedTopicId = currentTopic.isEmpty() ? topicId : currentTopic
                                                .get("id")
                                                .toString();
                                        routesTask = Route.Companion.loadRoutesSQLite(ChatActivity.this,
                                                cityId);
                                        // Line topics refresh lineId and lineName from the route
                                        // before routes are observed.
                                        if (resolvedTopicId.startsWith("line_")) {
                                            RoutesKt
                                                    .getRouteById(Integer.parseInt(cityId),
                                                            resolvedTopicId.substring(resolvedTopicId.indexOf("_") + 1))
                                                    .addOnCompleteListener(new OnCompleteListener<Route>() {
                                                        @Override
                                                        public void onComplete( @NonNull Task<Route> task ) {
                                                            if (task.isSuccessful()) {
                                                                Route refreshRoutes = task.getResult();
                                                                if (refreshRoutes != null) {
                                                                    lineId = refreshRoutes.getRouteId();
                                                                    lineName = refreshRoutes.getRouteName();
                                                                }
                                                                // Hops to the UI thread before observeRoutes, which
                                                                // eventually touches views through loadChatConfig.
                                                                runOnUiThread(() -> retry());
                                                            }
                                                        }

                                                        private void retry() {
                                                            observeRoutes(routesTask);
                                                        }
                                                    });
                                        } else {
                                            observeRoutes(routesTask);
                                        }

                                    }
                                }
                            });
                        } else {
                            // Without a stored city config the user is sent to the map screen
                            // instead.
                            startActivity(new Intent(this, MapsActivity.class));
                            finish();
                        }
                        break;
                    }
                // Other schemes, and links matching neither keyword, leave the screen without
                // loading anything.
                default:
            }
        }
    }

    /**
     * Asks Firebase Dynamic Links to resolve the intent only while no referrer uid is stored and
     * the install-referred flag is false, so referral handling happens at most until one of them
     * is recorded; the result goes to handleDynamicLink.
     */
    public void checkDynamicLink() {
        System.out.println("PREF_KEY_REFERRER_UID = " +
                preferences.getString("pref-key-referrer-uid", ""));
        System.out.println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " +
                preferences.getBoolean("pref-key-install-referred-by-link", false));
        if (preferences.getString("pref-key-referrer-uid", "").isEmpty() &&
                !preferences.getBoolean("pref-key-install-referred-by-link", false)) {
            FirebaseDynamicLinks
                    .getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, pendingData -> handleDynamicLink(pendingData));
        }
    }

    /**
     * Each line feed and each carriage return becomes one space, so "a\r\nb" turns into "a  b"
     * with two spaces; sendFromInput applies it after trimming.
     */
    public final String stripNewlines(String txt) {
        return txt.replaceAll("\n", " ").replaceAll("\r", " ");
    }

    /**
     * Closes the screen when the users/<uid> document has chat_restricted set to true; a failed
     * read is only logged to Crashlytics and the chat stays open. It assumes a signed-in user,
     * since getCurrentUser is dereferenced without a check.
     */
    public final void checkBanStatus() {
        l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // contains is checked first, so a document without the field counts as
                            // not restricted.
                            if (task.getResult().contains("chat_restricted") &&
                                    task.getResult().getBoolean("chat_restricted")) {
                                Toast.makeText(ChatActivity.this, R.string.user_restricted, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        } else {
                            Log.e("ChatActivity.onComplete", task.getException().toString(),
                                    task.getException());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());

                        }
                    }
                });
    }

    /**
     * Returns source minus every occurrence of any item in toRemove, keeping the original order:
     * ["x","y","z","y"] minus ["y"] gives ["x","z"]. The message-options filtering relies on it to
     * drop moderator-only entries.
     */
    public final String[] removeItems(String[] source, String[] toRemove) {
        List<String> sourceList = new ArrayList<>(Arrays.asList(source));
        sourceList.removeAll(Arrays.asList(toRemove));

        String[] result = new String[sourceList.size()];
        result = sourceList.toArray(result);
        return result;
    }


    /**
     * Returns true when the signed-in user's email is verified; otherwise it shows a dialog
     * offering to resend the verification mail and returns false, and every caller aborts its
     * action on false.
     */
    public final boolean ensureEmailVerified() {
        // reload() starts an asynchronous refresh and is not awaited, so the check below reads the
        // verification flag the user object holds at this moment.
        FirebaseAuth.getInstance().getCurrentUser().reload();
        if (FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {
            return true;
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_chat_verify_email);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        TextView resendButton = dialog.findViewById(R.id.resend_button);
        TextView okButton = dialog.findViewById(R.id.cancel_button);
        // The resend button calls a0.b() and closes the dialog whatever the outcome; only the
        // toast differs between success and failure.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a0
                        .b()
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@NonNull Task task) {
                                dialog.dismiss();
                                if (task.isSuccessful()) {
                                    Toast.makeText(ChatActivity.this,
                                                    R.string.verification_email_sent,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Log.e("UserDetailsActivity", task.getException().toString(),
                                            task.getException());
                                    FirebaseCrashlytics
                                            .getInstance()
                                            .log("E/" + getClass().getName() + "UserDetailsActivity.onComplete:Route: " +
                                                    l0.k0());
                                    FirebaseCrashlytics
                                            .getInstance()
                                            .recordException(task.getException());
                                    Toast.makeText(ChatActivity.this, R.string.fui_general_error,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
            }

        });
        // The cancel button only closes the dialog; the action that asked for verification has
        // already been abandoned.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }

        });

        dialog.show();
        return false;
    }

    /**
     * Entry point for the send button. When l0.B1 returns false it calls l0.o1 and sends nothing;
     * a user whose initial profile setup is missing goes through C.Companion.b0; otherwise the
     * trimmed input is sent only when isValidMessage and isSendDelayOver both agree.
     */
    public final void sendFromInput(){
        if (!l0.B1(this)) {
            l0.o1(this, false, false);
            return;
        }
        if (UalabeeUser.getInstance().isInitProfileSetup()) {
            String text = messageInput
                    .getText()
                    .toString()
                    .trim();
            // Both checks show no toast for an empty or too-long message; only the delay check
            // gives feedback. && short-circuits, so an invalid text never triggers the delay
            // toast.
            if(isValidMessage(text) && isSendDelayOver()){
                sendMessage(stripNewlines(text));
            }

        }else{
            C.Companion.b0(cityConfig.getCityId(), ChatActivity.this);
        }
    }

    /**
     * Returns the chip for one topic map. The current topic reuses the layout's own chip_city
     * view, styled as selected, and drives the pinned-message bar; any other topic gets a freshly
     * inflated, unselected chip added to the group. Both get a "#name" label, a colour toggle on
     * check changes and a click handler that calls selectTopic.
     */
    public final Chip createChip(HashMap hm) {
        Chip chip = (Chip) getLayoutInflater().inflate(R.layout.single_chip_layout_choice,
                chipGroup,
                false);
        // Compared by id, so when the current topic comes round a second time the same chip_city
        // view is restyled and relabelled rather than a duplicate being created.
        if (hm.get("id").equals(currentTopic.get("id"))){
             chip = (Chip) chipGroup.findViewById(R.id.chip_city);

            chip.setChipBackgroundColor(AppCompatResources.getColorStateList(this,
                    R.color.chat_chips_background));
            chip.setTextColor(getResources().getColor(R.color.chat_chips_text_color));
            // The current topic's pinned text is shown only when the topic carries a
            // pinned_message_id; otherwise the bar is hidden.
            if(currentTopic.get("pinned_message_id") != null) {
                pinnedMessageView.setText((CharSequence) currentTopic.get("pinned_message_text"));
                pinnedMessageLayout.setVisibility(View.VISIBLE);
            } else {
                pinnedMessageLayout.setVisibility(View.GONE);
            }

        } else {
            // Non-current chips start in the unselected colours, and only these are added to the
            // group.
            chip.setTextColor(getResources().getColor(R.color.black_80));
            chip.setChipBackgroundColor(getResources().getColorStateList(R.color.colorAccent_shadow));
            chipGroup.addView(chip);
        }

        // The '#' prefix must match the filter string built in selectTopic ("#" plus the name) so
        // that applyChipFilter can find the chip.
        chip.setText("#" + hm.get("name"));
        chip.setElevation(6f);
        // The final copy lets the listener below reference the chip, since chip was reassigned
        // above.
        Chip toggledChip = chip;
        // Check changes only swap background and text colours; selecting the topic happens in the
        // click handler.
        chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked ) {
                if (isChecked) {
                    toggledChip.setChipBackgroundColor(getResources()
                            .getColorStateList(R.color.chat_chips_background));
                    toggledChip.setTextColor(getResources().getColor(R.color.chat_chips_text_color));
                } else {
                    toggledChip.setChipBackgroundColor(getResources()
                            .getColorStateList(R.color.colorAccent_shadow));
                    toggledChip.setTextColor(getResources().getColor(R.color.black_80));
                }
            }
        });
        // Each chip keeps its own topic map, so a click passes exactly that map to selectTopic.
        chip.setOnClickListener(v -> selectTopic(hm, v));
        return chip;
    }


    /**
     * Adds each topic map to topics and creates its chip. A chip whose sort_name equals lineName
     * is clicked programmatically, so opening the chat for a line switches to that line's topic.
     * Entries must be LinkedHashMaps that carry "sort_name".
     */
    public final void addChips( ArrayList arrayList ) {
        for (int hm = 0; hm < arrayList.size(); hm++) {
            LinkedHashMap linkedHashMap = (LinkedHashMap) arrayList.get(hm);
            topics.add(linkedHashMap);
            Chip chip = createChip(linkedHashMap);
            if(lineName != null && linkedHashMap.get("sort_name").equals(lineName)) {
                chip.performClick();
            }
        }
    }

    /**
     * An empty filter enables every chip. Otherwise only the chip whose text equals the filter
     * stays enabled: for "#Centro" every other chip is disabled until loadLatestMessages calls
     * this again with "".
     */
    public final void applyChipFilter(String filter) {
        for(int i=0;i<chipGroup.getChildCount();i++){
            Chip chip = (Chip) chipGroup.getChildAt(i);
            chip.setEnabled(filter.isEmpty() || chip.getText().equals(filter));
        }
    }


    /**
     * Dialog to flag another user. A non-empty reason adds a "user_flagged" document to the
     * feedback collection; that document is what flagUser later finds to enforce its two-hour gap.
     * The submit button is disabled while the write runs and re-enabled afterwards.
     */
    public final void showFlagDialog(String userId) {

        Dialog flagDialog = new Dialog(this);
        flagDialog.setContentView(R.layout.dialog_user_flagged);
        flagDialog.setCancelable(true);
        flagDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText contentInput = flagDialog.findViewById(R.id.txtContent);
        TextView submitButton = flagDialog.findViewById(R.id.btnEnviar);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the length check, so both branches below must re-enable it.
                submitButton.setEnabled(false);
                String feedback = contentInput.getText().toString().trim();
                // Reasons that are empty after trim are refused with a toast and nothing is
                // written.
                if (feedback.length() > 0) {
                    Map<String, Object> sgr = new HashMap<>();
                    sgr.put("feedback", feedback);
                    sgr.put("user_id", UalabeeUser.getInstance().getUserId());
                    sgr.put("flagged_user_id", userId);
                    sgr.put("os", "Android");
                    sgr.put("os_version", Build.VERSION.SDK_INT);
                    sgr.put("os_version_name", Build.VERSION.RELEASE);
                    sgr.put("app_version", com.microsoft.clarity.L4.a.a);
                    // The server timestamp is what flagUser orders and compares on.
                    sgr.put("timestamp", FieldValue.serverTimestamp());
                    sgr.put("type", "user_flagged");
                    sgr.put("current_city_id", cityConfig.getCityId());

                    ArrayList<Task<DocumentReference>> tasks = new ArrayList<>();
                    // Only a successful write closes the dialog; on failure it stays open so the
                    // user can retry.
                    tasks.add(l0.h0().collection("feedback")
                            .add(sgr)
                            .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                @Override
                                public void onComplete( @NonNull Task<DocumentReference> task ) {
                                    submitButton.setEnabled(true);
                                    if (task.isSuccessful()) {
                                        flagDialog.dismiss();
                                        Toast.makeText(ChatActivity.this,
                                                        R.string.dialog_user_flagged_success,
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        task.getException().printStackTrace();
                                        FirebaseCrashlytics
                                                .getInstance()
                                                .recordException(task.getException());
                                        Toast.makeText(ChatActivity.this,
                                                        R.string.dialog_user_flagged_error,
                                                        Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }

                            }));
                } else {
                    submitButton.setEnabled(true);
                    Toast.makeText(ChatActivity.this,
                                    R.string.send_stop_report_miss_content,
                                    Toast.LENGTH_SHORT)
                            .show();
                }
            }

        });
        flagDialog.show();
    }
    /**
     * Writes one message document to messagesPath. The map holds the text, the author's id,
     * nickname, optional badge and photo, a server timestamp, zeroed report and like counters, the
     * current topic and optional location, plus a copy of the quoted message while the quote bar
     * is visible. When C.Companion.E0() is false, an unverified email stops the send.
     */
    public final void sendMessage(String text){
        if( !C.Companion.E0() && !ensureEmailVerified()) {
            return;
        }
        // Recorded before the write, so isSendDelayOver counts from the tap and not from
        // completion.
        lastSendTime = System.currentTimeMillis();
        HashMap map = new HashMap();
        map.put("text", text);
        map.put("user_id", UalabeeUser.getInstance().getUserId());
        map.put("user_nickname",
                UalabeeUser.getInstance().getNickname());
        // Badge fields are written only when the user singleton has special details.
        if (UalabeeUser.getInstance().getSpecialUserDetails() != null) {
            map.put("user_type_name", UalabeeUser.getInstance()
                    .getSpecialUserDetails()
                    .getName());
            map.put("user_type_icon", UalabeeUser.getInstance()
                    .getSpecialUserDetails()
                    .getUri());
        }
        if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
            map.put("user_photo_url",
                    FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
        }
        // The server assigns the timestamp; every message query orders on it, so a message only
        // takes its final place after the server accepts the write.
        map.put("timestamp", FieldValue.serverTimestamp());
        map.put("report_count", 0);
        map.put("likes_count", 0);
        // topic_id must equal the id that the loaders filter on, or the message would not show up
        // in this topic.
        map.put("topic_id", currentTopic.get("id"));
        map.put("topic_name", currentTopic.get("name"));
        if (UalabeeUser.getInstance().getLocation() != null) {
            map.put("latitude", UalabeeUser.getInstance().getLocation().getLatitude());
            map.put("longitude", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        // The visible quote bar is the signal that this is a reply; quotedMessage is copied field
        // by field so readers of the document get the quoted text without another read.
        if (quoteLayout.getVisibility() == View.VISIBLE) {
            HashMap quotedMessageHm = new HashMap();
            quotedMessageHm.put("text", quotedMessage.getText());
            quotedMessageHm.put("user_id", quotedMessage.getUser_id());
            quotedMessageHm.put("user_nickname", quotedMessage.getUser_nickname());
            quotedMessageHm.put("user_photo_url", quotedMessage.getUser_photo_url());
            quotedMessageHm.put("timestamp", quotedMessage.getTimestamp());
            quotedMessageHm.put("report_count", quotedMessage.getReport_count());
            quotedMessageHm.put("likes_count", quotedMessage.getLikeCount());
            quotedMessageHm.put("id", quotedMessage.getUid());
            map.put("quoted_message", quotedMessageHm);
        }
        // The button is disabled and the input cleared before the write completes, so a failed
        // send loses the typed text while only the toast reports the failure.
        sendButton.setEnabled(false);
        messageInput.setText("");

        l0.h0().collection(messagesPath)
                .add(map)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete( @NonNull Task task ) {
                        // On failure the error goes to Crashlytics and a "message_not_allowed"
                        // toast; the steps below run either way.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, task.getException().toString(), task.getException());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            System.out.println("task.getException = " + task.getException());
                            Toast.makeText(ChatActivity.this, R.string.message_not_allowed,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // The quote bar and input background are reset regardless of the outcome.
                        quoteLayout.setVisibility(View.GONE);
                        messageInput.setBackgroundResource(R.drawable.rounded_white_button_background);

                        sendTimestamps.add(System.currentTimeMillis());

                        sendButton.setEnabled(true);

                        sendButton.setContentDescription(getString(R.string.send_message_description));

                        Bundle b = new Bundle();
                        // Replies also call l0.missionStep with "reply_or_like_chat_message"; a
                        // plain message does not.
                        if (map.containsKey("quoted_message")) {
                            HashMap quotedMessageHm = (HashMap) map.get("quoted_message");
                            ChatMessage quotedMessage = new ChatMessage(quotedMessageHm);
                            b.putString("quoted_message", quotedMessage.getUid());
                            l0.missionStep(ChatActivity.this, "reply_or_like_chat_message");
                        }
                        b.putString("text", text);
                        b.putString("user_nickname",
                                UalabeeUser.getInstance().getNickname());
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            b.putDouble("lat",
                                    UalabeeUser.getInstance().getLocation().getLatitude());
                            b.putDouble("lng",
                                    UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        b.putLong("user_birthday_timestamp",
                                UalabeeUser.getInstance().getBirthdayTimestamp());
                        b.putString("user_gender",
                                UalabeeUser.getInstance().getGender());
                        b.putString("city_id", String.valueOf(cityConfig.getCityId()));
                        b.putString("user_id",
                                UalabeeUser.getInstance().getUserId());
                        // The new document id is added to the bundle only when the write
                        // succeeded.
                        if (task.isSuccessful()) {
                            b.putString("message_id", ((DocumentReference) task.getResult()).getId());
                        }
                        b.putString("chat_type", chatType);
                        b.putString("topic_id",
                                String.valueOf(currentTopic.get("id")));
                        b.putString("topic_name",
                                String.valueOf(currentTopic.get("name")));
                        // The bundle is passed to l0.O0 under the name "chat_message".
                        l0.O0(ChatActivity.this, "chat_message", b);

                        // The per-city message counter in preferences only advances for the city
                        // chat, not for a custom messages path.
                        if (getIntent().getStringExtra("custom-messages-path") == null) {
                            long messages = preferences.getLong("message_count_city_" +
                                    cityConfig.getCityId(), 0);
                            preferences
                                    .edit()
                                    .putLong("message_count_city_" + cityConfig.getCityId(),
                                            messages + 1)
                                    .apply();
                        }
                    }

                });

    }

    /**
     * Shows the message-options dialog. The chosen option is recognised by comparing its text with
     * the localized strings answer, copy, share, report_message, block_unblock, pin_message and
     * ban_chat_user, so the options array must contain exactly those strings. The dialog is
     * dismissed as soon as an option starts; its asynchronous work finishes afterwards.
     */
    public final void showMessageOptions(String[] options,String messageId) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_chat_options);
        RecyclerView recyclerView = dialog.findViewById(R.id.chat_options_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));


        // The listener receives the option text and an int; an int of 1, or a true l0.B1, lets the
        // option run. Otherwise the dialog closes and l0.o1 is called.
        recyclerView.setAdapter(new J0(new ArrayList<>(Arrays.asList(options)), new l0.D() {
            @Override
            public void a( String s, int userId ) {

                // Looked up among the loaded messages; if the message left the list, quotedMessage
                // becomes null and the options that read it would fail.
                quotedMessage = findMessageById(messageId);
                if (userId == 1 || l0.B1(ChatActivity.this)) {

                    // Reply: needs the initial profile setup, then fills the quote bar with "you"
                    // or the author's nickname and the text, and forces the keyboard open;
                    // sendMessage later attaches the quote.
                    if (s.equals(appContext.getString(R.string.answer))) {
                        if (!UalabeeUser.getInstance().isInitProfileSetup()) {
                            C.Companion.b0(cityConfig.getCityId(), ChatActivity.this);
                            return;
                        }
                        messageInput.setBackgroundResource(R.drawable.edit_text_background_quote_message);
                        quoteLayout.setVisibility(View.VISIBLE);
                        messageInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        TextView quoteNicknameView = quoteLayout.findViewById(R.id.quote_nickname);
                        if (quotedMessage.getUser_id().equals(UalabeeUser.getInstance().getUserId())) {
                            quoteNicknameView.setText(getString(R.string.you));
                        } else {
                            quoteNicknameView.setText(quotedMessage.getUser_nickname());
                        }
                        TextView quoteMessageView = quoteLayout.findViewById(R.id.quote_message);
                        quoteMessageView.setText(quotedMessage.getText());
                    } else if (s.equals(appContext.getString(R.string.copy))) {
                        // Copy puts the text wrapped in the "shared_chat_message" template on the
                        // clipboard. A clipboard failure is recorded in Crashlytics, and the
                        // "copied" toast is still shown.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(getString(R.string.chat_message_label), getString(R.string.shared_chat_message, quotedMessage.getText()));
                        try {
                            clipboard.setPrimaryClip(clip);
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(e);
                        }

                        Toast toast = Toast.makeText(ChatActivity.this,
                                R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        dialog.dismiss();
                    } else if (s.equals(appContext.getString(R.string.share))) {
                        // Share builds an event bundle and a web link, but only for users who pass
                        // the email gate.
                        if(!C.Companion.E0() && !ensureEmailVerified()){
                            return;
                        }
                        Bundle b = new Bundle();
                        b.putString("id", quotedMessage.getUid());
                        b.putString("nickname", quotedMessage.getUser_nickname());
                        b.putString("text", quotedMessage.getText());
                        b.putDouble("amount_likes", quotedMessage.getLikeCount());
                        // getTimestamp must be non-null here; it is converted to epoch
                        // milliseconds for the bundle.
                        b.putLong("timestamp", quotedMessage.getTimestamp().getTime());
                        // The quoted message's fields are added only for replies.
                        if (quotedMessage.getQuoted_message() != null) {
                            b.putString("quoted_message_id", quotedMessage.getQuoted_message().getUid());
                            b.putString("quoted_message_text", quotedMessage.getQuoted_message().getText());
                            b.putString("quoted_message_user_nickname", quotedMessage.getQuoted_message().getUser_nickname());
                            b.putDouble("quoted_message_amount_likes", quotedMessage
                                    .getQuoted_message()
                                    .getLikeCount());
                            b.putLong("quoted_message_timestamp", quotedMessage
                                    .getQuoted_message()
                                    .getTimestamp()
                                    .getTime());
                        }
                        b.putString("city_id", cityId);
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        b.putString("user_gender", UalabeeUser.getInstance().getGender());
                        b.putString("user_id", UalabeeUser.getInstance().getUserId());
                        b.putString("topic_id", String.valueOf(currentTopic.get("id")));
                        b.putString("topic_name", String.valueOf(currentTopic.get("name")));
                        l0.O0(ChatActivity.this, "share_chat_message", b);
                        String referrerName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        // The link follows the four-segment community_chat layout that
                        // handleIntentLink parses: /community_chat/<cityId>/<topicId>/<messageId>,
                        // plus invitedby, an encoded referrerName and logEvent query parameters
                        // that handleDynamicLink reads back.
                        String link = "https://" + getString(R.string.deep_link_host) + "/community_chat/" + cityConfig.getCityId() + "/" + currentTopic.get("id") + "/" +quotedMessage.getUid() + "?" + "invitedby=" + UalabeeUser
                                .getInstance()
                                .getUserId() + "&" + "referrerName=" + Uri.encode(referrerName) + "&logEvent=share_chat_message";
                        l0.l1(link, "Chat de " + ChatActivity.this.getString(R.string.app_name) + ": \"" + quotedMessage.getText() + "\"", getString(R.string.dynamic_chat_message_description, quotedMessage.getUser_nickname()), ChatActivity.this.getString(R.string.shere_chat_message_title), ChatActivity.this.getString(R.string.share_chat_message_description), null, ChatActivity.this, false, true);
                    }else if (s.equals(appContext.getString(R.string.report_message))) {
                        // Report flow: read the message's report_count, make sure this user has no
                        // reports/<uid> entry yet, create that entry, write report_count plus one,
                        // then let reportMessage update the author's warning level.
                        if(!C.Companion.E0() && !ensureEmailVerified()){
                            return;
                        }
                        l0
                                .h0()
                                .document(messagesPath + "/" + messageId)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete( @NonNull Task<DocumentSnapshot> task ) {
                                        if (task.isSuccessful()) {
                                            // The count is read once and the new value is written
                                            // as that number plus one, rather than as a
                                            // server-side increment.
                                            double documentReportCount = task
                                                    .getResult()
                                                    .getDouble("report_count");
                                            l0
                                                    .h0()
                                                    .document(messagesPath +
                                                            "/" +
                                                            messageId +
                                                            "/reports/" +
                                                            UalabeeUser
                                                                    .getInstance()
                                                                    .getUserId())
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete( @NonNull Task<DocumentSnapshot> task ) {
                                                            if (task.isSuccessful()) {
                                                                // The per-user report document is what prevents a
                                                                // second report by the same user: when it already
                                                                // exists, the "already reported" toast is shown
                                                                // instead.
                                                                if (!task
                                                                        .getResult()
                                                                        .exists()) {
                                                                    // The report entry carries only a server timestamp;
                                                                    // its document id is the reporter's user id.
                                                                    Map<String, Object> bundle = new HashMap<>();
                                                                    bundle.put("timestamp",
                                                                            FieldValue.serverTimestamp());
                                                                    l0
                                                                            .h0()
                                                                            .collection(messagesPath +
                                                                                    "/" +
                                                                                    messageId +
                                                                                    "/reports")
                                                                            .document(UalabeeUser
                                                                                    .getInstance()
                                                                                    .getUserId())
                                                                            .set(bundle)
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete( @NonNull Task<Void> task ) {
                                                                                    if (task.isSuccessful()) {
                                                                                        if (quotedMessage != null) {
                                                                                            HashMap<String, Object> update = new HashMap<>();
                                                                                            // For example a stored report_count of 2 is written
                                                                                            // back as 3 and merged into the message document.
                                                                                            update.put("report_count", documentReportCount + 1);
                                                                                            l0
                                                                                                    .h0()
                                                                                                    .document(messagesPath + "/" + messageId)
                                                                                                    .set(update, SetOptions.merge())
                                                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                        @Override
                                                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                                                            if (task.isSuccessful()) {
                                                                                                                Toast.makeText(ChatActivity.this, R.string.message_reported, Toast.LENGTH_SHORT)
                                                                                                                        .show();
                                                                                                                // The author's warning level is only updated after
                                                                                                                // both the report entry and the count were written.
                                                                                                                reportMessage(quotedMessage, messageId);
                                                                                                                Bundle b = new Bundle();
                                                                                                                if (UalabeeUser.getInstance().getLocation() != null) {
                                                                                                                    b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                                                                                                    b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                                                                                                }
                                                                                                                b.putString("user_nickname",
                                                                                                                        UalabeeUser.getInstance().getNickname());
                                                                                                                b.putLong("user_birthday_timestamp",
                                                                                                                        UalabeeUser.getInstance().getBirthdayTimestamp());
                                                                                                                b.putString("user_gender",
                                                                                                                        UalabeeUser.getInstance().getGender());
                                                                                                                b.putString("city_id", String.valueOf(cityConfig.getCityId()));
                                                                                                                b.putString("user_id", UalabeeUser.getInstance().getUserId());
                                                                                                                b.putString("message_user_id", quotedMessage.getUser_id());
                                                                                                                b.putString("message_id", quotedMessage.getUid());
                                                                                                                b.putBoolean("like", quotedMessage.getLike());
                                                                                                                b.putString("chat_type", chatType);
                                                                                                                b.putString("topic_id", String.valueOf(currentTopic.get("id")));
                                                                                                                b.putString("topic_name", String.valueOf(currentTopic.get("name")));
                                                                                                                l0.O0(ChatActivity.this, "chat_message_flagged", b);


                                                                                                            } else {
                                                                                                                Log.e(TAG, task.getException().toString(), task.getException());
                                                                                                                FirebaseCrashlytics
                                                                                                                        .getInstance()
                                                                                                                        .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " + l0.k0());
                                                                                                                FirebaseCrashlytics
                                                                                                                        .getInstance()
                                                                                                                        .recordException(task.getException());

                                                                                                            }
                                                                                                        }

                                                                                                    });

                                                                                        } else {
                                                                                            if (task.getException() != null) {
                                                                                                Log.e(TAG, task.getException().toString(), task.getException());
                                                                                            }
                                                                                            FirebaseCrashlytics
                                                                                                    .getInstance()
                                                                                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " + l0.k0());
                                                                                            FirebaseCrashlytics
                                                                                                    .getInstance()
                                                                                                    .recordException(task.getException());


                                                                                        }

                                                                                    }

                                                                                }

                                                                            });

                                                                } else {
                                                                    Toast.makeText(ChatActivity.this,
                                                                                    R.string.message_already_reported,
                                                                                    Toast.LENGTH_SHORT)
                                                                            .show();
                                                                }
                                                            } else {
                                                                if (task.getException() != null) {
                                                                    Log.e(TAG,
                                                                            task
                                                                                    .getException()
                                                                                    .toString(),
                                                                            task.getException());
                                                                }
                                                                FirebaseCrashlytics
                                                                        .getInstance()
                                                                        .log("E/" +
                                                                                getClass().getName() +
                                                                                "ChatActivity.onComplete:Route: " +
                                                                                l0.k0());
                                                                FirebaseCrashlytics
                                                                        .getInstance()
                                                                        .recordException(task.getException());

                                                            }
                                                        }


                                                    });
                                        } else {
                                            if (task.getException() != null) {
                                                Log.e(TAG, task.getException().toString(), task.getException());
                                            }
                                            FirebaseCrashlytics
                                                    .getInstance()
                                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " + l0.k0());
                                            FirebaseCrashlytics
                                                    .getInstance()
                                                    .recordException(task.getException());

                                        }
                                    }


                                });
                    } else if (s.equals(appContext.getString(R.string.block_unblock))){
                        if( !C.Companion.E0() && !ensureEmailVerified()){
                            return;
                        }
                        // Block or unblock goes through C.Companion.u; only a successful task
                        // whose result is true refreshes the list.
                        C.Companion.u(quotedMessage.getUser_id(), cityConfig, ChatActivity.this)
                                .addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(@NonNull Task task) {
                                        if (task.isSuccessful() && (Boolean) task.getResult()) {
                                            refreshBlockedUsers();
                                        }
                                    }
                                });
                    } else if (s.equals(appContext.getString(R.string.pin_message))) {
                        // Pin sends city, message and topic ids to J.b; a JSON result with
                        // "result" true updates the local state, while any other outcome shows the
                        // failure toast.
                        JSONObject params = new JSONObject();
                        try {
                            params.put("city_id", cityConfig.getCityId());
                            params.put("message_id", messageId);
                            params.put("topic_id", currentTopic.get("id"));
                            J
                                    .b(params)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete( @NonNull Task task ) {
                                            if(task.isSuccessful()){
                                                try {
                                                    // A missing "result" key throws inside the try and
                                                    // ends in the same failure toast.
                                                    if (((JSONObject) task.getResult()).getBoolean("result")) {
                                                        HashMap hm = new HashMap();
                                                        // The topic name is taken from the title after '#':
                                                        // "#Centro" gives "Centro". A title without '#'
                                                        // makes [1] throw, which is caught below and shown
                                                        // as a failure.
                                                        hm.put("name",
                                                                getTitle().toString().split("#")[1]);
                                                        hm.put("pinned_message_text", quotedMessage.getText());
                                                        hm.put("id", currentTopic.get("id"));
                                                        hm.put("pinned_message_id", messageId);
                                                        // Matching topics by name keeps the stored topic
                                                        // maps in step, so reselecting the chip later shows
                                                        // the new pin.
                                                        for (HashMap t : (ArrayList<HashMap>) topics) {
                                                            if (t
                                                                    .get("name")
                                                                    .equals(getTitle()
                                                                            .toString()
                                                                            .split("#")[1])) {
                                                                t.put("pinned_message_text",
                                                                        quotedMessage.getText());
                                                                t.put("pinned_message_id", messageId);
                                                            }
                                                        }

                                                        pinnedMessageView.setText(quotedMessage.getText());
                                                        pinnedMessageLayout.setVisibility(View.VISIBLE);
                                                        // Rebinds the pinned bar's click and moderator
                                                        // long-click handlers to the new pinned message.
                                                        setupPinnedMessage(hm);
                                                    }else{

                                                        Toast.makeText(
                                                                        ChatActivity.this,
                                                                        getString(R.string.failed_to_pin_message),
                                                                        Toast.LENGTH_SHORT)
                                                                .show();
                                                    }

                                                } catch ( Exception e ) {
                                                    Toast.makeText(
                                                                    ChatActivity.this,
                                                                    getString(R.string.failed_to_pin_message),
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                    e.printStackTrace();
                                                }

                                            }

                                        }

                                    });
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }

                    } else if (s.equals(appContext.getString(R.string.ban_chat_user))) {
                        // Ban sends the author's user id to b(params) from the c5 package; only
                        // the toast text differs between success and failure.
                        JSONObject params = new JSONObject();
                        try {
                            params.put("user_id", quotedMessage.getUser_id());
                            com.microsoft.clarity.c5.b
                                    .b(params)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete( @NonNull Task task ) {
                                            if (task.isSuccessful()) {
                                                Toast.makeText(ChatActivity.this,
                                                        getString(R.string.user_banned_successfully,
                                                                quotedMessage.getUser_nickname()),
                                                        Toast.LENGTH_SHORT).show();

                                            } else {
                                                Toast.makeText(ChatActivity.this,
                                                        getString(R.string.user_banned_error,
                                                                quotedMessage.getUser_nickname()),
                                                        Toast.LENGTH_SHORT).show();

                                            }

                                        }

                                    });
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // Without an int of 1 or a true l0.B1 no option runs; l0.o1 is called instead.
                    dialog.dismiss();
                    l0.o1(ChatActivity.this, false, false);
                    return;
                }
                // Reached for every executed option; the asynchronous branches keep running after
                // the dialog closes.
                dialog.dismiss();
            }
        }));
        // A transparent window background lets the layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        dialog.show();
    }


    /**
     * Drops messages written by blocked users from the loaded list. It does so only while the flag
     * l0.e is set, and then clears that flag, so repeated calls do nothing until something sets it
     * again.
     */
    public final void refreshBlockedUsers() {
        //filter blocked users
        if (l0.e) {
            // Collects the values b() returns for each entry of the blocked-users list, then
            // compares them against each message's user id.
            ArrayList blocked = new ArrayList();
            for (a bu : UalabeeUser.getInstance().getBlockedUsers()) {
                blocked.add(bu.b());
            }
            // The iterator is needed to remove entries while walking the list without a
            // ConcurrentModificationException.
            for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
                ChatMessage chatMessage = (ChatMessage) iterator.next();
                if (blocked.contains(chatMessage.getUser_id())) {
                    iterator.remove();
                }
            }
            // One full refresh covers any number of removals.
            chatAdapter.notifyDataSetChanged();
            l0.e = false;
        }
    }

    /**
     * Shows the assistant card with seven suggestion chips. Tapping one hides the card and sends
     * the chip text straight through sendMessage; sendFromInput is bypassed, so the length and
     * three-second delay checks do not apply to these messages.
     */
    public final void showAssistantChips() {
        aiAssistantCard.setVisibility(View.VISIBLE);

        Chip aiButton1 = findViewById(R.id.assistant_chip_1);
        Chip aiButton2 = findViewById(R.id.assistant_chip_2);
        Chip aiButton3 = findViewById(R.id.assistant_chip_3);
        Chip aiButton4 = findViewById(R.id.assistant_chip_4);
        Chip aiButton5 = findViewById(R.id.assistant_chip_5);
        Chip aiButton6 = findViewById(R.id.assistant_chip_6);
        Chip aiButton7 = findViewById(R.id.assistant_chip_7);

        View.OnClickListener chipClickListener = new View.OnClickListener(){

            @Override
            public void onClick( View view ) {
                aiAssistantCard.setVisibility(View.GONE);
                String msg = ((Chip) view).getText().toString();
                // The text is also put into the input, but sendMessage clears the input again as
                // soon as it starts the write.
                messageInput.setText(msg);
                sendMessage(msg);
            }
        };
        aiButton1.setOnClickListener(chipClickListener);
        aiButton2.setOnClickListener(chipClickListener);
        aiButton3.setOnClickListener(chipClickListener);
        aiButton4.setOnClickListener(chipClickListener);
        aiButton5.setOnClickListener(chipClickListener);
        aiButton6.setOnClickListener(chipClickListener);
        aiButton7.setOnClickListener(chipClickListener);
    }
    /**
     * Reads the city's chat config and points currentTopic at the entry for id, completing the
     * returned task with true or false; loadChatConfig is what rebuilds the full topic list later.
     * Only the first trySetResult counts, yet the loop keeps running, so a later entry can still
     * replace currentTopic after the result is fixed.
     */
    public final Task fetchTopics(String id) {
        // Cleared first so the "city" fallback below can tell whether a topic was already chosen.
        currentTopic = new HashMap();
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
                // The document read is cities/<cityId>/community/chat, the same one loadChatConfig
                // reads.
                l0.h0().document("cities/" + this.cityId + "/community/chat").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A failed read or a missing document completes with false.
                        if (task.isSuccessful() && task.getResult().exists()) {
                            ArrayList topics = (ArrayList) task.getResult().get("topics");
                            // A config without a topics field counts as success, leaving
                            // currentTopic empty for callers to fall back to the link's id.
                            if (topics == null) {
                                taskCompletionSource.trySetResult(true);
                                return;
                            }
                            Iterator it = topics.iterator();
                            while (it.hasNext()) {
                                // Each topics entry arrives as a map; entries without an id
                                // complete the task with false.
                                HashMap ht = (HashMap) it.next();
                                if (ht.containsKey("id")) {
                                    // Entries with variant_ids apply only to this build's variant;
                                    // entries for other variants are skipped entirely.
                                    if (ht.containsKey("variant_ids")) {
                                        // Firestore returns whole numbers as Long, and
                                        // List.contains uses equals, so the resource int is turned
                                        // into a Long; an Integer 3 would never equal a Long 3.
                                        if (((ArrayList) ht.get("variant_ids")).contains(Long.parseLong(String.valueOf(ChatActivity.this.getResources().getInteger(R.integer.variant_id))))) {
                                            // The city topic is only a default: it is taken when
                                            // nothing has been chosen yet, and a later match
                                            // replaces it.
                                            if (ht.containsKey("id") && ht.get("id").equals("city") && currentTopic.size() == 0) {
                                                currentTopic = ht;
                                            }
                                            // A topic whose id is the variant id itself also
                                            // becomes current.
                                            if (ht.get("id").equals(String.valueOf(ChatActivity.this.getResources().getInteger(R.integer.variant_id)))) {
                                                currentTopic = ht;
                                            }
                                            // An exact id match is the success case.
                                            if (ht.get("id").equals(id)) {
                                                currentTopic = ht;
                                                taskCompletionSource.trySetResult(true);
                                            }
                                            // Reaching the last entry without an earlier result
                                            // ends the task with false; when true was already set,
                                            // this call has no effect.
                                            if (topics.indexOf(ht) == topics.size() - 1) {
                                                taskCompletionSource.trySetResult(false);
                                            }
                                        }

                                    } else {
                                        // Entries without variant_ids complete with true at the
                                        // first one seen, even when its id differs from the one
                                        // asked for.
                                        if (ht.get("id").equals(id)) {
                                            currentTopic = ht;
                                        }
                                        taskCompletionSource.trySetResult(true);
                                    }

                                } else {
                                    taskCompletionSource.trySetResult(false);
                                }
                            }
                        } else {
                            taskCompletionSource.trySetResult(false);
                        }
                    }
                });
                // Callers chain on this task; currentTopic already holds the resolved entry, or
                // stays empty, by the time their listener runs.
                return taskCompletionSource.getTask();
            }




    /**
     * Starts the arrow's show animation. A hide animation that is still running (arrowHidden
     * false) is cancelled first so the two do not fight over the scale.
     */
    public final void showScrollArrow() {
        arrowVisible = false;
        if (!arrowHidden) {
            hideAnimation.cancel();
        }
        showAnimation.start();

    }

    /**
     * Linear search by uid over the loaded messages; null means the message is not in the list.
     */
    public final ChatMessage findMessageById(String uid2) {
        for (ChatMessage chatMessage : (ArrayList<ChatMessage>) messages) {
            if (chatMessage.getUid().equals(uid2)) {
                return chatMessage;
            }
        }
        return null;
    }

    /**
     * Creates chips for the topics that loadChatConfig collected, then adds line topics: from the
     * user's favourite line documents when the user singleton lists favourite routes, otherwise
     * from favourite routes in the local route list. When no topic was chosen yet, it falls back
     * to a "city" topic or an app-named topic keyed by the variant id. It shows the chip row, with
     * a one-time tooltip, once there is more than one topic.
     */
    public final void loadTopics() {

        // Chooses a default current topic while creating chips: "city", or an id equal to the
        // variant id, whichever comes first.
        for (HashMap hm : (ArrayList<HashMap>) topics) {
            if (hm.containsKey("id") && hm.get("id").equals("city") && currentTopic.size() == 0) {
                currentTopic = hm;
            }
            if (hm.containsKey("id") && hm
                    .get("id")
                    .equals(String.valueOf(getResources().getInteger(R.integer.variant_id))) && currentTopic.size() == 0)
                currentTopic = hm;
            // createChip treats the topic just made current as the selected chip_city view.
            createChip(hm);
        }
        // Line topics are added only when l0.B1 returns true; otherwise an empty list still goes
        // through addTopicsAndRender, which can add the opened line.
        if (l0.B1(this)) {
            // Favourite lines are stored under users/<uid>/lines, one document per favourite.
            String path = "/users/" + FirebaseAuth
                    .getInstance()
                    .getCurrentUser()
                    .getUid() + "/lines";
            ArrayList lmArrayList = new ArrayList();
            ArrayList tasks = new ArrayList<>();
            // Favourite routes from the user singleton take priority over the local route list.
            if (UalabeeUser.getInstance().getFavRoutes().size() != 0) {
                for (Map.Entry<String,Bundle> entry : UalabeeUser
                        .getInstance()
                        .getFavRoutes()
                        .entrySet()) {
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    String routeName = entry.getKey();
                    // The map key is the route name and the bundle's documentId names the line
                    // document to read.
                    String documentId = entry.getValue().getString("documentId");

                    if (routeName != null) {
                        // Each successful read turns the document into a topic map through
                        // addLineTopic, and each failure shows the "Error!" toast.
                        tasks.add(l0
                                .h0()
                                .collection(path)
                                .document(documentId)
                                .get()
                                .addOnSuccessListener(documentSnapshot -> addLineTopic(linkedHashMap,
                                        lmArrayList,
                                        documentSnapshot))
                                .addOnFailureListener(e -> onRouteError(e)));
                    }
                }

                // whenAllComplete also completes when some reads failed, so the lines that did
                // load still get chips.
                Tasks
                        .whenAllComplete(tasks)
                        .addOnCompleteListener(task -> onRoutesLoaded(lmArrayList, task));
            } else {
                // Fallback from the local route list: each favourite route becomes a topic
                // "line_<id>" named "Linea <name>", with sort_name set to the bare name for
                // sorting.
                for (Route route : (ArrayList<Route>) routes) {
                    if (route.getFavorite()) {
                        HashMap hashMap = new LinkedHashMap<>();
                        hashMap.put("id", "line_" + route.getRouteId());
                        hashMap.put("name", "Linea " + route.getRouteName());
                        hashMap.put("message_count", 0);
                        hashMap.put("sort_name", route.getRouteName());
                        lmArrayList.add(hashMap);
                    }
                }
                // Runs synchronously here, unlike the branch above.
                addTopicsAndRender(lmArrayList);
            }
        } else {
            // Users for whom l0.B1 is false get no favourite lines, only the opened line, if any.
            addTopicsAndRender(new ArrayList<>());
        }
        // Variant 1 falls back to a topic with id "city" named after the city.
        if (currentTopic.size() == 0 && getResources().getInteger(R.integer.variant_id) == 1) {
            currentTopic = new HashMap();
            currentTopic.put("id", "city");
            currentTopic.put("name", cityConfig.getCityName());
            currentTopic.put("message_count", 0);
            topics.add(currentTopic);
            createChip(currentTopic);
        }
        // Any other variant falls back to a topic whose id is the variant id and whose name is the
        // app name.
        if (currentTopic.size() == 0 && getResources().getInteger(R.integer.variant_id) != 1) {
            currentTopic = new HashMap();
            currentTopic.put("id", String.valueOf(getResources().getInteger(R.integer.variant_id)));
            currentTopic.put("name", getResources().getString(R.string.app_name));
            currentTopic.put("message_count", 0);
            topics.add(currentTopic);
            createChip(currentTopic);
        }
        // shows the chip tooltip
        if (topics.size() > 1) {
            // Counts only the topics present now; line topics loaded asynchronously in the
            // favourite-routes branch are not included yet.
            chipGroup.setVisibility(View.VISIBLE);
            // Shown when the key has never been written or is still true; both ways of closing it
            // store false, so it appears once.
            if(!preferences.contains("show-chip-tooltip") || preferences.getBoolean("show-chip-tooltip", false)) {
                com.appenguin.onboarding.ToolTip builder = new com.appenguin.onboarding.ToolTip().withText(getString(R.string.chip_tooltip_desc))
                        .withColor(getResources().getColor(R.color.holo_orange_light))
                        .withShadow()
                        .withoutShadow()
                        .withTextColor(getResources().getColor(R.color.white))
                        .withAnimationType(com.appenguin.onboarding.ToolTip.AnimationType.FROM_TOP);
                // Anchored on the layout's chip_city view.
                ToolTipView tip = tooltipLayout.showToolTipForView(builder, findViewById(R.id.chip_city));
                // Tapping the tooltip removes it and stores the flag.
                tip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTip) {
                        tooltipLayout.removeAllViews();
                        preferences.edit()
                                .putBoolean("show-chip-tooltip", false)
                                .apply();
                    }

                });
                tooltipLayout.addView(tip);

                // to close automatically.
                new Handler().postDelayed(new Runnable() {
                    // After 8000 ms the tooltip's content is removed and the flag is stored, even
                    // if the user never tapped it.
                    @Override
                    public void run() {
                        tip.removeAllViews();
                        preferences.edit()
                                .putBoolean("show-chip-tooltip", false)
                                .apply();
                    }

                }, 8000);
            }
        }
    }


    /**
     * Opens the user's profile with request code 13; onActivityResult only acts on request 3, so
     * this result is not handled here.
     */
    public final void openUserProfile(String uid2, String uri, String name) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-user-id", uid2);
        intent.putExtra("user-type-icon", uri);
        intent.putExtra("user-type-name", name);
        startActivityForResult(intent, 13);
    }

    /**
     * Looks up every view field and prepares the scroll-arrow animations; onCreate calls it before
     * either start-up path so later code can rely on these fields.
     */
    public final void bindViews() {

        scrollArrow = findViewById(R.id.scroll_arrow);
        // Show and hide animate scaleX and scaleY together to 1 or 0 over 100 ms, so the arrow
        // grows from and shrinks to its centre.
        ObjectAnimator show1 = ObjectAnimator.ofFloat(scrollArrow, "scaleX", 1f).setDuration(100);
        ObjectAnimator show2 = ObjectAnimator.ofFloat(scrollArrow, "scaleY", 1f).setDuration(100);
        ObjectAnimator hide1 = ObjectAnimator.ofFloat(scrollArrow, "scaleX", 0f).setDuration(100);
        ObjectAnimator hide2 = ObjectAnimator.ofFloat(scrollArrow, "scaleY", 0f).setDuration(100);

        showAnimation = new AnimatorSet();
        hideAnimation = new AnimatorSet();
        showAnimation.playTogether(show1, show2);
        hideAnimation.playTogether(hide1, hide2);
        // The arrow becomes visible at the start of the show animation, and arrowVisible becomes
        // true again on end or cancel, which lets showScrollArrow run once more.
        showAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                scrollArrow.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                arrowVisible = true;

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                arrowVisible = true;

            }

        });
        // Only a finished hide sets the arrow to GONE; a cancelled one just restores arrowHidden,
        // leaving the arrow visible.
        hideAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scrollArrow.setVisibility(View.GONE);
                arrowHidden = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                arrowHidden = true;
            }

        });
        messagesList = findViewById(R.id.rv_messages);
        sendButton = findViewById(R.id.send_button);
        messageInput = findViewById(R.id.message_edit_text);
        // Shared by the list and by every scrollToPosition call and visible-position query in this
        // class.
        layoutManager = new LinearLayoutManager(this);
        newMessagesCountView = findViewById(R.id.new_messages_count);
        newMessagesLayout = findViewById(R.id.new_messages_count_layout);
        // Created once and released in onDestroy; onMessagesSnapshot plays it for other users'
        // messages.
        notificationSound = MediaPlayer.create(this, R.raw.stairs);
        loadingAnimation = findViewById(R.id.animation_view);
        quoteLayout = findViewById(R.id.quote_user_message);
        chipGroup = findViewById(R.id.chip_group_filter_topic);
        tooltipLayout = findViewById( R.id.chip_button_tooltip);
        clearPinnedButton = findViewById(R.id.iv_clear_pinned_message);
        pinnedClickLayout = findViewById(R.id.click_pinned_message);
        pinnedMessageView = findViewById(R.id.pinned_message);
        pinnedMessageLayout = findViewById(R.id.ly_pinned_message);
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return ( netInfo != null && netInfo.isConnected() );
    }


    /**
     * Replaces the list with the newest 25 messages of the current topic, without those by blocked
     * users, sets bottomCursor to the oldest of them, positions the list, and starts the live
     * listener. An empty topic shows the assistant chips (in the AI topic) or the empty-box
     * animation instead.
     */
    public final void loadLatestMessages() {
        // Tells onScrollArrowClick that the latest page is the one being shown.
        loadingLatest = true;

        // Descending order with a limit gives the newest 25; the list is re-sorted after loading.
        // The query combines orderBy on timestamp with an equality filter on topic_id.
        l0
                .h0()
                .collection(messagesPath)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereEqualTo("topic_id", currentTopic.get("id"))
                .limit(25)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                        loadingAnimation.cancelAnimation();
                        loadingAnimation.setVisibility(View.GONE);
                        // On failure the loader switches to the empty-box animation and autoScroll
                        // is cleared, so a later reconnect will retry.
                        if (!task.isSuccessful()) {
                            autoScroll = false;
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            Log.w(TAG, "Listen failed.", task.getException());
                            loadingAnimation.setAnimation(R.raw.empty_box);
                            loadingAnimation.playAnimation();
                            loadingAnimation.setVisibility(View.VISIBLE);
                            return;
                        }
                        // The assistant card is hidden on every successful load; the empty-topic
                        // branch may show it again.
                        aiAssistantCard.setVisibility(View.GONE);
                        if (task
                                .getResult()
                                .isEmpty()) {
                            // An empty result still clears the chip filter and subscribes, so the
                            // first message posted in this topic appears live.
                            autoScroll = false;
                            applyChipFilter("");
                            subscribeMessages();
                            // The empty state is shown only when no messages remain in the list
                            // either.
                            if (messages.isEmpty()) {

                                // AI Assistant
                                if (FirebaseRemoteConfig
                                        .getInstance().getBoolean("ai_assistant_enabled")||
                                        UalabeeUser
                                                .getInstance()
                                                .isForceAiAssistantEnabled()){
                                    // Suggestion chips appear only in the current user's own AI
                                    // topic; every other empty topic gets the empty box.
                                    if (Objects.equals(currentTopic.get("id"), "ai_bot_" + UalabeeUser.getInstance().getUserId())) {
                                        showAssistantChips();
                                    }else{
                                        loadingAnimation.setAnimation(R.raw.empty_box);
                                        loadingAnimation.playAnimation();
                                        loadingAnimation.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    loadingAnimation.setAnimation(R.raw.empty_box);
                                    loadingAnimation.playAnimation();
                                    loadingAnimation.setVisibility(View.VISIBLE);
                                }
                            }
                            return;
                        }
                        // Cleared before refilling, so a reload after reconnecting does not
                        // duplicate messages.
                        messages.clear();
                        if (!task
                                .getResult()
                                .isEmpty()) {
                            // The first document is the newest one, because of the descending
                            // order.
                            latestSnapshot = task.getResult().getDocuments().get(0);
                        }
                        for (DocumentSnapshot documentSnapshot : task
                                .getResult()
                                .getDocuments()) {
                            ChatMessage message1 = new ChatMessage(documentSnapshot);
                            boolean userIsBanned = false;
                            // Messages whose author matches any blocked-user entry are skipped.
                            for (a user : UalabeeUser.getInstance().getBlockedUsers()) {
                                if (user.b().equals(message1.getUser_id())) {
                                    userIsBanned = true;
                                }
                            }
                            if (!userIsBanned) {
                                messages.add(message1);
                            }
                        }
                        // The last document of a descending page is the oldest, which is where
                        // loadOlderMessages continues.
                        bottomCursor = task
                                .getResult()
                                .getDocuments()
                                .get(task.getResult().size() - 1);

                        // Restores the order the adapter expects; the query delivered the newest
                        // first.
                        Collections.sort(messages);
                        messagesList
                                .getAdapter()
                                .notifyDataSetChanged();
                        // Positioning happens only for the first load of a topic; later reloads
                        // keep the user's scroll position.
                        if (autoScroll) {
                            autoScroll = false;
                            // Uses the "new-messages-count" intent extra: 0, or more than fits in
                            // this page of 25, opens at the end.
                            int newMessagesCount = (int) getIntent().getLongExtra(
                                    "new-messages-count", 0);
                            if (newMessagesCount == 0) {
                                messagesList.scrollToPosition(messagesList
                                        .getAdapter()
                                        .getItemCount() - 1);
                            } else if (newMessagesCount > 25) {
                                messagesList.scrollToPosition(messagesList
                                        .getAdapter()
                                        .getItemCount() - 1); // scroll to the end
                            } else {
                                // For example 25 loaded items and 4 new messages scroll to
                                // position 21, the first of the four newest.
                                messagesList.scrollToPosition(messagesList
                                        .getAdapter()
                                        .getItemCount() - newMessagesCount); // subtracting new count to scroll to the new messages
                                // The count is zeroed in the intent and in the
                                // "new_message_count_city_" preference so it is only applied once.
                                getIntent().putExtra(
                                        "new-messages-count", 0);
                                preferences
                                        .edit()
                                        .putLong("new_message_count_city_" + cityConfig.getCityId(),
                                                0)
                                        .apply();
                            }
                        }
                        // Subscribing after the page has loaded means the listener's first
                        // delivery overlaps this page; that is why skipFirstSnapshot exists.
                        subscribeMessages();
                        applyChipFilter("");
                    }

                });
    }

    /**
     * Fetches the 25 messages that precede bottomCursor, prepends those not already loaded and not
     * by blocked users, and keeps the view anchored. An empty page clears canLoadOlder so
     * scrolling stops asking for more.
     */
    public final void loadOlderMessages() {
        // Nothing has been loaded yet, so there is no position to continue from.
        if (bottomCursor == null) {
            return;
        }
        loadingAnimation.setAnimation(R.raw.simple_loader);
        loadingAnimation.playAnimation();
        loadingAnimation.setVisibility(View.VISIBLE);
        // Blocks onScrolled from starting another page until this one completes.
        loadingMore = true;
        // startAfter(bottomCursor) in descending order returns the next older messages, excluding
        // the cursor itself.
        l0
                .h0()
                .collection(messagesPath)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereEqualTo("topic_id", currentTopic.get("id"))
                .limit(25)
                .startAfter(bottomCursor)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                        loadingAnimation.cancelAnimation();
                        loadingAnimation.setVisibility(View.GONE);
                        loadingMore = false;
                        if (!task.isSuccessful()) {
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            Log.w(TAG, "Listen failed.", task.getException());
                            return;
                        }
                        if (task
                                .getResult()
                                .isEmpty()) {

                            // Reached the start of the topic; onScrolled stops paging backwards.
                            canLoadOlder = false;
                            return;
                        }
                        canLoadOlder = true;

                        // Duplicates are dropped through ChatMessage equality, so overlap with
                        // messages already present from the live listener is harmless.
                        ArrayList newMessages = new ArrayList();
                        for (DocumentSnapshot d : task
                                .getResult()
                                .getDocuments()) {
                            ChatMessage newMessage = new ChatMessage(d);
                            // Also skips messages whose author appears in the blocked-users list
                            // of the user singleton.
                            if (!messages.contains(newMessage) && !UalabeeUser
                                    .getInstance()
                                    .getBlockedUsers()
                                    .contains(new a(newMessage.getUser_id()))) {
                                newMessages.add( new ChatMessage(d));
                            }
                        }

                        // Prepended and then re-sorted, so the final order comes from
                        // ChatMessage's comparison, not from the insertion point.
                        messages.addAll(0,newMessages);
                        Collections.sort(messages);
                        // After loadMessagesAround, bottomCursor is the anchor document, so this
                        // flags the anchor to animate exactly once.
                        if (pinnedScrollPending) {
                            ChatMessage m = (ChatMessage) messages.get(messages.indexOf(new ChatMessage(bottomCursor)));
                            m.setAnimate(pinnedScrollPending);
                            pinnedScrollPending = false;
                        }
                        // The last document is the oldest of this page and becomes the next
                        // continuation point.
                        bottomCursor = task
                                .getResult()
                                .getDocuments()
                                .get(task.getResult().size() - 1);
                        messagesList
                                .getAdapter()
                                .notifyDataSetChanged();
                        // Items were added above the view, so the old last visible position plus
                        // the number added keeps the same message in view: 10 plus 25 new gives
                        // 35.
                        layoutManager.scrollToPosition(lastVisiblePosition +
                                newMessages.size());
                    }

                });
    }

    /**
     * True once more than SEND_DELAY_MS has passed since lastSendTime. Otherwise a toast shows the
     * whole seconds left, rounded up: a send 1.5 s after the last gives (13000 - 11500) / 1000 + 1
     * = 2.
     */
    public final boolean isSendDelayOver() {
        if (System.currentTimeMillis() > lastSendTime + SEND_DELAY_MS) {
            return true;
        } else {
            // Integer division floors the remaining milliseconds and the +1 rounds up, so 2999 ms
            // still shows 3.
            Toast.makeText(this,
                            getString(R.string.chat_delay_message,
                                    String.valueOf(( ( lastSendTime + SEND_DELAY_MS ) -
                                            System.currentTimeMillis() ) / 1000 + 1)),
                            Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    /**
     * Forward paging used after loadMessagesAround: fetches up to 25 messages after topCursor in
     * ascending order and merges those not loaded yet. An empty page clears scrollLatest, stopping
     * further forward loads.
     */
    public final void loadNewerMessages() {
        // topCursor is only set by loadMessagesAround and this method, so a plain latest-page load
        // never pages forward.
        if (topCursor == null) {
            return;
        }
        loadingAnimation.setAnimation(R.raw.simple_loader);
        loadingAnimation.playAnimation();
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingMore = true;
        // Ascending order with startAfter gives the messages right after the newest one loaded.
        l0
                .h0()
                .collection(messagesPath)
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .whereEqualTo("topic_id", currentTopic.get("id"))
                .limit(25)
                .startAfter(topCursor)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                        loadingAnimation.cancelAnimation();
                        loadingAnimation.setVisibility(View.GONE);
                        loadingMore = false;
                        if (!task.isSuccessful()) {
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            Log.w(TAG, "Listen failed.", task.getException());
                            return;
                        }
                        if (task
                                .getResult()
                                .isEmpty()) {
                            // No newer messages exist; onScrolled stops calling this method.
                            scrollLatest = false;
                            return;
                        }
                        scrollLatest = true;

                        ArrayList<ChatMessage> newMessages = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : task
                                .getResult()
                                .getDocuments()) {
                            // Uses ChatMessage equality to skip messages the live listener already
                            // added.
                            if (messages.indexOf(new ChatMessage(documentSnapshot)) == -1) {
                                newMessages.add(new ChatMessage(documentSnapshot));
                            }
                        }
                        // The list is re-sorted right after, so adding at index 0 does not decide
                        // the final position.
                        messages.addAll(0,newMessages);
                        Collections.sort(messages);
                        // The last document of an ascending page is the newest, which becomes the
                        // next forward cursor.
                        topCursor = task
                                .getResult()
                                .getDocuments()
                                .get(task.getResult().size() - 1);
                        messagesList
                                .getAdapter()
                                .notifyDataSetChanged();
                        // Newer messages go below the view, so the previous last visible position
                        // still points at the same item.
                        messagesList.scrollToPosition(lastVisiblePosition);
                    }

                });
    }

    /**
     * Loads the message quotedMessageId names, plus up to 11 later ones, scrolls it into view,
     * then fetches older messages before it and starts the live listener. Used for deep links,
     * pinned messages and quotes whose message is not loaded.
     */
    public final void loadMessagesAround() {
        // Enables forward paging and makes the scroll arrow reload the latest page instead of
        // restoring a cursor.
        scrollLatest = true;
        loadingLatest = false;

        // Only the success path continues; if the anchor read fails nothing further happens and
        // the loader keeps running.
        l0
                .h0()
                .collection(messagesPath)
                .document(quotedMessageId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess( DocumentSnapshot anchor ) {

                        // startAt(anchor) includes the anchor itself, so the page holds it and up
                        // to 11 newer messages of the same topic.
                        l0
                                .h0()
                                .collection(messagesPath)
                                .orderBy("timestamp", Query.Direction.ASCENDING)
                                .whereEqualTo("topic_id", currentTopic.get("id"))
                                .startAt(anchor)
                                .limit(12)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                                        loadingAnimation.cancelAnimation();
                                        loadingAnimation.setVisibility(View.GONE);
                                        if (!task.isSuccessful()) {
                                            autoScroll = false;
                                            FirebaseCrashlytics
                                                    .getInstance()
                                                    .log("E/" + getClass().getName() +
                                                            "ChatActivity.onComplete:Route: " +
                                                            l0.k0());
                                            FirebaseCrashlytics
                                                    .getInstance()
                                                    .recordException(task.getException());
                                            Log.w(TAG, "Listen failed.", task.getException());
                                            loadingAnimation.setAnimation(R.raw.empty_box);
                                            loadingAnimation.playAnimation();
                                            loadingAnimation.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        aiAssistantCard.setVisibility(View.GONE);
                                        if (task
                                                .getResult()
                                                .isEmpty()) {
                                            // An empty page has the same fallback as an empty
                                            // latest page, except that the assistant chips are
                                            // shown whenever the assistant is enabled, whatever
                                            // the topic.
                                            autoScroll = false;
                                            subscribeMessages();
                                            if (messages.isEmpty()) {
                                                // AI Assistant
                                                if (FirebaseRemoteConfig
                                                        .getInstance()
                                                        .getBoolean("ai_assistant_enabled")||
                                                        UalabeeUser
                                                                .getInstance()
                                                                .isForceAiAssistantEnabled()) {

                                                    showAssistantChips();
                                                } else {
                                                    loadingAnimation.setAnimation(R.raw.empty_box);
                                                    loadingAnimation.playAnimation();
                                                    loadingAnimation.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            return;
                                        }
                                        if (!task
                                                .getResult()
                                                .isEmpty()) {
                                            // With ascending order the first document is the
                                            // anchor itself.
                                            latestSnapshot = task
                                                    .getResult()
                                                    .getDocuments()
                                                    .get(0);
                                        }
                                        for (DocumentSnapshot documentSnapshot : task
                                                .getResult()
                                                .getDocuments()) {
                                            ChatMessage message = new ChatMessage(documentSnapshot);
                                            if (!messages.contains(message)) {
                                                messages.add(message);
                                            }
                                        }
                                        // The last document is the newest loaded, so forward
                                        // paging continues after it.
                                        topCursor = task
                                                .getResult()
                                                .getDocuments()
                                                .get(task.getResult().size() - 1);
                                        // The anchor becomes the backward cursor; the
                                        // loadOlderMessages call below relies on this to find and
                                        // animate it.
                                        bottomCursor = task
                                                .getResult()
                                                .getDocuments()
                                                .get(0);
                                        Collections.sort(messages);
                                        messagesList
                                                .getAdapter()
                                                .notifyDataSetChanged();

                                        // Scrolls so the anchor sits 150 pixels below the top of
                                        // the list.
                                        layoutManager.scrollToPositionWithOffset(messages.indexOf(
                                                new ChatMessage(anchor)), 150);
                                        // Consumed by the loadOlderMessages call right below.
                                        pinnedScrollPending = true;
                                        // Does nothing when a listener is already attached.
                                        subscribeMessages();
                                        loadOlderMessages();
                                    }

                                });
                    }

                });
    }

    /**
     * Makes the unread counter visible; onMessagesSnapshot calls it as the scale-in animation
     * starts.
     */
    public final void showNewMessagesLayout() {
        newMessagesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches a live listener on the two newest messages of the current topic; onMessagesSnapshot
     * handles each delivery. It returns early while a listener exists, so a topic switch must
     * remove and null messagesListener first.
     */
    public final void subscribeMessages() {
        if (messagesListener != null) {
            return;
        }

        // A limit of 2 is enough because each later delivery only needs to show what changed at
        // the top of the topic.
        messagesListener = l0
                .h0()
                .collection(messagesPath)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereEqualTo("topic_id", currentTopic.get("id"))
                .limit(2)
                .addSnapshotListener((snapshot, e) -> onMessagesSnapshot(snapshot, e));
    }

    /**
     * Merges a live delivery into the list. New messages are appended and counted in the per-city
     * counter, known ones are replaced so edits such as like counts show. If the user is not at
     * the end and the newest message is someone else's, the unread counter grows instead of
     * scrolling; otherwise the list scrolls to the end.
     */
    public final void onMessagesSnapshot( QuerySnapshot snapshot, FirebaseFirestoreException e ) {
        // The first delivery only repeats documents the preceding get already loaded, so it is
        // dropped.
        if (skipFirstSnapshot) {
            skipFirstSnapshot = false;
            return;
        }

        // With an error the snapshot is null and must not be iterated.
        if (e != null) {
            Log.w(TAG, "Listen failed.", e);
            return;
        }
        ArrayList<ChatMessage> newMessages = new ArrayList();
        for (DocumentSnapshot doc : snapshot) {
            // Overwritten on each iteration, so it ends on the last document of the snapshot, the
            // older of the two.
            latestSnapshot = doc;
            ChatMessage message = new ChatMessage(doc);
            // Uses ChatMessage equality to tell a new message from an update of a loaded one.
            if (!messages.contains(message)) {
                newMessages.add(message);
                // This local long named messages shadows the list field only inside this block;
                // the else branch and the code after the block use the list.
                long messages = preferences.getLong(
                        "message_count_city_" + cityConfig.getCityId(), 0) + 1;
                preferences
                        .edit()
                        .putLong("message_count_city_" + cityConfig.getCityId(),
                                messages)
                        .apply();
            } else {
                // Replacing the loaded message in place is what makes likes and other field
                // changes show without a reload.
                messages.set(messages.indexOf(message), message);
            }
            // The notification check runs once per document, against the list's current last item;
            // the new messages are only appended after this loop.
            if(!messages.isEmpty()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                        ChatActivity.this);
                // Plays the sound only when the last listed message is not by the signed-in user
                // and the silent-chat preference is off; playback errors are printed and ignored.
                if (!FirebaseAuth.getInstance().getCurrentUser()
                        .getUid()
                        .equals(((ChatMessage) messages.get(messages.size() - 1))
                                .getUser_id()) && !sharedPreferences.getBoolean(
                        getString(R.string.pref_key_silent_chat), false)) {
                    try {
                        notificationSound.start();
                    } catch ( Exception ex) {
                        ex.printStackTrace();

                    }
                }
            }

        }
        // Messages with origin "bot" and empty text are removed on every delivery, including any
        // such message added locally for the AI topic.
        for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
            ChatMessage chatMessage = (ChatMessage) iterator.next();
            if (chatMessage.getOrigin() != null && chatMessage.getOrigin().equals("bot")) {
                if (Objects.requireNonNull(chatMessage.getText()).isEmpty()) {
                    iterator.remove();
                }
            }
        }
        // Appended and then sorted, so position comes from ChatMessage ordering.
        messages.addAll(newMessages);
        Collections.sort(messages);
        // Deliveries that only updated known messages do no scrolling or counting; the adapter is
        // notified only when something new arrived.
        if (!newMessages.isEmpty()) {
            loadingAnimation.cancelAnimation();
            loadingAnimation.setVisibility(View.GONE);
            messagesList
                    .getAdapter()
                    .notifyDataSetChanged();
            // After appending, size - 2 is the item that was last before the newest. With 30
            // items, a last visible position of 28 means the user was at the end and the list
            // follows; any other position leads to the checks below.
            if (layoutManager.findLastVisibleItemPosition() != messages.size() - 2) {
                // The newest message is compared with both the singleton user id and the signed-in
                // uid; only when it matches neither does the unread counter grow.
                if (!((ChatMessage) messages.get(messages.size() - 1))
                        .getUser_id()
                        .equals(UalabeeUser.getInstance().getUserId())) {
                    if (!((ChatMessage) messages.get(messages.size() - 1))
                            .getUser_id()
                            .equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        unreadCount++;
                        newMessagesCountView.setText(String.valueOf(unreadCount));
                        // With the scroll arrow showing, the counter is scaled in next to it and
                        // the method stops without scrolling.
                        if (scrollArrow.getVisibility() == View.VISIBLE) {
                            newMessagesLayout.animate()
                                    .scaleY(1)
                                    .scaleX(1)
                                    .setDuration(100)
                                    .withStartAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNewMessagesLayout();
                                        }

                                    })
                                    .start();
                            return;
                        }
                    }
                    // The user is reading older messages and the newest is someone else's, so the
                    // list does not move.
                    return;
                }
            }
            // In the user's own AI topic a local message with origin "bot" and empty text is
            // appended after each new delivery; the bot-origin filter at the start of the next
            // delivery removes it again.
            if (currentTopic.get("id").equals("ai_bot_" + UalabeeUser.getInstance().getUserId())) {
                // The constructor arguments are passed positionally, so their order must match
                // ChatMessage's constructor.
                ChatMessage chatMessage = new ChatMessage("1","","NBLY9JHaKNOSaQJ5ne6YGGt9UZI3",
                        "https://storage.example/users/profile_picture/NBLY9JHaKNOSaQJ5ne6YGGt9UZI3.webp",
                        "Karen",
                        new Date(System.currentTimeMillis()),
                        "0",null,
                        "","bot", 0.0,
                        0.0,false,new ArrayList<HashMap<String, Object>>(),true,"","",0.0,
                        0.0);
                // Added after sorting and announced with notifyItemInserted, so it stays last
                // until the next delivery.
                messages.add(chatMessage);
                chatAdapter.notifyItemInserted(messages.size() -1);
            }

            // Follows the conversation to its end when the user was already there, or when the
            // newest message is the user's own.
            messagesList.scrollToPosition(messagesList
                    .getAdapter()
                    .getItemCount() - 1);
        }
    }

    /**
     * Reads cities/<cityId>/community/chat and, when its "enabled" field is true, builds the topic
     * list (city chats only), creates chips, wires the adapter, marks the chat usable, and loads
     * messages around quotedMessageId or the latest page, passing an event bundle named
     * "chat_city" to l0.O0. A disabled chat, a missing document or a failed read shows the "not
     * enabled" label. Input and send are then enabled from isOnline and reportMode in every case.
     */
    public final void loadChatConfig() {
        l0
                .h0()
                .document("cities/" + cityId + "/community/chat")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete( @NonNull Task<DocumentSnapshot> task ) {
                        if (task.isSuccessful()) {
                            if (task
                                    .getResult()
                                    .exists()) {
                                // contains is checked first so a config without "enabled" counts
                                // as disabled.
                                if (task
                                        .getResult()
                                        .contains("enabled") && task
                                        .getResult()
                                        .getBoolean("enabled")) {
                                    ArrayList topics;
                                    // Fallback city topic; it is filled only when the document has
                                    // no topics field.
                                    HashMap hm = new HashMap();
                                    // User-report chats skip the topic list, so loadTopics falls
                                    // back to the default topic for them.
                                    if (chatType.equals("city")) {
                                        if (task
                                                .getResult()
                                                .contains("topics")) {
                                            topics = (ArrayList) task
                                                    .getResult()
                                                    .get("topics");
                                        } else {
                                            // Without a topics field the list starts empty, and hm
                                            // is added below only when the assistant is enabled.
                                            topics = new ArrayList<>();
                                            hm.put("id", "city");
                                            hm.put("name", cityConfig.getCityName());
                                            hm.put("message_count", 0);
                                        }
                                        // A topics field holding null is treated as an empty list.
                                        if (topics == null) {
                                            topics = new ArrayList();
                                        }
                                        // AI Assistant
                                        if (FirebaseRemoteConfig
                                                .getInstance()
                                                .getBoolean("ai_assistant_enabled")||
                                                UalabeeUser
                                                        .getInstance()
                                                        .isForceAiAssistantEnabled()){
                                            // The assistant topic is per user ("ai_bot_" plus the
                                            // user id), with its display name from Remote Config.
                                            HashMap hmAI = new HashMap();
                                            hmAI.put("id", "ai_bot_" +
                                                    UalabeeUser.getInstance().getUserId());
                                            hmAI.put("name", FirebaseRemoteConfig
                                                    .getInstance()
                                                    .getString("ai_assistant_topic_name"));
                                            // With no configured topics the list becomes
                                            // [assistant, fallback city]; otherwise the assistant
                                            // topic is put first.
                                            if (topics.isEmpty()) {
                                                topics.add(hmAI);
                                                topics.add(hm);
                                            } else {
                                                topics.add(0,hmAI);
                                            }
                                        }

                                        // A topic is kept when it has an id and either no
                                        // variant_ids or a list containing this build's variant id
                                        // as a Long; all others are skipped.
                                        for (HashMap topic : (ArrayList<HashMap>) topics) {
                                            if (topic.containsKey("id") && (!topic.containsKey(
                                                    "variant_ids") || ( (ArrayList) topic.get(
                                                    "variant_ids") ).contains(Long.parseLong(
                                                    String.valueOf(getResources().getInteger(
                                                            R.integer.variant_id)))) )) {
                                                // Each kept topic gets its count from the document
                                                // field "message_count_<id>", for example
                                                // message_count_city, or 0 when that field is
                                                // missing.
                                                topic.put("message_count",
                                                        task
                                                                .getResult()
                                                                .contains("message_count_" +
                                                                        topic.get("id")) ? ( (Long)
                                                                task
                                                                        .getResult()
                                                                        .get("message_count_" +
                                                                                topic.get("id")) ).longValue() : 0L);
                                                // Writes to the activity's topics field, not to the
                                                // local list of the same name.
                                                ChatActivity.this.topics.add(topic);
                                                if (topic
                                                        .get("id")
                                                        .equals("city")) {
                                                    // The city topic titles the screen, unless the
                                                    // current topic found afterwards overrides it.
                                                    setTitle("#" + topic.get("name"));
                                                }
                                                // The entry matching the current topic supplies the
                                                // name that sendMessage and the event bundles later
                                                // read from currentTopic.
                                                if (topic
                                                        .get("id")
                                                        .equals(currentTopic.get("id"))) {
                                                    setTitle("#" + topic.get("name"));
                                                    currentTopic.put("name", topic.get("name"));
                                                }
                                            }
                                        }

                                    }
                                    // loadTopics must run before setupViews, since setupViews
                                    // binds the pinned bar to whatever currentTopic loadTopics
                                    // settled on.
                                    loadTopics();
                                    // Creates the adapter; the loaders below notify messagesList's
                                    // adapter, so it has to be set first.
                                    setupViews();

                                    // Makes the input usable; the setEnabled calls at the end of
                                    // this callback read it.
                                    reportMode = true;


                                    // A known message id opens the chat around that message
                                    // instead of at the newest page.
                                    if(!quotedMessageId.isEmpty()){
                                        loadMessagesAround();
                                    }else {
                                        loadLatestMessages();
                                    }

                                    // The bundle passed to l0.O0 under "chat_city" holds location,
                                    // OS, birthday, gender, city and user, plus the source when
                                    // one was given.
                                    Bundle b = new Bundle();
                                    if (UalabeeUser.getInstance().getLocation() != null) {
                                        b.putDouble("lat",
                                                UalabeeUser
                                                        .getInstance()
                                                        .getLocation()
                                                        .getLatitude());
                                        b.putDouble("lng",
                                                UalabeeUser
                                                        .getInstance()
                                                        .getLocation()
                                                        .getLongitude());
                                    }
                                    b.putString("os", "android");
                                    b.putLong("user_birthday_timestamp",
                                            UalabeeUser.getInstance().getBirthdayTimestamp());
                                    b.putString("user_gender",
                                            UalabeeUser.getInstance().getGender());
                                    b.putString("city_id",
                                            String.valueOf(cityConfig.getCityId()));
                                    b.putString("user_id",
                                            UalabeeUser.getInstance().getUserId());
                                    if (fromSource != null) {
                                        b.putString("from", fromSource);
                                    }
                                    l0.O0(ChatActivity.this, "chat_city", b);
                                } else {
                                    // A config with "enabled" false or missing shows the empty-box
                                    // animation and the "not enabled" label, and leaves reportMode
                                    // as it was.
                                    loadingAnimation.cancelAnimation();
                                    loadingAnimation.setAnimation(R.raw.empty_box);
                                    loadingAnimation.playAnimation();
                                    findViewById(R.id.not_enabled_label).setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A missing config document is logged; task.getException() is null
                                // here because the read itself succeeded.
                                FirebaseCrashlytics
                                        .getInstance()
                                        .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " + l0.k0() + " Doc does not exist");
                                FirebaseCrashlytics
                                        .getInstance()
                                        .recordException(task.getException());
                                loadingAnimation.cancelAnimation();
                                loadingAnimation.setAnimation(R.raw.empty_box);
                                loadingAnimation.playAnimation();

                                findViewById(R.id.not_enabled_label).setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.e(TAG, task.getException().toString(), task.getException());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " + l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            loadingAnimation.cancelAnimation();
                            loadingAnimation.setAnimation(R.raw.empty_box);
                            loadingAnimation.playAnimation();
                            findViewById(R.id.not_enabled_label).setVisibility(View.VISIBLE);
                        }
                        // Runs for every outcome, so a disabled city chat keeps its input off
                        // unless a custom path set reportMode.
                        messageInput.setEnabled(isOnline() && reportMode);
                        sendButton.setEnabled(isOnline() && reportMode);
                    }
                });
    }

    /**
     * Handles the flagged_users/<uid> document: ban_duration_ms holds the epoch milliseconds at
     * which the ban ends, as recordReport writes it. The remaining time is split into days, hours,
     * minutes and seconds and formatted; only while the end lies in the future is typing disabled,
     * the hint replaced and userBanned set.
     */
    public final void checkBanStatusFor(@NonNull Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            if (task
                    .getResult()
                    .exists()) {
                // A flagged user without a ban end time is not restricted.
                if (task
                        .getResult()
                        .contains("ban_duration_ms")) {
                    Long banDuration = (Long) task
                            .getResult()
                            .get("ban_duration_ms");
                    // The absolute difference is used, so the numbers are computed even for an
                    // expired ban, though they are only shown for an active one.
                    long days = TimeUnit.MILLISECONDS.toDays(Math.abs((long) ( System.currentTimeMillis() -
                            banDuration )));
                    // Hours left over after whole days: 90,000,000 ms is 25 hours, so days 1 and
                    // hours 25 - 24 = 1.
                    long hours = TimeUnit.MILLISECONDS.toHours(Math.abs((long) ( System.currentTimeMillis() -
                            banDuration ))) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(
                            Math.abs((long) ( System.currentTimeMillis() - banDuration ))));
                    // Minutes left over after whole hours: 90 minutes gives 90 - 60 = 30.
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs((long) ( System
                            .currentTimeMillis() - banDuration ))) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(Math.abs((long) ( System.currentTimeMillis() -
                                    banDuration ))));
                    // Seconds left over after whole minutes: 150 seconds gives 150 - 120 = 30.
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.abs((long) ( System
                            .currentTimeMillis() - banDuration ))) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(Math.abs((long) ( System
                                    .currentTimeMillis() - banDuration ))));
                    String timeLeft;
                    // With days: 1 day 1 hour uses day_and_hours_left; an exact number of days
                    // uses day_left for 1 or days_left for more.
                    if (days != 0) {
                        if (days == 1) {
                            if (hours != 0) {
                                timeLeft = getString(R.string.day_and_hours_left, days, hours);
                            } else {
                                timeLeft = getString(R.string.day_left, days);
                            }
                        } else {
                            if (hours != 0) {
                                timeLeft = getString(R.string.day_and_hours_left, days, hours);
                            } else {
                                timeLeft = getString(R.string.days_left, days);
                            }
                        }
                    } else {
                        // Without days: exactly one hour uses hour_left and drops the minutes, so
                        // 90 minutes shows one hour; 2 to 23 hours add minutes when non-zero;
                        // under an hour falls to minutes, or seconds when whole minutes are 0.
                        if (hours != 1) {
                            if (hours >= 1) {
                                if (minutes != 0) {
                                    timeLeft = getString(R.string.hours_and_min_left, hours, minutes);
                                } else {
                                    timeLeft = getString(R.string.hours_left, hours);
                                }
                            } else {
                                if (minutes == 0) {
                                    timeLeft = getString(R.string.seconds_left, seconds);
                                } else if (minutes == 1) {
                                    timeLeft = getString(R.string.minute_left, minutes);
                                } else {
                                    timeLeft = getString(R.string.minutes_left, minutes);
                                }
                            }
                        } else {
                            timeLeft = getString(R.string.hour_left, hours);
                        }
                    }
                    // Only an end time after now blocks the user; an expired one leaves everything
                    // unchanged.
                    if (banDuration > System.currentTimeMillis()) {
                        // Removing the key listener stops typing while the field can still be
                        // tapped to get the ban toast.
                        messageInput.setKeyListener(null);
                        messageInput.setHint(getString(R.string.banned_time_left, timeLeft));
                        messagesList.setOnKeyListener(null);
                        userBanned = true;
                        // A tap on the blocked input shows why it does not accept text.
                        messageInput.setOnClickListener(this::showBannedToast);
                    }
                }
            }
        }
    }

    /**
     * Click handler for the input while the user is banned.
     */
    public final void showBannedToast(View v) {
        Toast.makeText(ChatActivity.this,
                getString(R.string.you_are_banned_from_chat),
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Adds the opened line when it is not a favourite, sorts the line topics by sort_name and
     * creates their chips, clicking the one that matches lineName. Every entry must carry a
     * non-null sort_name or the comparator throws.
     */
    public final void addTopicsAndRender(ArrayList result) {
        // A favourite line already arrives through the favourites, so adding it here too would
        // create a second chip.
        if (lineName != null && !favoriteStatus) {
            lineTopic.put("id", "line_" + lineId);
            lineTopic.put("name", "Linea " + lineName);
            lineTopic.put("message_count", 0);
            lineTopic.put("sort_name", lineName);
            result.add(lineTopic);
        }
        // order chips lst
        Collections.sort(result, new Comparator<LinkedHashMap>() {
            // Plain string ordering by sort_name: "10" sorts before "9", and upper case before
            // lower case.
            @Override
            public int compare( LinkedHashMap first, LinkedHashMap second ) {
                return first
                        .get("sort_name")
                        .toString()
                        .compareTo(second
                                .get("sort_name")
                                .toString());
            }

        });
        // create chips
        addChips(result);
    }

    /**
     * Keeps the loaded routes when the task succeeds and calls loadChatConfig in every case, so a
     * failed route load still opens the chat with the previous route list.
     */
    public final void observeRoutes(Task routesTask) {
        routesTask.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete( @NonNull Task task ) {
                // task.getResult() is the list later read by loadTopics for favourite routes.
                if (task.isSuccessful()) routes = (ArrayList) task.getResult();
                loadChatConfig();
            }

        });
    }

    /**
     * Called by whenAllComplete for the favourite-line reads; the task only signals that all reads
     * settled, and the lines that loaded are already in result.
     */
    public final void onRoutesLoaded( ArrayList result, Task task ) {
        addTopicsAndRender(result);
    }

    /**
     * Failure handler for a single favourite-line read; the other reads still continue.
     */
    public final void onRouteError( Exception e ) {
        Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
        Log.d("ChatActivity", e.toString());
    }

    /**
     * Turns one users/<uid>/lines document into a line topic and appends it to result. The id is
     * "line_" plus line_id and the name is "Linea " plus line_name; sort_name holds the bare name.
     * A missing document only shows a toast.
     */
    public final void addLineTopic( LinkedHashMap linkedHashMap,
                               ArrayList result,
                               DocumentSnapshot documentSnapshot ) {
        if (documentSnapshot.exists()) {
            String string = documentSnapshot.getString("line_name");
            linkedHashMap.put("id", "line_" + documentSnapshot.getString("line_id"));
            linkedHashMap.put("name", "Linea " + string);
            linkedHashMap.put("message_count", 0);
            linkedHashMap.put("sort_name", string);
            result.add(linkedHashMap);
        } else {
            Toast.makeText(this, "Document does not exist", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts trimmed text of 1 to 250 characters; a 251-character text is rejected without any
     * message to the user.
     */
    public final boolean isValidMessage(String text){
        if(text.isEmpty())
            return false;
        return text.length() <= 250;
    }

    /**
     * Shows the chat terms until the user accepts them once. The dialog cannot be dismissed by
     * back or outside taps: cancel closes the chat, accept stores "pref-key-chat-tos" so the
     * dialog never shows again.
     */
    public final void showTosDialog() {
        if (preferences.getBoolean("pref-key-chat-tos", false)) {
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_chat_tos);
        TextView title = dialog.findViewById(R.id.chat_tos_title);
        TextView text1 = dialog.findViewById(R.id.chat_tos_text);
        TextView text2 = dialog.findViewById(R.id.chat_tos_text_2);
        title.setText(getString(R.string.chat_tos_title, getString(R.string.app_name)));
        text1.setText(getString(R.string.chat_tos_text, getString(R.string.app_name)));
        text2.setText(getString(R.string.chat_tos_text_2, getString(R.string.contact_email)));
        dialog
                .getWindow()
                .setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        // Non-cancelable so the only ways out are accepting or leaving the chat.
        dialog.setCancelable(false);
        MaterialButton btnCancel = dialog.findViewById(R.id.cancel_button);
        MaterialButton btnAccept = dialog.findViewById(R.id.ok_button);
        btnCancel.setOnClickListener(this::onTosCancel);
        btnAccept.setOnClickListener(view -> onTosAccept(dialog, view));
        dialog.show();
    }

    /**
     * Declining the terms closes the chat.
     */
    public final void onTosCancel(View v) {
        finish();
    }

    /**
     * Persists acceptance before closing the dialog; apply writes asynchronously.
     */
    public final void onTosAccept(Dialog finalDialog, View v) {
        preferences
                .edit()
                .putBoolean("pref-key-chat-tos", true)
                .apply();
        finalDialog.dismiss();
    }

    /**
     * Reads the referrer from a resolved dynamic link. Both "invitedby" and "referrerName" must be
     * present for l0.a1 to be called, and "logEvent" is optional. Null pending data or a link
     * without parameters does nothing.
     */
    public final void handleDynamicLink( PendingDynamicLinkData data ) {
        Uri invitationLink = null;
        if (data != null) {
            invitationLink = data.getLink();
        }
        if (invitationLink != null) {
            // getBooleanQueryParameter reads "false" and "0" as false and any other value as true,
            // so it works here as a presence check: invitedby=abc counts as present.
            if (invitationLink.getBooleanQueryParameter("invitedby", false) &&
                    invitationLink.getBooleanQueryParameter(
                    "referrerName", false)) {
                String referrerUid = invitationLink.getQueryParameter("invitedby");
                String referrerName = invitationLink.getQueryParameter(
                        "referrerName");
                String logEvent = "";
                // Without logEvent an empty string is passed.
                if (invitationLink.getBooleanQueryParameter("logEvent", false)) {
                    logEvent = invitationLink.getQueryParameter("logEvent");
                }
                // Receives the activity, the referrer uid and name, and the event name.
                l0.a1(this,
                        referrerUid,
                        referrerName,
                        logEvent);

            }
        }
    }

    /**
     * Switches to another topic: only the selected chip stays enabled, the list is emptied, the
     * live listener is dropped, and the latest page of the new topic is loaded and positioned at
     * its end. The pinned bar and title follow the new topic, and an event bundle named
     * "toggle_chat_topic" goes to l0.O0. Clicking the current topic only resets the title.
     */
    public final void selectTopic(HashMap item, View v) {
        // topic is not same than original?
        if (!Objects.equals(currentTopic.get("id"), item.get("id"))) {
            // yes, so filter by chip
            applyChipFilter("#" + item.get("name"));
            // reset messages
            messages.clear();
            // Sorting the just-emptied list changes nothing.
            Collections.sort(messages);
            // Before setupViews has run there is no adapter to notify.
            if (messagesList.getAdapter() != null) {
                messagesList.getAdapter().notifyDataSetChanged();
            }
            // show animation box again
            loadingAnimation.setAnimation(R.raw.simple_loader);
            // The loader stays visible until loadLatestMessages or the first new live message
            // hides it.
            loadingAnimation.playAnimation();
            loadingAnimation.setVisibility(View.VISIBLE);
            // reset other params:
            if (messagesListener != null) {
                // The old listener filtered on the previous topic id, so it must go before
                // subscribeMessages attaches one for the new topic.
                messagesListener.remove();
                // skipFirstSnapshot is not reset here, so the new listener's first delivery is
                // processed; its documents were normally loaded by loadLatestMessages just before
                // and are only replaced in place.
                messagesListener = null; // avoid other subscription
            }
            // Lets loadLatestMessages scroll to the end and read the new-messages count once more.
            autoScroll = true; // needed to scrollPosition bottom
            // Set before loading, because loadLatestMessages reads the topic id when it builds its
            // query.
            currentTopic = item;
            // Also re-enables all chips and resubscribes when it completes.
            loadLatestMessages();

            // Each topic map carries its own pinned-message fields, set from the config or by
            // pinning.
            if (currentTopic.get("pinned_message_id") != null) {
                pinnedMessageView.setText((CharSequence) currentTopic.get("pinned_message_text"));
                pinnedMessageLayout.setVisibility(View.VISIBLE);
                setupPinnedMessage(currentTopic);
            } else {
                pinnedMessageLayout.setVisibility(View.GONE);
            }
            // analytics
            Bundle b = new Bundle();
            if (UalabeeUser.getInstance().getLocation() != null) {
                b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            b.putString("os", "android");
            b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            b.putString("user_gender", UalabeeUser.getInstance().getGender());
            b.putString("city_id", String.valueOf(cityConfig.getCityId()));
            b.putString("user_id", UalabeeUser.getInstance().getUserId());
            b.putString("topic_id", String.valueOf(currentTopic.get("id")));
            b.putString("topic_name", String.valueOf(currentTopic.get("name")));
            l0.O0(this, "toggle_chat_topic", b);
        }
        // The title always follows the tapped chip; the pin and unpin handlers read the topic name
        // back from it.
        setTitle("#" + item.get("name"));
    }

    /**
     * Stores the level-1 ban duration and message threshold; a missing field leaves null in the
     * Long field.
     */
    public final void readLevel1Ban(@NonNull Task<DocumentSnapshot> task) {
        warningLevel1Duration = (Long) task.getResult().get("ban_duration_ms");
        warningLevel1Count = (Long) task.getResult().get("total_banned_messages");
    }

    /**
     * Stores the level-2 ban duration and the report count that starts level 2.
     */
    public final void readLevel2Ban(@NonNull Task<DocumentSnapshot> task) {
        warningLevel2Duration = (Long) task.getResult().get("ban_duration_ms");
        warningLevel2Count = (Long) task.getResult().get("total_banned_messages");
    }
    /**
     * Stores the level-3 ban duration and the report count that starts level 3.
     */
    public final void readLevel3Ban(@NonNull Task<DocumentSnapshot> task) {
        warningLevel3Duration = (Long) task.getResult().get("ban_duration_ms");
        warningLevel3Count = (Long) task.getResult().get("total_banned_messages");
    }

    /**
     * Reads the three warning levels, then the reported author's flagged_users document in this
     * city, and passes everything to recordReport. The level fields are filled by listeners on
     * each read; the flagged-user read starts only after all three reads have completed.
     */
    public final void reportMessage(ChatMessage quotedMessage, String messageId) {

        // One collection holds all levels as documents level_1, level_2 and level_3.
        CollectionReference warningLevelsRef = l0
                .h0()
                .collection("/global/maintenance/chat_warning_levels");
        Task<DocumentSnapshot> level1Task = warningLevelsRef
                .document("level_1")
                .get()
                .addOnCompleteListener(task -> readLevel1Ban(task));
        Task<DocumentSnapshot> level2Task = warningLevelsRef
                .document("level_2")
                .get()
                .addOnCompleteListener(task -> readLevel2Ban(task));

        Task<DocumentSnapshot> level3Task = warningLevelsRef
                .document("level_3")
                .get()
                .addOnCompleteListener(task -> readLevel3Ban(task));

        // The report counts against the author of the message, not the reporter.
        String userId = quotedMessage.getUser_id();
        // Per-city document that collects each author's reported messages and current warning
        // level.
        CollectionReference flaggedUsersRef = l0
                .h0()
                .collection("/cities/" + cityId + "/community/chat/flagged_users/");
        // whenAllComplete also completes when some level reads failed; the fields then keep their
        // previous values.
        Tasks.whenAllComplete(level1Task, level2Task, level3Task).addOnCompleteListener(levels -> flaggedUsersRef
                .document(userId)
                .get()
                .addOnCompleteListener(task -> recordReport(messageId,
                        quotedMessage,
                        flaggedUsersRef,
                        userId,
                        task)));
    }

    /**
     * Updates the author's flagged_users entry. An existing entry gets the message appended to
     * banned_messages and its total raised by one, and its warning level and ban end are
     * recomputed when the level changes. An unknown author gets a new entry holding this one
     * message. A message already listed only shows a toast.
     */
    public final void recordReport( String messageId,
                               ChatMessage chatMessage,
                               CollectionReference collectionReference,
                               String userId,
                               @NonNull Task<DocumentSnapshot> task ) {
        HashMap hm;
        hm = new HashMap();
        // A failed read is treated like a missing document, so a new entry is created below.
        if (task.isSuccessful() && task
                .getResult()
                .exists()) {
            // Existing entries without banned_messages are left untouched.
            if (task
                    .getResult()
                    .contains("banned_messages")) {
                ArrayList list = (ArrayList) task
                        .getResult()
                        .get("banned_messages");
                // Duplicate check by message_id among the listed entries; entries that are not
                // maps are skipped.
                if (list.stream().anyMatch(entry -> entry instanceof Map && messageId.equals(((Map) entry).get("message_id")))) {
                    Toast.makeText(ChatActivity.this, "Message already reported", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The level logic needs the running total; an entry without it gets no update.
                    if (task
                            .getResult()
                            .contains("total_banned_messages")) {
                        // A missing level counts as 0; the stored value is parsed from its string
                        // form whether it is stored as a number or as text.
                        int previousWarningLevel = task
                                .getResult()
                                .contains("chat_warning_level") ? Integer.parseInt(task
                                .getResult()
                                .get("chat_warning_level")
                                .toString()) : 0;

                        // Firestore whole numbers arrive as Long; the new total is this value plus
                        // one.
                        Long currentTotalBanned = (Long) task
                                .getResult()
                                .get("total_banned_messages");
                        hm.put("message_id", messageId);
                        hm.put("message_text", chatMessage.getText());
                        // The list read from the document is extended and written back whole
                        // rather than with arrayUnion.
                        list.add(hm);
                        int currentWarningLevel = 0;
                        HashMap hmLevel = new HashMap();
                        // Two separate updates, each a single-field write, with their outcomes not
                        // checked.
                        collectionReference
                                .document(userId)
                                .update("banned_messages", list);
                        collectionReference
                                .document(userId)
                                .update("total_banned_messages", currentTotalBanned + 1);
                        // No level is set until three of an author's messages have been reported;
                        // below that currentWarningLevel stays 0.
                        if (currentTotalBanned + 1 >= 3) {
                            // With level-2 threshold 5 and level-3 threshold 10: a new total of 3
                            // or 4 gives level 1, 5 to 9 gives level 2, and 10 or more gives level
                            // 3.
                            if (currentTotalBanned + 1 < warningLevel2Count) {
                                currentWarningLevel = 1;
                                hmLevel.put("chat_warning_level", 1);
                                hmLevel.put("ban_duration_ms",
                                        System.currentTimeMillis() + warningLevel1Duration);
                            } else if (currentTotalBanned + 1 < warningLevel3Count) {
                                // The ban end is stored as an absolute time: now plus the level's
                                // duration in milliseconds.
                                currentWarningLevel = 2;
                                hmLevel.put("chat_warning_level", 2);
                                hmLevel.put("ban_duration_ms",
                                        System.currentTimeMillis() + warningLevel2Duration);
                            } else if (currentTotalBanned + 1 >= warningLevel3Count) {
                                // The last branch catches every total at or above the level-3
                                // threshold.
                                currentWarningLevel = 3;
                                hmLevel.put("chat_warning_level", 3);
                                hmLevel.put("ban_duration_ms",
                                        System.currentTimeMillis() + warningLevel3Duration);
                            }
                        }
                        // Level and ban end are only rewritten when the level changed, so another
                        // report at the same level does not extend the ban.
                        if (previousWarningLevel != currentWarningLevel) {
                            collectionReference
                                    .document(userId)
                                    .update("chat_warning_level",
                                            hmLevel.get("chat_warning_level"));
                            collectionReference
                                    .document(userId)
                                    .update("ban_duration_ms",
                                            hmLevel.get("ban_duration_ms"));
                        }

                    }
                }
            }
        } else {
            // First report against this author: a one-item banned_messages list and a total of 1.
            hm.put("message_id", messageId);
            hm.put("message_text", chatMessage.getText());
            ArrayList bannedmsg = new ArrayList();
            bannedmsg.add(hm);
            HashMap userIdHm = new HashMap();
            userIdHm.put("id", userId);
            // set replaces the whole document with just the id before the fields below are added
            // by updateBannedMessages.
            l0
                    .h0()
                    .collection("/cities/" + cityId + "/community/chat/flagged_users")
                    .document(userId)
                    .set(userIdHm)
                    .addOnCompleteListener(task5 -> updateBannedMessages(collectionReference,
                            userId,
                            bannedmsg,
                            task5));
        }
    }

    /**
     * Second step of creating a flagged user: writes the first banned message and a total of 1
     * into the document set just before. The outcome of that set in task5 is not checked.
     */
    public static void updateBannedMessages( CollectionReference collectionReference,
                                              String userId,
                                              ArrayList bannedmsg,
                                              @NonNull Task<Void> task5 ) {
        // update requires the document to exist, which is why this runs from the set's completion
        // listener.
        collectionReference
                .document(userId)
                .update("banned_messages", bannedmsg);
        collectionReference
                .document(userId)
                .update("total_banned_messages", 1);
    }

    /**
     * Handles only request code 3 with RESULT_OK: the user counts as logged in, sending is
     * re-armed unless banned, l0.r1 is called for the current or stored city, and the deep link is
     * processed again.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    // Re-reads the ban state for the user now signed in.
                    checkUserRestricted();
                    UalabeeUser.getInstance();
                    loggedIn = true;
                    // A banned user keeps the blocked input; the send button is only wired for
                    // others.
                    if(!userBanned) {
                        messageInput.setText("");
                        sendButton.setOnClickListener(this::onSendButtonClick);
                        sendButton.setEnabled(isOnline());
                    }
                    // Uses the known city id or, failing that, the stored city config; with
                    // neither, l0.r1 is not called.
                    if (!cityId.isEmpty()) {
                        l0.r1(this, true, Integer.parseInt(cityId));
                    } else if (preferences.contains("last-city-config-v1") &&
                            preferences.getString("last-city-config-v1", "") != null &&
                            !preferences.getString("last-city-config-v1", "").equals("")) {
                        String json = preferences.getString("last-city-config-v1", "");
                        cityConfig = new Gson().fromJson(json, CitiesKt.cityConfigType);

                        l0.r1(this,true,cityConfig.getCityId());
                    }
                    // Runs the link parsing again, so a chat opened from a link continues for the
                    // user now signed in; intents without link data do nothing there.
                    handleIntentLink();
                }
                break;
            default:
        }
    }

    /**
     * The first back press only closes an open quote; the next one returns result code 19 with
     * "extra-log-in" before finishing.
     */
    @Override
    public void onBackPressed() {
        if(quoteLayout.getVisibility() == View.VISIBLE){
            quoteLayout.setVisibility(View.GONE);
            return;
        }
        Intent i = new Intent();
        i.putExtra("extra-log-in", loggedIn);
        setResult(19, i);
        super.onBackPressed();
    }

    /**
     * Click handler used when the initial profile setup was already done at setupViews time.
     */
    public final void onSendClick(View v) {
        sendFromInput();
    }

    /**
     * Click handler used before profile setup completes; it calls l0.o1 while l0.B1 returns false
     * and otherwise does nothing.
     */
    public final void onLoginClick(View v) {
        if (!l0.B1(this)) {
            l0.o1(this, false, false);
        }
    }

    /**
     * Reacts to the list's bounds changing; only a shrinking bottom edge, as when the keyboard
     * opens, triggers the delayed scroll.
     */
    public final void onLayoutChanged( View view,
                                  int left,
                                  int top,
                                  int right,
                                  int bottom,
                                  int oldLeft,
                                  int oldTop,
                                  int oldRight,
                                  int oldBottom ) {
        if (( bottom < oldBottom )) {
            // The 100 ms delay lets the new size settle before scrolling.
            messagesList.postDelayed(() -> scrollToLatest(), 100);
        }
    }

    /**
     * Scrolls to the newest message only when the last completely visible item was already the
     * last one, so a user reading older messages keeps their place.
     */
    public final void scrollToLatest() {
        if (lastVisiblePosition == messagesList
                .getAdapter()
                .getItemCount() - 1) {
            messagesList.scrollToPosition(messagesList
                    .getAdapter()
                    .getItemCount() - 1);
        }
    }


    /**
     * Reads the signed-in user's flagged_users document for this city and passes it to
     * checkBanStatusFor; it assumes a signed-in user.
     */
    public final void checkUserRestricted() {

        String userId = FirebaseAuth
                .getInstance()
                .getCurrentUser()
                .getUid();
        l0
                .h0()
                .collection("/cities/" + cityId + "/community/chat/flagged_users/")
                .document(userId)
                .get()
                .addOnCompleteListener(task -> checkBanStatusFor(task));
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.chat_activity_menu, menu);
        return true;
    }

    /**
     * Removes the live listener and marks the next first delivery to be skipped; nothing
     * resubscribes in onResume, and the connectivity receiver's reload does it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        skipFirstSnapshot = true;
        if (messagesListener != null) {
            messagesListener.remove();
            messagesListener = null;
        }

        // Paired with registerReceiver in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Calls l0.Q0 with the intent, registers the connectivity receiver, and filters out blocked
     * users when l0.e is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Receives the activity and its current intent.
        l0.Q0(this, getIntent());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        refreshBlockedUsers();
    }

    /**
     * Releases the MediaPlayer and nulls it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationSound != null) {
            notificationSound.release();
            notificationSound = null;
        }
    }

    /**
     * The home arrow behaves like back; the filter item either calls l0.o1 or shows the fragment
     * from q.Companion.a for this city and chat type under the tag "chat_filter". Every other item
     * returns false so other handlers can take it.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.menu_chat_filter) {
                if (!l0.B1(this)) {
                    l0.o1(this, false, false);
                } else {
                    q.Companion.a(String.valueOf(cityConfig.getCityId()), chatType)
                            .show(getSupportFragmentManager(), "chat_filter");
                }
            }
            return false;
        }
        onBackPressed();
        return true;
    }

    /**
     * Alternative send handler installed after a successful login in onActivityResult.
     */
    public final void onSendButtonClick(View v) {
            sendFromInput();
    }


    /**
     * Creates the adapter and connects its callbacks, the input watcher, the scroll listener with
     * its paging thresholds, the send button and the pinned bar. loadChatConfig calls it once the
     * topic is known, and the loaders rely on the adapter it sets on the list.
     */
    private void setupViews() {
        // Tapping the quote bar cancels the reply.
        quoteLayout.setOnClickListener(this::onQuoteDismiss);
        // userBanned is passed by value, so a ban detected after this call reaches the adapter
        // only through the callbacks' own checks.
        chatAdapter = new I(this, messages, cityConfig.getCityId(), userBanned, new l0.C() {
            // Callbacks a and c both open the user preview with the five strings received; their
            // meanings come from the adapter.
            @Override
            public void a( String userId, String s, String s1, String s2, String s3 ) {
                showUserPreview( userId, s, s1, s2, s3);
            }

            // Reply callback: requires the initial profile setup and no ban, then fills the quote
            // bar that sendMessage attaches to the next message.
            @Override
            public void b( ChatMessage message ) {
                if (!UalabeeUser.getInstance().isInitProfileSetup()) {
                    C.Companion.b0(cityConfig.getCityId(), ChatActivity.this);
                    return;
                }
                if (userBanned) {
                    Toast.makeText(ChatActivity.this,
                                    R.string.you_are_banned_from_chat,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Stored so sendMessage can copy its fields into quoted_message.
                quotedMessage = message;
                messageInput.setBackgroundResource(R.drawable.edit_text_background_quote_message);
                quoteLayout.setVisibility(View.VISIBLE);
                messageInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                TextView quoteNicknameView = quoteLayout.findViewById(R.id.quote_nickname);
                if (quotedMessage
                        .getUser_id()
                        .equals(UalabeeUser.getInstance().getUserId())) {
                    quoteNicknameView.setText(getString(R.string.you));
                } else {
                    quoteNicknameView.setText(quotedMessage.getUser_nickname());
                }
                TextView quoteMessageView = quoteLayout.findViewById(R.id.quote_message);
                quoteMessageView.setText(quotedMessage.getText());
            }

            @Override
            public void c( String s, String s1, String s2, String s3, String s4 ) {
                showUserPreview(s, s1, s2, s3, s4);
            }

            // Like callback: subject to the email gate when C.Companion.E0() is false, refused for
            // banned users, then hands the message to likeMessage.
            @Override
            public void d( ChatMessage message ) {
                if(!C.Companion.E0() && !ensureEmailVerified()) {
                    return;
                }
                if (userBanned) {
                    Toast.makeText(ChatActivity.this,
                                    R.string.you_are_banned_from_chat,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                quotedMessage = message;
                likeMessage(quotedMessage);
            }

            // Jump callback: scrolls to the message a reply quotes, or loads around it when it is
            // not in the list. Quoted messages with 5 or more reports are not jumped to.
            @Override
            public void e( ChatMessage message ) {
                if (userBanned) {
                    Toast.makeText(ChatActivity.this,
                                    R.string.you_are_banned_from_chat,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return ;
                }else {
                    if (message.getQuoted_message().getReport_count() < 5) {
                        // The current position is remembered so the scroll arrow can restore
                        // paging afterwards.
                        returnCursor = bottomCursor;
                        quotedMessageId = message
                                .getQuoted_message()
                                .getUid();
                        // A loaded quoted message is highlighted and scrolled 150 pixels below the
                        // top without another query.
                        if (messages.contains(message.getQuoted_message())) {
                            int messageIndex = messages.indexOf(message.getQuoted_message());
                            ChatMessage chatMessage1 = (ChatMessage) messages.get(messageIndex);
                            chatMessage1.setAnimate(true);
                            layoutManager.scrollToPositionWithOffset(messageIndex, 150);
                            chatAdapter.notifyItemChanged(messageIndex);
                        } else {
                            // An unloaded quoted message triggers a load around it, which replaces
                            // the current paging cursors.
                            loadMessagesAround();
                        }
                    }
                }

            }

            // Options callback: builds the menu from the chat_menu_options array, drops "share"
            // when share buttons are disabled, and trims the moderation entries based on the
            // users/<uid> document before showing the dialog.
            @Override
            public void f( String messageId ) {
                if (userBanned) {
                    Toast.makeText(ChatActivity.this,
                                    R.string.you_are_banned_from_chat,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                quotedMessage = findMessageById(messageId);
                String[] options = getResources().getStringArray(R.array.chat_menu_options);
                if (!appContext.getResources().getBoolean(R.bool.show_share_buttons)){
                        options = removeItems(options, new String[]{
                                appContext.getString(R.string.share)});
                }
                // Effectively final copy for use inside the lambda.
                String[] menuOptions = options;

                // moderators get extra options; other users lose the moderation ones
                l0
                        .h0()
                        .document("users/" + UalabeeUser.getInstance().getUserId())
                        .get()
                        .addOnCompleteListener((task1 -> {
                            // A failed read shows no menu at all.
                            if(!task1.isSuccessful() || task1.getResult() == null){return;}
                            if(task1.isSuccessful()){
                                // Moderators see every option, except ban on their own messages. A
                                // community_moderator field set to false removes ban and pin.
                                // Users without the field also lose ban and pin, and on their own
                                // messages block as well. Ownership is decided by comparing
                                // nicknames.
                                if(task1.getResult().contains("community_moderator")){
                                    if(Boolean.TRUE.equals(task1.getResult().getBoolean("community_moderator"))){
                                        if(quotedMessage.getUser_nickname().equals(UalabeeUser.getInstance().getNickname())) {
                                            String[] finalOptions1 = removeItems(menuOptions, new String[]{
                                                    appContext.getString(R.string.ban_chat_user)});
                                            showMessageOptions( finalOptions1,messageId);
                                        } else {
                                            showMessageOptions( menuOptions,messageId);
                                        }
                                    } else {
                                        String[] finalOptions = removeItems(menuOptions, new String[]{
                                                appContext.getString(R.string.ban_chat_user),
                                                appContext.getString(R.string.pin_message)});
                                        showMessageOptions( finalOptions,messageId);
                                    }
                                } else {
                                    if(quotedMessage.getUser_nickname().equals(UalabeeUser.getInstance().getNickname())){
                                        String[] finalOptions = removeItems(menuOptions, new String[]{
                                                appContext.getString(R.string.ban_chat_user),
                                                appContext.getString(R.string.pin_message),
                                                appContext.getString(R.string.block_unblock)});
                                        showMessageOptions( finalOptions,messageId);
                                    } else {
                                        String[] finalOptions = removeItems(menuOptions, new String[]{
                                                appContext.getString(R.string.ban_chat_user),
                                                appContext.getString(R.string.pin_message)});
                                        showMessageOptions( finalOptions,messageId);
                                    }
                                }
                            }

                        }));
            }
        }, chatType);
        // The arrow reloads or jumps to the newest messages; see onScrollArrowClick.
        scrollArrow.setOnClickListener(this::onScrollArrowClick);
        // The send button is only visible while the trimmed input has text.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {
                if (editable
                        .toString()
                        .trim()
                        .length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            }

        });
        messagesList.setAdapter(chatAdapter);
        messagesList.setLayoutManager(layoutManager);

        //When the list shrinks (e.g. keyboard opens) keep it scrolled to the latest message
        messagesList.addOnLayoutChangeListener(this::onLayoutChanged);
        // Every scroll updates the completely visible positions, toggles the arrow and unread
        // counter depending on whether the last item is visible, and triggers paging near either
        // loaded edge.
        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy ) {
                // get first and last visible item using LinearLayoutManager
                firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Completely visible positions are used both as paging thresholds and as the
                // positions restored after pages are added.
                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

                // check if it's at bottom
                if (layoutManager.findLastVisibleItemPosition() == messages.size() - 1) {
                    // Hides the arrow only when no hide is running and it is actually showing.
                    if (arrowHidden && scrollArrow.getVisibility() == View.VISIBLE) {
                        hideScrollArrow();
                    }
                    // Reaching the end marks everything as read.
                    unreadCount = 0;
                    // The counter shrinks over 100 ms and is set to GONE in hideArrow when the
                    // animation ends.
                    if (newMessagesLayout.getVisibility() == View.VISIBLE) {
                        newMessagesLayout.animate()
                                .scaleX(0)
                                .scaleY(0)
                                .setDuration(100)
                                .withEndAction(this::hideArrow)
                                .start();
                    }
                } else {
                    // show arrow button to quick scroll down
                    if (arrowVisible&& scrollArrow.getVisibility() == View.GONE) {
                        // The arrow is shown while the last item is out of view, unless a show
                        // animation is already running.
                        showScrollArrow();
                    }
                }

                // Older pages are fetched only on upward scrolls; no query starts while
                // loadingMore is set.
                if (dy < 0) { // scrollPosition up only (avoid trigger this event when user scrollPosition down)
                    if (!loadingMore) {
                        // Loads when the first completely visible row is within 5 of the oldest
                        // loaded message, which bottomCursor marks: with that message at index 0,
                        // positions 0 to 5 trigger. A cursor not in the list gives indexOf -1,
                        // which puts the threshold at 4.
                        if (firstVisiblePosition <= messages.indexOf(new ChatMessage(bottomCursor)) +
                                5) {
                            // Stays off once an older page came back empty.
                            if (canLoadOlder) {
                                loadOlderMessages();
                            }
                        }
                    }

                }
                // Newer pages are fetched only on downward scrolls, after a jump that set
                // topCursor.
                if (dy > 0) { // scrollPosition down only (avoid trigger this event when user scrollPosition up)
                    if (!loadingMore) {
                        // Triggers when the last completely visible row is within 5 of the newest
                        // loaded message, which topCursor marks.
                        if (lastVisiblePosition >= messages.indexOf(new ChatMessage(topCursor)) - 5) {
                            if (scrollLatest) {
                                loadNewerMessages();
                            }
                        }
                    }
                }
            }

            // End action of the counter's shrink animation.
            private void hideArrow() {
                newMessagesLayout.setVisibility(View.GONE);
            }

        });
        // Until the user singleton finishes its profile setup, the send button calls onLoginClick;
        // once initialize completes it is rewired to sendFromInput.
        if (!UalabeeUser.getInstance().isInitProfileSetup()) {
            sendButton.setOnClickListener(this::onLoginClick);
            UalabeeUser
                    .getInstance()
                    .initialize(this, false, true).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            // Rewired whether or not initialize succeeded.
                            sendButton.setOnClickListener(view -> {
                                sendFromInput();
                            });

                        }
                    });
        } else {
            // Profile already set up: tapping send goes straight to sendFromInput.
            sendButton.setOnClickListener(this::onSendClick);
        }

        //pinned message
        setupPinnedMessage(currentTopic);
    }

    /**
     * Starts the arrow's hide animation, cancelling a show animation that is still running
     * (arrowVisible false).
     */
    public final void hideScrollArrow() {
        arrowHidden = false;
        if (!arrowVisible) {
            showAnimation.cancel();
        }
        hideAnimation.start();
    }

    /**
     * Cancels a pending reply; sendMessage attaches a quote only while this bar is visible.
     */
    public final void onQuoteDismiss(View v) {
        messageInput.setBackgroundResource(R.drawable.rounded_white_button_background);
        quoteLayout.setVisibility(View.GONE);
    }

    /**
     * With messages loaded, the arrow turns off forward paging and scrolls to the end. It reloads
     * the latest page unless that page is already the one shown, in which case it restores the
     * cursor saved before a jump.
     */
    public final void onScrollArrowClick(View v) {
        if (!messages.isEmpty()) {
            scrollLatest = false;
            // loadingLatest is false after a load around a message, so the list is replaced by the
            // newest page.
            if (!loadingLatest) {
                loadLatestMessages();
            } else {
                // The latest page is already shown; only the older-page cursor saved before the
                // jump is put back.
                if (returnCursor != null) {
                    bottomCursor = returnCursor;
                    returnCursor = null;
                }
            }
            messagesList.scrollToPosition(messages.size() - 1);
        }
    }


    /**
     * Shows user basic info
     *
     * @param userId user id
     */
    public final void showUserPreview(String userId, String nickname, String pictureUri, String typeUri, String channeltypeStr ) {

        // Opens a preview of a message author, with nickname, optional photo, a button to the full
        // profile and a report button. When l0.B1 returns false it calls l0.o1 instead, and when
        // C.Companion.E0() is false an unverified email stops it.
        if (!l0.B1(this)) {
            l0.o1(this, false, false);
            return;
        }
        if( !C.Companion.E0() && !ensureEmailVerified()) {
            return;
        }

        // A new dialog is built on every call.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_user_profile_preview);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        TextView mNicknameView = dialog.findViewById(R.id.nickname_container);
        mNicknameView.setText(nickname);

        // Without a picture URI the layout's default image stays.
        if( pictureUri != null) {
            SimpleDraweeView profilePictureView = dialog.findViewById(R.id.profile_picture);
            profilePictureView.setImageURI(pictureUri);
        }
        MaterialButton watchProfileBtn = dialog.findViewById(R.id.watch_profile);

        // Opening the full profile also closes the preview.
        watchProfileBtn.setOnClickListener((view -> onWatchProfile(userId, typeUri, channeltypeStr,dialog,view)));

        // Reporting runs through flagUser, which enforces the two-hour gap before showing the flag
        // dialog.
        ImageView reportProfileView = (ImageView) dialog.findViewById(R.id.fab_report_profile_chat);
        reportProfileView.setVisibility(View.VISIBLE);
        reportProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !C.Companion.E0() && !ensureEmailVerified()) {
                    return;
                }
                flagUser(userId);
            }

        });
        dialog.show();
    }

    /**
     * Before showing the flag dialog, looks up the current user's most recent "user_flagged"
     * feedback against uid. No earlier flag, or one older than 120 minutes, opens the dialog; a
     * newer one shows a "try again later" toast. Returns early when l0.B1 is false (calling l0.o1)
     * or when no city config is set.
     */
    public final void flagUser( String uid) {

        if (!l0.B1(this)) {
            l0.o1(this, false, true);
            return;
        }
        if (cityConfig == null) {
            return;
        }
        // Three equality filters plus an order on timestamp; limit 1 keeps only the newest flag.
        l0
                .h0()
                .collection("feedback")
                .whereEqualTo("user_id", UalabeeUser.getInstance().getUserId())
                .whereEqualTo("flagged_user_id", uid)
                .whereEqualTo("type", "user_flagged")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                        if (task.isSuccessful()) {
                            // An empty result means this user was never flagged by the current
                            // user.
                            if (task.getResult() != null && task
                                    .getResult()
                                    .isEmpty()) {
                                showFlagDialog(uid);
                            } else {
                                // The newest flag's server timestamp is compared with the device
                                // clock.
                                Date today = new Date(System.currentTimeMillis());
                                Date lastFlag = task
                                        .getResult()
                                        .getDocuments()
                                        .get(0)
                                        .getTimestamp("timestamp")
                                        .toDate();
                                long diff = today.getTime() - lastFlag.getTime();
                                long differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                                // For example a flag 90 minutes ago is refused and one 130 minutes
                                // ago is allowed.
                                if (differenceInMinutes < 120) {
                                    Toast.makeText(ChatActivity.this,
                                                    R.string.send_stop_report_again,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    showFlagDialog(uid);
                                }
                            }
                        } else {
                            // A failed query is only logged; no dialog is shown.
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }

                });
    }


    /**
     * Opens the full profile, then closes the preview that launched it.
     */
    public final void onWatchProfile(String uid, String uri, String name,Dialog dialog,View v) {
        openUserProfile(uid, uri, name);
        dialog.dismiss();
    }

    /**
     * Writes the current user's like state into the message's "likes" list: any earlier entry of
     * this user is removed and a new one carrying user_like from the message's getLike() is
     * appended, so each user has at most one entry. likes_count is copied as-is from the message
     * object and not changed here. The write is a merge, so other message fields stay.
     */
    public final void likeMessage(ChatMessage quotedMessage) {
        HashMap newLike = new HashMap();
        // A message without a likes list starts a new one.
        ArrayList lightbulbsArrayList = quotedMessage.getLstLikes();
        if (lightbulbsArrayList != null) {
            // The iterator lets entries be removed during the walk; only entries whose user_id
            // matches the current user are removed.
            for (Iterator iterator = lightbulbsArrayList.iterator(); iterator.hasNext(); ) {
                HashMap lst = (HashMap) iterator.next();
                if (lst.containsKey("user_id") && lst
                        .get("user_id")
                        .equals(UalabeeUser
                                .getInstance()
                                .getUserId())) {
                    iterator.remove();
                }
            }
        } else {
            lightbulbsArrayList = new ArrayList();
        }
        newLike.put("user_id",
                UalabeeUser.getInstance().getUserId());
        newLike.put("user_nickname",
                UalabeeUser.getInstance().getNickname());
        if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
            newLike.put("user_photo_url",
                    FirebaseAuth
                            .getInstance()
                            .getCurrentUser()
                            .getPhotoUrl()
                            .toString());
        }
        // Uses the device clock, unlike sendMessage, which uses a server timestamp.
        newLike.put("timestamp", new Timestamp(new Date(System.currentTimeMillis())));
        newLike.put("user_like", quotedMessage.getLike());
        lightbulbsArrayList.add(newLike);
        HashMap update2 = new HashMap();
        // The count written is whatever the message object holds at this point.
        update2.put("likes_count", quotedMessage.getLikeCount());
        update2.put("likes", lightbulbsArrayList);
        l0
                .h0()
                .document(messagesPath + "/" + quotedMessage.getUid())
                .set(update2, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete( @NonNull Task<Void> task ) {
                        // A failed write shows the "message_not_allowed" toast; the event bundle
                        // below is still built.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, task.getException().toString(), task.getException());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .log("E/" + getClass().getName() + "ChatActivity.onComplete:Route: " +
                                            l0.k0());
                            FirebaseCrashlytics
                                    .getInstance()
                                    .recordException(task.getException());
                            System.out.println("task.getException = " + task.getException());
                            Toast.makeText(ChatActivity.this, R.string.message_not_allowed,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        Bundle b = new Bundle();
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            b.putDouble("lat",
                                    UalabeeUser.getInstance().getLocation().getLatitude());
                            b.putDouble("lng",
                                    UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        b.putString("user_nickname",
                                UalabeeUser.getInstance().getNickname());
                        b.putLong("user_birthday_timestamp",
                                UalabeeUser.getInstance().getBirthdayTimestamp());
                        b.putString("user_gender",
                                UalabeeUser.getInstance().getGender());
                        b.putString("city_id", String.valueOf(cityConfig.getCityId()));
                        b.putString("user_id",
                                UalabeeUser.getInstance().getUserId());
                        b.putString("message_user_id", quotedMessage.getUser_id());
                        b.putString("message_id", quotedMessage.getUid());
                        b.putBoolean("like", quotedMessage.getLike());
                        b.putString("chat_type", chatType);
                        b.putString("topic_id",
                                String.valueOf(currentTopic.get("id")));
                        b.putString("topic_name",
                                String.valueOf(currentTopic.get("name")));
                        // Passed to l0.O0 under the name "chat_message_like", followed by the same
                        // mission step that replies trigger.
                        l0.O0(ChatActivity.this, "chat_message_like", b);
                        l0.missionStep(ChatActivity.this, "reply_or_like_chat_message");

                    }

                });
    }

    /**
     * Binds the pinned bar to the given topic: a tap jumps to the pinned message, the clear button
     * hides the bar, and a long press to unpin is added only after the users/<uid> read confirms
     * the user is a moderator.
     */
    public final void setupPinnedMessage(HashMap currentTopic) {
        // The topic map is captured, so the handlers keep using this topic until this method runs
        // again for another one.
        pinnedClickLayout.setOnClickListener((view) -> onPinnedClick(currentTopic, view));
        l0
                .h0()
                .document("users/" + UalabeeUser.getInstance().getUserId())
                .get()
                .addOnCompleteListener((task -> checkModeratorForPin(currentTopic, task)));
        // Clearing only hides the bar on this device and passes a "pinned_message_dismiss" bundle
        // to l0.O0; the pin itself stays.
        clearPinnedButton.setOnClickListener((view) -> onPinnedDismiss(currentTopic, view));
    }

    /**
     * Hides the pinned bar and builds the event bundle with the pinned message's id and text.
     */
    public final void onPinnedDismiss(HashMap currentTopic, View view) {
        pinnedMessageLayout.setVisibility(View.GONE);
        Bundle b = new Bundle();
        b.putString("user_nickname", UalabeeUser.getInstance().getNickname());
        if (UalabeeUser.getInstance().getLocation() != null) {
            b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        b.putString("user_gender", UalabeeUser.getInstance().getGender());
        b.putString("city_id", String.valueOf(cityConfig.getCityId()));
        b.putString("user_id", UalabeeUser.getInstance().getUserId());
        b.putString("message_id",
                String.valueOf(currentTopic.get("pinned_message_id")));
        b.putString("text", String.valueOf(currentTopic.get("pinned_message_text")));
        b.putString("chat_type", chatType);
        b.putString("topic_id", String.valueOf(currentTopic.get("id")));
        b.putString("topic_name", String.valueOf(currentTopic.get("name")));
        l0.O0(this, "pinned_message_dismiss", b);
    }

    /**
     * Adds the long-press unpin handler when the users/<uid> document has community_moderator set
     * to true; a failed or empty read leaves the bar without it.
     */
    public final void checkModeratorForPin( HashMap currentTopic, Task task ) {
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        if (task.isSuccessful() && ((DocumentSnapshot) task
                .getResult())
                .contains("community_moderator") && Boolean.TRUE.equals(((DocumentSnapshot) task.getResult()).getBoolean("community_moderator"))) {
            pinnedClickLayout.setOnLongClickListener((view) -> onPinnedLongClick(currentTopic,
                    view));
        }
    }

    /**
     * Sends the city and topic ids to k0.b; onUnpin updates the screen when it succeeds. A JSON
     * error only prints its stack trace.
     */
    public final void unpinMessage( HashMap currentTopic, Dialog dialog, View v ) {
        JSONObject params = new JSONObject();
        try {
            params.put("city_id", cityConfig.getCityId());
            params.put("topic_id", currentTopic.get("id"));
            k0
                    .b(params)
                    .addOnCompleteListener(task -> onUnpin(dialog, task));
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Long-press handler: asks for confirmation showing the pinned text; yes calls unpinMessage,
     * no closes the dialog. Returning true consumes the long press so it does not also count as a
     * click.
     */
    public final boolean onPinnedLongClick( HashMap currentTopic, View view ) {
        Dialog dialog = new Dialog(view.getContext());
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_unpin_chat_message);
        TextView pinnedMessage = dialog.findViewById(R.id.pinned_message_to_unpin);
        pinnedMessage.setText(String.valueOf(currentTopic.get("pinned_message_text")));
        dialog.findViewById(R.id.btn_unpin_yes).setOnClickListener((view1 -> unpinMessage(currentTopic,
                dialog,
                view1)));
        dialog
                .findViewById(R.id.btn_unpin_no)
                .setOnClickListener((view1 -> dismissDialog(dialog, view1)));
        dialog.show();
        return true;
    }

    /**
     * Closes the given dialog; the view argument is ignored.
     */
    public static void dismissDialog( Dialog dialog, View view1 ) {
        dialog.dismiss();
    }

    /**
     * Jumps to the topic's pinned message after building a "pinned_message_click" bundle for
     * l0.O0. A loaded message is highlighted and scrolled 150 pixels below the top, otherwise the
     * chat loads around it.
     */
    public final void onPinnedClick( HashMap currentTopic, View view ) {
        Bundle b = new Bundle();
        b.putString("user_nickname", UalabeeUser.getInstance().getNickname());
        if (UalabeeUser.getInstance().getLocation() != null) {
            b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        b.putString("user_gender", UalabeeUser.getInstance().getGender());
        b.putString("city_id", String.valueOf(cityConfig.getCityId()));
        b.putString("user_id", UalabeeUser.getInstance().getUserId());
        b.putString("message_id",
                String.valueOf(currentTopic.get("pinned_message_id")));
        b.putString("text", String.valueOf(currentTopic.get("pinned_message_text")));
        b.putString("chat_type", chatType);
        b.putString("topic_id", String.valueOf(currentTopic.get("id")));
        b.putString("topic_name", String.valueOf(currentTopic.get("name")));
        l0.O0(this, "pinned_message_click", b);

        // Saves the older-page cursor so the scroll arrow can put it back after the jump.
        returnCursor = bottomCursor;
        quotedMessageId = String.valueOf(currentTopic.get("pinned_message_id"));
        // The pinned id is looked up among the loaded messages.
        ChatMessage m = findMessageById((String) currentTopic.get("pinned_message_id"));
        if (m != null) {
            int messageIndex = messages.indexOf(m);
            ((ChatMessage) messages.get(messageIndex)).setAnimate(true);
            // The item is flagged to animate and only its row is rebound.
            layoutManager.scrollToPositionWithOffset(messageIndex, 150);
            chatAdapter.notifyItemChanged(messageIndex);
        } else {
            // Not loaded: quotedMessageId now holds the pinned id, so the load centres on it.
            loadMessagesAround();
        }
    }

    /**
     * After a successful unpin, empties and hides the bar, closes the dialog and removes the
     * pinned fields from the topic map whose name matches the title. A failed unpin leaves
     * everything as it was, including the open dialog.
     */
    public final void onUnpin( Dialog dialog, Task task ) {
        if(task.isSuccessful()){
            pinnedMessageView.setText("");
            pinnedMessageLayout.setVisibility(View.GONE);
            dialog.dismiss();
            // Topics are matched by name taken from the title after '#'; unlike the pin handler
            // there is no try here, so a title without '#' would throw.
            for(HashMap t : (ArrayList<HashMap>) topics) {
                if(t.containsKey("pinned_message_id")) {
                    // Removing both keys lets createChip and selectTopic hide the bar when this
                    // topic is selected again.
                    if (t.get("name").equals(getTitle().toString().split("#")[1])) {
                        t.remove("pinned_message_text");
                        t.remove("pinned_message_id");
                    }
                }
            }

            Toast.makeText(ChatActivity.this, R.string.message_unpinned_successfully, Toast.LENGTH_SHORT).show();
        }

    }

}
