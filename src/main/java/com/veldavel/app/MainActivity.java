/*
 * Every command, from the screen's buttons, the notification or the session, goes through remote;
 * after each change the full state goes to PlaybackService.
 */
package com.veldavel.app;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** الشاشة الرئيسية ومشغّل الحلقات. */
public class MainActivity extends Activity {

    /** The open screen that remote reaches; null while none is open. */
    private static MainActivity live;

    private File[] eps = new File[0];
    private int cur = 0;
    private final MediaPlayer mp = new MediaPlayer();
    private TextView info;
    private Button pp;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        live = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        info = new TextView(this);
        root.addView(info);
        setContentView(root);

        File dir = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        File[] fs = dir == null ? null : dir.listFiles(File::isFile);
        if (fs == null || fs.length == 0) { info.setText("لا توجد حلقات"); return; }
        Arrays.sort(fs);
        eps = fs;

        root.addView(button("السابق", "prev"));
        pp = button("تشغيل", null);
        root.addView(pp);
        root.addView(button("التالي", "next"));
        // An episode's end moves on and keeps playing; the last one's end leaves it paused.
        mp.setOnCompletionListener(p -> { if (cur + 1 < eps.length) open(cur + 1, true); else show(); });
        open(0, false);
    }

    private Button button(String label, String cmd) {
        Button b = new Button(this);
        b.setText(label);
        // The play/pause button sends the command that its label names at the time of the press.
        b.setOnClickListener(v -> remote(cmd != null ? cmd : mp.isPlaying() ? "pause" : "play"));
        return b;
    }

    /** أمر من الإشعار أو الجلسة أو الأزرار: play, pause, next, prev. */
    static void remote(String cmd) {
        MainActivity a = live;
        if (a == null || a.eps.length == 0) return;
        switch (cmd) {
            case "play": a.mp.start(); break;
            case "pause": if (a.mp.isPlaying()) a.mp.pause(); break;
            case "next": if (a.cur + 1 < a.eps.length) a.open(a.cur + 1, a.mp.isPlaying()); return;
            case "prev": if (a.cur > 0) a.open(a.cur - 1, a.mp.isPlaying()); return;
            default: return;
        }
        a.show();
    }

    private void open(int k, boolean play) {
        cur = k;
        mp.reset();
        try {
            mp.setDataSource(eps[k].getPath());
            mp.prepare();
        } catch (IOException e) {
            info.setText("تعذّر فتح " + eps[k].getName());
            return;
        }
        if (play) mp.start();
        show();
    }

    // ===== الشاشة + حالة الخدمة =====
    private void show() {
        boolean playing = mp.isPlaying();
        String title = eps[cur].getName();
        String sub = (cur + 1) + " / " + eps.length;
        info.setText(title + "\n" + sub);
        pp.setText(playing ? "إيقاف مؤقت" : "تشغيل");
        // The service reads dur and pos as long extras, and every extra it lacks falls back to false
        // or zero, so the whole state goes in each intent.
        startService(new Intent(this, PlaybackService.class)
            .putExtra("playing", playing)
            .putExtra("title", title)
            .putExtra("sub", sub)
            .putExtra("dur", (long) mp.getDuration())
            .putExtra("pos", (long) mp.getCurrentPosition())
            .putExtra("prev", cur > 0)
            .putExtra("next", cur + 1 < eps.length));
    }

    @Override
    protected void onDestroy() {
        if (live == this) live = null;
        mp.release();
        PlaybackService.stop(this);
        super.onDestroy();
    }
}
