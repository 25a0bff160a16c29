// Stand-in for the POS terminal's helper (not served): a billing service. It starts the payment app's
// transaction screen for result and never answers on its own; only the payment app (a test playing it) sets
// the result that reaches the caller's onActivityResult. On a phone there is no terminal info.
package com.dorsaza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AppHelper {

    /** The implicit action the payment app answers; its result comes back under request code TRANS_REQUEST_CODE. */
    public static final String ACTION_TRANS = "com.dorsaza.action.TRANS";
    public static final String EXTRA_APP_NAME = "appName";
    public static final String EXTRA_TRANS_NAME = "transName";
    public static final String EXTRA_TRANS_DATA = "transData";
    public static final int TRANS_REQUEST_CODE = 1000;

    private static volatile String sBaseSysInfo;

    /** Starts the payment app's transaction for result; throws ActivityNotFoundException when no payment app is installed. */
    public static void callTrans(Activity activity, String appName, String transName, JSONObject transData) {
        Intent intent = new Intent(ACTION_TRANS);
        intent.putExtra(EXTRA_APP_NAME, appName);
        intent.putExtra(EXTRA_TRANS_NAME, transName);
        intent.putExtra(EXTRA_TRANS_DATA, transData == null ? "{}" : transData.toString());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No payment app handles " + ACTION_TRANS);
        }
        activity.startActivityForResult(intent, TRANS_REQUEST_CODE);
    }

    /** The terminal's info as JSON (Vendor, SN, TermType, SoftwareVer, Location, Sim); null on a phone. */
    public static String getBaseSysInfo(Context context) {
        return sBaseSysInfo;
    }

    /** Plays the terminal: sets (or, with null, clears) the info that getBaseSysInfo answers. */
    public static void setBaseSysInfo(String baseSysInfo) {
        sBaseSysInfo = baseSysInfo;
    }
}
