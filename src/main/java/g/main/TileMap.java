package g.main;

import android.graphics.Bitmap;

import androidx.collection.ArrayMap;

/**
 * The decoded tiles of one sample size.
 */
final class TileMap {

    final int sampleSize;
    /**
     * Keys use Tile equality, which ignores prefetch.
     */
    final ArrayMap<Tile, Bitmap> tiles = new ArrayMap<>();

    TileMap(int sampleSize) {
        this.sampleSize = sampleSize;
    }
}
