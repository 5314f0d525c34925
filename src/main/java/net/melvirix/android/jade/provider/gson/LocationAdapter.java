/*
 * Converts between Android Location objects and JSON for Gson. It reads either an object with
 * latitude, longitude and altitude keys or an array ordered latitude, longitude, altitude. It
 * always writes the three-element array form, so its own output is read back through the array
 * branch.
 */
package net.melvirix.android.jade.provider.gson;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationAdapter implements JsonDeserializer<Location>, JsonSerializer<Location> {

    /**
     * Only objects and arrays are accepted; any other element, such as a bare number or string,
     * throws JsonParseException.
     */
    @Override
    public Location deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            JsonElement latitudeObj, longitudeObj, altitudeObj;
            latitudeObj = obj.get("latitude");
            longitudeObj = obj.get("longitude");
            altitudeObj = obj.get("altitude");
            Location location = new Location("");
            // An absent key leaves that value as the new Location already holds it; a key present
            // with JSON null or a non-numeric value fails inside getAsDouble.
            if (latitudeObj != null) {
                location.setLatitude(latitudeObj.getAsDouble());
            }
            if (longitudeObj != null) {
                location.setLongitude(longitudeObj.getAsDouble());
            }
            if (altitudeObj != null) {
                location.setAltitude(altitudeObj.getAsDouble());
            }
            return location;
        } else if (json.isJsonArray()){
            JsonArray array = json.getAsJsonArray();
            // Fewer than two elements gives null instead of a Location, and elements past the
            // third are ignored, so [48.1, 2.3] yields latitude 48.1, longitude 2.3 and no
            // altitude set.
            if (array.size() < 2) {
                return null;
            } else {
                Location location = new Location("");
                // A JSON null element becomes 0 here rather than throwing, unlike a null value in
                // the object branch.
                location.setLatitude(array.get(0).isJsonNull() ? 0f : array.get(0).getAsDouble());
                location.setLongitude(array.get(1).isJsonNull() ? 0f : array.get(1).getAsDouble());
                if (array.size() > 2) {
                    location.setAltitude(array.get(2).isJsonNull() ? 0f : array.get(2).getAsDouble());
                }
                return location;
            }
        } else {
            throw new JsonParseException("");
        }
    }

    @Override
    public JsonElement serialize(Location location, Type type, JsonSerializationContext context) {
        // Altitude is always written, so a Location read from a two-element array is written back
        // with three elements.
        JsonArray array = new JsonArray();
        array.add(location.getLatitude());
        array.add(location.getLongitude());
        array.add(location.getAltitude());
        return array;
    }

}
