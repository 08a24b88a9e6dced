package g.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;

/**
 * Decodes rectangles of one image file; each decode loop of {@link RegionTileDrawable} owns one,
 * so several decoders over the same file decode at once.
 */
public class RegionDecoder {

    private final BitmapRegionDecoder mDecoder;

    public RegionDecoder(String path) throws IOException {
        // Each instance opens the file on its own; newInstance throws IOException when the file
        // cannot be opened or decoded.
        mDecoder = BitmapRegionDecoder.newInstance(path);
    }

    public int getWidth() {
        return mDecoder.getWidth();
    }

    public int getHeight() {
        return mDecoder.getHeight();
    }

    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return mDecoder.decodeRegion(rect, options);
    }

    public void recycle() {
        // After this call, decoding fails; a test recycles a decoder early to force a decode
        // failure.
        mDecoder.recycle();
    }
}
