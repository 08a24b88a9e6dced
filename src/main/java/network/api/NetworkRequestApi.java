/*
 * Retrofit service offering a POST and a GET, each aimed at a URL given per call and carrying a
 * caller-built header list.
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

public interface NetworkRequestApi {

    /**
     * The header list and the byte body travel in the same request.
     */
    @POST
    Call<ResponseBody> postWithHeadersAndBody(@Url String url, @HeaderList List<Header> headers, @Body TypedByteArray typedByteArray);

    @GET
    Call<ResponseBody> fetchWithHeaders(@Url String url, @HeaderList List<Header> headers);
}
