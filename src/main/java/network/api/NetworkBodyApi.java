/*
 * Retrofit service whose requests take their whole target URL from the url argument, so no path is
 * fixed here; the request goes out only when the returned Call is run.
 */
package network.api;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;

import g.main.Header;
import g.main.ResponseBody;

import java.util.List;

public interface NetworkBodyApi {
    @GET
    Call<ResponseBody> getWithHeaders(@Url String url, @HeaderList List<Header> headers);

    /**
     * Posts the raw bytes as the body, with no per-call headers.
     */
    @POST
    Call<ResponseBody> postBody(@Url String url, @Body TypedByteArray typedByteArray);
}
