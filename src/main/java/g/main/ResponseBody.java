package g.main;

import com.bytedance.retrofit2.mime.TypedByteArray;

/**
 * A response body: its mime type and its bytes.
 */
public final class ResponseBody extends TypedByteArray {

    /**
     * Adds no state; mimeType() and getBytes() come from TypedByteArray.
     */
    public ResponseBody(String mimeType, byte[] bytes) {
        super(mimeType, bytes);
    }
}
