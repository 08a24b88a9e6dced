/*
 * Stand-in for the outside HTTP library that the network.api services are declared for; it can't
 * be had here, so this small working replacement takes its place (see README).
 */
package com.bytedance.retrofit2.mime;

/**
 * Bytes and their mime type, as a request or response body.
 */
public class TypedByteArray {

    private final String mimeType;
    private final byte[] bytes;

    public TypedByteArray(String mimeType, byte[] bytes) {
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    public String mimeType() {
        return mimeType;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
