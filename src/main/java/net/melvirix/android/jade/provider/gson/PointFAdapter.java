/*
 * Converts Android PointF values to and from JSON for Gson. Reading accepts either an object with
 * x and y members or a two-element array, while writing always emits the array form, so a point
 * read from {"x":1,"y":2} is written back as [1.0,2.0].
 */
package net.melvirix.android.jade.provider.gson;

import android.graphics.PointF;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PointFAdapter implements JsonDeserializer<PointF>, JsonSerializer<PointF> {
    @Override
    public PointF deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if(json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            JsonElement xElem = object.get("x");
            JsonElement yElem = object.get("y");

            // If either member is absent, the point is read as missing (null) rather than
            // defaulting the absent coordinate to zero.
            if(xElem != null && yElem != null) {
                return new PointF(xElem.getAsFloat(), yElem.getAsFloat());
            } else {
                return null;
            }
        } else if(json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();

            // An empty array also means no point, an array of one or three elements is rejected,
            // and [1.5, 2] becomes PointF(1.5, 2.0).
            if(array.size() == 0) {
                return null;
            } else if(array.size() == 2) {
                return new PointF(array.get(0).getAsFloat(), array.get(1).getAsFloat());
            } else {
                throw new JsonParseException("array must contain x and y");
            }
        } else {
            throw new JsonParseException("");
        }
    }

    @Override
    public JsonElement serialize(PointF src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        array.add(src.x);
        array.add(src.y);
        return array;
    }
}
