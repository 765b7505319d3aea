/*
 * Tells the web layer which store installed the app by mapping the installer package name to a
 * channel label, resolving with that label under channel.
 */
package ru.cynozo.mobile;

import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Distribution")
public class DistributionPlugin extends Plugin {
    @PluginMethod
    public void getChannel(PluginCall call) {
        String installer = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            // API 30 and later read the installer from the install source info, while older
            // releases use the older per-package query.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(packageName).getInstallingPackageName()
                : pm.getInstallerPackageName(packageName);
        } catch (Exception ignored) {}

        // Any lookup failure leaves installer null, and a null or unrecognised installer falls
        // through to direct.
        String channel = "direct";
        if ("com.android.vending".equals(installer)) {
            channel = "google-play";
        } else if ("ru.vk.store".equals(installer)) {
            channel = "rustore";
        }
        JSObject result = new JSObject();
        result.put("channel", channel);
        call.resolve(result);
    }
}
