/*
 * Plain JUnit test that points Retrofit with the scalars converter at a MockWebServer and checks
 * the method, path and body each placeholder API sends. Paths such as /becuna come out at the
 * server root rather than under /api/v1/, so the interfaces resolve them from the host, not from
 * the base path.
 */
package com.zalnodex.server.api;

import static org.junit.Assert.assertEquals;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PlaceholderApiTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server that start and stop
     * manage.
     */
    private final MockWebServer server = new MockWebServer();
    private Retrofit retrofit;

    @Before
    public void start() throws Exception {
        server.start();
        retrofit = new Retrofit.Builder()
                .baseUrl(server.url("/api/v1/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Checks that the call was a POST to the given path with the JSON body passed through
     * unchanged, then returns the raw response text. The body is closed even when an assertion
     * fails.
     */
    private String post(Call<ResponseBody> call, String path) throws Exception {
        ResponseBody body = call.execute().body();
        try {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST " + path, request.getMethod() + " " + request.getPath());
            assertEquals("{\"t\":1}", request.getBody().readUtf8());
            return body.string();
        } finally {
            body.close();
        }
    }

    @Test
    public void connectGetsBecunaAsString() throws Exception {
        server.enqueue(new MockResponse().setBody("connected"));
        // The scalars converter hands the response back as a plain String.
        assertEquals("connected", retrofit.create(ConnectPlaceholderAPI.class).getStringResponse().execute().body());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /becuna", request.getMethod() + " " + request.getPath());
    }

    @Test
    public void setupAndUpdateTokenPostBodyUnchangedAndReturnRawBody() throws Exception {
        // One JSON body is reused for both calls, since each request reads it anew.
        RequestBody json = RequestBody.create(MediaType.parse("application/json"), "{\"t\":1}");
        server.enqueue(new MockResponse().setBody("setup-raw"));
        assertEquals("setup-raw", post(retrofit.create(SetupPlaceholderAPI.class).getBodyResponse(json), "/albeit"));
        server.enqueue(new MockResponse().setBody("token-raw"));
        assertEquals("token-raw", post(retrofit.create(UpdateTokenAPI.class).getBodyResponse(json), "/bagdad"));
    }
}
