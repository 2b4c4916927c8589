package com.miriza.nine.api;

import com.miriza.nine.api.converter.JSONConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class API
{
    /**
     * This stays null until init runs. Each init call replaces it.
     */
    public static AeroAPI service;
    public static void init()
    {
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
        .baseUrl("https://cloud-functions.example")
        .client(httpClient)
        .addConverterFactory(JSONConverterFactory.create())
        .build();

        service = retrofit.create(AeroAPI.class);
    }
}
