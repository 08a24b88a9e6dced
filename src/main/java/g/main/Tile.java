package g.main;

/**
 * A tile of the image at one sample size, taken from and given back to a pool shared by the
 * decode threads and the main thread.
 */
final class Tile {

    /**
     * At most 64 released tiles are kept; a release beyond that is dropped and left to the garbage
     * collector.
     */
    private static final BitmapPool<Tile> sPool = new BitmapPool<>(64);

    int left;
    int top;
    int right;
    int bottom;
    int sampleSize;
    boolean prefetch;

    private Tile() {
    }

    /**
     * Every field of a pooled tile is overwritten, so nothing from its last use carries over.
     */
    static Tile obtain(int left, int top, int right, int bottom, int sampleSize, boolean prefetch) {
        Tile tile = sPool.acquire();
        if (tile == null) {
            tile = new Tile();
        }
        tile.left = left;
        tile.top = top;
        tile.right = right;
        tile.bottom = bottom;
        tile.sampleSize = sampleSize;
        tile.prefetch = prefetch;
        return tile;
    }

    /**
     * The caller must not touch the tile afterwards, because a later obtain may hand it out again.
     */
    static void release(Tile tile) {
        sPool.release(tile);
    }

    static Tile copyOf(Tile tile) {
        return obtain(tile.left, tile.top, tile.right, tile.bottom, tile.sampleSize, tile.prefetch);
    }

    /**
     * prefetch is left out, so a prefetched tile is found again by the visible lookup
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile tile = (Tile) o;
        return left == tile.left && top == tile.top && right == tile.right && bottom == tile.bottom
                && sampleSize == tile.sampleSize;
    }

    @Override
    public int hashCode() {
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return 31 * result + sampleSize;
    }

    @Override
    public String toString() {
        return "Tile{" + left + "," + top + "," + right + "," + bottom
                + " sampleSize=" + sampleSize + " prefetch=" + prefetch + "}";
    }
}
