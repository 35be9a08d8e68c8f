package com.valtenor.sdk;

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
 * The one date format of the REST API, for Gson both ways: ISO 8601 in UTC with milliseconds, for
 * example "2015-06-01T12:30:00.000Z".
 */
final class DateAdapters {

    /**
     * The quoted 'Z' is a literal letter, not a zone pattern. Only the UTC zone set in newFormat
     * makes the text true UTC.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    static final JsonSerializer<Date> SERIALIZER = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // For example, new Date(0) is written as "1970-01-01T00:00:00.000Z".
            return new JsonPrimitive(newFormat().format(src));
        }
    };

    static final JsonDeserializer<Date> DESERIALIZER = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // The text must carry the dot and milliseconds and the literal Z.
                // "2015-06-01T12:30:00Z" fails here.
                return newFormat().parse(json.getAsString());
            } catch (ParseException e) {
                // ParseException is checked, so it is wrapped. Gson then reports a bad date as a
                // JSON parse failure.
                throw new JsonParseException(e);
            }
        }
    };

    private DateAdapters() {
    }

    // SimpleDateFormat is not thread-safe and the adapters run on several threads, so each call
    // gets its own.
    private static SimpleDateFormat newFormat() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
