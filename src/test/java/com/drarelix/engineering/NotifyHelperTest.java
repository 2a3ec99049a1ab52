package com.drarelix.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = NotifyHelper.prefs(app);
    private final ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));

    /** The page's window.DrarelixNative, as MainActivity registers it. */
    static MainActivity.Bridge bridge() {
        WebView web = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("DrarelixNative");
    }

    static String config(String role, String uid, String apiBase, String session) {
        return json("{'role':'" + role + "','uid':'" + uid + "','uname':'Ann','apiBase':'" + apiBase
                + "','syncKey':'sync-1','session':'" + session + "'}");
    }

    @Test public void pageConfigIsStoredAndStartsPolling() {
        bridge().configure(config("engineer", "u7", NotifyHelper.PORTAL_BASE + "/", "s1"));

        assertEquals(NotifyHelper.PORTAL_BASE + "/", prefs.getString("apiBase", null));
        assertEquals("engineer:u7", prefs.getString("scope", null));
        assertEquals("s1", prefs.getString("session", null));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(4711);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(PortalCheckJob.class.getName(), job.getService().getClassName());
        assertEquals(PortalAlertService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void configKeepsNewerSessionPinsHostAndStopsWithoutRole() {
        String later = PortalServer.token(System.currentTimeMillis() + 9_000_000);
        NotifyHelper.configure(app, config("engineer", "u7", NotifyHelper.PORTAL_BASE, later));
        // An older session for the same user keeps the newer one; another host is stored as empty.
        NotifyHelper.configure(app, config("engineer", "u7", "https://elsewhere.example",
                PortalServer.token(System.currentTimeMillis() + 1_000)));
        assertEquals(later, prefs.getString("session", null));
        assertEquals("", prefs.getString("apiBase", null));
        // No role: no scope, and the watcher is stopped.
        NotifyHelper.configure(app, config("", "u7", NotifyHelper.PORTAL_BASE, ""));
        assertEquals("", prefs.getString("scope", null));
        assertEquals(PortalAlertService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** JSON written with single quotes. */
    static String json(String s) {
        return s.replace('\'', '"');
    }

    /** The title of the notification posted for a feed key. */
    static String title(ShadowNotificationManager shade, String key) {
        return shade.getNotification(key.hashCode()).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void firstFeedIsPrimedThenEachNewKeyFiresOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putString("scope", "engineer:u7").apply();
        NotifyHelper.processFeed(app, json("[{'key':'t-1','title':'Pump leak'},{'key':'t-2','title':'Fan'},"
                + "{'key':'upd-2','title':'Update 2'}]"));
        assertEquals(2, shade.size());
        assertEquals("2 items need your attention", title(shade, "summary-engineer:u7"));
        assertEquals("Update 2", title(shade, "upd-2"));

        app.getSystemService(NotificationManager.class).cancelAll();
        String later = json("[{'key':'t-1','title':'Pump leak'},{'key':'t-3','title':'Alarm'},{'title':'No key'},"
                + "{'key':'t-4','title':'Fixed','replace':'t-1'}]");
        NotifyHelper.processFeed(app, later);
        assertEquals(2, shade.size());
        assertEquals("Alarm", title(shade, "t-3"));
        assertEquals("Fixed", title(shade, "t-1"));
        app.getSystemService(NotificationManager.class).cancelAll();
        NotifyHelper.processFeed(app, later);
        assertEquals(0, shade.size());

        // A new account scope is primed again: one fresh item shows its own title.
        prefs.edit().putString("scope", "manager:u8").apply();
        NotifyHelper.processFeed(app, json("[{'key':'t-3','title':'Alarm'},{'key':'r-9','title':'Report'}]"));
        assertEquals("Report", title(shade, "summary-manager:u8"));
        assertEquals(1, shade.size());
    }
}
