package com.miriza.nine.api;

import com.miriza.nine.api.converter.JSONConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class API
{
    /**
     * The system property that points the API at another server, such as one on this machine.
     */
    public static final String BASE_URL_PROPERTY = "com.miriza.nine.api.url";

    /**
     * This stays null until init runs. Each init call replaces it.
     */
    public static AeroAPI service;
    public static void init()
    {
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY, "https://cloud-functions.example"))
        .client(httpClient)
        .addConverterFactory(JSONConverterFactory.create())
        .build();

        service = retrofit.create(AeroAPI.class);
    }
}
