/* One test a job, through the Launcher's host, then the rules they rest on. */
package com.veldavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import javax.sound.sampled.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Checks each job end to end through Launcher and reads results only from its text report, plus a
 * few direct checks on the notification, activity, player and session. Each test builds episodes
 * with open, which must run first because MainActivity lists the podcasts folder once, in
 * onCreate. It then drives the app with Launcher.step and matches pieces of the report with sees.
 * Launcher queues service intents and hands them over after every step, so each assertion sees the
 * state that the last step produced.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One host per test, so installed files, the activity and the recorded session calls start
     * empty for each test.
     */
    final Launcher h = new Launcher();

    /** n episodes of 1, 2, … s. */
    private void open(int n) throws Exception {
        // A fresh temporary folder per call keeps the source files of different tests apart before
        // install copies them in.
        File dir = Files.createTempDirectory("wav").toFile();
        for (int k = 1; k <= n; k++) {
            File f = new File(dir, "ep" + k + ".wav");
            // 1000 frames a second, 2 bytes a frame: episode k gets 2000·k bytes and 1000·k
            // frames, so ep1 lasts 1000 ms and ep2 2000 ms, the durations the reports expect.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2000 * k]), new AudioFormat(1000, 16, 1, true, false), 1000 * k), AudioFileFormat.Type.WAVE, f);
            h.install(f);
        }
        h.launch();
    }

    private void sees(String... parts) {
        String r = h.report();
        // The whole report is the failure message, so a mismatch shows everything the screen,
        // notification and session held.
        for (String p : parts) assertTrue(r, r.contains(p));
    }

    @Test public void openingShowsTheFirstEpisodePaused() throws Exception {
        open(3);
        sees("screen: ep1.wav 1 / 3 [تشغيل]", "notification: ep1.wav — 1 / 3 [تشغيل] [التالي] dismissible",
            "session: ep1.wav — 1 / 3, 1000 ms; paused at 0 ms; actions 0x226");
    }

    @Test public void anEmptyFolderShowsAMessageAndStartsNothing() throws Exception {
        open(0);
        // With no files onCreate returns before adding buttons or starting the service, so the
        // screen has only its text and Launcher reports the service as stopped.
        sees("screen: لا توجد حلقات\n  service: stopped");
        assertNull(h.notification());
    }

    @Test public void appButtonsPlayPauseAndSkip() throws Exception {
        open(3);
        h.step("app:play");
        // Position 0 is expected because no time passes between the click and the report.
        sees("[إيقاف مؤقت] [التالي] ongoing", "playing at 0");
        h.step("app:next");
        // Skipping while playing keeps playing, since remote opens the next episode with the
        // player's current isPlaying value.
        sees("screen: ep2.wav 2 / 3 [إيقاف مؤقت]", "[السابق] [إيقاف مؤقت] [التالي] ongoing", "ep2.wav — 2 / 3, 2000 ms; playing", "0x236");
        h.step("app:prev");
        sees("screen: ep1.wav 1 / 3 [إيقاف مؤقت]");
        h.step("app:pause");
        sees("[تشغيل] [التالي] dismissible", "paused");
    }

    @Test public void notificationButtonsDrivePlayback() throws Exception {
        open(2);
        h.step("notif:play");
        h.step("notif:next");
        // On the last of two episodes the expected notification has no next button.
        sees("screen: ep2.wav 2 / 2 [إيقاف مؤقت]", "[السابق] [إيقاف مؤقت] ongoing", "actions 0x216");
        h.step("notif:pause");
        sees("[السابق] [تشغيل] dismissible");
    }

    @Test public void sessionCallbacksDrivePlaybackAndStopPauses() throws Exception {
        open(2);
        h.step("session:Play");
        h.step("session:SkipToNext");
        sees("ep2.wav — 2 / 2, 2000 ms; playing");
        h.step("session:SkipToPrevious");
        sees("ep1.wav — 1 / 2, 1000 ms; playing");
        h.step("session:Stop");
        // Stop is expected to leave the first episode paused, not to close the screen or clear the
        // episode.
        sees("screen: ep1.wav 1 / 2 [تشغيل]", "paused");
    }

    @Test public void anEpisodesEndPlaysTheNextAndTheLastOnePauses() throws Exception {
        open(2);
        h.step("app:play");
        // ep1 lasts 1000 ms, so by 1500 ms its completion has opened ep2 playing, 500 ms in.
        h.step("wait:1500");
        sees("ep2.wav — 2 / 2, 2000 ms; playing");
        h.step("wait:2000");
        // 2000 ms more passes ep2's 2000 ms end; as the last episode it stays paused at its end.
        sees("ep2.wav — 2 / 2, 2000 ms; paused at 2000");
    }

    @Test public void playbackGoesOnAtHomeAndTheNotificationBringsTheAppBack() throws Exception {
        open(2);
        h.step("app:play");
        h.step("home");
        // The activity is only stopped, not destroyed, so its player keeps running and still moves
        // on to ep2.
        h.step("wait:1500");
        sees("ep2.wav — 2 / 2, 2000 ms; playing");
        assertEquals(MainActivity.class.getName(), shadowOf(h.notification().contentIntent).getSavedIntent().getComponent().getClassName());
        h.step("tap");
        assertTrue(h.app.get().isResumed());
        sees("screen: ep2.wav 2 / 2 [إيقاف مؤقت]");
    }

    @Test public void leavingStopsTheServiceAndReleasesSessionAndPlayer() throws Exception {
        open(1);
        MediaPlayer mp = ReflectionHelpers.getField(h.app.get(), "mp");
        h.step("back");
        // Destroying the activity asks the service to stop, and deliver then destroys it and
        // clears svc.
        assertNull(h.svc);
        assertTrue(h.sent.containsKey("destroySession"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test public void aCommandIntentLeavesTheStoredStateUntouched() throws Exception {
        open(1);
        // The intent carries only cmd, with none of the state extras that show sends.
        h.ctx.startService(new Intent(h.ctx, PlaybackService.class).putExtra("cmd", "next"));
        h.deliver();
        // The notification and session must still show ep1 from the earlier full-state intent.
        sees("notification: ep1.wav — 1 / 1 [تشغيل] dismissible", "session: ep1.wav");
    }
}
