/*
 * Places widgets on the shadow launcher, runs their jobs through Start, and then reads back what
 * the providers pushed: the shown view tree, the preferences that bind widget ids to profiles and
 * layouts, started intents and published previews. Each test configures profiles over the bridge
 * and places widgets with placed(), so the refresh job has drawn them, then checks texts, colors
 * and logo widths. Some tests edit preferences by hand to force stale, offline or changed states
 * before running jobs again. The response cache hook one test installs is JVM-wide, so it is
 * removed after every test.
 */
package ru.cynozo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 to 15: the widgets, fed by the team-hub stand-in, as the launcher and job scheduler run them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private MainActivity activity;
    private AppWidgetManager manager;

    @Before
    public void open() {
        activity = Start.open();
        manager = AppWidgetManager.getInstance(activity);
    }

    @After
    public void dropHook() {
        ResponseCache.setDefault(null);
    }

    /**
     * Profiles start with regionId 1 and a title. The options begin with a comma and usually add
     * an entityId, and a repeated key replaces the base value.
     */
    private String configure(String options) throws Exception {
        return new JSONObject(Start.call(activity, "SportWidget.configure {\"regionId\": 1, \"title\": \"Виджет\"" + options + "}"))
            .getJSONObject("data").getString("id");
    }

    private SharedPreferences prefs() {
        return SportTeamWidget.prefs(activity);
    }

    /**
     * Null until the provider has pushed views for the widget, which
     * aProfileEditedDuringTheFetchDropsTheResult checks.
     */
    private View shown(int widget) {
        return shadowOf(manager).getViewFor(widget);
    }

    private String text(int widget, int view) {
        TextView text = shown(widget).findViewById(view);
        // Both GONE and INVISIBLE read as gone, so a hidden panel can be told apart from an empty
        // text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "gone";
    }

    private int logoWidth(int widget, int view) {
        // Expects the image view to hold a bitmap drawable. The width of that bitmap shows which
        // image was set.
        return ((BitmapDrawable) ((ImageView) shown(widget).findViewById(view)).getDrawable()).getBitmap().getWidth();
    }

    private int placed(ComponentName provider) throws Exception {
        int widget = Start.place(activity, provider);
        // Running the jobs after placing lets the refresh draw the widget before the test reads
        // it.
        Start.runJobs(activity);
        return widget;
    }

    private ComponentName legacy(Class<?> type) {
        // A provider named by its class rather than by a numbered slot component.
        return new ComponentName(activity, type);
    }

    @Test
    public void refreshDrawsTheSlotProfileWithTheHubData() throws Exception {
        String id = configure(", \"entityId\": 1, \"title\": \"Спартак\", \"theme\": \"dark\"");
        int widget = placed(WidgetProfiles.component(activity, 1));
        // Placing on slot 1 binds the widget id to the profile that owns that slot.
        assertEquals(id, prefs().getString("widget_" + widget, ""));
        assertEquals("Спартак", text(widget, R.id.widget_team));
        assertEquals("Спартак — Динамо", text(widget, R.id.widget_next_title));
        assertEquals("19:30", text(widget, R.id.widget_next_time));
        assertEquals("Динамо — Спартак", text(widget, R.id.widget_last_title));
        assertEquals("2:3 ОТ", text(widget, R.id.widget_last_score));
        assertEquals("Лужники, Лужнецкая наб., 24", text(widget, R.id.widget_venue));
        assertEquals("Трансляция", text(widget, R.id.widget_stream));
        assertTrue(text(widget, R.id.widget_updated).matches("Обновлено \\d\\d:\\d\\d"));
        // The dark theme gives the team name the color 0xFFEDF4FF.
        assertEquals(0xFFEDF4FF, ((TextView) shown(widget).findViewById(R.id.widget_team)).getCurrentTextColor());
        // The logo is set from a bitmap 64 pixels wide.
        assertEquals(64, logoWidth(widget, R.id.widget_logo));
    }

    @Test
    public void offlineShowsTheCachedSnapshotAndNothingShowsHidden() throws Exception {
        String id = configure(", \"entityId\": 1");
        int widget = placed(WidgetProfiles.component(activity, 1));
        // The hub no longer knows the entity (404) and the snapshot is stale.
        String profile = prefs().getString("profiles", "").replace("\"entityId\":1", "\"entityId\":99");
        // The replace relies on the stored profile JSON having no space after the colon. A fetch
        // time of 1 ms after the epoch puts the snapshot far outside the 15-second window.
        prefs().edit().putString("profiles", profile).putLong("fetched_" + id, 1L).apply();
        SportTeamWidget.requestRefresh(activity);
        Start.runJobs(activity);
        // The failed fetch leaves the old snapshot on screen and puts the offline note in front of
        // the updated line.
        assertEquals("Спартак — Динамо", text(widget, R.id.widget_next_title));
        assertTrue(text(widget, R.id.widget_updated).startsWith("Нет сети  Обновлено "));

        // A second profile for the unknown entity has no snapshot to fall back on. Its slot 2
        // widget is still bound to it but shows the hidden layout.
        String unknown = configure(", \"entityId\": 99");
        int empty = placed(WidgetProfiles.component(activity, 2));
        assertEquals(unknown, prefs().getString("widget_" + empty, ""));
        assertEquals(R.id.widget_hidden, shown(empty).getId());
    }

    @Test
    public void legacyProvidersTakeTheManualChoiceElseTheNewestOfTheirLayout() throws Exception {
        String older = configure(", \"entityId\": 1, \"title\": \"Спартак\"");
        String newer = configure(", \"entityId\": 2, \"title\": \"Динамо\"");
        // Marks the older profile as the manual choice, so the first legacy full widget takes it
        // even though it is not the newest.
        Start.call(activity, "SportWidget.prepareManual {\"id\": \"" + older + "\"}");
        assertEquals("Спартак", text(placed(legacy(SportTeamWidget.class)), R.id.widget_team));
        // With the manual choice gone, the next legacy full widget takes the newest profile.
        prefs().edit().remove("manual_full").apply();
        assertEquals("Динамо", text(placed(legacy(SportTeamWidget.class)), R.id.widget_team));
        // The compact legacy provider also binds the newest profile and records compact as the
        // widget's layout, which hides the venue line.
        int compact = placed(legacy(SportCompactWidget.class));
        assertEquals(newer, prefs().getString("widget_" + compact, ""));
        assertEquals("compact", prefs().getString("layout_" + compact, ""));
        assertEquals("gone", text(compact, R.id.widget_venue));
    }

    @Test
    public void removedWidgetDropsItsBindingButNotTheSnapshot() throws Exception {
        String id = configure(", \"entityId\": 1, \"layout\": \"compact\"");
        int widget = placed(legacy(SportTeamWidget.class));
        // The profile is compact, but the layout stored for the widget comes from the provider it
        // was placed on, which is full here.
        assertEquals("full", prefs().getString("layout_" + widget, ""));
        // Sends the delete broadcast straight to the provider and idles the looper, so its handler
        // has run before the checks.
        activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(legacy(SportTeamWidget.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("widget_" + widget));
        assertFalse(prefs().contains("layout_" + widget));
        // The snapshot belongs to the profile, which still exists, so it outlives the widget.
        assertTrue(prefs().contains("snapshot_" + id));
    }

    @Test
    public void tapsOpenTheEventsTheWidgetsScreenAndTheStream() throws Exception {
        configure(", \"entityId\": 1");
        configure(", \"entityId\": 3, \"regionId\": 2");
        int widget = placed(WidgetProfiles.component(activity, 1));
        int several = placed(WidgetProfiles.component(activity, 2));
        // Each pair is a tapped view and the data URI it must open, for the entityId 1 profile in
        // slot 1.
        String[][] taps = {
            {"root", "cynozo://events/103"}, {"next", "cynozo://events/103"}, {"last", "cynozo://events/102"},
            {"settings", "cynozo://widgets"}, {"stream", "https://video.cityclubs.example/live/103"}};
        int[] views = {R.id.widget_root, R.id.widget_next_panel, R.id.widget_last_panel, R.id.widget_settings, R.id.widget_stream};
        for (int i = 0; i < views.length; i++) {
            shown(widget).findViewById(views[i]).performClick();
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(taps[i][0], taps[i][1], opened.getDataString());
            // Links with the app's own scheme go to MainActivity explicitly. The stream link
            // carries no component and is left for the system to resolve.
            assertEquals(taps[i][1].startsWith("cynozo:") ? MainActivity.class.getName() : null,
                opened.getComponent() == null ? null : opened.getComponent().getClassName());
        }
        // The entity 3 profile in region 2 has two streams, so the button shows the count and a
        // tap opens the event screen instead of a stream.
        assertEquals("Трансляция (2)", text(several, R.id.widget_stream));
        shown(several).findViewById(R.id.widget_stream).performClick();
        assertEquals("cynozo://events/202", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        shown(widget).findViewById(R.id.widget_refresh).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tapping refresh asks for the refresh job again.
        assertTrue(activity.getSystemService(android.app.job.JobScheduler.class).getPendingJob(1728) != null);
    }

    @Test
    public void pinBindsTheLaunchersNewWidgetToThePinnedProfile() throws Exception {
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        String older = configure(", \"entityId\": 1, \"title\": \"Спартак\"");
        configure(", \"entityId\": 2, \"title\": \"Динамо\"");
        assertTrue(new JSONObject(Start.call(activity, "SportWidget.pin {\"id\": \"" + older + "\"}")).getBoolean("success"));
        // The jobs run after the pin, so the widget the launcher added has been bound and drawn.
        Start.runJobs(activity);
        int[] pinned = manager.getAppWidgetIds(legacy(SportTeamWidget.class));
        // Exactly one widget appears on the legacy full provider, and it shows the pinned older
        // profile rather than the newest.
        assertEquals(1, pinned.length);
        assertEquals("Спартак", text(pinned[0], R.id.widget_team));
        assertTrue(Start.call(activity, "SportWidget.pin {\"id\": \"unsaved\"}").contains("Сначала сохраните виджет"));
    }

    @Test
    public void previewsAreSentAgainOnlyWhenTheProfileOrSnapshotChanges() throws Exception {
        String id = configure(", \"entityId\": 1");
        // Running the jobs publishes the first preview for slot 1.
        Start.runJobs(activity);
        ComponentName slot = WidgetProfiles.component(activity, 1);
        RemoteViews first = manager.getWidgetPreview(slot, Process.myUserHandle(), AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
        WidgetProfiles.publishPreviews(activity);
        // Publishing again with nothing changed must keep the very same RemoteViews object, so the
        // check compares identity rather than equality.
        assertSame(first, manager.getWidgetPreview(slot, Process.myUserHandle(), AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN));
        // A changed snapshot for the profile makes the next publish send a new preview.
        prefs().edit().putString("snapshot_" + id, "{\"upcoming\": {\"title\": \"Дерби\"}}").apply();
        WidgetProfiles.publishPreviews(activity);
        assertNotSame(first, manager.getWidgetPreview(slot, Process.myUserHandle(), AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN));
    }

    @Test
    public void oldSingleClubSettingsBecomeOneLegacyProfile() throws Exception {
        // Writes the single-club keys: clubId becomes entityId, and regionId and title carry over.
        prefs().edit().putInt("clubId", 5).putInt("regionId", 2).putString("title", "Звезда").apply();
        JSONObject profile = new JSONObject(Start.call(activity, "SportWidget.configuration {}"))
            .getJSONObject("data").getJSONArray("profiles").getJSONObject(0);
        // The migrated profile gets the fixed id legacy and is written to the profiles key, so
        // reading the configuration is enough to migrate.
        assertEquals("legacy", profile.getString("id"));
        assertEquals(5, profile.getInt("entityId"));
        assertEquals(2, profile.getInt("regionId"));
        assertEquals("Звезда", profile.getString("title"));
        assertTrue(prefs().getString("profiles", "").contains("\"legacy\""));
    }

    @Test
    public void contentPolicyPicksThePanels() {
        assertEquals(3, WidgetContentPolicy.visible("both", false, true, true));
        // With mode both, setting the first flag narrows the result to NEXT, or to LAST once the
        // second flag is also false. A named mode forces its own panel, and last with the third
        // flag false gives 0.
        assertEquals(WidgetContentPolicy.NEXT, WidgetContentPolicy.visible("both", true, true, true));
        assertEquals(WidgetContentPolicy.LAST, WidgetContentPolicy.visible("both", true, false, true));
        assertEquals(WidgetContentPolicy.NEXT, WidgetContentPolicy.visible("upcoming", false, true, true));
        assertEquals(WidgetContentPolicy.LAST, WidgetContentPolicy.visible("last", true, true, true));
        assertEquals(0, WidgetContentPolicy.visible("last", false, true, false));
    }

    @Test
    public void snapshotIsKeptForFifteenSeconds() throws Exception {
        String id = configure(", \"entityId\": 1");
        int widget = placed(WidgetProfiles.component(activity, 1));
        String cached = "{\"format_version\": 2, \"upcoming\": {\"title\": \"Из снимка\"}}";
        // A snapshot fetched just now is fresh, so the refresh shows it instead of fetching.
        prefs().edit().putString("snapshot_" + id, cached).putLong("fetched_" + id, System.currentTimeMillis()).apply();
        SportTeamWidget.requestRefresh(activity);
        Start.runJobs(activity);
        assertEquals("Из снимка", text(widget, R.id.widget_next_title));
        // 16,000 ms is past the 15,000 ms limit, so the next refresh fetches, and the hub data
        // replaces the snapshot.
        prefs().edit().putLong("fetched_" + id, System.currentTimeMillis() - 16_000).apply();
        SportTeamWidget.requestRefresh(activity);
        Start.runJobs(activity);
        assertEquals("Спартак — Динамо", text(widget, R.id.widget_next_title));
    }

    @Test
    public void aProfileEditedDuringTheFetchDropsTheResult() throws Exception {
        String id = configure(", \"entityId\": 1, \"title\": \"Спартак\"");
        // Placed without running jobs, so the first drawing can only come from the job below.
        int widget = Start.place(activity, WidgetProfiles.component(activity, 1));
        // The connection consults the response cache before it asks the hub: the edit lands there.
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                prefs().edit().putString("profiles", prefs().getString("profiles", "").replace("Спартак", "Динамо")).apply();
                return null;
            }
            @Override public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        Start.runJobs(activity);
        // The profile changed while its data was being fetched, so the result is neither stored as
        // a snapshot nor drawn.
        assertFalse(prefs().contains("snapshot_" + id));
        assertNull(shown(widget));
    }

    @Test
    public void logosLoadOnlyOverHttpsFromTheAllowedHosts() throws Exception {
        // Three profiles fill slots 1 to 3: entity 2, entity 3 in region 2, and entity 7 as a
        // venue.
        configure(", \"entityId\": 2");
        configure(", \"entityId\": 3, \"regionId\": 2");
        configure(", \"entityId\": 7, \"kind\": \"venue\"");
        int subdomain = placed(WidgetProfiles.component(activity, 1));
        int lookalike = placed(WidgetProfiles.component(activity, 2));
        int venue = placed(WidgetProfiles.component(activity, 3));
        // The expected widths tell which image each view ended up with. For the venue, the image
        // goes into the background view rather than the logo.
        assertEquals(64, logoWidth(subdomain, R.id.widget_logo));
        assertEquals(48, logoWidth(lookalike, R.id.widget_logo));
        assertEquals(480, logoWidth(venue, R.id.widget_venue_background));
    }
}
