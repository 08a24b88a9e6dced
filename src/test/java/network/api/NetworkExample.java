/*
 * Starts a loopback echo server, builds two service proxies from one Retrofit, and calls four
 * service methods against it with the same header list and text body. Each execute blocks for the
 * HTTP round trip, and the echoed reply is printed with its mime type. The try-with-resources
 * stops the server after the four calls, or as soon as one of them throws.
 */
package network.api;

import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.mime.TypedByteArray;

import echo.EchoServer;
import g.main.Header;
import g.main.ResponseBody;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Does the caller's part against the echo server; the test command leaves it out. Run it with
 * mvn -q test -Dtest=NetworkExample
 */
public class NetworkExample {

    @Test
    public void callAllFour() throws Exception {
        try (EchoServer server = new EchoServer()) {
            Retrofit retrofit = new Retrofit();
            NetworkBodyApi bodyApi = retrofit.create(NetworkBodyApi.class);
            NetworkRequestApi requestApi = retrofit.create(NetworkRequestApi.class);
            // Both lists are shared by the calls that take headers; Arrays.asList gives a
            // fixed-size list.
            List<Header> headers = Arrays.asList(new Header("X-Trace", "abc"), new Header("X-Count", "2"));
            // The body is the 5 UTF-8 bytes of "hello" with type text/plain.
            TypedByteArray body = new TypedByteArray("text/plain", "hello".getBytes(StandardCharsets.UTF_8));

            print("getWithHeaders", bodyApi.getWithHeaders(server.url("/get"), headers).execute());
            print("postBody", bodyApi.postBody(server.url("/post"), body).execute());
            print("postWithHeadersAndBody", requestApi.postWithHeadersAndBody(server.url("/post"), headers, body).execute());
            print("fetchWithHeaders", requestApi.fetchWithHeaders(server.url("/get"), headers).execute());
        }
    }

    private static void print(String call, ResponseBody response) {
        // The bytes are decoded as UTF-8, the charset the echo server declares in its answer.
        System.out.println("== " + call + " got " + response.mimeType() + ":\n"
                + new String(response.getBytes(), StandardCharsets.UTF_8));
    }
}
