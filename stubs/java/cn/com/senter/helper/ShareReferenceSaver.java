/*
 * Stand-in for the Senter helper (not served by any registry): reads a string from the app's
 * SharedPreferences.
 */
package cn.com.senter.helper;

import android.app.Activity;
import android.preference.PreferenceManager;

public class ShareReferenceSaver {
    /** The string stored under key, "" when none. */
    public static String getData(Activity activity, String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
    }
}
