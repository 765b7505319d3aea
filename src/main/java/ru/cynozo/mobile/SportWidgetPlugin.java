/*
 * Lets the web layer manage widget profiles, a JSON array kept in the SportTeamWidget preferences
 * under profiles. configuration lists them with launcher labels, configure validates and upserts
 * one, remove deletes one and hides its placed widgets, prepareManual stores an id under manual_
 * plus its layout, and pin asks the launcher to place a widget bound to a profile. Each change
 * writes the preferences first, then calls WidgetProfiles.sync and SportTeamWidget.requestRefresh.
 */
package ru.cynozo.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "SportWidget")
public class SportWidgetPlugin extends Plugin {
    @PluginMethod
    public void configuration(PluginCall call) {
        // Syncing first means the labels are read after profiles are brought up to date;
        // launcherLabel is added only to the returned array, and any failure rejects the whole
        // call.
        try {
            WidgetProfiles.sync(getContext());
            JSONArray profiles = SportTeamWidget.profiles(getContext());
            for (int i = 0; i < profiles.length(); i++) {
                profiles.getJSONObject(i).put(
                    "launcherLabel",
                    WidgetProfiles.label(
                        getContext(),
                        profiles.getJSONObject(i).optString("id")
                    )
                );
            }
            JSObject out = new JSObject();
            out.put("profiles", new JSArray(profiles.toString()));
            call.resolve(out);
        } catch (Exception error) {
            call.reject("Не удалось загрузить настройки");
        }
    }

    @PluginMethod
    public void configure(PluginCall call) {
        Integer entity = call.getInt("entityId");
        Integer region = call.getInt("regionId", 1);
        String title = call.getString("title", "");
        String kind = call.getString("kind", "team");
        String layout = call.getString("layout", "full");
        String mode = call.getString("mode", "both");
        String theme = call.getString("theme", "auto");
        // Every field is checked before anything is written: ids must be positive (regionId
        // defaults to 1), the title 1 to 255 chars, and matches needs the whole string, so kind
        // teams or a 256-char title is rejected.
        if (
            entity == null || entity <= 0 || region == null || region <= 0
            || title.isEmpty() || title.length() > 255
            || !kind.matches("team|venue")
            || !layout.matches("full|compact")
            || !mode.matches("both|upcoming|last")
            || !theme.matches("auto|light|dark")
        ) {
            call.reject("Проверьте настройки виджета");
            return;
        }
        try {
            // Without an id, a random UUID of hex digits and hyphens creates a new profile; a
            // supplied id must be 1 to 64 letters, digits or hyphens, so abc_1 is rejected.
            String id = call.getString(
                "id",
                UUID.randomUUID().toString()
            );
            if (!id.matches("[A-Za-z0-9-]{1,64}")) {
                call.reject("Некорректный виджет");
                return;
            }
            JSONObject profile = new JSONObject()
                .put("id", id)
                .put("entityId", entity.intValue())
                .put("regionId", region.intValue())
                .put("title", title)
                .put("kind", kind)
                .put("layout", layout)
                .put("mode", mode)
                .put("theme", theme)
                .put("showVenue", call.getBoolean("showVenue", true))
                .put("showStreams", call.getBoolean("showStreams", true));
            JSONArray profiles = SportTeamWidget.profiles(getContext());
            JSONArray next = new JSONArray();
            boolean found = false;
            // Upsert keeps order: with profiles A and B, saving B puts the new object in B's
            // place, while an unknown id is appended only while fewer than WidgetProfiles.LIMIT
            // profiles exist.
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject item = profiles.getJSONObject(i);
                if (id.equals(item.optString("id"))) {
                    next.put(profile);
                    found = true;
                } else {
                    next.put(item);
                }
            }
            if (!found) {
                if (next.length() >= WidgetProfiles.LIMIT) {
                    call.reject("Можно создать до 20 вариантов");
                    return;
                }
                next.put(profile);
            }
            // Saving records this id under manual_ plus its layout and drops the snapshot_ and
            // fetched_ entries for this id, so values kept for the old settings are not reused.
            SportTeamWidget.prefs(getContext()).edit()
                .putString("profiles", next.toString())
                .putString("manual_" + layout, id)
                .remove("snapshot_" + id)
                .remove("fetched_" + id)
                .apply();
            WidgetProfiles.sync(getContext());
            SportTeamWidget.requestRefresh(getContext());
            JSObject out = new JSObject();
            out.put("id", id);
            call.resolve(out);
        } catch (Exception error) {
            call.reject("Не удалось сохранить виджет");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        // Entries that are not JSON objects, and those whose id equals the given one, are left out
        // of the rewritten array.
        String id = call.getString("id", "");
        JSONArray profiles = SportTeamWidget.profiles(getContext());
        JSONArray next = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item != null && !id.equals(item.optString("id"))) {
                next.put(item);
            }
        }
        SharedPreferences prefs = SportTeamWidget.prefs(getContext());
        SharedPreferences.Editor edit = prefs.edit()
            .putString("profiles", next.toString())
            .remove("snapshot_" + id)
            .remove("fetched_" + id);
        // manual_ entries naming the removed id are cleared for both layouts, so none is left
        // pointing at a deleted profile.
        for (String layout : new String[] {"full", "compact"}) {
            if (id.equals(prefs.getString("manual_" + layout, ""))) {
                edit.remove("manual_" + layout);
            }
        }
        edit.apply();
        // Placed widgets for the profile are hidden after the edit is applied, and only then are
        // the remaining profiles synced and refreshed.
        SportTeamWidget.hideProfileInstances(getContext(), id);
        WidgetProfiles.sync(getContext());
        SportTeamWidget.requestRefresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void prepareManual(PluginCall call) {
        String id = call.getString("id", "");
        JSONObject profile = SportTeamWidget.profile(getContext(), id);
        if (profile == null) {
            call.reject("Сначала сохраните виджет");
            return;
        }
        // Points manual_ for the profile's layout, full when unset, at this id without changing
        // the profile itself.
        SportTeamWidget.prefs(getContext()).edit()
            .putString("manual_" + profile.optString("layout", "full"), id)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void pin(PluginCall call) {
        // Only a saved profile can be pinned. The launcher answers through the PINNED broadcast,
        // which binds the new widget to this profile before the refresh runs.
        String id = call.getString("id", "");
        JSONObject profile = SportTeamWidget.profile(getContext(), id);
        if (profile == null) {
            call.reject("Сначала сохраните виджет");
            return;
        }
        try {
            // A compact profile is pinned through SportCompactWidget and any other layout through
            // SportTeamWidget, with a preview built for this profile.
            Class<?> provider = "compact".equals(profile.optString("layout", "full"))
                ? SportCompactWidget.class
                : SportTeamWidget.class;
            Bundle extras = new Bundle();
            extras.putParcelable(
                AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,
                SportTeamWidget.preview(getContext(), id)
            );
            Intent pinned = new Intent(getContext(), SportTeamWidget.class)
                .setAction(SportTeamWidget.PINNED)
                .putExtra("profileId", id);
            // Mutable, so that the launcher can add the new widget id to the callback.
            PendingIntent callback = PendingIntent.getBroadcast(
                getContext(),
                id.hashCode(),
                pinned,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // Below API 26 the pin request is skipped and rejected, and a false result from
            // requestPinAppWidget, returned when the launcher cannot pin, rejects too.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppWidgetManager.getInstance(getContext()).requestPinAppWidget(
                    new ComponentName(getContext(), provider),
                    extras,
                    callback
                )
            ) {
                call.resolve();
            } else {
                call.reject("Лаунчер не закрепляет виджеты");
            }
        } catch (Exception error) {
            call.reject("Не удалось закрепить виджет");
        }
    }
}
