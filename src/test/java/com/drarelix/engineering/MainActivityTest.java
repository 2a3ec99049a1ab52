package com.drarelix.engineering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void launcherStartShowsPortalWithBridgeAndAsksToNotify() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(NotifyHelper.PORTAL_BASE, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(shadowOf(web(a)).getJavascriptInterface("DrarelixNative") instanceof MainActivity.Bridge);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void tappedNotificationOpensItsTarget() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotifyHelper.post(app, "t-1", "Pump leak", "Hall 2", "tickets/1?x=1");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("t-1".hashCode());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        String url = NotifyHelper.PORTAL_BASE + "/?open=tickets%2F1%3Fx%3D1";

        // Cold start from the notification, then a tap while the screen is on top (singleTop).
        assertEquals(url, shadowOf(web(Robolectric.buildActivity(MainActivity.class, tap).setup().get())).getLastLoadedUrl());
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(tap);
        assertEquals(url, shadowOf(web(running.get())).getLastLoadedUrl());
    }
}
