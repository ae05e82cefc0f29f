// Stand-in for android-gif-drawable (pl.droidsonroids.gif): shows the GIF's first frame.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Unlike the library's drawable, this one does not implement Animatable, so there is no start or
 * stop.
 */
public class GifDrawable extends BitmapDrawable {
    public GifDrawable(File file) throws IOException {
        super(null, decode(file));
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] header = new byte[6];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(header) != 6 || !new String(header, "US-ASCII").startsWith("GIF8")) {
                throw new IOException("not a GIF: " + file);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("cannot decode: " + file);
        }
        return bitmap;
    }
}
