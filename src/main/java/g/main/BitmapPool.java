package g.main;

/**
 * A pool of at most a given number of instances, used from several threads at once.
 */
public class BitmapPool<T> {

    private final Object[] mPool;
    private int mSize;

    public BitmapPool(int maxSize) {
        mPool = new Object[maxSize];
    }

    /**
     * @return an instance from the pool, or null when it is empty
     */
    @SuppressWarnings("unchecked")
    public synchronized T acquire() {
        if (mSize == 0) {
            return null;
        }
        // mSize counts the instances held and is also the next free slot, so the last instance
        // released is the first acquired.
        mSize--;
        T instance = (T) mPool[mSize];
        // The slot is cleared so the pool keeps no reference to an instance it has handed out.
        mPool[mSize] = null;
        return instance;
    }

    /**
     * @return false when the pool is full
     */
    public synchronized boolean release(T instance) {
        if (mSize == mPool.length) {
            return false;
        }
        mPool[mSize] = instance;
        mSize++;
        return true;
    }

    public synchronized int getCurrentSize() {
        return mSize;
    }
}
