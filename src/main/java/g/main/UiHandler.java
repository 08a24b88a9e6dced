package g.main;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on its looper's thread: at once when already there, otherwise posted.
 */
public class UiHandler extends Handler {

    public UiHandler(Looper looper) {
        super(looper);
    }

    public void runOnUi(Runnable runnable) {
        // On the looper's own thread the runnable runs at once, with no post and no wait.
        if (Looper.myLooper() == getLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
