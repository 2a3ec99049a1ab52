package com.drarelix.engineering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Native alert watcher: a foreground service that polls the portal feed every
 * 60 s on its own worker thread, so alerts keep arriving after the web layer
 * is closed.
 */
public class PortalAlertService extends Service {

    private static final int NOTIF_ID = 9001;
    private static final long CHECK_EVERY_MS = 60_000L;
    private static final String CHANNEL_BG = "portal_background";

    private HandlerThread thread;
    private Handler worker;

    /**
     * Each run reschedules itself, so at most one chain exists. onStartCommand removes pending
     * copies before posting a new run, and each run removes those posted while another was running.
     */
    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (worker != null) worker.removeCallbacks(this);
            // Real watcher work happens off the UI thread.
            PowerManager.WakeLock wl = null;
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drarelix:alertcheck");
                    // The 45 s timeout bounds the wake lock if fetchAndNotify hangs. The two HTTP
                    // calls each allow 15 s connect plus 20 s read, so a slow cycle can outlive
                    // the lock.
                    wl.acquire(45_000);
                }
                NotifyHelper.fetchAndNotify(getApplicationContext());
            } catch (Exception ignored) {
            } finally {
                try {
                    if (wl != null && wl.isHeld()) wl.release();
                } catch (Exception ignored) {}
            }
            // Rescheduling happens even after failures. onDestroy sets worker to null, which ends
            // the chain when the service is stopped.
            if (worker != null) worker.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    static void start(Context c) {
        try {
            // On API 26+ this requires startForeground within a few seconds. onStartCommand does
            // that before any other check.
            ContextCompat.startForegroundService(c, new Intent(c, PortalAlertService.class));
        } catch (Exception ignored) {
            // Background start blocked — the JobScheduler job still polls.
        }
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, PortalAlertService.class)); } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("portal-alerts");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        Notification n = buildNotification();
        // On API 34+, the special-use type must match the manifest declaration or startForeground
        // throws. Below API 34, 0 means no type.
        int fgsType = Build.VERSION.SDK_INT >= 34
                ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        try {
            // This must happen before the role check. Returning early without it would breach the
            // foreground-start contract.
            ServiceCompat.startForeground(this, NOTIF_ID, n, fgsType);
        } catch (Exception e) {
            // FGS-start can be denied in restricted states — never crash; leave
            // recovery to the JobScheduler job.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Role is read from prefs on every start, including the OS restart after START_STICKY, so
        // a cleared identity ends the watcher.
        if (NotifyHelper.prefs(this).getString("role", "").isEmpty()) {
            // No portal identity yet (not set up) — sleep until the web layer
            // hands over config.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first keeps repeated start intents from stacking parallel poll chains.
        worker.removeCallbacks(check);
        worker.post(check);
        return START_STICKY;   // OS restarts it after a kill (re-reads prefs)
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_BG) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_BG, "Background alert service", NotificationManager.IMPORTANCE_MIN);
                ch.setDescription("Keeps the portal checking for tickets and alarms. You can hide this notification.");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // NOTIF_ID is used as the request code so this intent does not collide with alert intents,
        // which use key hashes.
        PendingIntent pi = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_BG)
                .setSmallIcon(R.drawable.ic_stat_portal)
                .setContentTitle("Engineering Portal is active")
                .setContentText("Watching for tickets, approvals and alarms")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .build();
    }

    @Override public void onDestroy() {
        if (worker != null) worker.removeCallbacks(check);
        // quitSafely lets an in-flight check finish. Its reschedule then sees a null worker and
        // stops.
        if (thread != null) thread.quitSafely();
        worker = null;
        super.onDestroy();
    }
}
