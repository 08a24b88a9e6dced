package g.main;

/**
 * The tile-aligned image region that is visible, and its sample size.
 */
final class TileRegion {

    final int left;
    final int top;
    final int right;
    final int bottom;
    final int sampleSize;

    /**
     * All fields are final, so an instance never changes once it is shared.
     */
    TileRegion(int left, int top, int right, int bottom, int sampleSize) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.sampleSize = sampleSize;
    }
}
