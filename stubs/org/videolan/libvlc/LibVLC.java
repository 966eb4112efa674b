/* Stand-in for libVLC, whose decoders and renderers are native Android libraries: the library
 * instance. It holds its options and nothing else. */
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {}

    public void release() {}
}
