/*
 * Turns a JSON array of app entries into a list of simple name, image and store-URL holders. Each
 * entry is read with default values, so a missing key never fails the parse.
 */
package com.allevio.task.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfoModel {

    /** app information fields */
    private String name;
    private String image;
    private String storeUrl;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /**
     * Returns null, not an empty list, when the array is null or empty. Elements that are not JSON
     * objects are skipped. For example, [{"appName":"A"}, 5] gives one item with name "A" and
     * empty image and store URL.
     */
    public static List<AppInfoModel> fromJsonArray(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<AppInfoModel> apps = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    AppInfoModel item = new AppInfoModel();
                    item.setName(jsonObject.optString("appName", ""));
                    item.setImage(jsonObject.optString("appImage", ""));
                    item.setStoreUrl(jsonObject.optString("appStoreUrl", ""));
                    apps.add(item);
                }
            }
            return apps;
        } else {
            return null;
        }
    }
}
