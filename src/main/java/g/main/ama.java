package g.main;

import com.bytedance.retrofit2.mime.TypedByteArray;

/**
 * A response body: its mime type and its bytes.
 */
public final class ama extends TypedByteArray {

    public ama(String mimeType, byte[] bytes) {
        super(mimeType, bytes);
    }
}
