/* Stand-in for libVLC, whose decoders and renderers are native Android libraries: a player that
 * keeps time and sends events but decodes nothing. While playing, its time moves with the main
 * looper's clock at the set rate; its events reach the listener on the main thread. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    /**
     * Only three event types exist here, with numbers of their own. libVLC's player also sends
     * Opening, Paused, Stopped, TimeChanged and others, and none of those come from this stub.
     */
    public static class Event {
        public static final int Playing = 1;
        public static final int EndReached = 2;
        public static final int EncounteredError = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::endReached;
    private EventListener listener;
    private Media media;
    private boolean playing;
    private long position;
    private long startedAt;
    private float rate = 1f;

    public MediaPlayer(LibVLC libVLC) {}

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

    public void detachViews() {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (media == null || playing) return;
        if (media.format == null) {
            send(Event.EncounteredError);
            return;
        }
        if (position >= media.length) position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        send(Event.Playing);
    }

    /**
     * Sends no event, unlike libVLC, which reports Paused here and Stopped from stop().
     */
    public void pause() {
        position = getTime();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void stop() {
        pause();
        position = 0;
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (!playing) return position;
        return Math.min(getLength(), position + (long) ((SystemClock.uptimeMillis() - startedAt) * rate));
    }

    public void setTime(long time) {
        position = Math.max(0, Math.min(getLength(), time));
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public void setPosition(float fraction) {
        setTime((long) (fraction * getLength()));
    }

    public void setRate(float rate) {
        position = getTime();
        startedAt = SystemClock.uptimeMillis();
        this.rate = rate;
        scheduleEnd();
    }

    /** A readable file has one audio track beside the "off" entry. */
    public TrackDescription[] getAudioTracks() {
        if (media == null || media.format == null) return null;
        String name = media.format.getEncoding() + ", " + (int) media.format.getSampleRate() + " Hz";
        return new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, name)};
    }

    /** No subtitle track is ever found. */
    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public boolean setAudioTrack(int id) {
        return id == -1 || (id == 1 && media != null && media.format != null);
    }

    public boolean setSpuTrack(int id) {
        return id == -1;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (playing) handler.postDelayed(end, (long) Math.ceil((getLength() - getTime()) / rate));
    }

    private void endReached() {
        position = getLength();
        playing = false;
        send(Event.EndReached);
    }

    private void send(int type) {
        handler.post(() -> {
            if (listener != null) listener.onEvent(new Event(type));
        });
    }
}
