/*
 * A full-screen libVLC video player for one local file passed in the launching intent's "path"
 * extra, with its whole UI built in code. onCreate accepts only a regular file under the app cache
 * directory, creates the LibVLC instance and player, and starts playback. A repeating tick
 * refreshes the seek bar and clock every 500 ms. Audio focus, the becoming-noisy broadcast and the
 * keep-screen-on flag are tied to start and pause. A playback position saved in onStop is used to
 * resume the same canonical path on a later launch.
 */
package com.valrera.kalem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Kalem'in kendi libVLC oynatıcısı. */
public class MediaPlayerActivity extends Activity {
  /**
   * Tied to the main looper, so the tick runnable and its reposts run on the UI thread and may
   * touch views directly.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LibVLC vlc; private MediaPlayer player; private VLCVideoLayout video;
  private SeekBar seek; private TextView status, time; private Button play;
  /**
   * dragging stops the tick from moving the seek bar while the user holds it; wasPlaying carries
   * the play state from onStop to the next onStart.
   */
  private Runnable tick; private boolean dragging = false, wasPlaying = false;
  /**
   * Pauses playback when output is about to switch to the speaker, such as when headphones are
   * unplugged; it is registered in onCreate and unregistered in onDestroy.
   */
  private AudioFocusRequest focus; private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) { pause(); }
  };
  /**
   * ready makes the saved-position seek run only on the first Playing event; positionKey stays
   * null if the source checks fail, which turns off saving in onStop.
   */
  private boolean ready = false; private String positionKey; private AudioManager audio;
  /**
   * Negative focus-change codes are the loss variants, both permanent and transient, and each of
   * them pauses playback.
   */
  private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { if (change < 0) pause(); };
  /**
   * Converts dp to pixels with the display density and truncates, so 10 dp at density 2.75 gives
   * 27 px.
   */
  private int dp(int n){ return (int)(n * getResources().getDisplayMetrics().density); }
  /**
   * Negative input clamps to 0. 3725000 ms gives "1:02:05", and 65000 ms gives "1:05" because the
   * hour field appears only from 3600 s.
   */
  private String clock(long ms){ long s = Math.max(0, ms / 1000); return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60); }
  private Button button(String label, LinearLayout row, Runnable action){ Button b = new Button(this); b.setText(label); b.setTextSize(12); b.setTextColor(0xffffffff); b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff452a6e)); b.setMinWidth(0); b.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)); p.setMargins(dp(3),0,dp(3),0); row.addView(b,p); b.setOnClickListener(v -> action.run()); return b; }
  /**
   * Also clears keep-screen-on when nothing is playing, so callers need no check first.
   */
  private void pause(){ if (player != null && player.isPlaying()) player.pause(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
  /**
   * Plays only when focus is granted; a denied or delayed request leaves the player stopped. On
   * Android O and later it uses the prebuilt focus request, and on older releases the listener
   * form.
   */
  private void start(){ if (player == null) return; int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audio.requestAudioFocus(focus) : audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { player.play(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } }

  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    getWindow().setStatusBarColor(0xff14191d); getWindow().setNavigationBarColor(0xff14191d);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff14191d); setContentView(root);
    // Pads the root by the system window insets so the bars do not cover the top row and controls.
    root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10),dp(4),dp(10),dp(4)); root.addView(top);
    button("‹ Geri", top, this::finish);
    TextView title = new TextView(this); title.setTextColor(0xffffffff); title.setTextSize(14); title.setMaxLines(2); top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // A height of 0 with weight 1 lets the video take all vertical space left over by the other
    // rows.
    video = new VLCVideoLayout(this); root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    status = new TextView(this); status.setTextColor(0xffd2baff); status.setPadding(dp(16),0,dp(16),dp(6)); status.setText("Dahili oynatıcı hazırlanıyor…"); root.addView(status);
    // The bar runs from 0 to 1000 per mille of the length, not in milliseconds.
    seek = new SeekBar(this); seek.setMax(1000); seek.setContentDescription("Oynatma konumu"); root.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
    time = new TextView(this); time.setTextColor(0xffcccccc); time.setGravity(Gravity.CENTER); root.addView(time);
    HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
    LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER); scroll.addView(controls);
    // Clamped at 0 so seeking back near the start does not pass a negative time.
    button("−10 sn", controls, () -> { if (player != null) player.setTime(Math.max(0, player.getTime() - 10_000)); });
    play = button("Oynat", controls, () -> { if (player != null) { if (player.isPlaying()) pause(); else start(); } });
    button("+10 sn", controls, () -> { if (player != null) player.setTime(Math.min(player.getLength(), player.getTime() + 10_000)); });
    // The rates array follows the same order as the labels, so the tapped index picks the matching
    // speed.
    button("Hız", controls, () -> new AlertDialog.Builder(this).setTitle("Oynatma hızı").setItems(new String[]{"0,5×","0,75×","1×","1,25×","1,5×","2×"}, (d, i) -> { float[] rates = {0.5f,0.75f,1f,1.25f,1.5f,2f}; if (player != null) player.setRate(rates[i]); }).show());
    button("Ses", controls, () -> tracks(false));
    button("Altyazı", controls, () -> tracks(true));
    button("Ekranı çevir", controls, () -> setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    // On release, progress/1000 gives the fraction for setPosition, so 250 seeks to a quarter of
    // the media.
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u){} public void onStartTrackingTouch(SeekBar s){ dragging = true; } public void onStopTrackingTouch(SeekBar s){ if (player != null) player.setPosition(s.getProgress() / 1000f); dragging = false; } });
    // The multiply happens in long, so it cannot overflow: at=50000 and length=200000 give 250.
    // The tick reposts itself only while player is non-null and stops when onDestroy removes
    // callbacks.
    tick = () -> { if (player != null) { long length = player.getLength(), at = player.getTime(); if (!dragging) seek.setProgress(length > 0 ? (int)(1000 * at / length) : 0); time.setText(clock(at) + " / " + clock(length)); play.setText(player.isPlaying() ? "Duraklat" : "Oynat"); handler.postDelayed(tick, 500); } };
    try {
      String source = getIntent().getStringExtra("path");
      if (source == null) throw new IOException("Dosya bulunamadı.");
      // The canonical form resolves symlinks and ".." before the cache-prefix check below.
      File media = new File(source).getCanonicalFile();
      String cache = getCacheDir().getCanonicalPath(), selected = media.getCanonicalPath();
      // Only files inside the app's cache directory may be played
      if (!media.getPath().startsWith(cache + File.separator)) throw new IOException("Geçersiz medya yolu.");
      if (!media.isFile()) throw new IOException("Dosya açılamadı.");
      // A name-based UUID of the canonical path, so the same file always maps to the same
      // preferences key.
      title.setText(media.getName()); positionKey = UUID.nameUUIDFromBytes(selected.getBytes(StandardCharsets.UTF_8)).toString();
      audio = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).setOnAudioFocusChangeListener(focusListener).build();
      // Android 13 and later need an explicit export flag for runtime receivers; NOT_EXPORTED
      // limits delivery to the system and this app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      vlc = new LibVLC(this, new ArrayList<>(Arrays.asList("--no-video-title-show", "--no-metadata-network-access", "--no-sub-autodetect-file")));
      player = new MediaPlayer(vlc); player.attachViews(video, null, true, false);
      // The resume seek applies only when the saved time is over 5 s and at least 10 s before the
      // end: with a 60000 ms length, 30000 resumes but 55000 does not. Reaching the end deletes
      // the key so the next open starts from 0.
      player.setEventListener(event -> { if (isFinishing()) return; if (event.type == MediaPlayer.Event.Playing) { status.setText("Kalem · Dahili oynatıcı"); if (!ready) { ready = true; long saved = getPreferences(MODE_PRIVATE).getLong(positionKey, 0L); if (saved > 5000 && saved < player.getLength() - 10000) player.setTime(saved); } } else if (event.type == MediaPlayer.Event.EncounteredError) { status.setText("Bu dosya çözülemedi. Bozuk, şifreli veya desteklenmeyen bir medya olabilir."); pause(); } else if (event.type == MediaPlayer.Event.EndReached) { getPreferences(MODE_PRIVATE).edit().remove(positionKey).apply(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } });
      // Releasing item right after setMedia is valid because the player keeps its own reference.
      // Any exception in this block only shows its message in the status line.
      Media item = new Media(vlc, Uri.fromFile(media)); item.setHWDecoderEnabled(true, false); player.setMedia(item); item.release(); start(); handler.post(tick);
    } catch (Exception error) { status.setText("Dahili oynatıcı açılamadı: " + error.getMessage()); }
  }

  private void tracks(boolean subtitles) {
    if (player == null) return; MediaPlayer.TrackDescription[] list = subtitles ? player.getSpuTracks() : player.getAudioTracks();
    if (list == null || list.length == 0) { Toast.makeText(this, subtitles ? "Bu videoda gömülü altyazı bulunamadı." : "Ses kanalı bulunamadı.", Toast.LENGTH_LONG).show(); return; }
    // A track id of -1 is the disable entry, so it gets a fixed label in place of its name.
    String[] names = new String[list.length]; for (int i = 0; i < list.length; i++) names[i] = list[i].id == -1 ? "Kapalı" : list[i].name;
    // The lambda captures list, so the chosen index maps to the id shown when the dialog was
    // built.
    new AlertDialog.Builder(this).setTitle(subtitles ? "Altyazı" : "Ses kanalı").setItems(names, (dialog, index) -> { if (subtitles) player.setSpuTrack(list[index].id); else player.setAudioTrack(list[index].id); }).show();
  }

  /**
   * Stores the current time only when it is above 0 and a key exists. Once the preferences hold
   * more than 100 entries they are all wiped first, which keeps the store small. Focus is released
   * whether or not playback ran.
   */
  @Override protected void onStop() { super.onStop(); if (player != null) { wasPlaying = player.isPlaying(); long at = player.getTime(); if (positionKey != null && at > 0) { SharedPreferences preferences = getPreferences(MODE_PRIVATE); if (preferences.getAll().size() > 100) preferences.edit().clear().apply(); preferences.edit().putLong(positionKey, at).apply(); } pause(); } if (audio != null) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) audio.abandonAudioFocusRequest(focus); else audio.abandonAudioFocus(focusListener); } }
  /**
   * Resumes only if playback was running at the last onStop, and start asks for audio focus again.
   */
  @Override protected void onStart() { super.onStart(); if (wasPlaying) { wasPlaying = false; start(); } }
  /**
   * Unregistering fails if onCreate threw before registration, so that exception is ignored. The
   * player is stopped, detached and released before the LibVLC instance it was created from.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); try { unregisterReceiver(noisy); } catch (Exception ignored) {} if (player != null) { player.stop(); player.detachViews(); player.release(); player = null; } if (vlc != null) vlc.release(); super.onDestroy(); }
}
