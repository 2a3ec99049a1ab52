package com.drarelix.engineering;

import static com.drarelix.engineering.NotifyHelperTest.bridge;
import static com.drarelix.engineering.NotifyHelperTest.config;
import static com.drarelix.engineering.NotifyHelperTest.json;
import static com.drarelix.engineering.NotifyHelperTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import stubs.PortalServer;

/** The poll cycle against the portal stand-in in stubs/, which PORTAL_BASE points at. */
@RunWith(RobolectricTestRunner.class)
public class PortalPollTest {

    private static final String FEED = "[{'key':'t-1','title':'Pump leak'},{'key':'a-1','title':'Report','role':'manager'}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = NotifyHelper.prefs(app);
    private final ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));
    private HttpServer portal;
    private Path feed;

    @Before public void startPortal() throws Exception {
        feed = tmp.newFile("feed.json").toPath();
        Files.writeString(feed, json(FEED + "]"));
        portal = PortalServer.start(URI.create(NotifyHelper.PORTAL_BASE).getPort(), feed, "sync-1");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopPortal() {
        portal.stop(0);
    }

    private void signIn(long sessionMs) {
        bridge().configure(config("engineer", "u7", NotifyHelper.PORTAL_BASE,
                PortalServer.token(System.currentTimeMillis() + sessionMs)));
    }

    private Notification shown(String key) {
        return shade.getNotification(key.hashCode());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test public void pollPrimesThenPostsNewItemsForThisRole() throws Exception {
        signIn(9 * 3_600_000L);
        NotifyHelper.fetchAndNotify(app);
        assertEquals(1, shade.size());
        assertEquals("Pump leak", title(shade, "summary-engineer:u7"));

        Files.writeString(feed, json(FEED + ",{'key':'t-2','title':'Valve stuck'}]"));
        NotifyHelper.fetchAndNotify(app);
        assertEquals(2, shade.size());
        assertEquals("Valve stuck", title(shade, "t-2"));
        assertNull(shown("a-1"));
    }

    @Test public void sessionIsRenewedOnlyWithinSixHoursOfExpiry() {
        signIn(3_600_000L);
        String old = prefs.getString("session", "");
        NotifyHelper.fetchAndNotify(app);
        assertTrue(NotifyHelper.tokenExp(prefs.getString("session", "")) > NotifyHelper.tokenExp(old));

        String far = PortalServer.token(System.currentTimeMillis() + 7 * 3_600_000L);
        prefs.edit().putString("session", far).apply();
        NotifyHelper.fetchAndNotify(app);
        assertEquals(far, prefs.getString("session", ""));
    }

    @Test public void refusedOrUnreadableFeedChangesNothing() {
        signIn(3_600_000L);
        String session = prefs.getString("session", "");
        prefs.edit().putString("syncKey", "wrong").apply();
        NotifyHelper.fetchAndNotify(app);
        assertEquals(session, prefs.getString("session", ""));

        prefs.edit().putString("syncKey", "sync-1").apply();
        portal.removeContext("/api/notify-feed");
        portal.createContext("/api/notify-feed", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html>busy</html>".getBytes());
            x.close();
        });
        NotifyHelper.fetchAndNotify(app);
        assertNull(prefs.getString("seen", null));
        assertNull(prefs.getString("primedFor", null));
        assertEquals(0, shade.size());
    }

    @Test public void watcherAndJobPollOnTheirOwn() throws Exception {
        signIn(9 * 3_600_000L);
        prefs.edit().putString("primedFor", "engineer:u7").apply();
        ServiceController<PortalAlertService> watcher =
                Robolectric.buildService(PortalAlertService.class).create().startCommand(0, 1);
        await(() -> shown("t-1") != null);
        watcher.destroy();

        app.getSystemService(NotificationManager.class).cancelAll();
        prefs.edit().remove("seen").apply();
        for (int run = 0; run < 2; run++) {
            PortalCheckJob job = Robolectric.buildService(PortalCheckJob.class).create().get();
            assertTrue(job.onStartJob(null));
            await(() -> shadowOf(job).getIsJobFinished());
            assertEquals(1, shade.size());
            assertNotNull(shown("t-1"));
        }
    }

    @Test public void secondStartDuringACheckKeepsOnePollChain() throws Exception {
        signIn(9 * 3_600_000L);
        AtomicInteger polls = new AtomicInteger();
        CountDownLatch restarted = new CountDownLatch(1);
        portal.removeContext("/api/notify-feed");
        portal.createContext("/api/notify-feed", x -> {
            if (polls.incrementAndGet() == 1) try { restarted.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            x.sendResponseHeaders(401, -1);
            x.close();
        });
        ServiceController<PortalAlertService> watcher =
                Robolectric.buildService(PortalAlertService.class).create().startCommand(0, 1);
        await(() -> polls.get() == 1);
        watcher.startCommand(0, 2);
        restarted.countDown();

        ShadowLooper worker = shadowOf(ReflectionHelpers.<HandlerThread>getField(watcher.get(), "thread").getLooper());
        worker.idle();
        assertEquals(2, polls.get());
        worker.idleFor(Duration.ofMinutes(1));
        assertEquals(3, polls.get());
        watcher.destroy();
    }
}
