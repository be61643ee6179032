/*
 * Reads the top-level status and, for each route, the first leg's distance and duration texts from
 * a directions JSON object.
 */
package com.galnofen.hohodelhi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a directions service answer.
 */
public class RouteParser {

    public String getStatus(JSONObject jObject) {
        // Returns null when "status" is absent.
        return jObject.optString("status", null);
    }

    /**
     * One list per route: item 0 holds the first leg's "distance" text, item 1 its "duration" text.
     */
    public List<List<HashMap<String, String>>> parseDirections(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            // Only the first leg counts; a route with no legs throws JSONException.
            JSONObject leg = jRoutes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
            HashMap<String, String> distance = new HashMap<>();
            distance.put("distance", leg.getJSONObject("distance").getString("text"));
            HashMap<String, String> duration = new HashMap<>();
            duration.put("duration", leg.getJSONObject("duration").getString("text"));
            // Each route yields two single-entry maps, for example [{distance=5 km}, {duration=12
            // mins}].
            List<HashMap<String, String>> path = new ArrayList<>();
            path.add(distance);
            path.add(duration);
            routes.add(path);
        }
        // An empty "routes" array gives an empty list; a missing one throws.
        return routes;
    }
}
