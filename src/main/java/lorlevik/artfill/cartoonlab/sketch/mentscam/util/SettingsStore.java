/*
 * Reads two boolean flags from the app's default shared preferences, each false when unset, and
 * maps the premium flag to a plan name.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {

    private Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * The preferences are looked up on every call, so each getter sees the current stored value.
     */
    private SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isPremium() {
        return getPrefs(context).getBoolean("pref_premium", false);
    }

    public boolean isHighQuality() {
        return getPrefs(context).getBoolean("pref_high_quality", false);
    }

    /**
     * The plan that the styles request names.
     */
    public String getStylesParameter() {
        // Returns "premium" only when pref_premium is true; an unset flag gives "free".
        return isPremium() ? "premium" : "free";
    }

}
