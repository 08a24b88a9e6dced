package g.main;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The tiles waiting for a decode loop, taken in the order they were queued.
 */
final class TileQueue<E> extends LinkedBlockingQueue<E> {
}
