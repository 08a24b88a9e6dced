/*
 * Checks the tiled drawable end to end: which rectangles it decodes and at which sample size, what
 * it draws while tiles are missing, and how caching, prefetch, bitmap reuse, filters and cleanup
 * behave. Each test builds a drawable with newDrawable, sets matrices with show, then draws with
 * draw or drawComplete. Pixels are checked with assertShows against the same formula, source, that
 * painted the image. CountingDecoder records every decode for the rect and sample-size assertions.
 * tearDown clears the gates, recycles and stops the pool, and some tests call it between cases so
 * that each case starts with new decoders.
 */
package g.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * Does the host view's part as the example does: decoders on an image file, a thread pool, the
 * view's matrices, and draws into a bitmap while the main looper runs what the decode loops post.
 * The image is a gradient (red across, green down), so each drawn pixel tells where it came from.
 * With a 300x600 view every test works on 256-pixel tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionTileDrawableTest {

    /**
     * A 600x2000 image cut into 256-pixel tiles gives three tile columns (the last one 88 wide)
     * and eight tile rows (the last one 208 tall).
     */
    private static final int W = 600;
    private static final int H = 2000;
    /**
     * The view size; it is also the visible rect passed to setViewTransform and the size of every
     * drawn bitmap.
     */
    private static final int VIEW_W = 300;
    private static final int VIEW_H = 600;
    /**
     * Set on first use by newDrawable and reused while it stays set, so the gradient PNG is
     * written only once.
     */
    private static String sImagePath;

    /**
     * Every decoder handed to the current drawable, kept so tests can read what each one decoded;
     * tearDown clears it.
     */
    private final List<CountingDecoder> mDecoders = new ArrayList<>();
    private ExecutorService mExecutor;
    private RegionTileDrawable mDrawable;
    private int mOrientation;
    /**
     * Counts invalidateDrawable calls; one test expects at least one after tiles are decoded.
     */
    private int mInvalidations;
    // held here: a drawable keeps its callback only weakly
    private final Drawable.Callback mCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            mInvalidations++;
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    /**
     * records every decode; decodes wait for the gate where one is set, and the first failures
     * decodes return no bitmap
     */
    static class CountingDecoder extends RegionDecoder {
        /**
         * Copy-on-write lists, because decode threads add to them while the test thread reads
         * them.
         */
        final List<Rect> rects = new CopyOnWriteArrayList<>();
        final List<Integer> sampleSizes = new CopyOnWriteArrayList<>();
        final List<Bitmap> inBitmaps = new CopyOnWriteArrayList<>();
        final List<Bitmap> results = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a gate or failure count set by the test thread is seen by a decode thread
         * at its next decode.
         */
        volatile Semaphore gate;
        volatile int failures;
        volatile boolean recycled;

        CountingDecoder(String path) throws IOException {
            super(path);
        }

        @Override
        public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // A copy of the rect is recorded before any failure or wait, so a blocked or failed
            // decode still counts as started; oldTilesStayWhileTheNewScaleIsStillDecoding waits on
            // exactly this.
            rects.add(new Rect(rect));
            sampleSizes.add(options.inSampleSize);
            inBitmaps.add(options.inBitmap);
            // A failure returns before the gate and before the real decoder is called, so it adds
            // nothing to results.
            if (failures > 0) {
                failures--;
                return null;
            }
            if (gate != null) {
                gate.acquireUninterruptibly();
            }
            // Only real decodes go into results, which the recycle and reuse tests inspect.
            Bitmap bitmap = super.decodeRegion(rect, options);
            results.add(bitmap);
            return bitmap;
        }

        @Override
        public void recycle() {
            recycled = true;
            super.recycle();
        }
    }

    /**
     * The expected color of image point x, y: red grows from 0 to 255 across the width, green
     * grows down the height, and blue stays at 100. For example, (300, 1000) gives rgb(128, 128,
     * 100).
     */
    private static int source(float x, float y) {
        return Color.rgb(Math.round(x * 255 / W), Math.round(y * 255 / H), 100);
    }

    /**
     * Writes the gradient PNG on first use, then creates decoderCount decoders and a pool with as
     * many threads, and gives the drawable its own copy of the decoder list.
     */
    private RegionTileDrawable newDrawable(int orientation, int decoderCount) throws IOException {
        if (sImagePath == null) {
            // Pixels are filled row by row from source, so the PNG and the expected colors come
            // from one formula.
            int[] colors = new int[W * H];
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    colors[y * W + x] = source(x, y);
                }
            }
            File file = File.createTempFile("gradient", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(colors, W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            sImagePath = file.getPath();
        }
        for (int i = 0; i < decoderCount; i++) {
            mDecoders.add(new CountingDecoder(sImagePath));
        }
        // One thread per decoder, so every decode loop can run at once.
        mExecutor = Executors.newFixedThreadPool(decoderCount);
        mOrientation = orientation;
        // A copy is passed, so clearing mDecoders in tearDown does not touch the drawable's list.
        mDrawable = new RegionTileDrawable(new ArrayList<>(mDecoders), orientation, Bitmap.Config.ARGB_8888, mExecutor);
        mDrawable.setCallback(mCallback);
        return mDrawable;
    }

    @After
    public void tearDown() {
        // The gates are cleared first so no later decode waits; then the drawable is recycled and
        // the pool is stopped.
        for (CountingDecoder decoder : mDecoders) {
            decoder.gate = null;
        }
        if (mDrawable != null) {
            mDrawable.recycle();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        // Emptied so that a test calling tearDown between cases starts with only the new decoders.
        mDecoders.clear();
    }

    /**
     * sets the view's matrices: the image moved by dx, dy image pixels, then scaled
     *
     * @return the matrix the view draws the drawable with
     */
    private Matrix show(float scale, float dx, float dy, RectF drawRect) {
        // current translates before base scales. With scale 1 and dy -700, image row 700 lands on
        // view row 0; with scale 0.25 and dy -256, image row 256 lands on view row 0.
        Matrix current = new Matrix();
        current.setTranslate(dx, dy);
        Matrix base = new Matrix();
        base.setScale(scale, scale);
        // The visible rect is always the whole view; drawRect is passed through and is null in
        // most tests.
        mDrawable.setViewTransform(current, base, new RectF(0, 0, VIEW_W, VIEW_H), drawRect);
        // The product of current and then base, the same matrix the canvas is given in draw.
        Matrix view = new Matrix(current);
        view.postConcat(base);
        return view;
    }

    private Bitmap draw(Matrix view) {
        // Each draw gets a new transparent bitmap, so unpainted pixels have alpha 0, which covered
        // relies on.
        Bitmap out = Bitmap.createBitmap(VIEW_W, VIEW_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.concat(view);
        mDrawable.draw(canvas);
        return out;
    }

    /**
     * where the image lands in the view, orientation included
     */
    private Matrix imageToView(Matrix view) {
        Matrix matrix = new Matrix();
        // For a turned image, rotating and then shifting back to the origin maps image pixels into
        // drawable space. At 90 degrees, the 600x2000 image becomes 2000x600, and image point (0,
        // 0) lands at (2000, 0).
        if (mOrientation != 0) {
            matrix.setRotate(mOrientation);
            RectF rotated = new RectF(0, 0, W, H);
            matrix.mapRect(rotated);
            matrix.postTranslate(-rotated.left, -rotated.top);
        }
        matrix.postConcat(view);
        return matrix;
    }

    /**
     * The view pixels the image covers after rounding, cut to the view; this is the area
     * drawComplete waits on and assertShows samples.
     */
    private Rect imageArea(Matrix view) {
        RectF area = new RectF(0, 0, W, H);
        imageToView(view).mapRect(area);
        Rect rect = new Rect();
        area.round(rect);
        rect.intersect(0, 0, VIEW_W, VIEW_H);
        return rect;
    }

    /**
     * True when no pixel in the area is fully transparent, so any partial alpha counts as drawn.
     * An empty area counts as covered.
     */
    private static boolean covered(Bitmap out, Rect area) {
        int[] pixels = new int[area.width() * area.height()];
        out.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        for (int pixel : pixels) {
            if (Color.alpha(pixel) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * draws, running what the decode loops post, until every pixel of the area is drawn
     */
    private Bitmap drawComplete(Matrix view, Rect area) throws InterruptedException {
        // Each pass draws fresh, so success means a single draw covered the whole area, not an
        // accumulation of passes.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            Bitmap out = draw(view);
            if (covered(out, area)) {
                return out;
            }
            // Runs the main-looper work that decode threads posted, so decoded tiles can reach the
            // drawable before the next draw.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // fail throws, so the return below is never reached.
        fail("tiles missing after 20 s");
        return null;
    }

    private Bitmap drawComplete(Matrix view) throws InterruptedException {
        return drawComplete(view, imageArea(view));
    }

    /**
     * Polls the condition and runs main-looper work between checks; assertTrue fails once 20
     * seconds have passed. An exception thrown by posted work comes out of idle, which
     * aFailedDecodeIsRethrownOnTheMainThread relies on.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * every sampled view pixel that lands inside the image, away from its edge, shows the image
     * pixel that the matrices put there; where only part of the view counts, that part
     */
    private void assertShows(Bitmap out, Matrix view, Rect area) {
        // Inverting image-to-view gives, for each view pixel, the image point it should show.
        Matrix viewToImage = new Matrix();
        imageToView(view).invert(viewToImage);
        float[] point = new float[2];
        int checked = 0;
        // Samples a grid with a 23-pixel step, starting two pixels in from each side of the area.
        for (int y = area.top + 2; y < area.bottom - 2; y += 23) {
            for (int x = area.left + 2; x < area.right - 2; x += 23) {
                // Pixel centres are mapped, hence the added half pixel.
                point[0] = x + 0.5f;
                point[1] = y + 0.5f;
                viewToImage.mapPoints(point);
                // Points within four image pixels of the image border are skipped, so only
                // interior points are compared.
                if (point[0] < 4 || point[1] < 4 || point[0] > W - 4 || point[1] > H - 4) {
                    continue;
                }
                int expected = source(point[0], point[1]);
                int actual = out.getPixel(x, y);
                // Each channel may be off by at most 8, and the pixel must be fully opaque.
                assertTrue("pixel " + x + "," + y + " shows " + Integer.toHexString(actual)
                                + ", expected " + Integer.toHexString(expected),
                        Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8
                                && Color.alpha(actual) == 255);
                checked++;
            }
        }
        // Requires more than 20 compared points, so an area that is tiny or lies almost all on the
        // border cannot pass by checking nearly nothing.
        assertTrue(checked > 20);
    }

    private void assertShows(Bitmap out, Matrix view) {
        assertShows(out, view, imageArea(view));
    }

    /**
     * Collects the real decode results of all decoders, one decoder after another.
     */
    private List<Bitmap> results() {
        List<Bitmap> results = new ArrayList<>();
        for (CountingDecoder decoder : mDecoders) {
            results.addAll(decoder.results);
        }
        return results;
    }

    @Test
    public void showsTheVisibleTilesDecodedOnTheLoops() throws Exception {
        // Two decoders, so two loops share the visible tiles.
        newDrawable(0, 2);
        Matrix view = show(1, 0, -700, null);

        Bitmap out = drawComplete(view);

        assertShows(out, view);
        // The test expects at least one invalidation once tiles have been decoded, and waits for
        // it separately from the pixels.
        waitFor("decoded tiles to invalidate the drawable", () -> mInvalidations > 0);
        // rows 512 to 1536 hold the visible image rows 700 to 1300; nothing else is decoded
        for (CountingDecoder decoder : mDecoders) {
            for (Rect rect : decoder.rects) {
                // left < 300 allows only tile columns 0 and 256, the ones the 300-wide view meets;
                // column 512 must not be decoded.
                assertTrue(rect.toShortString(), rect.top >= 512 && rect.bottom <= 1536 && rect.left < 300);
            }
        }
    }

    @Test
    public void edgeTilesAreCutToTheImage() throws Exception {
        newDrawable(0, 1);
        // Shifted by -300 and -1400, the view shows image x 300 to 600 and rows 1400 to 2000,
        // which includes the bottom-right corner tile.
        Matrix view = show(1, -300, -1400, null);

        assertShows(drawComplete(view), view);
        CountingDecoder decoder = mDecoders.get(0);
        // The corner tile is expected cut to the image, 88x208, and not left as a full 256x256
        // tile.
        assertTrue(decoder.rects.contains(new Rect(512, 1792, 600, 2000)));
        // With one decoder and no failures, rects and results line up by index, so each bitmap's
        // width can be compared with its rect; for the last column that is 88.
        for (int i = 0; i < decoder.results.size(); i++) {
            Rect rect = decoder.rects.get(i);
            assertTrue(rect.toShortString(), rect.right <= W && rect.bottom <= H);
            assertEquals(rect.width(), decoder.results.get(i).getWidth());
        }
    }

    @Test
    public void zoomOutDecodesLargerSamplesAndOldTilesFillTheGapsUntilComplete() throws Exception {
        newDrawable(0, 2);
        // The near view is at scale 1 and shows image rows 256 to 856 in columns 0 to 300.
        Matrix near = show(1, 0, -256, null);
        drawComplete(near);
        List<Bitmap> nearTiles = results();

        // At 0.25 the whole 600x2000 image fits into 150x500 view pixels.
        Matrix far = show(0.25f, 0, 0, null);
        Bitmap gaps = draw(far);
        // before any new tile arrives, the old tiles show the image rows 256 to 856 they hold
        assertShows(gaps, far, new Rect(0, 64, 75, 214));
        // The rest of the image has no tile at the new scale yet, so the first far draw is
        // incomplete.
        assertFalse(covered(gaps, imageArea(far)));

        assertShows(drawComplete(far), far);
        CountingDecoder decoder = mDecoders.get(0);
        // The latest decode used sample size 4 for scale 0.25.
        assertEquals(4, (int) decoder.sampleSizes.get(decoder.sampleSizes.size() - 1));
        waitFor("old tiles to be dropped once the new scale is complete",
                () -> nearTiles.stream().allMatch(Bitmap::isRecycled));
    }

    @Test
    public void oldTilesStayWhileTheNewScaleIsStillDecoding() throws Exception {
        newDrawable(0, 1);
        Matrix near = show(1, 0, 0, null);
        drawComplete(near);
        CountingDecoder decoder = mDecoders.get(0);
        int decoded = decoder.rects.size();
        // A gate with no permits blocks the next decode, holding the loop on the first tile of the
        // new scale.
        decoder.gate = new Semaphore(0);

        // one tile of the new scale is visible, and the decode loop is busy with it
        Matrix far = show(0.5f, 0, 0, new RectF(0, 0, 100, 100));
        draw(far);
        waitFor("the tile of the new scale to be decoding", () -> decoder.rects.size() > decoded);
        // Extra draws while that decode is blocked must not drop the old tiles that still cover
        // the draw rect.
        draw(far);
        Bitmap out = draw(far);

        assertShows(out, far, new Rect(0, 0, 100, 100));
        // Releases the blocked decode and any later ones, so the loop and tearDown can finish.
        decoder.gate.release(100);
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatTheScaleAllows() throws Exception {
        // The expected sample size is the largest power of two not above 1/scale. For 0.3, 1/0.3
        // is 3.33, giving 2; for 0.2, 1/0.2 is 5, giving 4; scale 2 allows no reduction, giving 1.
        float[] scales = {2f, 0.5f, 0.3f, 0.2f};
        int[] sampleSizes = {1, 2, 2, 4};
        for (int i = 0; i < scales.length; i++) {
            // tearDown between cases gives each scale fresh decoders, so the recorded sample sizes
            // belong to this case alone.
            tearDown();
            newDrawable(0, 1);
            drawComplete(show(scales[i], 0, 0, null));
            // The set has one element only when every decode in this case used the same sample
            // size.
            assertEquals("scale " + scales[i], Collections.singleton(sampleSizes[i]), new HashSet<>(mDecoders.get(0).sampleSizes));
        }
    }

    @Test
    public void rotatedImagesAreDrawnTurnedWithTurnedIntrinsicSize() throws Exception {
        for (int orientation : new int[]{90, 180, 270}) {
            tearDown();
            newDrawable(orientation, 2);
            // 90 and 270 swap width and height; 180 keeps them.
            boolean turned = orientation != 180;
            assertEquals(turned ? H : W, mDrawable.getIntrinsicWidth());
            assertEquals(turned ? W : H, mDrawable.getIntrinsicHeight());

            Matrix view = show(0.5f, 0, 0, null);
            assertShows(drawComplete(view), view);
        }
    }

    @Test
    public void onlyWhereTheDrawRectMeetsTheViewIsVisible() throws Exception {
        newDrawable(0, 1);
        // The draw rect lies right of the 300-wide view, so the two share no pixel.
        Matrix view = show(1, 0, 0, new RectF(400, 0, 500, 100));
        Bitmap nothing = draw(view);
        // Gives any queued decode time to start and be recorded before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no overlap, no tiles", mDecoders.get(0).rects.isEmpty());
        assertFalse(covered(nothing, new Rect(0, 0, 1, 1)));

        view = show(1, 0, 0, new RectF(0, 0, 300, 200));
        // Only the area inside the draw rect is waited on and compared.
        Bitmap out = drawComplete(view, new Rect(0, 0, 300, 200));
        assertShows(out, view, new Rect(0, 0, 300, 200));
        assertFalse("rows below the first tile row stay empty", covered(out, new Rect(0, 300, 1, 301)));
    }

    @Test
    public void lruCacheKeepsTilesThatLeaveTheViewForTheirReturn() throws Exception {
        newDrawable(0, 2);
        // Enabled before the first draw, so tiles that leave the view are kept.
        mDrawable.setUseLruCache(true);
        Matrix top = show(1, 0, 0, null);
        drawComplete(top);
        // Moving 1300 rows down takes every tile of the top view out of sight.
        drawComplete(show(1, 0, -1300, null));

        // drawn at once, with no decode in between: the tiles came from the cache
        top = show(1, 0, 0, null);
        assertShows(draw(top), top);
    }

    @Test
    public void prefetchDecodesFourTilesAroundACompleteView() throws Exception {
        newDrawable(0, 1);
        // Prefetch is enabled before the first draw; it is expected to start only once the view is
        // complete.
        mDrawable.setUsePrefetch(true);
        drawComplete(show(1, 0, 0, null));
        List<Rect> rects = mDecoders.get(0).rects;
        // The awaited tile is in column 512 and row 768, outside the view's tile columns 0 and 256
        // and rows 0 to 512.
        waitFor("the column right of the view", () -> rects.contains(new Rect(512, 768, 600, 1024)));
        // A short pause lets a prefetch decode that is still running finish.
        Thread.sleep(100);

        // drawn at once, with no decode in between: the column came with the prefetch
        Matrix right = show(1, -300, 0, null);
        assertShows(draw(right), right);
        // Row 1024 of that column lies beyond the prefetch, so it must not have been decoded.
        assertFalse(rects.contains(new Rect(512, 1024, 600, 1280)));
    }

    @Test
    public void inBitmapReusesTheBitmapsOfTilesThatLeft() throws Exception {
        newDrawable(0, 1);
        mDrawable.setUseInBitmap(true);
        drawComplete(show(1, 0, 0, null));
        List<Bitmap> first = new ArrayList<>(results());

        // Rows 1000 to 1600 need tile rows 768 to 1536, none of which the first view used, so all
        // of the first tiles leave.
        Matrix below = show(1, 0, -1000, null);
        assertShows(drawComplete(below), below);

        boolean reused = false;
        for (Bitmap inBitmap : mDecoders.get(0).inBitmaps) {
            // Reuse is shown by identity: some inBitmap passed to a later decode is one of the
            // first view's bitmaps.
            reused |= inBitmap != null && first.contains(inBitmap);
        }
        assertTrue(reused);
    }

    @Test
    public void debugTintsMissingTilesAndLogsFigures() throws Exception {
        newDrawable(0, 1);
        mDrawable.setDebug(true);
        // Drawn at once, before any tile is decoded, so the pixel shows the debug tint.
        int pixel = draw(show(1, 0, 0, null)).getPixel(100, 100);

        assertNotEquals(0, Color.alpha(pixel));
        // The tint must be reddish with no blue; every gradient pixel has blue 100, so no decoded
        // pixel could pass this check.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) && Color.blue(pixel) == 0);
        boolean figures = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitmapRegionDecoder")) {
            figures |= item.msg.startsWith("current tile count visible");
        }
        assertTrue(figures);
    }

    @Test
    public void alphaAndColorFilterApplyToTheTiles() throws Exception {
        newDrawable(0, 1);
        // SRC_IN with blue turns every opaque tile pixel blue, so red and green must be 0 and
        // alpha must be about 128, within 2.
        mDrawable.setAlpha(128);
        mDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        Matrix view = show(1, 0, 0, null);

        Bitmap out = drawComplete(view);

        for (int y = 10; y < VIEW_H; y += 97) {
            int pixel = out.getPixel(150, y);
            assertEquals(0, Color.red(pixel));
            assertEquals(0, Color.green(pixel));
            assertEquals(128, Color.alpha(pixel), 2);
        }
    }

    @Test
    public void disappearingStopsDecodingAndRecycleReleasesEverything() throws Exception {
        newDrawable(0, 2);
        drawComplete(show(1, 0, 0, null));

        // After markDisappearing, moving to rows 300 to 900 must not start a decode of tile row
        // 768, the first row the top view did not need.
        mDrawable.markDisappearing();
        draw(show(1, 0, -300, null));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (CountingDecoder decoder : mDecoders) {
            for (Rect rect : decoder.rects) {
                assertTrue("the row the view moved to is not decoded", rect.top < 768);
            }
        }

        mDrawable.recycle();
        // Both decoders, and every bitmap they produced, are expected recycled once recycle's work
        // has run.
        waitFor("the decoders to be recycled", () -> mDecoders.get(0).recycled && mDecoders.get(1).recycled);
        for (Bitmap bitmap : results()) {
            assertTrue(bitmap.isRecycled());
        }
    }

    @Test
    public void aTileWhoseDecodeReturnsNoBitmapIsQueuedAgain() throws Exception {
        newDrawable(0, 1);
        // The first decode returns null; the view must still complete, so that tile must have been
        // queued again.
        mDecoders.get(0).failures = 1;
        Matrix view = show(1, 0, 0, null);

        assertShows(drawComplete(view), view);
    }

    @Test
    public void recycleRecyclesTheDecoderOfALoopThatNeverStarted() throws Exception {
        newDrawable(0, 1);
        // Occupies the only pool thread, so the decode loop submitted after it cannot start before
        // recycle.
        Semaphore busy = new Semaphore(0);
        mExecutor.execute(busy::acquireUninterruptibly);
        show(1, 0, 0, null);

        mDrawable.recycle();
        busy.release();
        // Checked immediately with no wait, so the decoder must already be recycled when recycle
        // returns.
        assertTrue(mDecoders.get(0).recycled);
    }

    @Test
    public void aFailedDecodeIsRethrownOnTheMainThread() throws Exception {
        newDrawable(0, 1);
        // A recycled decoder makes the real decodeRegion throw on the loop's thread.
        mDecoders.get(0).recycle();
        draw(show(1, 0, 0, null));
        try {
            // The condition never holds, so only a RuntimeException from posted work run by idle
            // ends the wait early; the timeout's AssertionError is not caught and fails the test.
            waitFor("the failure", () -> false);
        } catch (RuntimeException e) {
            return;
        }
        fail();
    }
}
