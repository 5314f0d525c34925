// Stand-in for the NYT Store Gson middleware's GsonParserFactory: parsers decoding a raw JSON
// source with Gson.
package com.nytimes.android.external.store3.middleware;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nytimes.android.external.store3.base.Parser;
import com.nytimes.android.external.store3.util.ParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;

/**
 * Factory of Gson parsers for Store.
 */
public final class GsonParserFactory {

    private GsonParserFactory() {
    }

    /** A parser reading the whole UTF-8 source as JSON of the given type, then closing it. */
    public static <T> Parser<BufferedSource, T> createSourceParser(Gson gson, Type type) {
        return source -> {
            try (Reader reader = new InputStreamReader(source.inputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                throw new ParserException(e.getMessage(), e);
            }
        };
    }
}
