/*
 * Holds a server reply's status code, message and raw JSON; getData turns data back into text and
 * parses it as the given class, so data must not be null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model;

import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

public class ApiResult {

    public int code;
    public String message;
    public JsonElement data;
    public JsonElement settings;

    public <T> T getData(Class<T> claxx) {
        return Json.get().toObject(data.toString(), claxx);
    }
}
