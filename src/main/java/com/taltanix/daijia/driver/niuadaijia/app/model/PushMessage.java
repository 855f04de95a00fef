/*
 * Push notification with a type, description and raw JSON data that getData parses on demand into
 * the caller's class; data must not be null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model;

import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

public class PushMessage {

    public String type;
    public String description;
    public JsonElement data;

    public <T> T getData(Class<T> claxx) {
        return Json.get().toObject(data.toString(), claxx);
    }
}
