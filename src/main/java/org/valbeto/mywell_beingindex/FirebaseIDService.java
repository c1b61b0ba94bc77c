package org.valbeto.mywell_beingindex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "NDB FirebaseIDService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // The token is passed to the server by the web view through the JavaScript interface.
        SharedPreferences sharedPreferences = getSharedPreferences("org.valbeto.mywell_beingindex", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("org.valbeto.FIREBASE_TOKEN", refreshedToken).apply();

    }
}
