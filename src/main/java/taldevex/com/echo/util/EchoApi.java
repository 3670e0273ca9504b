/*
 * Retrofit endpoints relative to the configured base url: subscriptions fetched by token, and a
 * program's broadcasts returned as a raw string.
 */
package taldevex.com.echo.util;

import taldevex.com.echo.model.Subscriptions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface EchoApi {

    @GET("api/subscriptions.json")
    Call<Subscriptions> getSubscriptions(@Query("token") String token);

    @GET("api/bcasts.json")
    Call<String> getPrograms(@Query("search[program_id]") int id, @Query("fields") String fields);

}
