/* Stand-in for libVLC, whose decoders and renderers are native Android libraries: the layout that a
 * player draws its video into. Nothing is drawn here. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
