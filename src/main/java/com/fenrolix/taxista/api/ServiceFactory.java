/*
 * Builds and holds one process-wide Retrofit client and ApiFenroLix instance for the app's API
 * calls. The private constructor reads the saved base URL and token from SessionManager and sets
 * up an OkHttp builder with timeouts and logging. It then adds a per-request timeout interceptor
 * and a header interceptor before building Retrofit. getInstance creates the factory lazily, and
 * changeApiBaseUrl replaces it so new settings take effect. getApiWithOutHeader builds a separate
 * client that has none of these interceptors.
 */
package com.fenrolix.taxista.api;

import android.os.Build;
import android.text.TextUtils;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Utils.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Version;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceFactory {

	/**
	 * Null until the first getInstance or changeApiBaseUrl call creates a factory.
	 */
	private static ServiceFactory mInstance;
	private ApiFenroLix apiFenroLix;

	/**
	 * Static and replaced with a fresh builder by each constructor, so the interceptor methods
	 * always add to the builder of the newest factory.
	 */
	private static OkHttpClient.Builder httpClient;
	// Builder para crear el servicio
	private static Retrofit.Builder builder = new Retrofit.Builder()
			.addConverterFactory(GsonConverterFactory.create());

	private Retrofit retrofit;
	/**
	 * Static and mutable: the constructor overwrites it with a non-empty saved URL, and
	 * getApiWithOutHeader reads whatever value is current.
	 */
	public static String API_BASE_URL = "https://api.service.example/v2/";

	/**
	 * Request header names read by the timeout interceptor; their values must parse as whole
	 * milliseconds.
	 */
	public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
	public static final String READ_TIMEOUT = "READ_TIMEOUT";
	public static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";

	/**
	 * Rebuilds the whole factory, so the stored base URL and token are read again. Callers still
	 * holding the old ApiFenroLix keep the old settings.
	 */
	public static void changeApiBaseUrl() {
		mInstance = new ServiceFactory();
	}

	private ServiceFactory() {

		String urlBase = SessionManager.getInstance(ApplicationClass.getInstance()).getUrlBase();
		// An empty saved URL keeps the current API_BASE_URL, which after an earlier factory may
		// still be an earlier saved URL rather than the default.
		if (!urlBase.equals("")) {
			API_BASE_URL = urlBase;
		}

		// A fresh builder keeps a rebuilt factory from stacking interceptors added by the previous
		// one.
		httpClient = new OkHttpClient.Builder();
		// The logging interceptor is added first, so it is outermost and sees each request before
		// the header interceptor adds its headers.
		httpClient.connectTimeout(1, TimeUnit.MINUTES)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.addInterceptor(new LoggingInterceptor.Builder()
						.loggable(false)
						.setLevel(Level.BASIC)
						.log(4)
						.request("Request")
						.response("Response")
						.addHeader("version", "1.7.5")
						.build());

		// The timeout interceptor must be on the builder before setHeaderTokeInterceptor builds
		// the first client, or that client would lack it.
		setTimeOutInterceptor();
		String token = SessionManager.getInstance(ApplicationClass.getInstance()).getToken();
		// A null or empty token still adds the interceptor, but then no Authorization header is
		// sent.
		setHeaderTokeInterceptor(token);



		// setHeaderTokeInterceptor has already built retrofit and apiFenroLix. This builds them again
		// from the same client builder.
		apiFenroLix = createService(ApiFenroLix.class);

	}


	/**
	 * Later calls return the same instance until changeApiBaseUrl replaces it.
	 */
	public static ServiceFactory getInstance(){
		if(mInstance == null){
			mInstance = new ServiceFactory();
		}
		return mInstance;
	}

/**
 * Builds a new client and Retrofit on every call, with a 30 second call timeout and no logging,
 * timeout or header interceptors. The scalars converter is listed first, so String and primitive
 * bodies are read as plain text.
 */
public ApiFenrolixKotlin getApiWithOutHeader(){
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();


		httpClientBuilder.callTimeout(30, TimeUnit.SECONDS)
				.connectTimeout(1, TimeUnit.MINUTES)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS);
		OkHttpClient httpClient = httpClientBuilder.build();
		Retrofit retrofit = new Retrofit.Builder()
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create(getGsonBuilder()))
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient)
				.baseUrl(API_BASE_URL)
				.build();


	return retrofit.create(ApiFenrolixKotlin.class);
}

	/**
	 * Not null once construction ends, since both setHeaderTokeInterceptor and createService
	 * assign it.
	 */
	public ApiFenroLix getApiService(){
		return apiFenroLix;
	}

	/**
	 * Retrofit last built by createService, sharing its client with apiFenroLix.
	 */
	public Retrofit getRetrofit() {
		return retrofit;
	}

	/**
	 * The static Retrofit builder is reused, so each call overwrites its client and base URL. As a
	 * side effect this sets the instance's retrofit.
	 */
	private <S> S createService(Class<S> serviceClass) {
		OkHttpClient client = httpClient.build();
		retrofit = builder.client(client).baseUrl(API_BASE_URL).build();
		return retrofit.create(serviceClass);
	}

	/**
	 * Each call appends another interceptor to the shared builder and rebuilds retrofit and
	 * apiFenroLix. Because header() replaces a value, the interceptor added last sets the final
	 * headers.
	 */
	public void setHeaderTokeInterceptor(final String token) {

		httpClient.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request original = chain.request();
				Request.Builder requestBuilder = original.newBuilder();
				String userAgent = "fenroLix(Taxista)/1.7.5 (com.fenrolix.taxista; Android " + Build.VERSION.RELEASE+"(SDK "+Build.VERSION.SDK_INT+")) "+Version.userAgent();
				requestBuilder.header("User-Agent", userAgent);
				requestBuilder.header("Accept-Language", Locale.getDefault().getLanguage());
				requestBuilder.header("Accept", "application/json; q=0.5");

				// The token goes into Authorization as stored, with no scheme prefix added here.
				if (token != null && !token.equals("")) {
					requestBuilder.header("Authorization", token);
				}

				// Keeps the original method and body, so only the headers change.
				requestBuilder.method(original.method(), original.body());
				Request request = requestBuilder.build();
				return chain.proceed(request);
			}
		});

		OkHttpClient client = httpClient.build();
		retrofit = builder.client(client).baseUrl(API_BASE_URL).build();
		apiFenroLix = retrofit.create(ApiFenroLix.class);
	}


	// Lets a request override the client timeouts (in milliseconds) through its headers
	public void setTimeOutInterceptor() {
		// Each timeout falls back to the chain's current value when its header is missing or
		// empty. For example, READ_TIMEOUT: 5000 gives a 5 second read timeout, while connect and
		// write keep the client's 60 seconds. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Interceptor timeOutInterceptor = new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				int connectTimeout = chain.connectTimeoutMillis();
				int readTimeout = chain.readTimeoutMillis();
				int writeTimeout = chain.writeTimeoutMillis();

				String connectNew = request.header(CONNECT_TIMEOUT);
				String readNew = request.header(READ_TIMEOUT);
				String writeNew = request.header(WRITE_TIMEOUT);

				int connectTimeoutNew = !TextUtils.isEmpty(connectNew) ? Integer.valueOf(connectNew) : connectTimeout;
				int readTimeoutNew = !TextUtils.isEmpty(readNew) ? Integer.valueOf(readNew) : readTimeout;
				int writeTimeoutNew = !TextUtils.isEmpty(writeNew) ? Integer.valueOf(writeNew) : writeTimeout;

				// The request is not rebuilt, so the timeout headers are still sent to the server.
				return chain
						.withConnectTimeout(connectTimeoutNew, TimeUnit.MILLISECONDS)
						.withReadTimeout(readTimeoutNew, TimeUnit.MILLISECONDS)
						.withWriteTimeout(writeTimeoutNew, TimeUnit.MILLISECONDS)
						.proceed(request);
			}
		};

		httpClient.addInterceptor(timeOutInterceptor);

	}

	/**
	 * Used only by getApiWithOutHeader, with BooleanSerializer registered for Boolean values.
	 */
	private Gson getGsonBuilder() {

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanSerializer());
		return gsonBuilder.create();

	}
}
