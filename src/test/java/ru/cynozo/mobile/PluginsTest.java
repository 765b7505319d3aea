/*
 * Drives MainActivity through the same androidBridge path a web page uses, by way of Start.call,
 * and checks each plugin reply together with its side effects: started intents, shared preferences
 * keys, the enabled state of widget slot components and pending refresh jobs. Each test gets a
 * freshly launched activity from open(). Replies are parsed as the JSON the WebView receives. call
 * returns the whole object, error asserts failure and returns the message, and configure returns
 * the saved profile id.
 */
package ru.cynozo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 8: the start and the plugin calls, posted through androidBridge as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;

    @Before
    public void open() {
        activity = Start.open();
    }

    /**
     * Parses the reply text that Start.call cut out of the WebView script. A reply that is not
     * JSON, such as the no reply result after a timeout, makes this throw.
     */
    private JSONObject call(String line) throws Exception {
        return new JSONObject(Start.call(activity, line));
    }

    /**
     * The call line is the assertion message, so a failing case names the call that unexpectedly
     * succeeded.
     */
    private String error(String line) throws Exception {
        JSONObject reply = call(line);
        assertFalse(line, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Every profile starts with entityId 1 and a title. The options must begin with a comma so
     * they continue the object. A key repeated there replaces the base one, which
     * twentyProfilesCanBeEditedButNotJoinedByAnother relies on for the title.
     */
    private String configure(String options) throws Exception {
        return call("SportWidget.configure {\"entityId\": 1, \"title\": \"Спартак\"" + options + "}")
            .getJSONObject("data").getString("id");
    }

    private SharedPreferences prefs() {
        return SportTeamWidget.prefs(activity);
    }

    /**
     * Only the explicit enabled state counts, so a slot left in its default state reads as not
     * enabled.
     */
    private boolean enabled(int slot) {
        return activity.getPackageManager().getComponentEnabledSetting(WidgetProfiles.component(activity, slot))
            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Cancels every job after looking, so the next check sees only a refresh requested since this
     * one. Calling it and ignoring the result clears whatever earlier steps queued.
     */
    private boolean refreshAsked() {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        boolean pending = scheduler.getPendingJob(1728) != null;
        scheduler.cancelAll();
        return pending;
    }

    @Test
    public void startOpensTheBridgeWithThePluginsAndAsksForARefresh() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("SportWidget"));
        assertNotNull(activity.getBridge().getPlugin("SportIntegrations"));
        // With no installer recorded, the channel falls back to direct.
        assertEquals("{\"channel\":\"direct\"}", call("Distribution.getChannel {}").getJSONObject("data").toString());
        assertTrue(refreshAsked());
    }

    @Test
    public void channelFollowsTheInstaller() throws Exception {
        // The installer package name set on the shadow package manager decides the channel.
        // Changing it between two calls changes the answer, so the value is read on each call.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        assertEquals("google-play", call("Distribution.getChannel {}").getJSONObject("data").getString("channel"));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "ru.vk.store");
        assertEquals("rustore", call("Distribution.getChannel {}").getJSONObject("data").getString("channel"));
    }

    @Test
    public void shareStartsTheShareSheet() throws Exception {
        assertTrue(call("SportIntegrations.share {\"text\": \"Матч в 19:30\", \"title\": \"Матч\"}")
            .getJSONObject("data").getBoolean("opened"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Матч в 19:30", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Матч", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text that is only a space counts as missing, and the failed call must start no activity.
        assertEquals("Нет текста события", error("SportIntegrations.share {\"text\": \" \"}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addToCalendarOpensThePrefilledInsertScreen() throws Exception {
        // The start and end values are epoch milliseconds and reach the insert extras unchanged,
        // as does the allDay flag.
        assertTrue(call("SportIntegrations.addToCalendar {\"start\": 1766160000000, \"end\": 1766167200000,"
            + " \"title\": \"Дерби\", \"text\": \"Матч\", \"location\": \"Лужники\", \"allDay\": true}")
            .getJSONObject("data").getBoolean("opened"));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Дерби", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Матч", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Лужники", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertTrue(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals(1766160000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1766167200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // An end before the start and a missing start both give the same date error.
        assertEquals("Дата события не указана", error("SportIntegrations.addToCalendar {\"start\": 1766167200000, \"end\": 1766160000000}"));
        assertEquals("Дата события не указана", error("SportIntegrations.addToCalendar {\"end\": 1766167200000}"));
    }

    @Test
    public void configureSavesTheProfileInTheLowestFreeSlot() throws Exception {
        // Clears the refresh queued while the activity started, so the later check proves that
        // configure itself asked for one.
        refreshAsked();
        String id = configure(", \"layout\": \"compact\", \"kind\": \"venue\"");
        JSONObject profile = SportTeamWidget.profile(activity, id);
        assertEquals("venue", profile.getString("kind"));
        // No regionId was sent, yet the saved profile has 1, so configure fills in that default.
        assertEquals(1, profile.getInt("regionId"));
        // The new profile is recorded as the manual pick for its layout and as the owner of slot
        // 1, the lowest free slot, which is then enabled.
        assertEquals(id, prefs().getString("manual_compact", ""));
        assertEquals(id, prefs().getString("provider_1", ""));
        assertTrue(enabled(1));
        assertTrue(refreshAsked());
        JSONObject listed = call("SportWidget.configuration {}").getJSONObject("data").getJSONArray("profiles").getJSONObject(0);
        // The listed launcher label carries the slot number.
        assertEquals("Виджет 1", listed.getString("launcherLabel"));
    }

    @Test
    public void configureRejectsBadSettingsAndIds() throws Exception {
        // Each entry replaces or adds one key on a valid base: an empty title, a 256-character
        // title, a kind in the wrong case, unknown layout, mode and theme values, regionId 0 and a
        // negative entityId. All of them get the same settings message.
        for (String bad : new String[] {"\"title\": \"\"", "\"title\": \"" + "я".repeat(256) + "\"", "\"kind\": \"Team\"",
                "\"layout\": \"wide\"", "\"mode\": \"all\"", "\"theme\": \"night\"", "\"regionId\": 0", "\"entityId\": -1"}) {
            assertEquals(bad, "Проверьте настройки виджета",
                error("SportWidget.configure {\"entityId\": 1, \"title\": \"Спартак\", " + bad + "}"));
        }
        // Leaving out entityId is rejected with the same message.
        assertEquals("Проверьте настройки виджета", error("SportWidget.configure {\"title\": \"Спартак\"}"));
        // An id containing an underscore is refused with a separate message.
        assertEquals("Некорректный виджет", error("SportWidget.configure {\"entityId\": 1, \"title\": \"Спартак\", \"id\": \"a_b\"}"));
        // None of the rejected calls may leave a profile behind.
        assertEquals(0, SportTeamWidget.profiles(activity).length());
    }

    @Test
    public void twentyProfilesCanBeEditedButNotJoinedByAnother() throws Exception {
        // Ids p1 to p20 fill slots 1 to 20, so the last slot ends up enabled.
        for (int i = 1; i <= 20; i++) configure(", \"id\": \"p" + i + "\"");
        assertTrue(enabled(20));
        // At the limit, an existing id can still be saved again. It keeps its id and its place in
        // the list, which is index 6 for p7.
        assertEquals("p7", configure(", \"id\": \"p7\", \"title\": \"Динамо\""));
        assertEquals("Динамо", SportTeamWidget.profiles(activity).getJSONObject(6).getString("title"));
        // A new profile beyond twenty is refused, and the count stays at 20.
        assertEquals("Можно создать до 20 вариантов", error("SportWidget.configure {\"entityId\": 1, \"title\": \"Спартак\"}"));
        assertEquals(20, SportTeamWidget.profiles(activity).length());
    }

    @Test
    public void removeDropsTheProfileAndHidesItsWidgets() throws Exception {
        String kept = configure("");
        String gone = configure(", \"layout\": \"compact\"");
        // Seeds a snapshot for the profile about to be removed and points manual_full at the kept
        // one, while configure already made the removed one the compact pick. The checks then show
        // that removal clears only the keys tied to the removed id.
        prefs().edit().putString("snapshot_" + gone, "{}").putString("manual_full", kept).apply();
        // The compact profile took slot 2. A widget placed there is drawn by the jobs before the
        // remove.
        int widget = Start.place(activity, WidgetProfiles.component(activity, 2));
        Start.runJobs(activity);
        assertTrue(call("SportWidget.remove {\"id\": \"" + gone + "\"}").getBoolean("success"));
        assertNull(SportTeamWidget.profile(activity, gone));
        assertFalse(prefs().contains("snapshot_" + gone));
        assertFalse(prefs().contains("manual_compact"));
        assertEquals(kept, prefs().getString("manual_full", ""));
        // Removing the profile disables slot 2 and swaps the placed widget to the hidden layout,
        // whose root id is widget_hidden.
        assertFalse(enabled(2));
        assertEquals(R.id.widget_hidden, shadowOf(android.appwidget.AppWidgetManager.getInstance(activity)).getViewFor(widget).getId());
    }

    @Test
    public void syncFreesAndReusesASlot() throws Exception {
        String first = configure("");
        configure("");
        // Removing the slot 1 profile disables that slot. The next profile takes slot 1 again
        // rather than slot 3, and its label follows the slot.
        call("SportWidget.remove {\"id\": \"" + first + "\"}");
        assertFalse(enabled(1));
        String third = configure("");
        assertEquals(third, prefs().getString("provider_1", ""));
        assertTrue(enabled(1));
        assertEquals("Виджет 1", WidgetProfiles.label(activity, third));
    }

    @Test
    public void prepareManualMarksOnlyASavedProfile() throws Exception {
        String older = configure("");
        configure("");
        // The older profile is not the newest, so selectForNew returning it for a full widget
        // shows that the manual mark wins.
        assertTrue(call("SportWidget.prepareManual {\"id\": \"" + older + "\"}").getBoolean("success"));
        assertEquals(older, prefs().getString("manual_full", ""));
        assertEquals(older, SportTeamWidget.selectForNew(activity, "full"));
        // An id with no saved profile cannot be marked.
        assertEquals("Сначала сохраните виджет", error("SportWidget.prepareManual {\"id\": \"unsaved\"}"));
    }
}
