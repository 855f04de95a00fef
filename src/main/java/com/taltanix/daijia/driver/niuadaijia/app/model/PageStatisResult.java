/*
 * Paged statistics reply carrying totals plus the orders array, which stays raw JSON until
 * getDatas parses it into the given class.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

import java.util.LinkedList;
import java.util.List;

public class PageStatisResult {
    public long totalPage;
    public long totalTasks;
    public double totalIncome;

    public JsonElement orders;

    private <T> T getData(JsonElement jsonElement, Class<T> claxx) {
        return Json.get().toObject(jsonElement.toString(), claxx);
    }

    public <T> List<T> getDatas(Class<T> claxx) {

        List<T> list = new LinkedList<>();

        if (orders != null) {
            JsonArray array = orders.getAsJsonArray();
            if (array != null) {

                // Each element is printed back to JSON text and parsed on its own, so the list
                // keeps the array's order; a null orders gives an empty list.
                for (JsonElement jsonElement : array) {
                    list.add(getData(jsonElement, claxx));
                }
            }
        }

        return list;
    }
}
