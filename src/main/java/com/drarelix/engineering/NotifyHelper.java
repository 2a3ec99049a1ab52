package com.drarelix.engineering;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared notification plumbing for the native portal alerts (tickets,
 * approvals, alarms). Pure infrastructure:
 *  - a background watcher (PortalAlertService) + a periodic JobScheduler job
 *    (PortalCheckJob) poll the portal's notify feed;
 *  - every candidate item is fired at most once per device (10-day seen map in
 *    prefs), and the FIRST feed for a new account scope is primed silently
 *    (at most one summary notification) so opening the app never dumps the
 *    whole backlog as popups.
 */
final class NotifyHelper {

    static final String PREFS = "portal_notify";
    static final String CHANNEL_ID = "portal_alerts";
    static final String EXTRA_OPEN = "drarelix_open";
    // Only the real portal host is ever trusted, so stored config can't
    // repoint authenticated fetches at another domain. The JVM property
    // drarelix.portal points it at the stand-in in stubs/ for tests and runs.
    static final String PORTAL_BASE = System.getProperty("drarelix.portal", "https://engineering-activities.vercel.app");

    private NotifyHelper() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** HIGH importance: heads-up banners + lockscreen + sound by default. */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Portal alerts", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Facility tickets, reports awaiting approval, alarms and app updates");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
        }
    }

    static boolean canPost(Context c) {
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    // ---- per-device seen map (key -> first-seen millis) ----
    private static JSONObject seen(Context c) {
        // A missing or unparsable stored map reads as empty, so every key counts as unseen again.
        try { return new JSONObject(prefs(c).getString("seen", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    /**
     * Rewrites the map keeping only entries younger than KEEP_SEEN_MS. A key older than 10 days is
     * forgotten and would fire again if the feed still carries it.
     */
    private static void saveSeen(Context c, JSONObject obj) {
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject();
        java.util.Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String k = it.next();
            // A non-numeric value reads as 0, so now - 0 exceeds the window and that entry is
            // dropped.
            long t = obj.optLong(k, 0);
            if (now - t < KEEP_SEEN_MS) {
                try { out.put(k, t); } catch (Exception ignored) {}
            }
        }
        prefs(c).edit().putString("seen", out.toString()).apply();
    }
    /**
     * 10 days in milliseconds is 10 * 24 * 60 * 60 * 1000 = 864,000,000. The long literal keeps
     * the product out of int overflow.
     */
    private static final long KEEP_SEEN_MS = 10L * 24 * 60 * 60 * 1000L; // 10 days

    /** Unconditional post. replaceKey (optional) reuses that earlier
     *  notification's id so it replaces it in the shade. */
    static void post(Context c, String key, String title, String body, String target) {
        post(c, key, title, body, target, null);
    }
    static void post(Context c, String key, String title, String body, String target, String replaceKey) {
        // If posting is blocked, the call returns quietly. Callers such as notifyOnce have already
        // marked the key as seen, so that event is not retried.
        if (!canPost(c)) return;
        ensureChannel(c);
        Intent open = new Intent(c, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra(EXTRA_OPEN, target == null ? "" : target);
        // Stable id: a replacement reuses the code's notification (notify()
        // replaces it in the shade); distinct events get distinct ids.
        int idCode = ((replaceKey != null && !replaceKey.isEmpty()) ? replaceKey : key).hashCode();
        PendingIntent pi = PendingIntent.getActivity(c, idCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_portal)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi);
        // This is reached even when canPost was true a moment earlier, because permission can
        // change between the check and the notify call.
        try { NotificationManagerCompat.from(c).notify(idCode, b.build()); }
        catch (SecurityException ignored) {} // POST_NOTIFICATIONS revoked mid-flight
    }

    /** Post unless the key is already in the seen map. */
    static synchronized boolean notifyOnce(Context c, String key, String title,
                                           String body, String target) {
        return notifyOnce(c, key, title, body, target, null);
    }
    /**
     * Synchronized with processFeed, so the check, mark and save run as one step. Two pollers (job
     * and service) therefore cannot both fire the same key.
     */
    static synchronized boolean notifyOnce(Context c, String key, String title,
                                        String body, String target, String replaceKey) {
        // Items without a key are never posted, since they could not be deduplicated.
        if (key == null || key.isEmpty()) return false;
        JSONObject seen = seen(c);
        if (seen.has(key)) return false;
        // The key is marked before posting, so a crash in post() loses the alert rather than
        // repeating it.
        try { seen.put(key, System.currentTimeMillis()); } catch (Exception ignored) {}
        saveSeen(c, seen);
        post(c, key, title, body, target, replaceKey);
        return true;
    }

    /**
     * Diff a feed payload against the seen map and fire what's new. The first
     * feed seen for this account (scope change) is PRIMED silently — all
     * non-update items are marked seen and at most one summary is posted — so
     * a fresh install never dumps legacy tickets as popups.
     */
    static synchronized void processFeed(Context c, String itemsJson) {
        try {
            JSONArray items = new JSONArray(itemsJson);
            String scope = prefs(c).getString("scope", "");
            String primedFor = prefs(c).getString("primedFor", "");
            JSONObject seen = seen(c);
            // Priming runs once per scope value. After "primedFor" is saved, later polls skip it
            // until configure() stores a different role:uid. An empty scope equals the default
            // empty primedFor, so no priming happens before any identity exists.
            boolean priming = !scope.equals(primedFor);
            if (priming) {
                // Silently mark everything that is NOT an update card as seen.
                int fresh = 0; String firstTitle = "";
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String k = it.optString("key");
                    // "upd-" keys are skipped here so the normal loop below can still post them
                    // during priming.
                    if (k.startsWith("upd-")) continue; // update cards still notify below
                    if (!seen.has(k)) {
                        fresh++;
                        if (firstTitle.isEmpty()) firstTitle = it.optString("title");
                        // Can throw on a malformed item. The outer catch then abandons the whole
                        // feed before primedFor is saved, so the next poll primes again.
                        seen.put(k, System.currentTimeMillis());
                    }
                }
                saveSeen(c, seen);
                prefs(c).edit().putString("primedFor", scope).apply();
                // The summary uses key "summary-" + scope and is posted directly, without the seen
                // map. One item shows its own title, and more than one shows the count.
                if (fresh == 1) post(c, "summary-" + scope, firstTitle,
                        "Open the Engineering Portal to see it.", "home");
                else if (fresh > 1) post(c, "summary-" + scope,
                        fresh + " items need your attention",
                        "Tickets, approvals or alarms from the last 2 days. Open the Engineering Portal to review.",
                        "home");
            }
            // This loop always runs. After priming, only "upd-" items and items new since the seen
            // map was written get through notifyOnce.
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // replace: let the feed edit its own earlier card in the tray.
                notifyOnce(c, it.optString("key"), it.optString("title"),
                        it.optString("body"), it.optString("target"),
                        it.optString("replace", null));
            }
        } catch (Exception ignored) { /* bad payload — try again next poll */ }
    }

    // ---- config handoff from the web layer ----

    /** Strict host match: the configured base must be the pinned portal origin,
     *  optionally with trailing slashes. Any other base is rejected. */
    static boolean isPortalBase(String base) {
        if (base == null) return false;
        // Strips only trailing slashes, so "PORTAL_BASE///" passes. Any path, port, case or scheme
        // difference fails the exact equals.
        String b = base.replaceAll("/+$", "");
        return b.equals(PORTAL_BASE);
    }

    static void configure(Context c, String json) {
        try {
            JSONObject cfg = new JSONObject(json);
            String role = cfg.optString("role", "");
            String uid = cfg.optString("uid", "");
            String session = cfg.optString("session", "");
            SharedPreferences p = prefs(c);
            // A later configure can carry an OLDER session for the same user
            // than the one renewal stored in prefs — never clobber the newer one.
            String prev = p.getString("session", "");
            if (uid.equals(p.getString("uid", "")) && !prev.isEmpty()
                    && tokenExp(prev) > tokenExp(session)) {
                session = prev;
            }
            String apiBase = cfg.optString("apiBase", "");
            // An empty apiBase makes fetchAndNotify return early, so a rejected base stops polling
            // instead of pointing requests elsewhere.
            if (!isPortalBase(apiBase)) apiBase = "";   // disable polling, never redirect auth
            p.edit()
                    .putString("apiBase", apiBase)
                    .putString("syncKey", cfg.optString("syncKey", ""))
                    .putString("session", session)
                    .putString("role", role)
                    .putString("uid", uid)
                    .putString("uname", cfg.optString("uname", ""))
                    .putString("scope", role.isEmpty() ? "" : (role + ":" + uid))
                    .apply();
            // 1) persisted periodic job
            schedule(c);
            // 2) run the foreground watcher while a portal identity is set,
            //    stop it otherwise.
            if (role.isEmpty()) PortalAlertService.stop(c);
            else PortalAlertService.start(c);
        } catch (Exception ignored) {}
    }

    /** Idempotent, persisted periodic schedule (15 min, any network). The OS
     *  may defer it — the foreground watcher service is the faster path. */
    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Returns if the job id is already pending, so repeated configure calls never reset
            // the period. Because of this, an existing job keeps its old parameters.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            JobInfo job = new JobInfo.Builder(JOB_ID, new android.content.ComponentName(c, PortalCheckJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build();
            js.schedule(job);
        } catch (Exception ignored) {}
    }
    private static final int JOB_ID = 4711;

    static int versionCode(Context c) {
        try {
            android.content.pm.PackageInfo pi =
                    c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // On API 28+, the long code is cast to int, which keeps only the low 32 bits. An
            // exception yields 0.
            return Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** `exp` decoded from the token's first (base64url) segment, 0 when
     *  unreadable. */
    static long tokenExp(String token) {
        try {
            if (token == null || token.isEmpty()) return 0;
            // Only the first dot-separated segment is decoded. A token with no dot decodes whole.
            String[] parts = token.split("\\.");
            String json = new String(android.util.Base64.decode(parts[0],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                            | android.util.Base64.NO_WRAP), "UTF-8");
            // Returns the raw "exp" number. renewSession compares it with
            // System.currentTimeMillis(), so the server's value must be in milliseconds.
            return new JSONObject(json).optLong("exp", 0);
        } catch (Exception e) { return 0; }
    }

    /** Sliding-session renewal: within the 6 h renewal window ask the server for
     *  a fresh token and persist it. No-op when there's no token or it's far
     *  from expiry. Best-effort — a failed refresh leaves the old (still valid)
     *  token in place for this pass. */
    static void renewSession(Context c, String base) {
        SharedPreferences p = prefs(c);
        String token = p.getString("session", "");
        long exp = tokenExp(token);
        long now = System.currentTimeMillis();
        // The window is the last 6 h before expiry, which is 21,600,000 ms. For example, exp = now
        // + 5 h renews, while exp = now + 7 h or an expired token does not.
        if (exp <= now || exp - now > 6L * 60 * 60 * 1000) return; // not in window
        java.net.HttpURLConnection con = null;
        try {
            String url = base.replaceAll("/+$", "") + "/api/session-refresh";
            con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Session-Token", token);
            String syncKey = p.getString("syncKey", "");
            if (!syncKey.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + syncKey);
            try (java.io.OutputStream os = con.getOutputStream()) {
                // Sends an empty JSON object. The server gets the token only through the
                // X-Session-Token header.
                os.write("{}".getBytes("UTF-8"));
            }
            if (con.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(con.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators. That is fine for JSON, but it would merge
                // lines of a text body.
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject res = new JSONObject(sb.toString());
            String fresh = res.optString("sessionToken", "");
            // Only write when the stored token still IS the one we refreshed;
            // a concurrent configure() may have installed a different session.
            if (res.optBoolean("success") && !fresh.isEmpty()
                    && token.equals(p.getString("session", ""))) {
                p.edit().putString("session", fresh).apply();
            }
        } catch (Exception ignored) {
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** One poll cycle, shared by the JobScheduler job and the foreground
     *  watcher. Silent no-op without a stored web-layer config or network. */
    static void fetchAndNotify(Context c) {
        SharedPreferences p = prefs(c);
        String base = p.getString("apiBase", "");
        // The stored base is checked again at poll time, because prefs may have been written
        // before the pin existed.
        if (!isPortalBase(base)) return;   // never authenticate to an unpinned host
        if (p.getString("role", "").isEmpty()) return;
        // Renewal runs before the feed request, so the feed call uses the refreshed token when one
        // was saved.
        renewSession(c, base);
        java.net.HttpURLConnection con = null;
        try {
            String url = base.replaceAll("/+$", "")
                    + "/api/notify-feed?role=" + java.net.URLEncoder.encode(p.getString("role", ""), "UTF-8")
                    + "&uid=" + java.net.URLEncoder.encode(p.getString("uid", ""), "UTF-8")
                    + "&uname=" + java.net.URLEncoder.encode(p.getString("uname", ""), "UTF-8")
                    + "&vc=" + versionCode(c);
            con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            String syncKey = p.getString("syncKey", "");
            if (!syncKey.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + syncKey);
            String sess = p.getString("session", "");
            if (!sess.isEmpty()) con.setRequestProperty("X-Session-Token", sess);
            if (con.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
            // A body without an "items" array is ignored and leaves the seen state untouched.
            JSONArray items = new JSONObject(sb.toString()).optJSONArray("items");
            if (items != null) processFeed(c, items.toString());
        } catch (Exception ignored) {
            // offline / transient — the next poll retries
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
