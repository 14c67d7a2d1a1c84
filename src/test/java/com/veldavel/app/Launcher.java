/*
 * Stand-in for the Android system, not part of the app: it installs WAV files, launches MainActivity,
 * hands service starts and stops to one PlaybackService and performs steps. The tests reuse it.
 */
package com.veldavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Copies WAV files into the app's podcasts folder and registers their lengths with
 * ShadowMediaPlayer, so the app's player knows each duration, then launches MainActivity from the
 * package's launch intent. Service starts and stops only queue up in Robolectric, so deliver
 * drains them into a single PlaybackService controller and runs after launch and after every step.
 * The first start creates the service and replaces its session's binder with a proxy that keeps
 * each session call in sent. report turns the screen, the notification and the last session calls
 * into text. run does the same from the wav and steps system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    final Application ctx = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    /**
     * Null whenever no service is running; report checks it to print the stopped line.
     */
    ServiceController<PlaybackService> svc;
    /** The session's last calls, by name. */
    final Map<String, Object[]> sent = new HashMap<>();

    void install(File wav) throws Exception {
        // Files must be installed before launch, because onCreate lists this folder only once.
        File dest = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), wav.getName());
        Files.copy(wav.toPath(), dest.toPath());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // Frames times 1000 divided by the frame rate gives milliseconds: 2000 frames at 1000
            // frames a second is 2000 ms.
            int ms = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
            // Registered under the copied path, the one MainActivity passes to setDataSource.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dest.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
    }

    void launch() {
        app = Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
        deliver();
    }

    void deliver() {
        Intent i;
        while ((i = shadowOf(ctx).getNextStartedService()) != null) {
            if (svc == null) {
                svc = Robolectric.buildService(PlaybackService.class).create();
                // Swapping mBinder right after create means every session call goes to the proxy
                // and is recorded by name.
                ReflectionHelpers.setField(session(), "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class}, (p, m, a) -> {
                    sent.put(m.getName(), a);
                    Class<?> r = m.getReturnType();
                    // The proxy answers every session call with zero for primitive return types
                    // and null for everything else, void included.
                    return r.isPrimitive() && r != void.class ? MethodHandles.zero(r).invoke() : null;
                }));
            }
            // Each queued start goes straight to onStartCommand, in the order the app sent them.
            svc.get().onStartCommand(i, 0, 0);
        }
        while (shadowOf(ctx).getNextStoppedService() != null) {
            // Any number of stop requests destroys the service only once; the next start builds a
            // new one.
            if (svc != null) { svc.destroy(); svc = null; }
        }
    }

    MediaSession session() { return ReflectionHelpers.getField(svc.get(), "session"); }

    Notification notification() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(PlaybackService.NOTIF_ID);
    }

    /**
     * Children follow onCreate's order: 0 text, 1 previous, 2 play/pause, 3 next.
     */
    ViewGroup screen() { return (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0); }

    void step(String s) throws Exception {
        // Text after the first colon, for example "next" from "app:next"; steps without a colon
        // get an empty argument.
        String arg = s.replaceFirst("^[^:]*:?", "");
        switch (s.replaceFirst(":.*", "")) {
            case "app": screen().getChildAt(arg.equals("prev") ? 1 : arg.equals("next") ? 3 : 2).performClick(); break;
            case "notif":
                for (Notification.Action a : notification().actions) {
                    Intent i = shadowOf(a.actionIntent).getSavedIntent();
                    // Starts only the action whose saved intent names this command, the way
                    // tapping that action would.
                    if (arg.equals(i.getStringExtra("cmd"))) ctx.startService(i);
                }
                break;
            case "session":
                // The session wraps the app's callback in an object with its own mCallback, hence
                // the two lookups; "Play" calls onPlay.
                MediaSession.Callback.class.getMethod("on" + arg).invoke(ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mCallback"), "mCallback"));
                break;
            // Advancing the main looper's clock moves the fake player forward and lets completions
            // fire.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "home": app.pause().stop(); break;
            case "tap": app.newIntent(shadowOf(notification().contentIntent).getSavedIntent()).restart().resume(); break;
            case "back": app.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("unknown step: " + s);
        }
        deliver();
    }

    String report() {
        ViewGroup v = screen();
        String r = "  screen: " + ((TextView) v.getChildAt(0)).getText().toString().replace('\n', ' ');
        // More than two children only when the buttons exist, so an empty folder reports text
        // alone.
        if (v.getChildCount() > 2) r += " [" + ((TextView) v.getChildAt(2)).getText() + "]";
        if (svc == null) return r + "\n  service: stopped";
        Notification n = notification();
        r += "\n  notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " — " + n.extras.getString(Notification.EXTRA_TEXT);
        for (Notification.Action a : n.actions) r += " [" + a.title + "]";
        r += (n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : " dismissible";
        MediaMetadata md = (MediaMetadata) sent.get("setMetadata")[0];
        PlaybackState st = (PlaybackState) sent.get("setPlaybackState")[0];
        // The notification's second line reaches the session as its artist.
        return r + "\n  session: " + md.getString(MediaMetadata.METADATA_KEY_TITLE) + " — " + md.getString(MediaMetadata.METADATA_KEY_ARTIST)
            + ", " + md.getLong(MediaMetadata.METADATA_KEY_DURATION) + " ms; " + (st.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused")
            + " at " + st.getPosition() + " ms; actions 0x" + Long.toHexString(st.getActions());
    }

    @Test
    public void run() throws Exception {
        for (String f : System.getProperty("wav", "").split(",")) {
            try { install(new File(f)); } catch (java.io.IOException | javax.sound.sampled.UnsupportedAudioFileException e) { System.out.println("Can't read the WAV file " + f); return; }
        }
        launch();
        System.out.println("open\n" + report());
        for (String s : System.getProperty("steps", "").split(",")) {
            // Unknown step names and failed session lookups end the run with a message instead of
            // a stack trace.
            try { step(s); } catch (ReflectiveOperationException | RuntimeException e) { System.out.println("unknown step: " + s); return; }
            System.out.println(s + "\n" + report());
        }
    }
}
