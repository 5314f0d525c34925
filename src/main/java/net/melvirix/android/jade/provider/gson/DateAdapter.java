/*
 * Converts Date values for Gson. deserialize takes a JSON number as epoch milliseconds, or tries a
 * string against each pattern in turn and fails only when none matches. serialize writes the first
 * pattern. A new formatter is built for each call, so no SimpleDateFormat instance is shared
 * between threads.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a Date from an ISO 8601 string (with or without milliseconds) or from a number of
 * milliseconds since the epoch, and writes the ISO 8601 UTC form with milliseconds.
 */
public class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    /**
     * Order matters: the pattern with milliseconds is tried first and is also the written form.
     * XXX accepts Z or an offset such as +02:00.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private static SimpleDateFormat format(String pattern) {
        // Locale.US keeps digits independent of the device locale. UTC sets the zone of written
        // dates; parsed strings carry their own offset.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Date expected: " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // A number such as 1500000000000 is taken as that many milliseconds after the epoch, with
        // no pattern involved.
        if (primitive.isNumber()) {
            return new Date(primitive.getAsLong());
        }
        String value = primitive.getAsString();
        for (String pattern : PATTERNS) {
            try {
                // For example, "2020-01-02T03:04:05Z" fails the first pattern, which expects a dot
                // after the seconds, and then matches the second.
                return format(pattern).parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new JsonParseException("Unparseable date: " + value);
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(format(PATTERNS[0]).format(date));
    }
}
