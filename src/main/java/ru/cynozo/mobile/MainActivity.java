/*
 * Registers the three native plugins before super.onCreate builds the Capacitor bridge, then syncs
 * widget profiles and requests a widget refresh.
 */
package ru.cynozo.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DistributionPlugin.class);
        registerPlugin(SportIntegrationsPlugin.class);
        registerPlugin(SportWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        WidgetProfiles.sync(this);
        SportTeamWidget.requestRefresh(this);
    }
}
