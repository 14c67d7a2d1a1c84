/*
 * Mirrors playback state sent by the app into a media session and a media-style notification, so
 * lock-screen and notification controls can drive playback. Callers start the service with state
 * extras; onStartCommand stores them in the fields and calls push, which updates the session and
 * rebuilds the notification through build. Presses on notification buttons come back as service
 * intents carrying only a command. Those presses, and session callbacks, are passed to
 * MainActivity.remote and leave the stored state untouched.
 */
package com.veldavel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة تشغيل أمامية — تشغيل الحلقات في الخلفية وعلى شاشة القفل مع أزرار
 * (تشغيل / إيقاف مؤقت / التالي / السابق).
 *
 * العنوان والوصف يُستقبلان كأطراف Intent ويُربطان بـ MediaSession والإشعار عبر
 * MediaMetadata/Notification.Builder. الأوامر القادمة من الإشعار أو الجلسة
 * تُرسَل إلى MainActivity.remote().
 *
 * يُبقي MediaSession لإظهار أزرار التحكّم على شاشة القفل، وإشعاراً مرتبطاً
 * بالجلسة (MediaStyle).
 */
public class PlaybackService extends Service {

    static final String CHANNEL = "sard_playback";
    /**
     * The same id is passed to every startForeground call, so each update replaces the one
     * notification instead of adding another.
     */
    static final int NOTIF_ID = 4211;

    private MediaSession session;
    private NotificationManager nm;

    // حالة آخر أمر.
    private boolean playing = false;
    /**
     * These fields hold the last reported state and are read by push and build; they change only
     * when a state intent arrives.
     */
    private String title = "";
    private String sub = "";
    private long durMs = 0;
    private long posMs = 0;
    private boolean hasPrev = false;
    private boolean hasNext = false;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance keeps the notification
        // silent on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل الحلقات", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        session = new MediaSession(this, "SardPlayback");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Session events send the same command strings that the notification buttons use; stop is
        // reported as pause.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { MainActivity.remote("play"); }
            @Override public void onPause() { MainActivity.remote("pause"); }
            @Override public void onSkipToNext() { MainActivity.remote("next"); }
            @Override public void onSkipToPrevious() { MainActivity.remote("prev"); }
            @Override public void onStop() { MainActivity.remote("pause"); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String cmd = i.getStringExtra("cmd");
            // Command intents return before the state is read, so a button press never resets the
            // stored title, position or flags.
            if (cmd != null && cmd.length() > 0) {
                // ضغطة من الإشعار: حوّلها لأمر للواجهة.
                MainActivity.remote(cmd);
                return START_STICKY;
            }
            // Each missing extra falls back to false, zero or empty, so every state intent must
            // carry the full state. For example, an intent without "next" hides the next button.
            playing = i.getBooleanExtra("playing", false);
            title = nz(i.getStringExtra("title"));
            sub = nz(i.getStringExtra("sub"));
            durMs = i.getLongExtra("dur", 0);
            posMs = i.getLongExtra("pos", 0);
            hasPrev = i.getBooleanExtra("prev", false);
            hasNext = i.getBooleanExtra("next", false);
            push();
        }
        return START_STICKY;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        // Setting the session to null makes any later push return early instead of using a
        // released session.
        if (session != null) { session.setActive(false); session.release(); session = null; }
        super.onDestroy();
    }

    // ===== تحديث الحالة + الإشعار + جلسة الوسائط =====
    private void push() {
        if (session == null) return;
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "سرد")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, durMs)
            .build());

        // Skip actions are offered only when the matching flag is set, so the lock screen shows no
        // skip button the app cannot honour.
        long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | (hasNext ? PlaybackState.ACTION_SKIP_TO_NEXT : 0)
            | (hasPrev ? PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0);
        // A speed of 1 lets the system advance the position from posMs while playing; 0 freezes it
        // while paused.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(actions)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                      posMs, playing ? 1f : 0f)
            .build());

        Notification n = build();
        if (playing) {
            startForeground(NOTIF_ID, n);
        } else {
            // أثناء الإيقاف: يُحدَّث الإشعار ثم تخرج الخدمة من المقدمة مع إبقائه، فيمكن مسحه.
            startForeground(NOTIF_ID, n);
            stopForeground(false);
        }
    }

    private Notification build() {
        // النقر على الإشعار يفتح التطبيق.
        Intent openI = new Intent(this, MainActivity.class);
        openI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass just FLAG_UPDATE_CURRENT.
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openI,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CHANNEL);
        else b = new Notification.Builder(this);

        b.setSmallIcon(R.drawable.ic_stat_sard)
         .setContentTitle(title)
         .setContentText(sub)
         .setContentIntent(openPi)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setShowWhen(false)
         .setOnlyAlertOnce(true)
         .setOngoing(playing)
         .setCategory(Notification.CATEGORY_TRANSPORT);

        // Each command gets its own request code from 1 to 4, so its PendingIntent is kept apart
        // from the others.
        Notification.Action aPrev = hasPrev
            ? new Notification.Action(android.R.drawable.ic_media_previous, "السابق", cmdPi("prev", 1)) : null;
        Notification.Action aPp = playing
            ? new Notification.Action(android.R.drawable.ic_media_pause, "إيقاف مؤقت", cmdPi("pause", 2))
            : new Notification.Action(android.R.drawable.ic_media_play, "تشغيل", cmdPi("play", 3));
        Notification.Action aNext = hasNext
            ? new Notification.Action(android.R.drawable.ic_media_next, "التالي", cmdPi("next", 4)) : null;

        // الترتيب: السابق ثم التشغيل/الإيقاف ثم التالي.
        if (aPrev != null) b.addAction(aPrev);
        b.addAction(aPp);
        if (aNext != null) b.addAction(aNext);

        // العرض المضغوط يشمل الأزرار المضافة فعلاً فقط.
        int count = (aPrev != null ? 1 : 0) + 1 + (aNext != null ? 1 : 0);
        int[] compact = new int[count];
        for (int k = 0; k < count; k++) compact[k] = k;

        // The session token links the notification to the lock-screen controls; push only reaches
        // here when session is non-null.
        b.setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(compact));
        return b.build();
    }

    private PendingIntent cmdPi(String cmd, int reqCode) {
        Intent i = new Intent(this, PlaybackService.class);
        // A distinct action per command keeps the intents different, because extras alone do not
        // make PendingIntents distinct.
        i.setAction("sard.cmd." + cmd);
        i.putExtra("cmd", cmd);
        return PendingIntent.getService(this, reqCode, i,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void stop(Context c) {
        // Stopping the service leads to onDestroy, which deactivates and releases the session.
        c.stopService(new Intent(c, PlaybackService.class));
    }
}
