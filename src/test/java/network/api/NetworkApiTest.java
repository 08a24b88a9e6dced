/*
 * Checks two Retrofit service interfaces against a local echo server. GET calls must carry the
 * per-call header list. POST calls must send the typed body's mime type as content-type, and the
 * echo must end with the body's exact bytes. Replies are read one char per byte and lower-cased
 * before header lines are matched. Calling a port where nothing listens must raise IOException
 * from execute.
 */
package network.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.mime.TypedByteArray;

import echo.EchoServer;
import g.main.Header;
import g.main.ResponseBody;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Calls the services as the stand-in library creates them, against the echo server, which
 * answers with the method, the headers and the body it received.
 */
public class NetworkApiTest {

    /**
     * Two headers whose echoed lines the GET tests and the request-style POST test look for.
     */
    private static final List<Header> HEADERS = Arrays.asList(new Header("X-Trace", "abc"), new Header("X-Count", "2"));
    /**
     * These bytes, 0 and 0xff included, are compared byte for byte at the end of each echoed
     * reply.
     */
    private static final byte[] BYTES = {0, 1, 2, (byte) 0xff};

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private final EchoServer mServer;
    private final Retrofit mRetrofit = new Retrofit();

    public NetworkApiTest() throws IOException {
        mServer = new EchoServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any body bytes decode. Lower-casing lets header
     * names match in any case, so X-Trace matches x-trace.
     */
    private static String head(ResponseBody response) {
        return new String(response.getBytes(), StandardCharsets.ISO_8859_1).toLowerCase();
    }

    /**
     * Compares only the last expected.length bytes, where the echoed body sits after the method
     * and headers; a reply shorter than that makes copyOfRange throw.
     */
    private static void assertEndsWith(byte[] expected, ResponseBody response) {
        byte[] bytes = response.getBytes();
        assertArrayEquals(expected, Arrays.copyOfRange(bytes, bytes.length - expected.length, bytes.length));
    }

    @Test
    public void getsSendTheirPerCallHeaders() throws IOException {
        ResponseBody body = mRetrofit.create(NetworkBodyApi.class).getWithHeaders(mServer.url("/body"), HEADERS).execute();
        ResponseBody request = mRetrofit.create(NetworkRequestApi.class).fetchWithHeaders(mServer.url("/request"), HEADERS).execute();

        for (ResponseBody response : Arrays.asList(body, request)) {
            assertTrue(response.mimeType().startsWith("text/plain"));
            String text = head(response);
            // Each header is matched with a newline on both sides, so it must appear as a whole
            // line such as x-trace: abc.
            assertTrue(text, text.startsWith("get\n") && text.contains("\nx-trace: abc\n") && text.contains("\nx-count: 2\n"));
        }
    }

    @Test
    public void postsSendTheirBytesWithTheirMimeType() throws IOException {
        TypedByteArray typed = new TypedByteArray("application/octet-stream", BYTES);
        ResponseBody body = mRetrofit.create(NetworkBodyApi.class).postBody(mServer.url("/body"), typed).execute();
        ResponseBody request = mRetrofit.create(NetworkRequestApi.class)
                .postWithHeadersAndBody(mServer.url("/request"), HEADERS, typed).execute();

        for (ResponseBody response : Arrays.asList(body, request)) {
            String text = head(response);
            // The content-type line must carry the mime type given to TypedByteArray.
            assertTrue(text, text.startsWith("post\n") && text.contains("\ncontent-type: application/octet-stream\n"));
            assertEndsWith(BYTES, response);
        }
        // Only the request-style post sends HEADERS, so only its echo is checked for them.
        assertTrue(head(request).contains("\nx-trace: abc\n"));
    }

    @Test(expected = IOException.class)
    public void aPortWhereNothingListensThrows() throws IOException {
        int port;
        // Binding port 0 picks a free port; closing the socket at once leaves that port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
        // Expected to throw IOException from execute, as the test annotation requires.
        mRetrofit.create(NetworkBodyApi.class).getWithHeaders(url, HEADERS).execute();
    }
}
