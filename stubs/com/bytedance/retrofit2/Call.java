/*
 * Stand-in for the outside HTTP library that the network.api services are declared for; it can't
 * be had here, so this small working replacement takes its place (see README).
 */
package com.bytedance.retrofit2;

import java.io.IOException;

/**
 * One request of a service method, made when it is executed.
 */
public interface Call<T> {

    /**
     * performs the request synchronously
     *
     * @throws IOException when the connection fails or the server answers with an error status
     */
    T execute() throws IOException;
}
