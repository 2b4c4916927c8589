/*
 * Plugs into Retrofit as a converter factory. It claims only response types declared exactly as
 * JSONObject, reads the whole body as a string and parses it. A parse error becomes an
 * IOException, so the call fails the way a read error would.
 */
package com.miriza.nine.api.converter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads response bodies as JSONObject. A body that isn't a JSON object fails the call.
 */
public class JSONConverterFactory extends Converter.Factory
{
    public static JSONConverterFactory create()
    {
        return new JSONConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit)
    {
        if (type != JSONObject.class) {
            // Returning null tells Retrofit that this factory declines the type, so Retrofit tries
            // the next factory.
            return null;
        }
        return new Converter<ResponseBody, JSONObject>()
        {
            @Override
            public JSONObject convert(ResponseBody body) throws IOException
            {
                try {
                    return new JSONObject(body.string());
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    // The body is closed after both a parse and a failure.
                    body.close();
                }
            }
        };
    }
}
