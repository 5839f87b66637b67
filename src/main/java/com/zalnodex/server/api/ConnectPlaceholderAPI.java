/*
 * Retrofit service with one GET request whose body arrives as a String.
 */
package com.zalnodex.server.api;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConnectPlaceholderAPI {
    @GET("/becuna")
    Call<String> getStringResponse();
}
