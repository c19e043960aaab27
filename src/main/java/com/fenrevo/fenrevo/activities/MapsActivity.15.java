package com.fenrevo.fenrevo.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.L4.a;
import com.microsoft.clarity.N4.g;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.Q0;
import com.microsoft.clarity.X7.e;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {

	/**
	 * Static, so it outlives a single activity instance and is shared by all of them.
	 */
	public static boolean fullScreenMode;
	public static String lastUsedDestinationPrefKey = "pref-last-used-destination";
	public View auxiliaryView;
	public GoogleMap googleMap;
	public LinearLayout bottomPanelLayout;
	public Route selectedRoute;
	public View bottomNavView;
	public FrameLayout alertDetailsSheet;
	public int selectedPosition;
	public Dialog currentDialog;
	public TextView etaText;
	public CardView cardContainer;
	public CardView cardStop;
	public JSONArray loadedJsonArray;
	public TextView addressText;
	public TextView countText;
	public TextView countText2;
	public SimpleDraweeView backgroundImage;
	public SimpleDraweeView avatarImage;
	public RecyclerView affectedRoutesList;
	public LinearLayout favoritesContainer;
	public BottomSheetBehavior bottomSheetBehavior;
	public SharedPreferences preferences;
	public JSONArray extraJsonArray;
	public SharedPreferences secondaryPreferences;
	public String pendingText;
	public ExtendedFloatingActionButton fab;
	public AppUpdateManager appUpdateManager;
	public g0 favPlacesSheetAdapter;
	public TextView infoText;
	public ExtendedFloatingActionButton myLocationFab;
	public ImageView iconView;
	public ExtendedFloatingActionButton fabSecondary;
	public RelativeLayout containerLayout;
	public @Nullable String selectedReportId;
	public ConfigCiudad cityConfig;
	public ExtendedFloatingActionButton addReportFab;
	public BottomNavigationView bottomNavigationView;
	public MaterialButton confirmButton;
	public boolean firstLoad = true;
	public boolean firstResume = true;
	public LatLngBounds mapBounds = new LatLngBounds(southWestBound, northEastBound);
	public CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
	public ArrayList<ReportType> reportTypes = new ArrayList<>();
	public final ArrayList itemList = new ArrayList<>();
	public long lastUpdateTime = 0L;
	public boolean handled = false;
	public boolean requested = false;
	public boolean cameraPaddingSet = false;

	// Shows the details card of a user report; loads the report types first when none are loaded yet.
	public final void showUserReport(UserReport report, Marker marker) {
		G.Companion.F(true);
		// With no report types loaded, nothing below runs here; showUserReportDetails is started
		// on a new thread and this call returns.
		if (reportTypes == null || reportTypes.size() < 1) {
			new Thread(() -> {
				showUserReportDetails(report, marker);
			}).start();
			return;
		}

		// The two main FABs are made visible only once cameraPaddingSet is true.
		if (cameraPaddingSet) {
			addReportFab.setVisibility(View.GONE);

			fab.setVisibility(View.VISIBLE);
			fabSecondary.setVisibility(View.VISIBLE);
		}

		// Static, so the flag is shared by every instance of this activity.
		fullScreenMode = true;

		// Top padding equal to the sheet height moves the map's visible center below the sheet. It
		// is set before the camera move so the marker is centered in the uncovered area.
		googleMap.setPadding(0,  (int) alertDetailsSheet.getHeight(), 0, 0);

		bottomPanelLayout.setVisibility(View.GONE);

		View view = findViewById(R.id.mask_top_fixed_space);
		ViewGroup.LayoutParams params = view.getLayoutParams(); //Value is in pixels
		// The mask spacer gets the same pixel height as the map padding so the two stay aligned.
		params.height = (int) alertDetailsSheet.getHeight();
		view.setLayoutParams(params);

		moveCameraTo(MapAction.SHOW_USER_REPORT, marker.getPosition(), 0, null);

		bottomNavView.animate().alpha(1).setDuration(200).start();
		alertDetailsSheet.setVisibility(View.VISIBLE);
		// The sheet starts shifted up by its own height, fully above its final place, and slides
		// down to 0.
		alertDetailsSheet.setTranslationY(alertDetailsSheet.getHeight() * -1);
		alertDetailsSheet.animate().setInterpolator(new AnticipateOvershootInterpolator()).translationY(0).setDuration(500).start();
		fab.animate().scaleX(0f).scaleY(0).alpha(0);
		// A peek height of 0 hides the collapsed bottom sheet while the report card is open.
		bottomSheetBehavior.setPeekHeight(0, true);

		countText2.setOnClickListener(view2 -> openUserProfile(report, view2));

		String reportType = "", reportIcon = "";

		// No break: if several types match, the last one wins. If none match, the name and icon
		// stay empty strings.
		for (ReportType type : reportTypes) {
			if (type.getId().equals(report.getReportType())) {
				reportType = type.getName();
				reportIcon = type.getIconUrl();
			}
		}

		etaText.setText(reportType);
		addressText.setText(report.getAddress());
		countText2.setText(Html.fromHtml(getString(R.string.report_by_attr, new e().f(new Date(report.getCreatedAt())), report.getUserNickname())));
		// The report text row is shown only for a non-null, non-empty text.
		if (report.getReportText() != null && (!report.getReportText().isEmpty() || !report.getReportText().equals(""))) {
			countText.setText(report.getReportText());
			countText.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.GONE);
		}

		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The literal string "null" counts as no picture, same as null or empty. Without a
				// picture this click does nothing.
				if (report.getReportPictureUrl() != null && !report.getReportPictureUrl().isEmpty() && !report.getReportPictureUrl().equals("null")) {
					List<String> urls = new ArrayList<>();

					urls.add(report.getReportPictureUrl());

					View view = LayoutInflater.from(MapsActivity.this).inflate(R.layout.report_image_layout, null);

					TextView title = view.findViewById(R.id.title);
					TextView subtitle = view.findViewById(R.id.subtitle);

					title.setText(report.getAddress());
					subtitle.setText(new e().f(new Date(report.getCreatedAt())));

					com.stfalcon.frescoimageviewer.a imageViewer = new com.stfalcon.frescoimageviewer.a.c(MapsActivity.this, urls)
							.x(0)
							.r(false)
							.p(true)
							.t(R.color.black)
							.o(true)
							.w(view)
							.y();

					// The inflated header is handed to the viewer builder; its back arrow closes
					// the viewer.
					view.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							imageViewer.onDismiss();
						}
					});
				}
			}
		});

		// With a photo, the photo fills the background and the type icon goes in the avatar.
		// Without one, the type icon fills the background and the avatar is hidden.
		if (report.getReportPictureUrl() != null && !report.getReportPictureUrl().isEmpty() && !report.getReportPictureUrl().equals("null")) {
			backgroundImage.setImageURI(report.getReportPictureUrl());
			avatarImage.setImageURI(reportIcon);
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			backgroundImage.setImageURI(reportIcon);
			avatarImage.setVisibility(View.GONE);
		}

		LinearLayout routesContainer = (LinearLayout) findViewById(R.id.affected_routes_container);

		report.getAffectedRoutesJsonArray();

		// The affected routes section is shown only when the report lists at least one route.
		if (!report.getAffectedRoutesJsonArray().isEmpty()) {
			routesContainer.setVisibility(View.VISIBLE);

			g adapter = new g(report.getAffectedRoutesJsonArray(), true);

			affectedRoutesList.setAdapter(adapter);
		} else {
			routesContainer.setVisibility(View.GONE);
		}

		// All three controls start disabled or hidden at scale 0 and are animated in after the
		// Firestore reads finish.
		cardContainer.setEnabled(false);

		cardContainer.setScaleX(0);
		cardContainer.setScaleY(0);
		cardContainer.setAlpha(0f);

		cardStop.setScaleX(0);
		cardStop.setScaleY(0);
		cardStop.setAlpha(0f);

		confirmButton.setScaleX(0);
		confirmButton.setScaleY(0);
		confirmButton.setAlpha(0f);

		if (!getResources().getBoolean(R.bool.show_share_buttons)) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			confirmButton.setVisibility(View.INVISIBLE);
		} else {
			confirmButton.setVisibility(View.VISIBLE);
		}

		cardStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (l0.B1(MapsActivity.this)) {
					Intent intent = new Intent(MapsActivity.this, ChatActivity.class);
					intent.putExtra("city-id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
					intent.putExtra("extra-config-ciudad", getCityConfig2(MapsActivity.this));

					intent.putExtra("custom-title", report.getAddress());
					// Chat messages for a report live under that report's own document.
					intent.putExtra("custom-messages-path", "/global/maintenance/alerts/" + report.getId() + "/" + "messages");

					startActivity(intent);
				} else {
					l0.o1(MapsActivity.this, false, true);
				}
			}
		});

		favoritesContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When C.Companion.U() is false, the update request dialog is shown and nothing is
				// flagged.
				if (!C.Companion.U()) {
					Q0.Companion.a().show(getSupportFragmentManager(), "update_app_request");
					return;
				}

				if (!l0.B1(MapsActivity.this)) {
					l0.o1(MapsActivity.this, false, true);
					return;
				}

				Bundle bundle = new Bundle();

				bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
				bundle.putString("os", "android");

				if (UalabeeUser.getInstance().getLocation() != null) {
					bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
					bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
				}

				bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
				bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
				bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

				bundle.putString("reason", "bad_info");

				bundle.putString("report_id", report.getId());
				bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
				bundle.putString("report_status_name", report.getStatusName());
				bundle.putString("report_status_reason", report.getReason());
				bundle.putString("report_address", report.getAddress());
				bundle.putString("report_duration", report.getDuration());
				bundle.putString("report_type", report.getReportType());
				bundle.putString("report_user_nickname", report.getUserId());
				bundle.putLong("report_creation_time", report.getCreatedAt());
				bundle.putDouble("report_lat", report.getLat());
				bundle.putDouble("report_lng", report.getLng());

				// This event is logged when the dialog opens, with reason "bad_info", even if the
				// user then picks "inappropriate", which logs a second event.
				l0.O0(MapsActivity.this, "flag_user_report", bundle);

				Dialog dialog = new Dialog(MapsActivity.this);

				dialog.setContentView(R.layout.dialog_user_report_flag);

				dialog.show();

				dialog.findViewById(R.id.bad_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						}

						// Keyed by the user id, so a user holds at most one disapproval per report
						// and a repeated flag overwrites it.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/disapprovals/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								Toast.makeText(MapsActivity.this, R.string.flagged_thanks, Toast.LENGTH_SHORT).show();

								refreshLists(MapsActivity.this);
							}
						});
					}
				});

				dialog.findViewById(R.id.inappropriate).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();

						bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
						bundle.putString("os", "android");

						if (UalabeeUser.getInstance().getLocation() != null) {
							bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
							bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
						}

						bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
						bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
						bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

						bundle.putString("reason", "inappropriate");

						bundle.putString("report_id", report.getId());
						bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
						bundle.putString("report_status_name", report.getStatusName());
						bundle.putString("report_status_reason", report.getReason());
						bundle.putString("report_address", report.getAddress());
						bundle.putString("report_duration", report.getDuration());
						bundle.putString("report_type", report.getReportType());
						bundle.putString("report_user_nickname", report.getUserId());
						bundle.putLong("report_creation_time", report.getCreatedAt());
						bundle.putDouble("report_lat", report.getLat());
						bundle.putDouble("report_lng", report.getLng());

						l0.O0(MapsActivity.this, "flag_user_report", bundle);

						dialog.dismiss();

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						}

						// Also keyed by user id: one inappropriate flag per user per report.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/inappropriate_flags/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								Toast.makeText(MapsActivity.this, R.string.flagged_thanks, Toast.LENGTH_SHORT).show();

								refreshLists(MapsActivity.this);
							}
						});
					}
				});
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!l0.B1(MapsActivity.this)) {
					l0.o1(MapsActivity.this, false, true);
					return;
				}

				// The progress bar is made visible here and is not hidden in this method.
				getProgressBar(MapsActivity.this).setVisibility(View.VISIBLE);

				Bundle bundle = new Bundle();

				bundle.putString("report_id", report.getId());
				bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
				bundle.putString("report_status_name", report.getStatusName());
				bundle.putString("report_status_reason", report.getReason());
				bundle.putString("report_address", report.getAddress());
				bundle.putString("report_duration", report.getDuration());
				bundle.putString("report_type", report.getReportType());
				bundle.putString("report_user_nickname", report.getUserId());
				bundle.putLong("report_creation_time", report.getCreatedAt());
				bundle.putDouble("report_lat", report.getLat());
				bundle.putDouble("report_lng", report.getLng());
				bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

				if (UalabeeUser.getInstance().getLocation() != null) {
					bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
					bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
				}

				bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
				bundle.putString("user_gender", UalabeeUser.getInstance().getGender());

				bundle.putString("user_id", UalabeeUser.getInstance().getUserId());

				l0.O0(MapsActivity.this, "share_user_report", bundle);

				String startName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();

				// Falls back to the app nickname when the signed-in account has no display name.
				if (startName == null) {
					startName = UalabeeUser.getInstance().getNickname();
				}

				String desc = getString(R.string.share_report_description, getString(R.string.app_name));

				// Reports with a status id above 0 get the validated-report description instead of
				// the default one.
				if (report.getStatusId() > 0) {
					desc = getString(R.string.share_validated_report_desc);
				}

				String url = "https://" + getString(R.string.deep_link_host) + "/user_reports/" + report.getId() + "?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + startName + "&logEvent=share_user_report";

				String title = getString(R.string.report_of_address, report.getReportText(), report.getAddress());
				String subject = getString(R.string.report_of_address, report.getUserDisplayName(), new e().f(new Date(report.getCreatedAt())));

				l0.l1(url, title, subject, getString(R.string.share_report_title), desc, report.getIconUrl(), MapsActivity.this, true, true);
			}
		});

		l0.h0().document("global/maintenance/alerts/" + report.getId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
			@Override
			public void onComplete(@NonNull Task<DocumentSnapshot> task) {
				// Each count stays 0 when the document is missing, lacks the field, or holds null
				// there.
				long disapprovalCount = 0;
				long approvalCount = 0;
				long messageCount = 0;

				if (task.isSuccessful()) {
					if (task.getResult() != null && task.getResult().exists()) {
						if (task.getResult().contains("message_count") && task.getResult().getLong("message_count") != null) {
							messageCount = task.getResult().getLong("message_count");
						}

						if (task.getResult().contains("approval_count") && task.getResult().getLong("approval_count") != null) {
							approvalCount = task.getResult().getLong("approval_count");
						}

						if (task.getResult().contains("disapproval_count") && task.getResult().getLong("disapproval_count") != null) {
							disapprovalCount = task.getResult().getLong("disapproval_count");
						}

						if (task.getResult().contains("disapproval_count") && task.getResult().getLong("inappropriate_flags_count") != null) {
							disapprovalCount = task.getResult().getLong("inappropriate_flags_count");
						}
					}

					// The message count goes into the view returned by getCityNameView and the
					// approval count into the one from getTitleView.
					getCityNameView(MapsActivity.this).setText(String.valueOf(messageCount));

					getTitleView(MapsActivity.this).setText(String.valueOf(approvalCount));

					// The two cards are revealed only inside this nested callback, so if the
					// report read fails they stay at scale 0 and alpha 0.
					l0.h0().document("global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
						@Override
						public void onComplete(@NonNull Task<DocumentSnapshot> task) {
							// The author of the report never gets the card enabled, so nobody can
							// validate their own report.
							if (!report.getUserId().equals(UalabeeUser.getInstance().getUserId())) {
								if (task.isSuccessful() && task.getResult() != null) {
									if (task.getResult().exists()) {
										getStatusText2(MapsActivity.this).setText(R.string.validated);
										getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.green_complete));
									} else {
										getStatusText2(MapsActivity.this).setText(R.string.validate);
										getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black));

										getFirstCard(MapsActivity.this).setEnabled(true);
									}
								} else {
									getStatusText2(MapsActivity.this).setText(R.string.validate);
									getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black));

									getFirstCard(MapsActivity.this).setEnabled(true);
								}
							} else {
								getFirstCard(MapsActivity.this).setEnabled(false);
							}

							getFirstCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();
							getSecondCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();
						}
					});
				}

				// approvalCount is reassigned above, so it is not effectively final; this copy
				// lets the anonymous click listener below capture it.
				long finalApprovalCount = approvalCount;

				// The share button is revealed whether or not the report read succeeded.
				getActionButton(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();

				// A disabled view does not fire onClick, so this runs only after the approval
				// lookup enabled the card.
				getFirstCard(MapsActivity.this).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!C.Companion.U()) {
							Q0.Companion.a().show(getSupportFragmentManager(), "update_app_request");
							return;
						}

						if (!l0.B1(MapsActivity.this)) {
							l0.o1(MapsActivity.this, false, true);
							return;
						}

						Bundle bundle = new Bundle();

						bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
						bundle.putString("os", "android");

						if (UalabeeUser.getInstance().getLocation() != null) {
							bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
							bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
						}

						bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
						bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
						bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

						bundle.putString("report_id", report.getId());
						bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
						bundle.putString("report_status_name", report.getStatusName());
						bundle.putString("report_status_reason", report.getReason());
						bundle.putString("report_address", report.getAddress());
						bundle.putString("report_duration", report.getDuration());
						bundle.putString("report_type", report.getReportType());
						bundle.putString("report_user_nickname", report.getUserId());
						bundle.putLong("report_creation_time", report.getCreatedAt());
						bundle.putDouble("report_lat", report.getLat());
						bundle.putDouble("report_lng", report.getLng());

						l0.O0(MapsActivity.this, "validate_user_report", bundle);

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						} else {
							// Unlike the flag documents, which omit the key, approvals always
							// carry profile_picture, empty when the account has no photo.
							logData.put("profile_picture", "");
						}

						// Same path as the lookup above, keyed by user id. A second validation
						// overwrites the one document instead of adding another.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								getStatusText2(MapsActivity.this).setText(R.string.validated);
								getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.green_complete));

								// The shown count is the value read when the card opened plus one,
								// not a fresh read: a stored count of 4 shows as 5 after this
								// write.
								getTitleView(MapsActivity.this).setText(String.valueOf(finalApprovalCount + 1));
							}
						});
					}
				});
			}
		});

		Bundle bundle = new Bundle();

		bundle.putString("report_id", report.getId());
		bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
		bundle.putString("report_status_name", report.getStatusName());
		bundle.putString("report_status_reason", report.getReason());
		bundle.putString("report_address", report.getAddress());
		bundle.putString("report_duration", report.getDuration());
		bundle.putString("report_type", report.getReportType());
		bundle.putString("report_user_nickname", report.getUserId());
		bundle.putLong("report_creation_time", report.getCreatedAt());
		bundle.putDouble("report_lat", report.getLat());
		bundle.putDouble("report_lng", report.getLng());
		bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));

		if (UalabeeUser.getInstance().getLocation() != null) {
			bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
			bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
		}

		bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
		bundle.putString("user_gender", UalabeeUser.getInstance().getGender());

		bundle.putString("user_id", UalabeeUser.getInstance().getUserId());

		// Logged every time a report's details are shown.
		l0.O0(MapsActivity.this, "check_user_report_details", bundle);

		myLocationFab.setVisibility(View.GONE);
		fabSecondary.setVisibility(View.GONE);
		findViewById(R.id.home_bottom_navigation).setVisibility(View.GONE);
		// Cleared once the card is built, so the pending report id is used only once.
		selectedReportId = null;
	}

	/**
	 * Passed to moveCameraTo to say which flow is asking for the camera move.
	 */
	public enum MapAction {
		SHOWCASE_STOP,
		ALERT,
		OTHER,
		SEND_USER_REPORT,
		RETURN_USER_TO_DEFAULT_MAP_CENTER,
		STATELESS,
		CENTER_ON_ADDRESS,
		SHOW_USER_REPORT,
		REFILL_SPOTS,
		CENTER_IN_MY_LOCATION,
		SHOW_USER_REPORT_AFTER_OF_SAVE
	}

}
