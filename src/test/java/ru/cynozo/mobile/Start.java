/*
 * Imitates the parts of Android around MainActivity, both for its own run() example and as static
 * helpers for PluginsTest and WidgetsTest. open() launches the activity, call() posts a plugin
 * call to the bridge and waits for the matching reply script, place() puts a provider's widget on
 * the shadow launcher, and runJobs() runs pending jobs to their end. The order in run() matters:
 * calls first, then jobs, then widgets are placed, then jobs again, so widgets are drawn before
 * their texts and pictures are read. Native graphics mode lets save() draw real pixels.
 */
package ru.cynozo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start example. Under Robolectric it plays the host around MainActivity: the launcher opens
 * MainActivity from its launcher intent; the web page posts each line of the calls file,
 * "Plugin.method {json options}", to the WebView's "androidBridge" as Capacitor's web runtime
 * does, and the reply that comes back to the WebView is printed; then the launcher places one widget
 * of each enabled provider and sends APPWIDGET_UPDATE, the job scheduler runs the job that was left
 * with it, and each widget's shown texts are printed and its picture saved under target/widgets/.
 * Run: mvn -q test -Dtest=Start -Dcalls=example/calls.txt (README.md)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Prefix of the script the bridge evaluates to hand a reply to the page. call() cuts off this
     * prefix and the closing parenthesis to leave the reply JSON.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * Shared by every call in the JVM, so each call gets a callback id that no earlier call used,
     * and only a script naming that id counts as its reply.
     */
    private static int callbacks;

    @Test
    public void run() throws Exception {
        MainActivity activity = open();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        ShadowAppWidgetManager launcher = shadowOf(manager);
        // Lets pin calls from the calls file go through on the shadow launcher.
        launcher.setRequestPinAppWidgetSupported(true);
        // The file path comes from the calls system property. Blank lines are skipped, and every
        // other line is echoed with its reply.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) System.out.println(line + "\n  -> " + call(activity, line));
        }
        // Runs the jobs queued by the start and by the calls before any widget exists.
        runJobs(activity);
        PackageManager packages = activity.getPackageManager();
        for (ComponentName provider : WidgetProfiles.providers(activity)) {
            // Only an explicitly disabled provider is skipped, so one left in its default state
            // still gets a widget.
            if (packages.getComponentEnabledSetting(provider) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) continue;
            place(activity, provider);
        }
        // This second run lets each placed widget's update job draw it before it is read.
        runJobs(activity);
        File pictures = new File("target/widgets");
        pictures.mkdirs();
        for (ComponentName provider : WidgetProfiles.providers(activity)) {
            for (int id : manager.getAppWidgetIds(provider)) {
                View view = launcher.getViewFor(id);
                StringBuilder texts = new StringBuilder();
                texts(view, texts);
                File picture = new File(pictures, "widget-" + id + ".png");
                save(view, picture);
                // A widget whose root is the hidden layout prints as hidden instead of its texts.
                System.out.println("widget " + id + " (" + provider.getShortClassName() + ")"
                    + (view.getId() == R.id.widget_hidden ? " hidden" : texts) + "\n  picture: " + picture);
            }
        }
    }

    /** The launcher: opens the app's launcher activity. */
    static MainActivity open() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through creation, start and resume, and callers use
        // getBridge() right after this returns.
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The web page: posts one call to androidBridge and returns what the WebView gets back. */
    static String call(MainActivity activity, String line) throws Exception {
        // Splits at the first space only, so the JSON may contain spaces. A line with only a name
        // sends empty options.
        String[] parts = line.trim().split(" ", 2);
        String name = parts[0];
        String callbackId = String.valueOf(++callbacks);
        WebView web = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        // The name needs a dot. The text before the first dot is the plugin id and the rest is the
        // method, so SportWidget.configure gives SportWidget and configure.
        bridge.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", name.substring(0, name.indexOf('.')))
            .put("methodName", name.substring(name.indexOf('.') + 1))
            .put("options", new JSONObject(parts.length > 1 ? parts[1] : "{}"))
            .toString());
        // Polls for up to 10 seconds, idling the main looper every 5 ms so replies posted there
        // get delivered. When the time runs out, the caller gets the string no reply.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, and it counts only when it holds this
            // call's id. For example, with id 7 it must contain "callbackId":"7".
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Strips the prefix and the final character, the closing parenthesis, leaving the
                // object passed to fromNative.
                return script.substring(REPLY.length(), script.length() - 1);
            }
        }
        return "no reply";
    }

    /** The launcher: places a widget of the provider, which gets APPWIDGET_UPDATE for it. */
    static int place(Context context, ComponentName provider) throws Exception {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // The hidden layout is the view the shadow holds for the widget until the provider pushes
        // its own.
        int id = launcher.createWidget(
            Class.forName(provider.getClassName()).asSubclass(AppWidgetProvider.class), R.layout.sport_hidden_widget);
        // Records the provider for the id, so getAppWidgetIds(provider) in run() and in the tests
        // finds the widget.
        launcher.putWidgetInfo(id, info);
        return id;
    }

    /** The job scheduler: runs each pending job to its end. */
    static void runJobs(Context context) throws Exception {
        // Idles first, so work already posted to the main looper has run before the pending list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Each job is cancelled before it runs, so anything scheduled while it runs shows up
            // as a new pending job.
            scheduler.cancel(job.getId());
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            // The service is built outside the scheduler and started with null parameters. The
            // loop below waits until it reports the job finished, and it never returns if the
            // service never does.
            JobService service = (JobService) Robolectric.buildService(type).create().get();
            service.onStartJob(null);
            while (!shadowOf(service).getIsJobFinished()) Thread.sleep(5);
        }
        // Idles again, so updates the job posted to the main looper reach the widgets.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) return;
        // Non-empty texts are joined with " | " separators, so a widget showing a title and a time
        // prints as " | title | time".
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View view, File file) throws Exception {
        // Measures and lays out the view at exactly 360 by 300 pixels, then draws it into a bitmap
        // of the same size, so every saved picture has one size.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 300);
        Bitmap bitmap = Bitmap.createBitmap(360, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
