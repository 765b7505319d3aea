/*
 * Renders home-screen widgets that show the next and last event for a team or a venue profile, and
 * keeps them up to date. Profiles live as a JSON array in private shared preferences. Each widget
 * id is bound to one profile through a "widget_<id>" key and may carry a "layout_<id>" override.
 * Update, refresh and pin broadcasts only schedule a job. refresh() walks every widget id,
 * resolves its profile, and loads each profile's data and logo at most once per pass, reusing a
 * stored snapshot when it is recent. It then builds RemoteViews through createViews() and panel().
 * preview() renders the same views for a profile with widget id 0.
 */
package ru.cynozo.mobile;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state in fields; everything lives in the PREFS file under the keys profiles,
 * widget_<id>, layout_<id>, manual_<layout>, snapshot_<profile> and fetched_<profile>, plus the
 * single-club keys read once during migration.
 */
public class SportTeamWidget extends AppWidgetProvider {
  static final String PREFS = "cynozo_team_widget";
  static final String REFRESH = "ru.cynozo.mobile.WIDGET_REFRESH";
  /**
   * A PINNED broadcast must carry EXTRA_APPWIDGET_ID and a "profileId" string extra; onReceive
   * binds the two.
   */
  static final String PINNED = "ru.cynozo.mobile.WIDGET_PINNED";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Each call parses the stored string into a new JSONArray, so changing the returned objects
   * never changes what is stored. Any parse or JSON error yields an empty array.
   */
  static JSONArray profiles(Context c) {
    try {
      SharedPreferences p = prefs(c);
      String s = p.getString("profiles", null);
      if (s != null) return new JSONArray(s);
      JSONArray a = new JSONArray();
      // Migration: older single-club settings become one profile with id "legacy" and default
      // options; if clubId is 0 or absent, nothing is written and the result is empty.
      if (p.getInt("clubId", 0) > 0) {
        a.put(new JSONObject()
            .put("id", "legacy").put("entityId", p.getInt("clubId", 0))
            .put("regionId", p.getInt("regionId", 1)).put("title", p.getString("title", ""))
            .put("kind", "team").put("layout", "full").put("mode", "both")
            .put("theme", "auto").put("showVenue", true).put("showStreams", true));
        // Saving the array means later calls take the stored-string path above, so the migration
        // runs only once.
        p.edit().putString("profiles", a.toString()).apply();
      }
      return a;
    } catch (Exception ignored) {return new JSONArray();}
  }

  /**
   * Linear scan by id that returns the first match, or null when no profile has that id.
   */
  static JSONObject profile(Context c, String id) {
    JSONArray a = profiles(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject p = a.optJSONObject(i);
      if (p != null && id.equals(p.optString("id"))) return p;
    }
    return null;
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (PINNED.equals(intent.getAction())) {
      int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      String profileId = intent.getStringExtra("profileId");
      // The binding is written only for a positive widget id whose profile exists, so a pin
      // request for a deleted profile leaves the widget unbound until refresh() picks one.
      if (id > 0 && profile(context, profileId) != null)
        prefs(context).edit().putString("widget_" + id, profileId).apply();
    }
    // These three actions never reach super.onReceive, so onUpdate is not dispatched and all
    // drawing goes through the scheduled job; other actions such as deletion still go to super,
    // which calls onDeleted.
    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || REFRESH.equals(intent.getAction())
        || PINNED.equals(intent.getAction())) SportWidgetJob.schedule(context);
    else super.onReceive(context, intent);
  }

  @Override public void onDeleted(Context c, int[] ids) {
    SharedPreferences.Editor e = prefs(c).edit();
    // Only the per-widget keys are removed; snapshot_ and fetched_ are keyed by profile and can
    // still serve other widgets bound to the same profile.
    for (int id : ids) { e.remove("widget_" + id); e.remove("layout_" + id); }
    e.apply();
  }

  /**
   * Precedence: a manual_<layout> choice that still names a profile, then the newest profile with
   * that layout, then the newest profile of any layout, else "". With profiles [A full, B compact,
   * C full], "compact" gives B and "full" gives C.
   */
  static String selectForNew(Context c, String layout) {
    SharedPreferences p = prefs(c);
    String manual = p.getString("manual_" + layout, "");
    if (profile(c, manual) != null) return manual;
    JSONArray all = profiles(c);
    for (int i = all.length() - 1; i >= 0; i--) {
      JSONObject profile = all.optJSONObject(i);
      if (profile != null && layout.equals(profile.optString("layout", "full"))) return profile.optString("id", "");
    }
    return all.length() > 0 ? all.optJSONObject(all.length() - 1).optString("id", "") : "";
  }

  /**
   * Shows the hidden layout on every widget bound to profileId; the widget_<id> binding itself is
   * kept.
   */
  static void hideProfileInstances(Context c, String profileId) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    for (ComponentName provider : WidgetProfiles.providers(c))
      for (int id : m.getAppWidgetIds(provider))
        if (profileId.equals(prefs(c).getString("widget_" + id, "")))
          m.updateAppWidget(id, hidden(c));
  }

  private static RemoteViews hidden(Context c) {
    return new RemoteViews(c.getPackageName(), R.layout.sport_hidden_widget);
  }

  static void requestRefresh(Context c) {
    // An explicit broadcast to this provider; onReceive turns it into a scheduled job.
    c.sendBroadcast(new Intent(c, SportTeamWidget.class).setAction(REFRESH));
  }

  /**
   * Performs a GET relative to the fixed API base. Redirects are not followed, so a 3xx counts as
   * a non-200 failure like any other.
   */
  private static String fetch(String path) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("https://p.teamhub.example/api/mobile/v1/widgets/" + path).openConnection();
    try {
      con.setInstanceFollowRedirects(false);
      con.setConnectTimeout(2500); con.setReadTimeout(2500);
      if (con.getResponseCode() != 200) throw new IOException();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = con.getInputStream()) {
        byte[] b = new byte[4096]; int n;
        // The 200,000-byte cap is checked after each chunk is appended, so up to 4096 more bytes
        // may be buffered before the IOException.
        while ((n = in.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 200_000) throw new IOException(); }
      }
      // The body is decoded as UTF-8, and disconnect in finally runs on both success and failure.
      return out.toString(StandardCharsets.UTF_8.name());
    } finally { con.disconnect(); }
  }

  /**
   * Returns a bitmap no larger than 480 px on its longest side, or null on any failure. Only https
   * addresses on the two allowed domains or their subdomains are loaded.
   */
  private static Bitmap logo(Context c, String address) {
    try {
      if (address == null || address.isEmpty()) return null;
      URL url = new URL(address);
      String host = url.getHost();
      boolean allowed = url.getProtocol().equals("https") && (host.equals("teamhub.example") || host.endsWith(".teamhub.example") || host.equals("cityclubs.example") || host.endsWith(".cityclubs.example"));
      if (!allowed) return null;
      // One cache file per address hash, reused while its modification time is under 86,400,000 ms
      // (24 hours) old.
      File cache = new File(c.getCacheDir(), "widget-image-133-" + Integer.toHexString(address.hashCode()));
      if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 86_400_000L) return BitmapFactory.decodeFile(cache.getPath());
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      try {
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(1500); con.setReadTimeout(1500);
        if (con.getResponseCode() != 200) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
          byte[] b = new byte[4096]; int n;
          // Downloads larger than 1,500,000 bytes are abandoned and yield no logo.
          while ((n = in.read(b)) != -1) { out.write(b, 0, n); if (out.size() > 1_500_000) return null; }
        }
        byte[] data = out.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds-only pass reads the image size without allocating pixels; a size of zero or
        // less means the data is not a decodable image.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // A 1200x800 image gives 1200 / 480 = 2, so it decodes at 600x400; integer division can
        // leave the result above 480, which the next step handles.
        bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 480);
        bounds.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (b != null && Math.max(b.getWidth(), b.getHeight()) > 480) {
          // Continuing the example, 600x400 scales by 480 / 600 = 0.8 to 480x320; Math.max(1, ...)
          // stops a thin image from rounding to zero width or height.
          float scale = 480f / Math.max(b.getWidth(), b.getHeight());
          b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
        }
        // The PNG is stored lossless, so a later cache hit decodes the same pixels that were
        // returned here.
        if (b != null) try (FileOutputStream fos = new FileOutputStream(cache)) {b.compress(Bitmap.CompressFormat.PNG, 100, fos);}
        return b;
      } finally { con.disconnect(); }
    } catch (Exception ignored) { return null; }
  }

  /**
   * Widgets are processed one by one in provider order. A profile shared by several widgets is
   * fetched once, through the payloads map.
   */
  static void refresh(Context c) {
    WidgetProfiles.sync(c);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
    List<Integer> ids = new ArrayList<>();
    for (ComponentName provider : WidgetProfiles.providers(c))
      for (int id : appWidgetManager.getAppWidgetIds(provider)) ids.add(id);
    SharedPreferences p = prefs(c);
    Map<String, JSONObject> payloads = new HashMap<>();
    Map<String, Bitmap> logos = new HashMap<>();
    Set<String> offlineProfiles = new HashSet<>();
    for (int id : ids) {
      String key = p.getString("widget_" + id, "");
      if (key.isEmpty()) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
        if (info == null) continue;
        // A widget from a provider with a positive slot takes that slot's profile key; any other
        // widget gets one chosen by selectForNew for its provider's layout.
        int slot = WidgetProfiles.slot(info.provider);
        if (slot > 0) {
          key = WidgetProfiles.key(c, info.provider);
          if (!key.isEmpty()) p.edit().putString("widget_" + id, key).apply();
        } else {
          boolean compactProvider = info.provider.getClassName().equals(SportCompactWidget.class.getName());
          String layout = compactProvider ? "compact" : "full";
          key = selectForNew(c, layout);
          if (!key.isEmpty()) {
            SharedPreferences.Editor e = p.edit().putString("widget_" + id, key);
            JSONObject stored = profile(c, key);
            // The layout override lets a compact provider render compact even when the chosen
            // profile is stored as full, without editing the profile itself.
            if (stored != null && !layout.equals(stored.optString("layout", "full"))) e.putString("layout_" + id, layout);
            e.apply();
          }
        }
      }
      JSONObject profile = profile(c, key);
      JSONObject payload = payloads.get(key);
      if (profile != null && !payloads.containsKey(key)) {
        // A missing snapshot parses as an empty object, which has no format_version and so always
        // counts as stale.
        try { payload = new JSONObject(p.getString("snapshot_" + key, "{}")); }
        catch (Exception ignored) {}
        // The data is stale if format_version is below 2 or the last fetch was over 15,000 ms ago.
        // A fetch 20 s ago gives 20,000 > 15,000, so it is fetched again.
        boolean stale = payload == null || payload.optInt("format_version", 0) < 2 || System.currentTimeMillis() - p.getLong("fetched_" + key, 0L) > 15_000;
        if (stale) try {
          String kind = profile.optString("kind").equals("venue") ? "venues/" : "teams/";
          // The path is built as, for example, "teams/42?region_id=1", or "venues/42?region_id=1"
          // for a venue profile.
          String body = fetch(kind + profile.optInt("entityId") + "?region_id=" + profile.optInt("regionId", 1));
          JSONObject fresh = new JSONObject(body).getJSONObject("data");
          JSONObject current = profile(c, key);
          // If the profile was edited during the request, the fresh data is dropped and this
          // widget is skipped for this pass. Because nothing goes into payloads, a later widget
          // with the same key fetches again.
          if (current == null || !current.toString().equals(profile.toString())) continue;
          payload = fresh;
          p.edit().putString("snapshot_" + key, payload.toString())
              .putLong("fetched_" + key, System.currentTimeMillis()).apply();
        } catch (Exception ignored) { offlineProfiles.add(key); }
        payloads.put(key, payload);
        JSONObject entity = payload == null ? null : payload.optJSONObject("entity");
        // Without an entity the empty address makes logo() return null, so the launcher icon
        // stays.
        logos.put(key, logo(c, entity == null ? "" : entity.optString("image_url", "")));
      }
      profile = profile(c, key);
      String layoutOverride = p.getString("layout_" + id, "");
      // The override is applied to a parsed copy, so the stored profile keeps its own layout.
      if (profile != null && !layoutOverride.isEmpty()) try {
        profile = new JSONObject(profile.toString()).put("layout", layoutOverride);
      } catch (Exception ignored) {}
      // When the profile no longer exists, payload is null and createViews returns the hidden
      // layout.
      appWidgetManager.updateAppWidget(id, createViews(c, id, key, profile, payload, logos.get(key), offlineProfiles.contains(key)));
    }
    WidgetProfiles.publishPreviews(c);
  }

  /**
   * The request code id*10+view keeps PendingIntents apart per widget and view, so
   * FLAG_UPDATE_CURRENT does not overwrite another button's target. cynozo: links are routed
   * explicitly to MainActivity.
   */
  private static void link(Context c, RemoteViews v, int view, int id, String url) {
    // cynozo: links are opened by this app; any other URL goes to whatever handles ACTION_VIEW.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (url.startsWith("cynozo:")) i.setClass(c, MainActivity.class);
    // NEW_TASK is needed because the activity starts from outside any activity task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    v.setOnClickPendingIntent(view, PendingIntent.getActivity(c, id * 10 + view, i, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * Unlike refresh(), this always tries the network. A profile changed during the fetch is treated
   * like a network failure: the stored snapshot stays and the view shows the offline state.
   */
  static RemoteViews preview(Context c, String key) {
    JSONObject profile = profile(c, key);
    if (profile == null) throw new IllegalArgumentException("Missing widget profile");
    JSONObject payload = null;
    boolean offline = false;
    try { payload = new JSONObject(prefs(c).getString("snapshot_" + key, "{}")); }
    catch (Exception ignored) {}
    try {
      String kind = profile.optString("kind").equals("venue") ? "venues/" : "teams/";
      String body = fetch(kind + profile.optInt("entityId") + "?region_id=" + profile.optInt("regionId", 1));
      JSONObject fresh = new JSONObject(body).getJSONObject("data");
      JSONObject current = profile(c, key);
      if (current == null || !current.toString().equals(profile.toString())) throw new IllegalStateException("Changed widget profile");
      payload = fresh;
      prefs(c).edit().putString("snapshot_" + key, payload.toString())
          .putLong("fetched_" + key, System.currentTimeMillis()).apply();
    } catch (Exception ignored) {offline = true;}
    JSONObject entity = payload == null ? null : payload.optJSONObject("entity");
    Bitmap image = logo(c, entity == null ? "" : entity.optString("image_url", ""));
    // Id 0 makes every link's request code equal to its view id.
    return createViews(c, 0, key, profile, payload, image, offline);
  }

  /**
   * Gives "" for a null object and for a key that is absent or holds JSON null, so callers can
   * concatenate and test isEmpty() without null checks.
   */
  private static String value(JSONObject object, String key) {
    return object == null || object.isNull(key) ? "" : object.optString(key, "");
  }

  /**
   * Fills either the last or the next panel, chosen by last; a null event shows placeholder texts
   * in place of event fields.
   */
  private static void panel(RemoteViews v, boolean last, JSONObject event,
      boolean compact, boolean clubWidget, int text, int muted, int accent, boolean dark) {
    int panel = last ? R.id.widget_last_panel : R.id.widget_next_panel;
    int label = last ? R.id.widget_last_label : R.id.widget_next_label;
    int title = last ? R.id.widget_last_title : R.id.widget_next_title;
    int date = last ? R.id.widget_last_date : R.id.widget_next_date;
    int time = last ? R.id.widget_last_time : R.id.widget_next_time;
    int dateBadge = last ? R.id.widget_last_date_badge : R.id.widget_next_date_badge;
    v.setInt(panel, "setBackgroundResource", dark ? R.drawable.widget_panel_dark : R.drawable.widget_panel_light);
    v.setTextViewText(label, last ? "Последний результат" : "Следующее событие");
    v.setTextColor(label, muted); v.setTextColor(title, text); v.setTextColor(date, accent); v.setTextColor(time, accent);
    // Compact club widgets show the opponent in place of the full title, but only when an opponent
    // is present.
    String name = compact && clubWidget && !value(event, "opponent").isEmpty() ? "opponent" : "title";
    v.setTextViewText(title, event == null ? (last ? "Результатов пока нет" : "Новые события впереди") : value(event, name));
    v.setViewVisibility(dateBadge, View.VISIBLE);
    v.setTextViewText(date, event == null ? "Обновится автоматически" : value(event, "date_label"));
    v.setTextViewText(time, event == null ? "" : event.optBoolean("time_known", true) ? value(event, "time_label") : "Время уточняется");
    if (last) {
      v.setTextColor(R.id.widget_last_score, accent);
      // Trimming drops the trailing space when result_dop is empty.
      v.setTextViewText(R.id.widget_last_score, (value(event, "score") + " " + value(event, "result_dop")).trim());
      v.setViewVisibility(R.id.widget_last_score, event == null ? View.GONE : View.VISIBLE);
    }
  }

  static RemoteViews createViews(Context c, int id, String key, JSONObject profile,
      JSONObject payload, Bitmap logo, boolean offline) {
    boolean compact = profile != null && "compact".equals(profile.optString("layout"));
    boolean clubWidget = profile == null || !"venue".equals(profile.optString("kind"));
    RemoteViews v = new RemoteViews(c.getPackageName(), compact ? R.layout.sport_compact_widget : R.layout.sport_team_widget);
    if (profile == null) return hidden(c);
    String mode = profile == null ? "both" : profile.optString("mode", "both");
    String preference = profile == null ? "auto" : profile.optString("theme", "auto");
    // "auto" follows the system night mode, so the theme can change between renders without any
    // profile edit.
    boolean dark = preference.equals("dark") || (preference.equals("auto") && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    int text = Color.parseColor(dark ? "#EDF4FF" : "#10243E");
    int muted = Color.parseColor(dark ? "#A4B6CC" : "#5B7190");
    int accent = Color.parseColor(dark ? "#66B4FF" : "#1468C7");
    v.setInt(R.id.widget_root, "setBackgroundResource", dark ? R.drawable.sport_widget_dark : R.drawable.sport_widget_light);
    v.setInt(R.id.widget_settings, "setColorFilter", accent);
    v.setTextColor(R.id.widget_team, text);
    for (int view : new int[] {R.id.widget_refresh, R.id.widget_stream}) v.setTextColor(view, accent);
    v.setTextColor(R.id.widget_updated, muted); v.setTextColor(R.id.widget_venue, muted);
    v.setTextViewText(R.id.widget_team, profile == null ? "Настройте виджет CynoZo" : profile.optString("title"));
    v.setImageViewResource(R.id.widget_logo, R.mipmap.ic_launcher);
    // A team logo replaces the launcher icon. A venue image becomes a full background instead, and
    // only then do the heading and footer get a panel background; resource 0 clears it.
    if (clubWidget && logo != null) v.setImageViewBitmap(R.id.widget_logo, logo);
    v.setViewVisibility(R.id.widget_venue_background, !clubWidget && logo != null ? View.VISIBLE : View.GONE);
    if (!clubWidget && logo != null) v.setImageViewBitmap(R.id.widget_venue_background, logo);
    for (int area : new int[] {R.id.widget_heading, R.id.widget_footer})
      v.setInt(area, "setBackgroundResource", !clubWidget && logo != null ? dark ? R.drawable.widget_panel_dark : R.drawable.widget_panel_light : 0);
    JSONObject next = payload == null ? null : payload.optJSONObject("upcoming");
    JSONObject last = payload == null ? null : payload.optJSONObject("last");
    // The policy returns a bit mask of NEXT and LAST; 0 means nothing to show, and the widget is
    // hidden.
    int shown = WidgetContentPolicy.visible(mode, compact, next != null, last != null);
    if (shown == 0) return hidden(c);
    boolean showFuture = (shown & WidgetContentPolicy.NEXT) != 0;
    boolean showPast = (shown & WidgetContentPolicy.LAST) != 0;
    v.setViewVisibility(R.id.widget_next_panel, showFuture ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.widget_last_panel, showPast ? View.VISIBLE : View.GONE);
    // Both panels are always filled, even when hidden, so their texts stay consistent once the
    // mode changes.
    panel(v, false, next, compact, clubWidget, text, muted, accent, dark);
    panel(v, true, last, compact, clubWidget, text, muted, accent, dark);
    // The animated empty background appears only with neither event and animations enabled; the
    // check exists from API 26, and earlier versions treat animations as on.
    boolean animated = next == null && last == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled());
    v.setViewVisibility(R.id.widget_empty_background, animated ? View.VISIBLE : View.GONE);
    String location = value(next, "location");
    v.setTextViewText(R.id.widget_venue, location);
    v.setViewVisibility(R.id.widget_venue, compact || profile == null || !profile.optBoolean("showVenue", true) || location.isEmpty() ? View.GONE : View.VISIBLE);
    JSONArray streams = next == null ? null : next.optJSONArray("streams");
    JSONObject stream = streams == null ? null : streams.optJSONObject(0);
    String streamUrl = value(stream, "url");
    boolean hasStream = !compact && profile != null && profile.optBoolean("showStreams", true) && streamUrl.matches("https?://.+");
    v.setViewVisibility(R.id.widget_stream, hasStream ? View.VISIBLE : View.GONE);
    if (hasStream) {
      v.setTextViewText(R.id.widget_stream, "Трансляция" + (streams.length() > 1 ? " (" + streams.length() + ")" : ""));
      // With 3 streams the label gets " (3)" and the button opens the event page in the app; with
      // one it opens the stream URL directly.
      link(c, v, R.id.widget_stream, id, streams.length() > 1 ? "cynozo://events/" + next.optInt("event_id") : streamUrl);
    }
    long fetched = prefs(c).getLong("fetched_" + key, 0);
    // Shows the time of the last successful fetch as HH:mm, prefixed by the offline marker; a
    // profile never fetched shows no time.
    v.setTextViewText(R.id.widget_updated, (offline ? "Нет сети  " : "") + (fetched == 0 ? "" : "Обновлено " + new SimpleDateFormat("HH:mm", new Locale("ru")).format(new Date(fetched))));
    // The root click opens the next event when its panel is shown, otherwise the last event, and
    // falls back to the widget settings screen when there is no event id.
    JSONObject primary = showFuture && next != null ? next : last;
    int primaryEventId = primary == null ? 0 : primary.optInt("event_id");
    link(c, v, R.id.widget_root, id, primaryEventId > 0 ? "cynozo://events/" + primaryEventId : "cynozo://widgets");
    if (next != null) link(c, v, R.id.widget_next_panel, id, "cynozo://events/" + next.optInt("event_id"));
    if (last != null) link(c, v, R.id.widget_last_panel, id, "cynozo://events/" + last.optInt("event_id"));
    link(c, v, R.id.widget_settings, id, "cynozo://widgets");
    Intent refresh = new Intent(c, SportTeamWidget.class).setAction(REFRESH);
    // The request code is the widget id, so each widget keeps its own PendingIntent, yet every one
    // triggers the same full refresh.
    v.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(c, id, refresh, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
    return v;
  }
}
