package taldevex.com.echo.util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the Retrofit client for the backend API. The base URL is the system property
 * "echo.backend.url", or the backend host when it is not set.
 */
public class NetworkService {

    private static final String BASE_URL = "http://backend.example/";

    private static NetworkService ourInstance;

    private Retrofit retrofit;

    private NetworkService() {
        // Scalars comes first so that Call<String> gets the raw body; Gson takes the models.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("echo.backend.url", BASE_URL))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public synchronized static NetworkService getInstance() {
        if (ourInstance == null) {
            ourInstance = new NetworkService();
        }
        return ourInstance;
    }

    public EchoApi getEchoApi() {
        return retrofit.create(EchoApi.class);
    }
}
