/*
 * Stand-in for the Android system, not part of the app: it copies WAV files into the app's podcasts
 * folder, launches MainActivity as the launcher does, hands each service start and stop to one
 * PlaybackService, and performs steps as a person, the notification shade or the lock screen would.
 * Run by the README's start command; the tests reuse its host steps.
 */
package com.veldavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    final Context ctx = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    ServiceController<PlaybackService> svc;
    /** What the session last sent to the system, by the name of the call. */
    final Map<String, Object[]> sent = new HashMap<>();
    private int startId;

    /** Copies a WAV file into the podcasts folder and tells the player its real length. */
    void install(File wav) throws Exception {
        File dest = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), wav.getName());
        Files.copy(wav.toPath(), dest.toPath());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            long ms = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dest.getPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        }
    }

    void launch() {
        app = Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
        deliver();
    }

    /** Runs every service start and stop that the app asked for. */
    void deliver() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (svc == null) {
                svc = Robolectric.buildService(PlaybackService.class).create();
                sent.clear();
                MediaSession s = session();
                ISession rec = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class}, (p, m, a) -> {
                    sent.put(m.getName(), a == null ? new Object[0] : a);
                    Class<?> r = m.getReturnType();
                    return r.isPrimitive() && r != void.class ? MethodHandles.zero(r).invoke() : null;
                });
                org.robolectric.util.ReflectionHelpers.setField(s, "mBinder", rec);
            }
            svc.get().onStartCommand(i, 0, ++startId);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            if (svc != null) { svc.destroy(); svc = null; }
        }
    }

    MediaSession session() { return org.robolectric.util.ReflectionHelpers.getField(svc.get(), "session"); }

    MediaSession.Callback callback() {
        return org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(session(), "mCallback"), "mCallback");
    }

    Notification notification() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlaybackService.NOTIF_ID);
    }

    ViewGroup screen() { return (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0); }

    void step(String s) throws Exception {
        String[] p = s.split(":", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "app": screen().getChildAt(arg.equals("prev") ? 1 : arg.equals("next") ? 3 : 2).performClick(); break;
            case "notif":
                for (Notification.Action a : notification().actions) {
                    Intent i = shadowOf(a.actionIntent).getSavedIntent();
                    if (arg.equals(i.getStringExtra("cmd"))) ctx.startService(i);
                }
                break;
            case "session":
                MediaSession.Callback c = callback();
                switch (arg) {
                    case "play": c.onPlay(); break;
                    case "pause": c.onPause(); break;
                    case "next": c.onSkipToNext(); break;
                    case "prev": c.onSkipToPrevious(); break;
                    case "stop": c.onStop(); break;
                    default: throw new IllegalArgumentException("unknown session call: " + arg);
                }
                break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "home": app.pause().stop(); break;
            case "tap":
                Intent open = shadowOf(notification().contentIntent).getSavedIntent();
                app.newIntent(open).restart().resume();
                break;
            case "back": app.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("unknown step: " + s);
        }
        deliver();
        // A service intent runs its command, which may start the service again.
        deliver();
    }

    String report() {
        StringBuilder b = new StringBuilder("  screen: ");
        ViewGroup v = screen();
        b.append(((android.widget.TextView) v.getChildAt(0)).getText().toString().replace('\n', ' '));
        if (v.getChildCount() > 2) b.append(" [").append(((android.widget.Button) v.getChildAt(2)).getText()).append(']');
        if (svc == null) return b.append("\n  service: stopped").toString();
        Notification n = notification();
        b.append("\n  notification: ").append(n.extras.getString(Notification.EXTRA_TITLE)).append(" — ").append(n.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) b.append(" [").append(a.title).append(']');
        b.append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : " dismissible");
        MediaMetadata md = (MediaMetadata) sent.get("setMetadata")[0];
        PlaybackState st = (PlaybackState) sent.get("setPlaybackState")[0];
        b.append("\n  session: ").append(md.getString(MediaMetadata.METADATA_KEY_TITLE)).append(" — ").append(md.getString(MediaMetadata.METADATA_KEY_ARTIST))
            .append(", ").append(md.getLong(MediaMetadata.METADATA_KEY_DURATION)).append(" ms; ")
            .append(st.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused").append(" at ").append(st.getPosition())
            .append(" ms; actions 0x").append(Long.toHexString(st.getActions()));
        return b.toString();
    }

    @Test
    public void run() throws Exception {
        for (String f : System.getProperty("wav", "").split(",")) {
            File wav = new File(f.trim());
            if (!wav.isFile()) { System.out.println("No such file: " + f); return; }
            try { install(wav); } catch (javax.sound.sampled.UnsupportedAudioFileException e) { System.out.println("Not a WAV file: " + f); return; }
        }
        launch();
        System.out.println("open\n" + report());
        for (String s : System.getProperty("steps", "").split(",")) {
            if (s.isBlank()) continue;
            try { step(s.trim()); } catch (IllegalArgumentException e) { System.out.println(e.getMessage()); return; }
            System.out.println(s.trim() + "\n" + report());
        }
    }
}
