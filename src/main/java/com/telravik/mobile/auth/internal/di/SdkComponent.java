/*
 * Creates one pretty-printing Gson at construction and returns that same instance from every
 * getGson call.
 */
package com.telravik.mobile.auth.internal.di;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SdkComponent {

    private Gson gson;

    public SdkComponent() {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public Gson getGson() {
        return gson;
    }
}
