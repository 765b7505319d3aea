/*
 * Links profiles stored in shared preferences to a fixed pool of numbered widget provider
 * components, each a nested class whose name ends in "$Slot" plus a number. The preference key
 * "provider_<n>" holds the profile id for slot n, and key and label read that mapping back. sync
 * keeps the mapping and the components' enabled state in line with the current profile list, and
 * it holds the class lock because it changes that shared mapping. On newer platform levels, sync
 * also switches each slot's provider metadata to match the profile layout. publishPreviews then
 * pushes generated picker previews for the occupied slots.
 */
package ru.cynozo.mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WidgetProfiles {
    /**
     * Number of slot components, which are numbered from 1 up to this value; any profiles beyond
     * this many get no slot.
     */
    static final int LIMIT = 20;

    static ComponentName component(Context context, int slot) {
        return new ComponentName(context, ProfileWidget.class.getName() + "$Slot" + slot);
    }

    /**
     * Returns 0 for anything that is not a slot component. A class name ending in "$Slot7" gives
     * 7, while a suffix that does not parse, such as "$SlotX", is caught as NumberFormatException
     * and also gives 0.
     */
    static int slot(ComponentName component) {
        String name = component.getClassName();
        String prefix = ProfileWidget.class.getName() + "$Slot";
        try {
            return name.startsWith(prefix) ? Integer.parseInt(name.substring(prefix.length())) : 0;
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    static String key(Context context, ComponentName component) {
        int slot = slot(component);
        // Slot 0 means the component is not a slot provider, so no preference lookup is made.
        return slot == 0 ? "" : SportTeamWidget.prefs(context).getString("provider_" + slot, "");
    }

    /**
     * Scans slots in ascending order and names the first slot whose stored id equals key; if no
     * slot holds it, the fixed default label is returned.
     */
    static String label(Context context, String key) {
        for (int slot = 1; slot <= LIMIT; slot++) {
            if (key.equals(SportTeamWidget.prefs(context).getString("provider_" + slot, ""))) {
                return "Виджет " + slot;
            }
        }
        return "CynoZo";
    }

    /**
     * Lists the two fixed provider classes first, then every slot component, for 2 + LIMIT = 22
     * entries.
     */
    static List<ComponentName> providers(Context context) {
        List<ComponentName> all = new ArrayList<ComponentName>();
        all.add(new ComponentName(context, SportTeamWidget.class));
        all.add(new ComponentName(context, SportCompactWidget.class));
        for (int slot = 1; slot <= LIMIT; slot++) all.add(component(context, slot));
        return all;
    }

    static synchronized void sync(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        PackageManager packageManager = context.getPackageManager();
        SharedPreferences prefs = SportTeamWidget.prefs(context);
        JSONArray profiles = SportTeamWidget.profiles(context);
        Set<String> assigned = new HashSet<String>();
        // First pass: a slot whose stored profile no longer resolves has its component disabled
        // and its mapping and cached layout removed, so the slot is free for the second pass.
        for (int slot = 1; slot <= LIMIT; slot++) {
            String profileId = prefs.getString("provider_" + slot, "");
            boolean exists = SportTeamWidget.profile(context, profileId) != null;
            if (exists) assigned.add(profileId);
            else {
                ComponentName component = component(context, slot);
                setEnabled(packageManager, component, false);
                // Removing provider_layout_ also forces the layout metadata to be reapplied when
                // the slot is later reused.
                prefs.edit().remove("provider_" + slot).remove("provider_layout_" + slot).apply();
            }
        }
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            String id = profile.optString("id");
            // The assigned set keeps a profile out of a second slot, even when its id appears
            // twice in the array.
            if (assigned.contains(id)) continue;
            // Takes the lowest empty slot; if all slots are full, the loop ends and the profile
            // stays without a slot.
            for (int slot = 1; slot <= LIMIT; slot++) {
                if (prefs.getString("provider_" + slot, "").isEmpty()) {
                    prefs.edit().putString("provider_" + slot, id).apply();
                    assigned.add(id);
                    break;
                }
            }
        }
        for (int slot = 1; slot <= LIMIT; slot++) {
            String profileId = prefs.getString("provider_" + slot, "");
            JSONObject profile = SportTeamWidget.profile(context, profileId);
            if (profile == null) continue;
            ComponentName component = component(context, slot);
            setEnabled(packageManager, component, true);
            String layout = profile.optString("layout", "full");
            // provider_layout_ caches the last layout applied, so the metadata is switched only
            // when the layout changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !layout.equals(prefs.getString("provider_layout_" + slot, ""))) {
                try {
                    manager.updateAppWidgetProviderInfo(component, layout.equals("compact") ? "cynozo.compact" : "android.appwidget.provider");
                    // The cache is written only after a successful call, so a rejected update is
                    // tried again on the next sync.
                    prefs.edit().putString("provider_layout_" + slot, layout).apply();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // The legacy_picker_hidden flag makes this switch of the two fixed providers happen only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !prefs.getBoolean("legacy_picker_hidden", false)) {
            for (Class<?> type : new Class<?>[]{SportTeamWidget.class, SportCompactWidget.class}) {
                manager.updateAppWidgetProviderInfo(new ComponentName(context, type), "cynozo.legacy");
            }
            prefs.edit().putBoolean("legacy_picker_hidden", true).apply();
        }
    }

    private static void setEnabled(PackageManager manager, ComponentName component, boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // Writes only when the setting differs, which avoids needless package-manager changes;
        // DONT_KILL_APP keeps the app process running.
        if (manager.getComponentEnabledSetting(component) != state) {
            manager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        }
    }

    static void publishPreviews(Context context) {
        // Generated previews are set only on platform levels from VANILLA_ICE_CREAM up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        SharedPreferences prefs = SportTeamWidget.prefs(context);
        for (int slot = 1; slot <= LIMIT; slot++) {
            try {
                String profileId = prefs.getString("provider_" + slot, "");
                JSONObject profile = SportTeamWidget.profile(context, profileId);
                if (profile == null) continue;
                String snapshot = prefs.getString("snapshot_" + profileId, "{}");
                // The signature joins the profile JSON and its snapshot, so a preview is rebuilt
                // only when either of them changes.
                String signature = profile.toString() + snapshot;
                if (signature.equals(prefs.getString("preview_" + slot, ""))) continue;
                RemoteViews preview;
                JSONObject payload = new JSONObject(snapshot);
                boolean compact = profile.optString("layout").equals("compact");
                // A visible value of 0 means nothing can be shown yet, so a placeholder showing
                // the title and a notice is built instead of the full views.
                int visible = WidgetContentPolicy.visible(profile.optString("mode", "both"), compact,
                        payload.optJSONObject("upcoming") != null, payload.optJSONObject("last") != null);
                if (visible != 0) preview = SportTeamWidget.createViews(context, 0, profileId, profile, payload, null, false);
                else {
                    preview = new RemoteViews(context.getPackageName(), compact ? R.layout.sport_compact_widget : R.layout.sport_team_widget);
                    preview.setTextViewText(R.id.widget_team, profile.optString("title"));
                    preview.setTextViewText(R.id.widget_next_title, "Расписание появится после обновления");
                }
                // The signature is stored only when the call reports success, so a refused preview
                // is retried on a later call.
                if (manager.setWidgetPreview(component(context, slot), AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, preview)) {
                    prefs.edit().putString("preview_" + slot, signature).apply();
                }
            } catch (IllegalArgumentException ignored) {
            } catch (JSONException ignored) {
            }
        }
    }
}
