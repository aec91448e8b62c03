package com.evrenix.labs.scanplan.website_app;

import com.google.gson.Gson;

/**
 * Status handed to the device's web app, as {"code":…,"message":…}.
 */
public class ResponseStatus {

    public String code;
    public String message;

    public ResponseStatus(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
