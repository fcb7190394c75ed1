/*
 * Process-wide singleton that receives purchase and audit results as JSON arrays. Audit results
 * are reduced to a list of uids and handed to Entitlements for syncing, while the purchase-result
 * and user-data methods do nothing.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.store.Entitlements;

public final class UserDataManager {
    private static volatile UserDataManager instance;
    private final Context context;

    private UserDataManager(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field; only the first caller's context is used, and
     * later arguments are ignored.
     */
    public static UserDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDataManager.class) {
                if (instance == null) {
                    instance = new UserDataManager(context);
                }
            }
        }

        return instance;
    }

    public void notifyUserData(String platform, boolean extraParam, String userId) {
    }

    public void registerAuditResult(String requestId, String platform, JSONArray auditResult) {
        // Entries without a uid are logged and skipped, so the list can be shorter than the array;
        // an empty array syncs an empty list.
        List uids = new ArrayList<>(auditResult.length());
        for (int i = 0; i < auditResult.length(); i++) {
            try {
                JSONObject object = auditResult.getJSONObject(i);
                String uid = object.getString("uid");
                uids.add(uid);
            } catch (JSONException e) {
                Log.e("UserDataManager", "registerAuditResult: Error unpacking audit result - " + e.getMessage());
            }
        }

        Entitlements.getInstance(context).syncEntitlements(uids);
    }

    public void registerPurchaseResult(String requestId, String platform, JSONArray purchaseResult) {
    }
}
