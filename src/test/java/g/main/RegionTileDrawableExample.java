/*
 * Renders one image file through the tiled drawable into a PNG, redrawing until a pass is
 * complete. Two decoders on the same file share a two-thread pool, and the drawable gets an
 * identity current matrix, a base scale, and a visible rect the size of the scaled intrinsic
 * image. Each pass resets the flags, draws into a fresh bitmap with the base scale applied, then
 * runs the main looper for up to two seconds. The bitmap of the last pass is written out and the
 * totals are printed.
 */
package g.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the host view's part for one image file, under Robolectric as the Android host; the test
 * command leaves it out. Run it with
 * mvn -q test -Dtest=RegionTileDrawableExample -Dimage=in.png -Dout=out.png -Dscale=0.25 -Dorientation=0
 */
@RunWith(RobolectricTestRunner.class)
public class RegionTileDrawableExample {

    /**
     * Set by invalidateDrawable and cleared before each draw, so it reflects only invalidations
     * that came after the latest draw.
     */
    private boolean mInvalidated;
    /**
     * Counts drawBitmap calls in the latest pass, each taken as one tile drawn, for the printed
     * summary.
     */
    private int mTilesDrawn;

    private final Drawable.Callback mCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            mInvalidated = true;
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    @Test
    public void drawImage() throws Exception {
        String image = System.getProperty("image", "in.png");
        String out = System.getProperty("out", "out.png");
        float scale = Float.parseFloat(System.getProperty("scale", "0.25"));
        int orientation = Integer.parseInt(System.getProperty("orientation", "0"));

        // One thread per decoder, so both decode loops can run at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        List<RegionDecoder> decoders = Arrays.asList(new RegionDecoder(image), new RegionDecoder(image));
        RegionTileDrawable drawable = new RegionTileDrawable(decoders, orientation, Bitmap.Config.ARGB_8888, executor);
        drawable.setCallback(mCallback);

        // The output size is the intrinsic size times the scale; for example, a 4000x3000 image at
        // 0.25 gives a 1000x750 bitmap.
        int width = Math.round(drawable.getIntrinsicWidth() * scale);
        int height = Math.round(drawable.getIntrinsicHeight() * scale);
        Matrix base = new Matrix();
        base.setScale(scale, scale);
        // The visible rect is the whole output bitmap, and no draw rect is given.
        drawable.setViewTransform(new Matrix(), base, new RectF(0, 0, width, height), null);

        // A draw that leaves tiles missing queues them, and the decode loops invalidate the
        // drawable once they have decoded them; a draw that no invalidation follows is complete.
        Bitmap bitmap;
        do {
            mInvalidated = false;
            mTilesDrawn = 0;
            // A fresh bitmap each pass, so pixels from an earlier, incomplete draw never reach the
            // written file.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap) {
                @Override
                public void drawBitmap(Bitmap tile, Matrix matrix, Paint paint) {
                    mTilesDrawn++;
                    super.drawBitmap(tile, matrix, paint);
                }
            };
            // The canvas gets the base scale as the view would apply it, so image pixels land
            // where the drawable expects them.
            canvas.concat(base);
            drawable.draw(canvas);
            // Runs posted main-looper work so decode results reach the callback; a pass whose two
            // seconds end with no invalidation ends the outer loop.
            long deadline = System.currentTimeMillis() + 2000;
            while (!mInvalidated && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } while (mInvalidated);

        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("image " + decoders.get(0).getWidth() + "x" + decoders.get(0).getHeight()
                + ", " + mTilesDrawn + " tiles drawn, wrote " + width + "x" + height + " to " + out);
        // The drawable is recycled before the pool is stopped; shutdownNow then interrupts any
        // loop still running.
        drawable.recycle();
        executor.shutdownNow();
    }
}
