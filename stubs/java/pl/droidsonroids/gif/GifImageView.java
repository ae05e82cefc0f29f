// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the served AAR decodes only in
// native code built for Android, which the JVM host cannot load.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
