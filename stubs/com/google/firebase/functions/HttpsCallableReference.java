// Stand-in for Cloud Functions' HttpsCallableReference: call(data) runs the named function in the
// process against the Firestore stand-in, as the signed-in user of the Auth stand-in; the Task
// fails with the function's error (or NOT_FOUND for a name the stand-in does not have).
//
// claimMissionRewards(Gson JSON of a Mission): for an enabled mission of
// /global/maintenance/missions not yet claimed by the user, appends {mission_id, claimed_at} to
// claimed_missions of /global/users/mission_progress/{uid}, adds the mission's reward_points to
// users/{uid}.score and sets users/{uid}.level to the id of the first level of
// /global/maintenance/levels (by ascending score) whose score is above the new score, or the
// highest level when the score has passed them all.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            if (!name.equals("claimMissionRewards")) throw new FirebaseException("NOT_FOUND: no function " + name);
            claimMissionRewards(data);
            return Tasks.forResult(new HttpsCallableResult());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized void claimMissionRewards(Object data) throws FirebaseException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new FirebaseException("UNAUTHENTICATED: claimMissionRewards needs a signed-in user");
        String missionId = JsonParser.parseString(String.valueOf(data)).getAsJsonObject().get("mission_id").getAsString();
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        DocumentSnapshot mission = db.document("global/maintenance/missions/" + missionId).get().getResult();
        if (!mission.exists() || !Boolean.TRUE.equals(mission.getBoolean("enabled"))) {
            throw new FirebaseException("NOT_FOUND: no enabled mission " + missionId);
        }
        String progressPath = "global/users/mission_progress/" + user.getUid();
        Object claimedValue = db.document(progressPath).get().getResult().get("claimed_missions");
        List<Object> claimed = claimedValue instanceof List ? (List<Object>) claimedValue : new ArrayList<>();
        for (Object entry : claimed) {
            if (entry instanceof Map && missionId.equals(((Map<?, ?>) entry).get("mission_id"))) {
                throw new FirebaseException("ALREADY_EXISTS: mission " + missionId + " already claimed");
            }
        }
        Map<String, Object> claim = new HashMap<>();
        claim.put("mission_id", missionId);
        claim.put("claimed_at", FieldValue.serverTimestamp());
        claimed.add(claim);
        Map<String, Object> progress = new HashMap<>();
        progress.put("claimed_missions", claimed);
        db.document(progressPath).set(progress, SetOptions.merge());

        String userPath = "users/" + user.getUid();
        Long oldScore = db.document(userPath).get().getResult().getLong("score");
        Long reward = mission.getLong("reward_points");
        long score = (oldScore == null ? 0 : oldScore) + (reward == null ? 0 : reward);
        Map<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("score", score);
        List<DocumentSnapshot> levels = db.collection("global/maintenance/levels")
                .orderBy("score", Query.Direction.ASCENDING).get().getResult().getDocuments();
        for (DocumentSnapshot level : levels) {
            userUpdate.put("level", level.getId());
            if (level.getLong("score") > score) break;
        }
        db.document(userPath).set(userUpdate, SetOptions.merge());
    }
}
