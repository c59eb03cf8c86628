package com.ca.codesv.protocols.http.dsl.marshaller;

import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.jayway.jsonpath.JsonPath;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matcher;

/**
 * Gson types of the DSL: a Matcher is written with its class and its fields and read back into the
 * same matcher, a ListMultimap as a map of lists, a Class and a JsonPath by name; request parsers
 * and delays are left out.
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {
    private static final String CLASS_PROPERTY = "class";
    private static final Type MAP_OF_LISTS = new TypeToken<Map<String, List<String>>>() { }.getType();

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (Consumer.class.isAssignableFrom(raw) || Function.class.isAssignableFrom(raw)) {
            return new LeftOut<>();
        } else if (raw == Class.class) {
            return (TypeAdapter<T>) new ClassAdapter();
        } else if (raw == JsonPath.class) {
            return (TypeAdapter<T>) new JsonPathAdapter().nullSafe();
        } else if (ListMultimap.class.isAssignableFrom(raw)) {
            return (TypeAdapter<T>) new MultimapAdapter(gson);
        } else if (Matcher.class.isAssignableFrom(raw)) {
            return (TypeAdapter<T>) new MatcherAdapter(gson).nullSafe();
        }
        return null;
    }

    private static class LeftOut<T> extends TypeAdapter<T> {
        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.nullValue();
        }

        @Override
        public T read(JsonReader in) throws IOException {
            in.skipValue();
            return null;
        }
    }

    private static class ClassAdapter extends TypeAdapter<Class<?>> {
        @Override
        public void write(JsonWriter out, Class<?> value) throws IOException {
            out.value(value == null ? null : value.getName());
        }

        @Override
        public Class<?> read(JsonReader in) throws IOException {
            try {
                return Class.forName(in.nextString());
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }
    }

    private static class JsonPathAdapter extends TypeAdapter<JsonPath> {
        @Override
        public void write(JsonWriter out, JsonPath value) throws IOException {
            out.value(value.getPath());
        }

        @Override
        public JsonPath read(JsonReader in) throws IOException {
            return JsonPath.compile(in.nextString());
        }
    }

    private static class MultimapAdapter extends TypeAdapter<ListMultimap<String, String>> {
        private final Gson gson;

        MultimapAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, ListMultimap<String, String> value) throws IOException {
            gson.toJson(value == null ? null : value.asMap(), MAP_OF_LISTS, out);
        }

        @Override
        public ListMultimap<String, String> read(JsonReader in) throws IOException {
            ListMultimap<String, String> multimap = ArrayListMultimap.create();
            Map<String, List<String>> map = gson.fromJson(in, MAP_OF_LISTS);
            if (map != null) {
                map.forEach(multimap::putAll);
            }
            return multimap;
        }
    }

    private class MatcherAdapter extends TypeAdapter<Matcher<?>> {
        private final Gson gson;

        MatcherAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void write(JsonWriter out, Matcher<?> value) throws IOException {
            TypeAdapter<Matcher<?>> fields = (TypeAdapter<Matcher<?>>) gson.getDelegateAdapter(CodeSvTypeFactory.this, TypeToken.get(value.getClass()));
            JsonObject json;
            try {
                json = fields.toJsonTree(value).getAsJsonObject();
            } catch (JsonIOException e) {
                throw new JsonIOException("Criterion " + value + " cannot be written as DSL", e);
            }
            json.addProperty(CLASS_PROPERTY, value.getClass().getName());
            gson.toJson(json, out);
        }

        @Override
        public Matcher<?> read(JsonReader in) throws IOException {
            JsonObject json = gson.fromJson(in, JsonObject.class);
            try {
                Class<?> matcherClass = Class.forName(json.remove(CLASS_PROPERTY).getAsString());
                return (Matcher<?>) gson.getDelegateAdapter(CodeSvTypeFactory.this, TypeToken.get(matcherClass)).fromJsonTree(json);
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
