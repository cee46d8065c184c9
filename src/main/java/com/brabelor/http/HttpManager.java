/*
 * Keeps one shared network setup, a base URL and an optional OkHttpClient, and builds Retrofit
 * services from it. Setters change that state, and getApiService reads it each time it builds a
 * fresh Retrofit, so settings apply only to services created after they are set. setHeader, used
 * before any client exists, builds one whose interceptor puts a fixed header map on each request,
 * with body logging in debug builds.
 */
package com.brabelor.http;

import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.lib.LogUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    /**
     * Created lazily on the first getInstance call, without locking.
     */
    private static HttpManager sHttpManager;
    private OkHttpClient mClient;
    private String mBaseUrl;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        if(sHttpManager == null) sHttpManager = new HttpManager();
        return sHttpManager;
    }

    /**
     * A new Retrofit is built on every call, so services obtained earlier keep the URL and client
     * that were current then.
     */
    public AdSyncApiService getApiService() {
        Retrofit retrofit;
        // Defaults to the production host and stores it, so getServerUrl returns it afterwards.
        if(mBaseUrl == null) {
            mBaseUrl = CSyncApi.API_HOST;
        }

        // Without a client Retrofit uses its own default OkHttpClient, which adds none of the
        // setHeader headers.
        if(mClient == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mClient)
                    .build();
        }
        return retrofit.create(AdSyncApiService.class);
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public String getServerUrl() {
        return mBaseUrl;
    }

    public void setClient(OkHttpClient client) {
        mClient = client;
    }

    public void setHeader(final Map<String, String> hashmap) {
        // Ignored once any client exists, from setClient or an earlier call, so only the first map
        // applies.
        if(mClient == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // The logging interceptor comes after the header one, so logs show the replaced
            // headers.
            if (LogUtil.isDebug()) {
                mClient = builder
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request orgRequest = chain.request();
                                Request.Builder builder = orgRequest.newBuilder();
                                // Headers.of(hashmap) runs per request and replaces all original
                                // headers; later changes to the same map object reach later
                                // requests.
                                builder.headers(Headers.of(hashmap))
                                        .method(orgRequest.method(), orgRequest.body());
                                Request request = builder.build();
                                return chain.proceed(request);
                            }
                        })
                        .addInterceptor(loggingInterceptor)
                        .build();
            } else {
                mClient = builder
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request orgRequest = chain.request();
                                Request.Builder builder = orgRequest.newBuilder();
                                builder.headers(Headers.of(hashmap))
                                        .method(orgRequest.method(), orgRequest.body());
                                Request request = builder.build();
                                return chain.proceed(request);
                            }
                        })
                        .build();
            }
        }
    }

    public void setServerUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** 클라이언트 개발 서버 변경
     * true - 개발 서버 사용
     * false - 서비스 서버 사용
     *
     * @param isDev 개발 서버 변경
     */
    public void setServerUrl(boolean isDev) {
        mBaseUrl = isDev ? CSyncApi.API_HOST_DEV : CSyncApi.API_HOST;
    }
}
