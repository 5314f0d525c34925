/*
 * Converts between Android Point objects and JSON for Gson. It reads either an object with x and y
 * keys or a two-element array, and always writes the array form [x, y], which the array branch
 * reads back.
 */
package net.melvirix.android.jade.provider.gson;

import android.graphics.Point;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PointAdapter implements JsonDeserializer<Point>, JsonSerializer<Point> {


    @Override
    public Point deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            JsonElement xObj, yObj;
            xObj = obj.get("x");
            yObj = obj.get("y");
            // Both keys are required; if either is absent, the result is null instead of a Point.
            if (xObj != null && yObj != null) {
                return new Point(xObj.getAsInt(), yObj.getAsInt());
            } else {
                return null;
            }
        } else if (json.isJsonArray()){
            JsonArray array = json.getAsJsonArray();
            // Only exactly two elements are accepted: [3, 4] gives Point(3, 4), while [3] or [3,
            // 4, 5] give null.
            if (array.size() == 2) {
                return new Point(array.get(0).getAsInt(), array.get(1).getAsInt());
            } else {
                return null;
            }
        } else {
            // Any element that is neither an object nor an array, such as a bare number, is
            // rejected.
            throw new JsonParseException("");
        }
    }

    @Override
    public JsonElement serialize(Point point, Type type, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        array.add(point.x);
        array.add(point.y);
        return array;
    }
}
