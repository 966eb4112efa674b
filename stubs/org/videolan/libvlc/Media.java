/* Stand-in for libVLC, whose decoders and renderers are native Android libraries: a media file. It
 * reads a WAV file's format and length from its header with javax.sound.sampled; any other file
 * counts as one that can't be decoded. */
package org.videolan.libvlc;

import android.net.Uri;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class Media {
    /** The audio format, or null when the file can't be read. */
    final AudioFormat format;
    /** The length in milliseconds. */
    final long length;

    public Media(LibVLC libVLC, Uri uri) {
        AudioFormat found = null;
        long millis = 0;
        try {
            AudioFileFormat file = AudioSystem.getAudioFileFormat(new File(uri.getPath()));
            found = file.getFormat();
            millis = (long) (file.getFrameLength() * 1000.0 / found.getFrameRate());
        } catch (Exception e) {
            found = null;
        }
        format = found;
        length = millis;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void release() {}
}
