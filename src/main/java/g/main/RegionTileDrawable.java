/*
 * Draws a very large image as a grid of square tiles that background loops decode from region
 * decoders. setViewTransform must run before draw(): it maps the view back into image pixels,
 * picks the tile edge and a power-of-two sample size, publishes the tile-aligned visible region
 * and starts one decode loop per decoder. draw() paints tiles already decoded, covers gaps with
 * tiles of the previous sample size and queues the missing ones. The loops take tiles from the
 * queue, decode them and post each bitmap to the main thread for the visible map. Tiles that leave
 * the region go to an LruCache or are recycled, sometimes into an inBitmap pool, and recycle()
 * frees every bitmap and decoder.
 */
package g.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A long bitmap's tile drawable
 */
public final class RegionTileDrawable extends Drawable {

    /**
     * Only used by log(), which writes nothing unless debug is on.
     */
    private static final String TAG = "BitmapRegionDecoder";
    /**
     * Turns on logging, the tile overlay and the per-scale timing stats.
     */
    private boolean mDebug = false;

    /**
     * Scratch matrix: setViewTransform first fills it with orientation, current and base to get
     * the inverse, then refills it with current and base alone to read the scale.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Maps view coordinates back to unrotated image pixels, which is the space the decoders and
     * tiles use.
     */
    private final Matrix mInverseMatrix = new Matrix();
    /**
     * Visible area in unrotated image pixels, before it is clamped to the image and snapped to the
     * tile grid.
     */
    private final RectF mVisibleRect = new RectF();
    /**
     * Last view rect seen. A change re-runs tile sizing and resizes the LruCache, because both
     * depend on it.
     */
    private final RectF mViewRect = new RectF();

    /**
     * Posts invalidations, OOM cleanup and rethrown decode errors to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiHandler mUiHandler = new UiHandler(Looper.getMainLooper());

    private final ExecutorService mExecutor;
    /**
     * Copied list. The first decoder gives the image size, and each decoder gets its own decode
     * loop.
     */
    private final List<RegionDecoder> mDecoders;
    private final int mOrientation;
    private final int mWidth;
    private final int mHeight;
    /**
     * Rotates by mOrientation degrees and shifts the result back to the origin, so that draw() can
     * paint unrotated tiles on a rotated canvas.
     */
    private final Matrix mOrientationMatrix = new Matrix();
    private final boolean mRotated;

    private final Paint mPaint = new Paint();
    private final Paint mDebugPaint = new Paint();
    private final Paint mTileBorderPaint = new Paint();
    private final Paint mTileFillPaint = new Paint();
    private final Rect mTmpRect = new Rect();
    private final Matrix mTileMatrix = new Matrix();


    /**
     * -1 until the first updateTileSize() call. After that it stays fixed at a multiple of 256
     * from 256 to 1024.
     */
    private int mTileSize = -1;

    /**
     * Atomic because the main thread replaces it while decode threads read it before and after
     * each decode.
     */
    private final AtomicReference<TileRegion> mCurrentRegion = new AtomicReference<>();

    /**
     * tiles to decode
     */
    private final BlockingQueue<Tile> mTileQueue = new TileQueue<>();
    /**
     * Null until the first submitDecodeTasks() call, and null again after recycle().
     */
    private List<Future<?>> mFutures;

    /**
     * when LruCache or prefetch is enabled, tiles that leave the visible area are kept in mLruCache,
     * otherwise they are recycled
     */
    private boolean mUseLruCache = false;
    /**
     * When set, the LruCache is sized for the whole image and draw() queues extra tiles around the
     * visible region.
     */
    private boolean mUsePrefetch = false;
    /**
     * When set, full-size tiles are decoded into reused bitmaps, and leaving tiles can go back to
     * mInBitmapPool.
     */
    private boolean mUseInBitmap = false;

    /**
     * Tiles at the current sample size. Decode results are put here on the main thread and draw()
     * reads from it.
     */
    private TileMap mVisibleTiles = null;
    /**
     * Tiles of the previous sample size. draw() paints them under missing current tiles and drops
     * them once the current scale is complete.
     */
    private TileMap mOldTiles = null;
    /**
     * Created on the first view-rect change, after mTileSize is known, because its size is counted
     * in tiles.
     */
    private LruCache<Tile, Bitmap> mLruCache = null;

    private final BitmapPool<Bitmap> mInBitmapPool = new BitmapPool<>(10);

    /**
     * Copies of tiles being decoded or waiting for their main-thread post. draw() skips queueing
     * these so that the same tile is not decoded twice.
     */
    private final Set<Tile> mDecodingTiles = Collections.newSetFromMap(new ConcurrentHashMap<Tile, Boolean>());
    //decoders taken by their loop, or by recycle() when the loop never started
    private final Set<RegionDecoder> mClaimedDecoders = Collections.newSetFromMap(new ConcurrentHashMap<RegionDecoder, Boolean>());

    /**
     * Volatile because decode threads read both flags between decodes.
     */
    private volatile boolean mRecycled = false;
    private volatile boolean mDisappearing = false;

    private final PerfStats mPerfStats = new PerfStats();

    /**
     * May be lowered from ARGB_8888 to RGB_565 by updateTileSize() when the heap is short.
     */
    private Bitmap.Config mConfig = null;

    public RegionTileDrawable(@NonNull List<RegionDecoder> decoders,
                              int orientation,
                              @NonNull Bitmap.Config config,
                              @NonNull ExecutorService executor) {
        // The first decoder supplies the size, so an empty list fails on get(0).
        mDecoders = new ArrayList<>(decoders);
        mWidth = mDecoders.get(0).getWidth();
        mHeight = mDecoders.get(0).getHeight();
        mOrientation = orientation;
        mConfig = config;
        mExecutor = executor;

        mDebugPaint.setColor(0x36ffff00);
        mTileBorderPaint.setColor(0x36ff0000);
        mTileFillPaint.setColor(0x360000ff);

        // Example: for 90 degrees and a 1000x4000 image, the rotated bounds are (-4000,0,0,1000),
        // so a shift of (4000,0) puts the rotated image at the origin.
        if (mOrientation != 0) {
            mOrientationMatrix.setRotate(mOrientation);
            RectF rectF = new RectF(0, 0, mWidth, mHeight);
            mOrientationMatrix.mapRect(rectF, rectF);
            mOrientationMatrix.postTranslate(-rectF.left, -rectF.top);
            mRotated = true;
        } else {
            mRotated = false;
        }
    }

    /**
     * Runs only once. The tile edge is 256 times round(min(imageLongEdge/4, viewLongEdge/2)/256),
     * clamped to 1..4. Example: a 1080x8000 image in a 1080x1920 view gives min(2000,960)=960,
     * 960/256=3.75, which rounds to 4, so the tile edge is 1024.
     */
    private void updateTileSize() {
        if (mTileSize != -1) {
            return;
        }

        //long edge of the image, long edge of the view
        float imageLongEdge = Math.max(mWidth, mHeight);
        float viewLongEdge = Math.max(mViewRect.width(), mViewRect.height());
        float imageLongEdgeDivideFactor = 4;
        float viewLongEdgeDivideFactor = 2;
        float imageLongEdgeSide = imageLongEdge / imageLongEdgeDivideFactor;
        float viewLongEdgeSide = viewLongEdge / viewLongEdgeDivideFactor;
        float targetSize = Math.min(imageLongEdgeSide, viewLongEdgeSide);

        float tileScaleValue = targetSize / 256;
        tileScaleValue = Math.round(tileScaleValue);

        int maxTileScaleValue = 4;
        tileScaleValue = Math.max(tileScaleValue, 1);
        tileScaleValue = Math.min(tileScaleValue, maxTileScaleValue);

        if (tileScaleValue <= 0) {
            throw new IllegalArgumentException("tileScaleValue must > 0");
        }

        // On API 11 to 25 the scale drops one step at a time while the ARGB estimate exceeds free
        // heap, but never below 1. If it still exceeds free heap, ARGB_8888 decoding switches to
        // RGB_565. The 2-byte check only logs.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 26) {
            long availableMemory = availableMemory();
            while (availableMemory < estimateMemory((int) tileScaleValue * 256, 4) && tileScaleValue - 1 >= 1) {
                tileScaleValue--;
            }
            if (availableMemory < estimateMemory((int) tileScaleValue * 256, 4)) {
                log("current free memory " + availableMemory / 1024 / 1024 + " mb is < "
                        + estimateMemory((int) tileScaleValue * 256, 4) / 1024 / 1024 + " mb, use RGB_565 to decode");

                if (mConfig == Bitmap.Config.ARGB_8888) {
                    mConfig = Bitmap.Config.RGB_565;
                }

                if (availableMemory < estimateMemory((int) tileScaleValue * 256, 2)) {
                    log("free memory is too small, even use RGB_565, will throw OOM");
                }
            }

            if (tileScaleValue <= 0) {
                throw new IllegalArgumentException("tileScaleValue must > 0");
            }
        }

        // Every later tile grid, cache size and inBitmap check uses this value.
        mTileSize = (int) tileScaleValue * 256;

        log("Tile size " + mTileSize);
    }

    /**
     * estimated bytes of the tiles covering up to twice the view size
     */
    private long estimateMemory(int tileSize, int factor) {
        // Counts tiles over up to twice the view in each direction, plus one extra per axis.
        // Example: view 1080x1920, image 1080x8000, tile 1024: X=ceil(1080/1024)+1=3 and
        // Y=ceil(3840/1024)+1=5, so 3*5*1024*1024*4 bytes, about 60 MB.
        float viewEdgeFactor = 2;
        float viewEdgeSideX = Math.min(getIntrinsicWidth(), mViewRect.width() * viewEdgeFactor);
        float viewEdgeSideY = Math.min(getIntrinsicHeight(), mViewRect.height() * viewEdgeFactor);
        int ceilX = (int) Math.ceil(viewEdgeSideX / tileSize);
        //one more tile to fill visibility area
        ceilX++;
        int ceilY = (int) Math.ceil(viewEdgeSideY / tileSize);
        //one more tile to fill visibility area
        ceilY++;
        return ceilX * ceilY * tileSize * tileSize * factor;
    }

    /**
     * memory could be allocated
     */
    private static long availableMemory() {
        // Maximum heap minus the part now in use, which is how much more the heap could still
        // grow.
        Runtime runtime = Runtime.getRuntime();
        long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - allocatedMemory;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
        invalidateSelf();
    }

    /**
     * clears the inBitmap pool when disabled
     */
    public void setUseInBitmap(boolean useInBitmap) {
        // A repeated value returns early. Turning the feature off empties the pool right away.
        if (mUseInBitmap == useInBitmap) {
            return;
        }
        mUseInBitmap = useInBitmap;
        if (!mUseInBitmap) {
            clearInBitmapPool();
        }
    }

    /**
     * resizes the LruCache
     */
    public void setUseLruCache(boolean useLruCache) {
        // Only resizes an existing cache. Before the first view-rect change there is no cache and
        // mTileSize is not yet known.
        if (mUseLruCache == useLruCache) {
            return;
        }
        mUseLruCache = useLruCache;
        if (mLruCache != null) {
            mLruCache.resize(computeLruCacheSize());
        }
    }

    /**
     * resizes the LruCache
     */
    public void setUsePrefetch(boolean usePrefetch) {
        if (mUsePrefetch == usePrefetch) {
            return;
        }
        mUsePrefetch = usePrefetch;
        if (mLruCache != null) {
            mLruCache.resize(computeLruCacheSize());
        }
    }

    /**
     * save current View Info and Tile state
     */
    public void setViewTransform(@NonNull Matrix currentMatrix,
                                 @NonNull Matrix baseMatrix,
                                 @NonNull RectF viewRect,
                                 @Nullable RectF drawRect) {
        // Orientation first, then current, then base maps image pixels to the view. Its inverse
        // carries the view rect back into decoder coordinates.
        mMatrix.set(mOrientationMatrix);
        mMatrix.postConcat(currentMatrix);
        mMatrix.postConcat(baseMatrix);
        mMatrix.invert(mInverseMatrix);
        // Only the part of the view that overlaps drawRect counts. With no overlap the rect is
        // empty, which later yields an empty region and no tiles.
        if (drawRect != null) {
            RectF rectF = new RectF(viewRect);
            if (rectF.intersect(drawRect)) {
                mInverseMatrix.mapRect(mVisibleRect, rectF);
            } else {
                //zero area
                mVisibleRect.set(0, 0, 0, 0);
            }
        } else {
            mInverseMatrix.mapRect(mVisibleRect, viewRect);
        }

        // The scale comes from current and base only, with mMatrix reused for this.
        mMatrix.set(currentMatrix);
        mMatrix.postConcat(baseMatrix);
        float scale = MatrixUtils.getScale(mMatrix);

        // halfFactor is 0.5, and sampleSize doubles while 0.5/sampleSize is still at least the
        // scale. Example: scale 0.2 goes 1 to 2 to 4 (0.125 < 0.2), giving 4. Scale 0.3 gives 2.
        // Scale 0.6 or more stays 1.
        int sampleSize = 1;
        float factor = 1;
        if (factor > scale) {
            float halfFactor = factor / 2;
            while (halfFactor / sampleSize >= scale) {
                sampleSize *= 2;
            }
        }

        // mViewRect is updated before updateTileSize() because the memory estimate reads it. The
        // cache is sized after the tile size because computeLruCacheSize() divides by it.
        if (!mViewRect.equals(viewRect)) {
            mViewRect.set(viewRect);
            //updateTileSize after use mViewRect to calculate
            //to choose Bitmap.Config
            updateTileSize();
            if (mLruCache == null) {
                mLruCache = new TileLruCache(computeLruCacheSize());
            } else {
                mLruCache.resize(computeLruCacheSize());
            }
        }

        //sample size in power of 2
        int tileEdgeSize = mTileSize * sampleSize;

        // Clamps the visible rect to the image, then snaps it outward to the tile grid. Example:
        // edge 1024 and visible x 300..2500 give a region from 0 to 3072.
        float worldLeft = Math.min(Math.max(0, mVisibleRect.left), mWidth);
        float worldTop = Math.min(Math.max(0, mVisibleRect.top), mHeight);
        float worldRight = Math.max(Math.min(mWidth, mVisibleRect.right), 0);
        float worldBottom = Math.max(Math.min(mHeight, mVisibleRect.bottom), 0);

        double floorLeft = Math.floor(worldLeft / tileEdgeSize);
        double floorTop = Math.floor(worldTop / tileEdgeSize);
        double ceilRight = Math.ceil(worldRight / tileEdgeSize);
        double ceilBottom = Math.ceil(worldBottom / tileEdgeSize);

        int tileLeft = (int) (tileEdgeSize * floorLeft);
        int tileTop = (int) (tileEdgeSize * floorTop);
        int tileRight = (int) (tileEdgeSize * ceilRight);
        int tileBottom = (int) (tileEdgeSize * ceilBottom);

        TileRegion currentRegion = mCurrentRegion.get();

        // A new region is published only when it changes. A sample-size change frees the older
        // fallback map, moves the current map into mOldTiles, and starts an empty map for the new
        // scale.
        if (currentRegion == null
                || currentRegion.left != tileLeft
                || currentRegion.top != tileTop
                || currentRegion.right != tileRight
                || currentRegion.bottom != tileBottom
                || currentRegion.sampleSize != sampleSize) {
            if (currentRegion == null || currentRegion.sampleSize != sampleSize) {
                clearOldTiles();
                mOldTiles = mVisibleTiles;
                mVisibleTiles = new TileMap(sampleSize);
            }
            mCurrentRegion.set(new TileRegion(tileLeft, tileTop, tileRight, tileBottom, sampleSize));
        }

        // Does nothing after the first call, so the loops start once the first region is
        // published.
        submitDecodeTasks();
    }

    /**
     * Holds off-screen tiles of the current scale. The size is counted in entries, since sizeOf is
     * not overridden.
     */
    class TileLruCache extends LruCache<Tile, Bitmap> {

        private TileLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Tile key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // An explicit remove() hands the bitmap back to the caller (decodeTile or draw), so
            // only a replaced value is recycled here.
            if (!evicted) {
                //A new entry for the key was put to the cache, or an entry was removed explicitly.
                //The value's resources are not freed by LruCache
                if (oldValue != null && newValue != null) {
                    oldValue.recycle();
                }
            } else {
                //evicted by LruCache
                recycleTile(key, oldValue);
            }
        }
    }

    /**
     * try to reuse tile bitmap through the inBitmap pool, otherwise recycle it
     */
    private void recycleTile(Tile tile, Bitmap bitmap) {
        // Only mutable bitmaps exactly mTileSize square can be decode targets again. Everything
        // else, and anything the pool refuses, is recycled.
        if (mUseInBitmap && bitmap.isMutable()
                && bitmap.getWidth() == mTileSize && bitmap.getHeight() == mTileSize) {
            log("inBitmap try to recycle invisible Bitmap to pool " + bitmap.toString() + " tile " + tile.toString());
            if (mInBitmapPool.release(bitmap)) {
                log("inBitmap recycle invisible Bitmap to pool success " + bitmap.toString() + " tile " + tile.toString());
            } else {
                log("inBitmap recycle invisible Bitmap to pool fail, call Bitmap recycle");
                bitmap.recycle();
            }
        } else {
            bitmap.recycle();
        }
        // The tile key is released in every case, so callers must not use it afterwards.
        Tile.release(tile);
    }

    /**
     * number of tiles kept by the LruCache
     */
    private int computeLruCacheSize() {
        // Prefetch keeps tiles for the whole image, plain LRU keeps tiles for about twice the
        // view, and otherwise one entry is kept. Example: image 1080x8000, view 1080x1920, tile
        // 1024: prefetch gives (1+1)*(8+1)=18, plain LRU gives (1+1)*(4+1)=10.
        if (mUseLruCache || mUsePrefetch) {
            if (mUsePrefetch) {
                float fillTileNumberX = getIntrinsicWidth();
                fillTileNumberX = Math.round(fillTileNumberX / mTileSize);
                //one more tile to fill visibility area
                fillTileNumberX = fillTileNumberX + 1;

                float fillTileNumberY = getIntrinsicHeight();
                fillTileNumberY = Math.round(fillTileNumberY / mTileSize);
                //one more tile to fill visibility area
                fillTileNumberY = fillTileNumberY + 1;

                return (int) (fillTileNumberX * fillTileNumberY);
            }
            //two times of view edge size
            float viewEdgeFactor = 2;
            float viewEdgeSideX = Math.min(getIntrinsicWidth(), mViewRect.width() * viewEdgeFactor);
            viewEdgeSideX = Math.round(viewEdgeSideX / mTileSize);
            //one more tile to fill visibility area
            viewEdgeSideX = viewEdgeSideX + 1;

            float viewEdgeSideY = Math.min(getIntrinsicHeight(), mViewRect.height() * viewEdgeFactor);
            viewEdgeSideY = Math.round(viewEdgeSideY / mTileSize);
            //one more tile to fill visibility area
            viewEdgeSideY = viewEdgeSideY + 1;
            return (int) (viewEdgeSideX * viewEdgeSideY);
        } else {
            //LruCache needs a size of at least 1
            return 1;
        }
    }

    private static boolean isTileVisible(TileRegion region, Tile tile) {
        // Needs a strict overlap and the same sample size. A tile that only touches the region
        // edge is not visible.
        return tile.sampleSize == region.sampleSize
                && tile.right > region.left
                && tile.bottom > region.top
                && tile.left < region.right
                && tile.top < region.bottom;
    }

    /**
     * starts one decode loop per region decoder
     */
    private void submitDecodeTasks() {
        // Each loop runs until its thread is interrupted, so submitting them again would start a
        // second loop on each decoder.
        if (mFutures != null) {
            //already submit
            return;
        }
        log("submit decode task");

        mFutures = new ArrayList<>();
        for (RegionDecoder regionDecoder : mDecoders) {
            mFutures.add(mExecutor.submit(new TileDecoder(regionDecoder)));
        }
    }

    class TileDecoder implements Runnable {

        /**
         * Each loop owns its decoder, rect and options, so none of them is shared between threads.
         */
        final RegionDecoder decoder;
        final Rect rect = new Rect();
        //re-use
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        private TileDecoder(RegionDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public void run() {
            // If recycle() claimed the decoder first, it has already recycled it, so the loop must
            // not start.
            if (!mClaimedDecoders.add(decoder)) {
                //recycle() came first and recycled the decoder
                return;
            }
            try {
                decodeLoop();
            } catch (final Throwable t) {
                // Rethrows on the main thread, so a decode failure crashes there instead of
                // silently ending the loop.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(t);
                    }
                });
            }
            // Decoders are recycled by their own loop after it ends, so a decode in progress never
            // runs on a recycled decoder; a loop cancelled before it started leaves it to recycle().
            if (mRecycled) {
                decoder.recycle();
            }
        }

        private void decodeLoop() {
            // An invalidation is posted after four tiles reach the main thread, or as soon as the
            // queue is empty.
            int tilesUntilInvalidate = 4;
            while (!Thread.currentThread().isInterrupted()) {
                Tile tile;
                try {
                    // Blocks until a tile arrives. An interrupt restores the flag so the while
                    // condition ends the loop.
                    tile = mTileQueue.take();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    Thread.currentThread().interrupt();
                    continue;
                }

                if (mDisappearing) {
                    log("TouchBaseImageView is in disappear animation, skip decode");
                    continue;
                }

                // Never null here, because setViewTransform publishes a region before it submits
                // the loops.
                final TileRegion currentRegion = mCurrentRegion.get();
                // Prefetch tiles may lie outside the region and only need a matching scale. Normal
                // tiles must still be visible.
                if (tile.prefetch && tile.sampleSize != currentRegion.sampleSize) {
                    //prefetch tile of an outdated scale, drop it
                    Tile.release(tile);
                    continue;
                }

                if (!tile.prefetch && !isTileVisible(currentRegion, tile)) {
                    log("before decode, tile is not in visible area or scale changed, skip");
                    Tile.release(tile);
                    continue;
                }

                //mark as decoding so draw() does not queue it again
                mDecodingTiles.add(Tile.copyOf(tile));
                Bitmap bitmap = decodeTile(decoder, tile, rect, decodeOptions);

                // After recycle() the result is discarded; bitmap is set to null so the tile is
                // released below like a failed decode.
                if (mRecycled && bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                //unmarked either way; with no bitmap, draw() queues the tile again
                mDecodingTiles.remove(tile);
                if (bitmap != null) {
                    // The region is read again because the view may have moved or rescaled during
                    // the decode.
                    TileRegion newRegion = mCurrentRegion.get();
                    if (!isTileVisible(newRegion, tile)) {
                        //tile no longer visible or scale changed
                        log("after decode, tile is not in visible area or scale changed, recycle");
                        storeFromPrevious(tile, bitmap);
                    } else {
                        // Marked again until the main thread stores the bitmap, which stops
                        // duplicate queueing in the meantime.
                        mDecodingTiles.add(Tile.copyOf(tile));
                        final Bitmap finalBitmap = bitmap;
                        mUiHandler.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                mDecodingTiles.remove(tile);
                                if (mRecycled) {
                                    Tile.release(tile);
                                    finalBitmap.recycle();
                                } else {
                                    // Stored only if the map still holds this scale and the slot
                                    // is empty. Otherwise the bitmap goes back to the pool or is
                                    // recycled.
                                    if (mVisibleTiles != null
                                            && mVisibleTiles.sampleSize == tile.sampleSize
                                            && mVisibleTiles.tiles.get(tile) == null) {
                                        mVisibleTiles.tiles.put(tile, finalBitmap);
                                    } else {
                                        //scale changed or tile already present
                                        recycleTile(tile, finalBitmap);
                                    }
                                }
                            }
                        });
                        log("put Tile to tileMap" + tile.toString());
                        tilesUntilInvalidate--;
                    }
                } else {
                    Tile.release(tile);
                }
                // A failed decode skips the countdown, but it still triggers an invalidation once
                // the queue is empty.
                if (tilesUntilInvalidate > 0 && !mTileQueue.isEmpty()) {
                    continue;
                }
                mHandler.post(mInvalidateTask);
                tilesUntilInvalidate = 4;
            }
        }
    }

    private Runnable mInvalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            log("invalidateSelf");
        }
    };

    /**
     * set inSampleSize and config while decode
     */
    private Bitmap decodeTile(RegionDecoder decoder,
                              Tile tile,
                              Rect rect,
                              BitmapFactory.Options options) {
        log("decode Tile " + tile.toString());

        // remove() hands the cached bitmap over, and entryRemoved leaves it alone because no new
        // value replaces it.
        if (mLruCache != null) {
            Bitmap bitmap = mLruCache.remove(tile);
            if (bitmap != null) {
                log("find tile from lrucache, return");
                return bitmap;
            }
        }

        // Tiles at the right or bottom edge can extend past the image, so the rect is clipped and
        // those tiles decode smaller.
        int right = Math.min(mWidth, tile.right);
        int bottom = Math.min(mHeight, tile.bottom);
        rect.set(tile.left, tile.top, right, bottom);

        options.inSampleSize = tile.sampleSize;
        options.inPreferredConfig = mConfig;
        // Both fields are reset on every call because the same options object is reused for each
        // tile in this loop.
        options.inMutable = false;
        options.inBitmap = null;

        //only tiles of exactly mTileSize use inBitmap
        boolean useInBitmapForTile = false;
        // The inBitmap path is taken only when the source rect is exactly mTileSize on each side,
        // matching the pool's bitmaps.
        if (mUseInBitmap &&
                rect.width() == mTileSize && rect.height() == mTileSize) {
            options.inBitmap = acquireInBitmap(tile, options);
            if (options.inBitmap != null) {
                options.inMutable = true;
            }
            useInBitmapForTile = true;
        }
        Bitmap bitmap = null;
        try {
            // An OutOfMemoryError leaves bitmap null after the caches are freed.
            bitmap = decoder.decodeRegion(rect, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            releaseCacheOnOom();
        }

        if (bitmap != null) {
            log("decode Tile success " + bitmap.toString() + " tile " + tile.toString());
            // A result that is a different object means the candidate was not used, so it is
            // recycled here.
            if (useInBitmapForTile && options.inBitmap != null && bitmap != options.inBitmap) {
                //inBitmap was not reused, recycle it
                options.inBitmap.recycle();
                options.inBitmap = null;
            }
        } else {
            log("decode Tile failed  tile " + tile.toString());
            // Retries once with inBitmap cleared when the inBitmap path was tried.
            if (useInBitmapForTile) {
                //retry without inBitmap
                log("decode Tile failed, retry without inBitmap  tile " + tile.toString());

                if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                    options.inBitmap = null;
                }

                try {
                    bitmap = decoder.decodeRegion(rect, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    releaseCacheOnOom();
                }
                if (bitmap != null) {
                    log("decode Tile failed, retry without inBitmap success " + bitmap.toString() + " tile " + tile.toString());
                } else {
                    log("decode Tile failed, retry without inBitmap failed  tile " + tile.toString());
                }
            }
        }
        return bitmap;
    }

    private void releaseCacheOnOom() {
        // The pool is drained at once on the calling thread. Old tiles and the LruCache are
        // cleared by a post to the main thread, where draw() uses them.
        clearInBitmapPool();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log("releaseCacheBecauseOfOOM");
                clearOldTiles();
                clearLruCache();
                clearInBitmapPool();
            }
        });
    }

    private TextPaint mDebugTextPaint = new TextPaint();
    private Rect mDebugTextBounds = new Rect();

    /**
     * Centers the index text in the tile's area in image pixels, with the canvas already rotated.
     */
    private void drawTileIndex(Canvas c, Tile tile, int index) {
        if (!mDebug) {
            return;
        }
        int left = tile.left;
        int top = tile.top;
        int sampleSize = tile.sampleSize;
        mDebugTextPaint.setColor(Color.RED);
        //170px in world coordinates
        mDebugTextPaint.setTextSize(170);
        String str = String.valueOf(index);
        mDebugTextPaint.getTextBounds(str, 0, str.length(), mDebugTextBounds);
        c.drawText(str,
                left + ((mTileSize * sampleSize) / 2) - mDebugTextBounds.centerX(),
                top + ((mTileSize * sampleSize) / 2) - mDebugTextBounds.centerY(),
                mDebugTextPaint);
    }

    /**
     * Walks the grid inside the bounds, row by row, and stops at maxFetchTiles. Cached tiles are
     * skipped and do not use up the budget. It returns how many tiles were queued.
     */
    private int prefetchTiles(int left, int top, int right, int bottom, int sampleSize, int maxFetchTiles) {
        if (maxFetchTiles <= 0) {
            return 0;
        }
        if (left >= right) {
            return 0;
        }
        if (top >= bottom) {
            return 0;
        }
        int tileEdgeSize = mTileSize * sampleSize;
        int submitCount = 0;
        for (int i = top; i < bottom; i += tileEdgeSize) {
            for (int j = left; j < right; j += tileEdgeSize) {
                if (submitCount >= maxFetchTiles) {
                    return submitCount;
                }
                int tileLeft = j;
                int tileTop = i;
                int tileRight = j + tileEdgeSize;
                int tileBottom = i + tileEdgeSize;
                if (tileLeft >= tileRight || tileTop >= tileBottom) {
                    continue;
                }
                // Marked as prefetch, so the decode loop drops it only on a scale change and not
                // for being off-screen.
                Tile tile = Tile.obtain(tileLeft, tileTop, tileRight, tileBottom, sampleSize, true);
                if (mLruCache.get(tile) != null) {
                    //already cached
                    Tile.release(tile);
                    continue;
                }
                mTileQueue.add(tile);
                log("add Tile to queue for fill invisible area prefetch, current size " + mTileQueue.size());
                submitCount++;
            }
        }
        return submitCount;
    }

    /**
     * Records, for each sample size, when the first frame at that scale drew and when it first
     * drew fully. Each pair is logged once.
     */
    class PerfStats {

        private ArrayMap<Integer, ScaleStat> mScaleStats = new ArrayMap<>();

        class ScaleStat {

            final long startTime;
            long endTime;

            private ScaleStat(long startTime) {
                this.startTime = startTime;
            }

            boolean logged = false;
        }

        private void recordStart(int scale, long startTime) {
            ScaleStat scaleStat = mScaleStats.get(scale);
            if (scaleStat == null) {
                scaleStat = new ScaleStat(startTime);
                mScaleStats.put(scale, scaleStat);
            }
        }

        private void recordEnd(int scale, long endTime) {
            ScaleStat scaleStat = mScaleStats.get(scale);
            if (scaleStat != null
                    && scaleStat.endTime == 0) {
                scaleStat.endTime = endTime;
            }
        }

        private void logScaleStats() {
            for (Integer scale : mScaleStats.keySet()) {
                ScaleStat scaleStat = mScaleStats.get(scale);
                if (scaleStat.endTime != 0 && !scaleStat.logged) {
                    long fillTime = scaleStat.endTime - scaleStat.startTime;
                    log("performance scale " + scale + " fill cost " + fillTime);
                    scaleStat.logged = true;
                }
            }
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        log("draw");
        // Tiles use unrotated image coordinates, so the canvas is rotated once here and restored
        // at the end.
        if (mRotated) {
            canvas.save();
            canvas.concat(mOrientationMatrix);
        }
        if (mDebug) {
            canvas.drawRect(0, 0, mWidth, mHeight, mDebugPaint);
        }
        // Throws if setViewTransform has not been called yet, because no region exists.
        TileRegion tileRegion = mCurrentRegion.get();
        int sampleSize = tileRegion.sampleSize;
        int viewLeft = tileRegion.left;
        int viewTop = tileRegion.top;
        int viewRight = tileRegion.right;
        int viewBottom = tileRegion.bottom;

        if (mDebug) {
            mPerfStats.recordStart(sampleSize, System.currentTimeMillis());
        }
        // Runs first, so both tile maps only hold tiles that overlap the region at this point.
        releaseStaleTiles(viewLeft, viewTop, viewRight, viewBottom, sampleSize);

        int fillByPreviousCount = 0;
        // Starts at 4 and decreases for each missing tile while it is still non-negative, so at
        // most five missing tiles per frame are considered for queueing. It stays 4 only when
        // every tile in the region is present.
        int fillTaskCount = 4;
        Map<Tile, Bitmap> visibleTiles = mVisibleTiles.tiles;
        // draw current scale tiles; a missing tile is covered by old scale tiles
        // and queued for decoding
        Tile[] tileList = createTiles(viewLeft, viewTop, viewRight, viewBottom, sampleSize);
        int tileIndex = 0;
        for (Tile currentTile : tileList) {
            int tileLeft = currentTile.left;
            int tileTop = currentTile.top;
            int tileRight = currentTile.right;
            int tileBottom = currentTile.bottom;

            Bitmap bitmap = visibleTiles.get(currentTile);
            if (bitmap == null) {
                // A cached hit moves into the visible map under a copy, because currentTile is
                // released at the end of the loop.
                bitmap = mLruCache.remove(currentTile);
                if (bitmap != null) {
                    visibleTiles.put(Tile.copyOf(currentTile), bitmap);
                    log("reuse LruCache bitmap, put to TileMap");
                }
            }

            if (bitmap != null) {
                // The bitmap is drawn scaled by sampleSize. Example: a 512px bitmap at sample 2
                // covers 1024 image pixels from the tile origin.
                mTileMatrix.reset();
                mTileMatrix.postTranslate(currentTile.left, currentTile.top);
                mTileMatrix.preScale(currentTile.sampleSize, currentTile.sampleSize);
                canvas.drawBitmap(bitmap, mTileMatrix, mPaint);
            } else {
                fillByPreviousCount += drawOldTiles(canvas, tileLeft, tileTop, tileRight, tileBottom, sampleSize);
                //after draw old Tile, fill Task if can
                if (fillTaskCount >= 0) {
                    if (mDisappearing) {
                        //in disappear animation, skip fill
                        log("TouchBaseImageView is in disappear animation, skip add Tile to queue");
                    } else if (!mDecodingTiles.contains(currentTile)) {
                        Tile putToQueue = Tile.obtain(tileLeft, tileTop, tileRight, tileBottom, sampleSize, false);
                        mTileQueue.add(putToQueue);
                        log("add Tile to queue for fill visible area, current size " + mTileQueue.size());
                    }
                    fillTaskCount--;
                }
                if (mDebug) {
                    int width = tileRight - tileLeft;
                    int height = tileBottom - tileTop;
                    mTileMatrix.reset();
                    mTileMatrix.postTranslate(tileLeft, tileTop);
                    mTileMatrix.preScale(sampleSize, sampleSize);
                    mTmpRect.set(0, 0, width, height);
                    canvas.save();
                    canvas.concat(mTileMatrix);
                    canvas.drawRect(mTmpRect, mTileBorderPaint);
                    canvas.restore();
                }
            }
            if (mDebug) {
                drawTileIndex(canvas, currentTile, tileIndex);
            }
            tileIndex++;
            Tile.release(currentTile);
        }
        log("reuse " + fillByPreviousCount + " previous tiles to fill visible area");

        // Every tile at the current scale was drawn, so the fallback tiles can be freed.
        if (fillTaskCount == 4) {
            //no tile was queued in this frame, old scale tiles are not needed anymore
            clearOldTiles();
        }

        // Prefetch runs only on complete frames, so it never competes with visible tiles in the
        // queue.
        if (fillTaskCount == 4 && mUsePrefetch) {
            prefetchAround(viewLeft, viewTop, viewRight, viewBottom, sampleSize);
        }

        if (mRotated) {
            canvas.restore();
        }

        if (fillTaskCount == 4 && mDebug) {
            mPerfStats.recordEnd(sampleSize, System.currentTimeMillis());
            mPerfStats.logScaleStats();
        }

        logStats();
    }

    private Tile[] createTiles(int viewLeft, int viewTop,
                               int viewRight, int viewBottom,
                               int sampleSize) {
        // The region is grid-aligned, so the ceil is exact. Example: 0..3072 with edge 1024 gives
        // 3 columns, and an empty region gives no tiles.
        int tileEdgeSize = mTileSize * sampleSize;
        int tileCountX = (int) Math.ceil((float) (viewRight - viewLeft) / tileEdgeSize);
        int tileCountY = (int) Math.ceil((float) (viewBottom - viewTop) / tileEdgeSize);

        Tile[] tileList = new Tile[tileCountX * tileCountY];
        int index = 0;
        for (int y = viewTop; y < viewBottom; y += tileEdgeSize) {
            for (int x = viewLeft; x < viewRight; x += tileEdgeSize) {
                Tile newTile = Tile.obtain(x, y, x + tileEdgeSize, y + tileEdgeSize, sampleSize, false);
                tileList[index] = newTile;
                index++;
            }
        }
        return tileList;
    }

    /**
     * Paints previous-scale tiles inside one missing tile and returns how many were found.
     */
    private int drawOldTiles(Canvas canvas, int tileLeft, int tileTop, int tileRight, int tileBottom, int sampleSize) {
        if (mOldTiles == null) {
            return 0;
        }
        //old tiles use the grid of their own sample size
        int previousSampleSize = mOldTiles.sampleSize;
        int previousTileEdgeSize = mTileSize * previousSampleSize;
        // Rounds down to the old grid. Example: new tile x 1536..2048 with an old edge of 1024
        // starts at 1024, so the old tile 1024..2048 is drawn, clipped to 1536..2048.
        int alignOldLeft = tileLeft / previousTileEdgeSize * previousTileEdgeSize;
        int alignOldTop = tileTop / previousTileEdgeSize * previousTileEdgeSize;
        canvas.save();
        //only draw inside the missing tile
        canvas.clipRect(tileLeft, tileTop, tileRight, tileBottom);
        int fillByPreviousCount = 0;
        for (int y = alignOldTop; y < tileBottom; y += previousTileEdgeSize) {
            for (int x = alignOldLeft; x < tileRight; x += previousTileEdgeSize) {
                Tile oldSampleTile = Tile.obtain(x, y,
                        x + previousTileEdgeSize,
                        y + previousTileEdgeSize,
                        previousSampleSize, false);
                Bitmap oldBitmap = mOldTiles.tiles.get(oldSampleTile);
                if (oldBitmap != null) {
                    fillByPreviousCount++;
                    mTileMatrix.reset();
                    mTileMatrix.postTranslate(oldSampleTile.left, oldSampleTile.top);
                    mTileMatrix.preScale(oldSampleTile.sampleSize, oldSampleTile.sampleSize);
                    canvas.drawBitmap(oldBitmap, mTileMatrix, mPaint);
                }
                Tile.release(oldSampleTile);
            }
        }
        canvas.restore();
        return fillByPreviousCount;
    }

    private void releaseStaleTiles(int viewLeft, int viewTop, int viewRight, int viewBottom, int sampleSize) {
        // current scale tiles outside the visible region are stored or recycled,
        // old scale tiles outside the visible region are recycled

        if (mVisibleTiles != null && mVisibleTiles.tiles.size() > 0) {
            Iterator<Map.Entry<Tile, Bitmap>> iterator = mVisibleTiles.tiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Tile, Bitmap> entry = iterator.next();
                Tile tile = entry.getKey();
                Bitmap bitmap = entry.getValue();
                if (!((tile.right) > viewLeft && (tile.bottom) > viewTop
                        && (tile.left) < viewRight && (tile.top) < viewBottom
                        && tile.sampleSize == sampleSize)) {
                    storeTile(tile, bitmap);
                    iterator.remove();
                }
            }
        }

        if (mOldTiles != null && mOldTiles.tiles.size() > 0) {
            Iterator<Map.Entry<Tile, Bitmap>> iterator = mOldTiles.tiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Tile, Bitmap> entry = iterator.next();
                Tile tile = entry.getKey();
                Bitmap bitmap = entry.getValue();
                if (!((tile.right) > viewLeft && (tile.bottom) > viewTop
                        && (tile.left) < viewRight && (tile.top) < viewBottom)) {
                    releaseOldTile(tile, bitmap);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Above, left, right and below are filled in that order, and all four share a budget of four
     * tiles. Tiles past the image edge are clipped later in decodeTile.
     */
    private void prefetchAround(int viewLeft, int viewTop, int viewRight, int viewBottom, int sampleSize) {
        //at most this many tiles are queued, filling above, left, right and below the visible region in turn
        int maxTileCount = 4;
        int submitCount = prefetchTiles(0, 0, mWidth, viewTop, sampleSize, maxTileCount);
        submitCount += prefetchTiles(0, viewTop, viewLeft, mHeight, sampleSize, maxTileCount - submitCount);
        submitCount += prefetchTiles(viewRight, viewTop, mWidth, mHeight, sampleSize, maxTileCount - submitCount);
        prefetchTiles(viewLeft, viewBottom, viewRight, mHeight, sampleSize, maxTileCount - submitCount);
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Tiles may be partly transparent and may not cover the whole image yet.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        // Any orientation other than 0 or 180 swaps width and height.
        return mOrientation == 0 || mOrientation == 180 ? mWidth : mHeight;
    }

    @Override
    public int getIntrinsicHeight() {
        return mOrientation == 0 || mOrientation == 180 ? mHeight : mWidth;
    }

    public void recycle() {
        // Set first so that decode loops discard their results and main-thread posts recycle
        // instead of storing.
        mRecycled = true;

        if (mFutures != null) {
            for (Future<?> future : mFutures) {
                // cancel(true) interrupts the running loops, which end and then recycle their own
                // decoders.
                future.cancel(true);
            }
            mFutures = null;
            //a cancelled loop that never started does not run, so its decoder is recycled here
            for (RegionDecoder decoder : mDecoders) {
                if (mClaimedDecoders.add(decoder)) {
                    decoder.recycle();
                }
            }
        }

        if (mVisibleTiles != null) {
            // These bitmaps are recycled directly, not offered to the pool.
            for (int i = 0; i < mVisibleTiles.tiles.size(); i++) {
                Tile tile = mVisibleTiles.tiles.keyAt(i);
                Bitmap bitmap = mVisibleTiles.tiles.valueAt(i);
                Tile.release(tile);
                bitmap.recycle();
            }
            mVisibleTiles = null;
        }

        clearOldTiles();

        clearLruCache();

        // Runs last because clearing old tiles and evicting the cache can put bitmaps back into
        // the pool.
        clearInBitmapPool();
    }

    /**
     * evictAll() reports each entry as evicted, so each one goes through recycleTile().
     */
    private void clearLruCache() {
        log("clearInvisibleSameScaleTileCache");
        if (mLruCache != null) {
            //play safe, may release large resource
            //evictAll will callback to recycle
            mLruCache.evictAll();
        }
    }

    /**
     * Goes through recycleTile(), which may put tiles back into the pool.
     */
    private void clearOldTiles() {
        log("clearVisibleDifferentScaleTileMap");
        if (mOldTiles != null) {
            for (int i = 0; i < mOldTiles.tiles.size(); i++) {
                Tile tile = mOldTiles.tiles.keyAt(i);
                Bitmap bitmap = mOldTiles.tiles.valueAt(i);
                recycleTile(tile, bitmap);
            }
            mOldTiles = null;
        }
    }

    /**
     * Keeps acquiring until the pool returns null, then recycles each bitmap it took out.
     */
    private void clearInBitmapPool() {
        log("clearInBitmapReusePool");
        while (true) {
            Bitmap bitmap = mInBitmapPool.acquire();
            if (bitmap == null) {
                break;
            }
            bitmap.recycle();
        }
    }

    /**
     * takes a bitmap from the pool or creates a new tile-sized one
     */
    private Bitmap acquireInBitmap(Tile tile, BitmapFactory.Options options) {
        // A pooled bitmap is cleared to 0 first, so leftover pixels from its last tile do not
        // carry over.
        Bitmap inBitmap = mInBitmapPool.acquire();
        if (inBitmap != null) {
            log("inBitmap acquire " + inBitmap.toString() + " tile " + tile.toString());
            inBitmap.eraseColor(0);
        } else {
            try {
                // Created in the decode config. On OOM the caches are freed and null is returned,
                // so the decode goes ahead without inBitmap.
                inBitmap = Bitmap.createBitmap(mTileSize, mTileSize, options.inPreferredConfig);
                if (inBitmap != null) {
                    log("inBitmap create new Bitmap " + inBitmap.toString() + " tile " + tile.toString());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                releaseCacheOnOom();
            }
        }
        return inBitmap;
    }

    /**
     * The cache keeps a copy of the key and the original tile is released. Putting a key that is
     * already present recycles the older bitmap in entryRemoved.
     */
    private void storeTile(Tile tile, Bitmap bitmap) {
        if (mUseLruCache || mUsePrefetch) {
            mLruCache.put(Tile.copyOf(tile), bitmap);
            Tile.release(tile);
        } else {
            recycleTile(tile, bitmap);
        }
    }

    private void releaseOldTile(Tile tile, Bitmap bitmap) {
        recycleTile(tile, bitmap);
    }

    /**
     * keeps a decoded but invisible tile in the LruCache if its scale is current, otherwise recycles it
     */
    private void storeFromPrevious(Tile tile, Bitmap bitmap) {
        // The sample size is checked against the live region, because it may have changed during
        // the decode.
        if (tile.sampleSize != mCurrentRegion.get().sampleSize) {
            //scale changed
            recycleTile(tile, bitmap);
        } else if (mUseLruCache || mUsePrefetch) {
            mLruCache.put(Tile.copyOf(tile), bitmap);
            Tile.release(tile);
        } else {
            recycleTile(tile, bitmap);
        }
    }

    /**
     * stops queueing and decoding tiles
     */
    public void markDisappearing() {
        // The code never resets it. Decode loops skip the queued tiles and draw() stops queueing
        // new ones.
        mDisappearing = true;
    }

    private void logStats() {
        if (!mDebug) {
            return;
        }
        // Assumes 4 bytes per pixel and full-size tiles, so the heap figure is a rough upper
        // estimate.
        int visibleCount = mVisibleTiles.tiles.size();
        int visibleDifferentScaleTileCount = mOldTiles != null ? mOldTiles.tiles.size() : 0;
        int lruCacheCount = mLruCache != null ? mLruCache.size() : 0;
        int inBitmapPoolCount = mInBitmapPool.getCurrentSize();
        int sumCount = visibleCount + visibleDifferentScaleTileCount + lruCacheCount + inBitmapPoolCount;
        int pixelFactor = 4;
        int memoryMbUse = sumCount * mTileSize * mTileSize * pixelFactor / 1024 / 1024;
        log("current tile count visible " + visibleCount
                + " visibleDifferentScaleTileCount " + visibleDifferentScaleTileCount + " lruCache " + lruCacheCount
                + " inBitmap pool " + inBitmapPoolCount
                + " total " + sumCount
                + " heap " + memoryMbUse + " mb");
    }


    private void log(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
