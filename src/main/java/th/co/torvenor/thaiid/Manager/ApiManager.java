/*
 * Builds one Retrofit client lazily and hands out ApiService proxies from it. Requests go through
 * OkHttp with 30-second connect and read timeouts and an interceptor that forwards each request
 * unchanged. Replies are parsed with Gson using an ISO-style date pattern, and callbacks are
 * posted to the main thread.
 */
package th.co.torvenor.thaiid.Manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.co.torvenor.thaiid.Manager.http.ApiService;
import th.co.torvenor.thaiid.config.ServerConfig;

public class ApiManager {

    private static ApiManager instance;
    private Retrofit retrofit;

    /**
     * Creates the client on the first call; every later call returns that same instance.
     */
    public static ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    private Interceptor createInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // Rebuilds the request with no changes and passes it down the chain.
                return chain.proceed(chain.request().newBuilder().build());
            }
        };

    }

    private ApiManager() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // If building fails, the exception is only printed and retrofit stays null, so
        // createApiService would then throw a NullPointerException.
        try {
            Interceptor interceptor = createInterceptor();
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder().addInterceptor(interceptor).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            // Answers are handed to the callers on the main thread, where they touch their views.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.baseUrl)
                    .client(okHttpClient)
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ApiService createApiService() {
        // Retrofit makes a new proxy of the interface on each call, but all of them share the one
        // client and its settings.
        return retrofit.create(ApiService.class);
    }

}
