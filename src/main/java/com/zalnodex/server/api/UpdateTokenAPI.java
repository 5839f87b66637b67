/*
 * Retrofit service with one POST call; the caller supplies the body and receives the raw response
 * body.
 */
package com.zalnodex.server.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UpdateTokenAPI {
    @POST("/bagdad")
    Call<ResponseBody> getBodyResponse(@Body RequestBody requestBody);
}
