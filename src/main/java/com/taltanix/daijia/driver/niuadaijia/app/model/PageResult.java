/*
 * Models one page of a paged server listing. The page's items stay raw JSON until getDatas
 * converts each element into the requested class.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

import java.util.LinkedList;
import java.util.List;

public class PageResult {

    public int number;
    public int numberOfElements;
    public int size;
    public int totalPages;
    public long totalElements;

    public JsonElement content;

    private <T> T getData(JsonElement jsonElement, Class<T> claxx) {
        return Json.get().toObject(jsonElement.toString(), claxx);
    }

    public <T> List<T> getDatas(Class<T> claxx) {

        List<T> list = new LinkedList<>();

        // A missing content gives an empty list instead of an exception; a content that is not a
        // JSON array makes getAsJsonArray throw.
        if (content != null) {
            JsonArray array = content.getAsJsonArray();
            if (array != null) {

                for (JsonElement jsonElement : array) {
                    list.add(getData(jsonElement, claxx));
                }
            }
        }

        return list;
    }
}
