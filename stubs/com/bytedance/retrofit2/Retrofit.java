/*
 * Stand-in for the outside HTTP library that the network.api services are declared for; it can't
 * be had here, so this small working replacement takes its place (see README).
 */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;

import g.main.Header;
import g.main.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Makes services from interfaces whose methods carry @GET or @POST; each call of such a method
 * returns a Call that performs the request over HttpURLConnection.
 */
public final class Retrofit {

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> newCall(method, args));
    }

    @SuppressWarnings("unchecked")
    private static Call<ResponseBody> newCall(Method method, Object[] args) {
        String httpMethod = method.isAnnotationPresent(POST.class) ? "POST" : "GET";
        String url = null;
        List<Header> headers = Collections.emptyList();
        TypedByteArray body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Url) {
                    url = (String) args[i];
                } else if (annotation instanceof HeaderList && args[i] != null) {
                    headers = (List<Header>) args[i];
                } else if (annotation instanceof Body) {
                    body = (TypedByteArray) args[i];
                }
            }
        }
        String address = url;
        List<Header> requestHeaders = headers;
        TypedByteArray requestBody = body;
        return () -> execute(httpMethod, address, requestHeaders, requestBody);
    }

    private static ResponseBody execute(String method, String url, List<Header> headers, TypedByteArray body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            for (Header header : headers) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.mimeType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes());
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new ResponseBody(connection.getContentType(), in.readAllBytes());
            }
        } finally {
            connection.disconnect();
        }
    }
}
