/*
 * Retrofit service that POSTs a caller-built request body and returns the raw, unconverted
 * response body.
 */
package com.zalnodex.server.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SetupPlaceholderAPI {
    @POST("/albeit")
    Call<ResponseBody> getBodyResponse(@Body RequestBody requestBody);
}
