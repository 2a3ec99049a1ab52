package com.drarelix.engineering;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric (no test: surefire runs it only when named):
 * launches MainActivity as the launcher would and prints what it loads; with -Ddrarelix.config it
 * hands that JSON to the DrarelixNative bridge as the portal page would, starts the watcher the
 * app asked for, and prints the notification shade after each of -Ddrarelix.polls polls, a minute
 * apart on the app's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = MainActivityTest.web(screen);
        System.out.println("Started " + app.getPackageManager().getApplicationLabel(app.getApplicationInfo())
                + " (" + launch.getComponent().getShortClassName() + "), showing " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Asks for " + String.join(", ", shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        String config = System.getProperty("drarelix.config", "");
        if (config.isEmpty()) return;
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("DrarelixNative")).configure(config);
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return;
        Robolectric.buildService(PortalAlertService.class, started).create().startCommand(0, 1);
        for (int poll = 1; poll <= Integer.getInteger("drarelix.polls", 3); poll++) {
            Thread.sleep(3000);
            System.out.println("Shade after poll " + poll + ":");
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
    }
}
