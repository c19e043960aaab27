package com.fenrevo.fenrevo.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Stop;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback{

    public TextView countText;
    public z0 placesAdapter;
    public g0 busStopAdapter;
    public ArrayList reportTypes = new ArrayList<>();
    public ArrayList blockedItems = null;
    public RecyclerView alertTypesRecycler;
    public SharedPreferences preferences;
    public JSONArray routesJson;
    public Task pendingTask;
    public LottieAnimationView loadingAnimation;
    public boolean isBottomSheetExpanded = false;
    public Dialog dialog;


    public final void showRoutinesOnboardingDialog(String title, SpannableString description, FavPlace place, boolean newPlace){
        l0.U();
        // The onboarding dialog is only shown when enabled in remote config
        if (!FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding")) {
            return;
        }
        final Dialog verifyEmailDialog = new Dialog(this);
        verifyEmailDialog.setContentView(R.layout.dialog_chat_verify_email);
        verifyEmailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
        TextView verifyEmailTitle = verifyEmailDialog.findViewById(R.id.verify_email_title);
        verifyEmailTitle.setText(title);

        TextView verifyEmailDescription = verifyEmailDialog.findViewById(R.id.verify_email_description);
        verifyEmailDescription.setText(description);

        TextView resendButton = verifyEmailDialog.findViewById(R.id.resend_button);
        TextView cancelButton = verifyEmailDialog.findViewById(R.id.cancel_button);
        resendButton.setText(getString(R.string.edit_routine_suggestion_ok_button));
        cancelButton.setText(getString(R.string.later));
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.gray_text));

        resendButton.setOnClickListener(v -> {
            ArrayList<FavPlace> filteredList = new ArrayList<>();
            for (FavPlace fp : (ArrayList<FavPlace>) MapsActivity.retrieveListFromSharedPreferences(MapsActivity.this)) {
                // Places whose location equals GeoPoint(0, 0) on both coordinates are left out of
                // the list handed to routine setup.
                if (!fp.getLocation().equals(new GeoPoint(0, 0))) {
                    filteredList.add(fp);
                }
            }
            Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
            intent.putExtra("extra-fav-places", filteredList);
            intent.putExtra("extra-place", place);
            intent.putExtra("extra-place-type", newPlace);
            startActivity(intent);
            verifyEmailDialog.dismiss();
            MapsActivity.setStopSelected(MapsActivity.this, false);
        });

        // Both buttons dismiss the dialog and clear the stop selection, so neither path leaves a
        // stop selected.
        cancelButton.setOnClickListener(v -> {
            verifyEmailDialog.dismiss();
            MapsActivity.setStopSelected(MapsActivity.this, false);
        });

        isBottomSheetExpanded = true;
        verifyEmailDialog.show();
    }

    public final void loadDataInBackground()
    {
        if(pendingTask == null)
        {
            loadConfigAndReports();
        }
        // The route wait starts on a new thread on every call, even when a task is already
        // pending.
        new Thread(this::awaitRouteTask).start();
    }

    public final void selectReportType(ReportType reportType) {
        // Clearing every entry first leaves exactly one selection; if reportType is not in the
        // list, none of the listed types stays selected.
        for (ReportType type : (ArrayList<ReportType>) reportTypes) {
            type.setSelected(false);
        }
        reportType.setSelected(true);
        ((W0) alertTypesRecycler.getAdapter()).d(reportTypes);
        // Several rows can change at once, so the whole list is refreshed.
        alertTypesRecycler.getAdapter().notifyDataSetChanged();
    }

    public final void addStopToList(Boolean[] boo, Stop stop, View view) {
        // Writing through the one-element array sets the caller's flag.
        boo[0] = false;
        // blockedItems starts as null, so it must be assigned before this runs.
        blockedItems.add(stop);
        // Sorting after each insert keeps the list ordered; Stop must be Comparable or this throws
        // ClassCastException.
        Collections.sort(blockedItems);
        placesAdapter.notifyDataSetChanged();
        busStopAdapter.notifyDataSetChanged();
    }

    public final void fetchChatWarningLevels() {
        l0.h0().collection("/global/maintenance/chat_warning_levels")
                .get().addOnCompleteListener(this::loadWarningLevels);
    }

}
