/*
 * Gson asks create() for every type it writes or reads; the factory returns an adapter for the
 * types it handles and null for all others. MatcherAdapter writes a matcher through Gson's
 * reflective delegate, which skips this factory for the matcher's own class while nested fields
 * still pass through it. It then adds the class name and re-adds each Object-typed field with the
 * value's class. Reading reverses those steps. HasXPath and the ComparatorMatcherBuilder classes
 * are rebuilt from their recorded fields by hamcrest factories. Both directions call valueFields,
 * so the same fields are re-typed on write and on read.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.comparator.ComparatorMatcherBuilder;
import org.hamcrest.xml.HasXPath;

/**
 * Gson types of the DSL: a Matcher is written with its class and its fields and read back into the
 * same matcher, a ListMultimap as a map of lists, a Class, a JsonPath and a QName by name; request
 * parsers and delays are left out. Hamcrest's XPath and ordering matchers are rebuilt with
 * hamcrest's own factories from their expression, value matcher, expected value and bounds.
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {
    /**
     * The property name used both for the matcher's class and for the class of each typed field
     * value.
     */
    private static final String CLASS_PROPERTY = "class";
    private static final String VALUE_PROPERTY = "value";
    private static final Type MAP_OF_LISTS = new TypeToken<Map<String, List<String>>>() { }.getType();

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Written as null and skipped on read, so parsers and functions do not survive a round
        // trip.
        if (Consumer.class.isAssignableFrom(raw) || Function.class.isAssignableFrom(raw)) {
            return new LeftOut<>();
        } else if (raw == Class.class) {
            // For example, Integer.class is written as "java.lang.Integer" and loaded again with
            // Class.forName.
            return (TypeAdapter<T>) new ByName<Class<?>>(Class::getName, CodeSvTypeFactory::classFor).nullSafe();
        } else if (raw == JsonPath.class) {
            return (TypeAdapter<T>) new ByName<>(JsonPath::getPath, JsonPath::compile).nullSafe();
        } else if (raw == QName.class) {
            return (TypeAdapter<T>) new ByName<>(QName::toString, QName::valueOf).nullSafe();
        } else if (XPathExpression.class.isAssignableFrom(raw)) {
            // The compiled expression is left out; HasXPath is rebuilt from xpathString instead.
            return new LeftOut<>();
        } else if (ListMultimap.class.isAssignableFrom(raw)) {
            // Not wrapped in nullSafe: the adapter handles null itself, and reading JSON null
            // yields an empty multimap.
            return (TypeAdapter<T>) new MultimapAdapter(gson);
        } else if (Matcher.class.isAssignableFrom(raw)) {
            return (TypeAdapter<T>) new MatcherAdapter(gson).nullSafe();
        }
        // Null lets Gson use the next factory or its built-in adapter.
        return null;
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }

    /**
     * The fields that a matcher declares as Object (or as a type variable): their values are written
     * with their class, so that a number comes back as the same Integer, Long or Double.
     */
    private static List<Field> valueFields(Class<?> type) {
        // Walks up the superclass chain, so inherited fields count as well. Only non-static fields
        // whose declared type is exactly Object are taken, which is also how a type-variable field
        // appears after erasure.
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == Object.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new JsonIOException(e);
        }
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

    private static class ByName<V> extends TypeAdapter<V> {
        private final java.util.function.Function<V, String> name;
        private final java.util.function.Function<String, V> parse;

        ByName(java.util.function.Function<V, String> name, java.util.function.Function<String, V> parse) {
            this.name = name;
            this.parse = parse;
        }

        @Override
        public void write(JsonWriter out, V value) throws IOException {
            out.value(name.apply(value));
        }

        @Override
        public V read(JsonReader in) throws IOException {
            return parse.apply(in.nextString());
        }
    }

    private static class MultimapAdapter extends TypeAdapter<ListMultimap<String, String>> {
        private final Gson gson;

        MultimapAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, ListMultimap<String, String> value) throws IOException {
            // asMap groups the values by key, for example {"Accept":["a","b"]}.
            gson.toJson(value == null ? null : value.asMap(), MAP_OF_LISTS, out);
        }

        @Override
        public ListMultimap<String, String> read(JsonReader in) throws IOException {
            ListMultimap<String, String> multimap = ArrayListMultimap.create();
            Map<String, List<String>> map = gson.fromJson(in, MAP_OF_LISTS);
            if (map != null) {
                // putAll keeps each list's order.
                map.forEach(multimap::putAll);
            }
            return multimap;
        }
    }

    /**
     * Not static, because getDelegateAdapter needs the enclosing factory in order to skip it.
     */
    private class MatcherAdapter extends TypeAdapter<Matcher<?>> {
        private final Gson gson;

        MatcherAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void write(JsonWriter out, Matcher<?> value) throws IOException {
            // The delegate is the adapter Gson would use without this factory, so the matcher's
            // own fields are written reflectively.
            TypeAdapter<Matcher<?>> fields = (TypeAdapter<Matcher<?>>) gson.getDelegateAdapter(CodeSvTypeFactory.this, TypeToken.get(value.getClass()));
            JsonObject json;
            try {
                json = fields.toJsonTree(value).getAsJsonObject();
            } catch (JsonIOException e) {
                throw new JsonIOException("Criterion " + value + " cannot be written as DSL", e);
            }
            json.addProperty(CLASS_PROPERTY, value.getClass().getName());
            for (Field field : valueFields(value.getClass())) {
                Object fieldValue = get(field, value);
                // Null fields are left as the delegate wrote them, and read() sets them back to
                // null.
                if (fieldValue != null) {
                    JsonObject typed = new JsonObject();
                    typed.addProperty(CLASS_PROPERTY, fieldValue.getClass().getName());
                    typed.add(VALUE_PROPERTY, gson.toJsonTree(fieldValue));
                    // This replaces the property the delegate wrote. For example, an Integer 5
                    // becomes {"class":"java.lang.Integer","value":5}.
                    json.add(field.getName(), typed);
                }
            }
            gson.toJson(json, out);
        }

        private Object value(JsonElement typed) {
            // Reads the value as its recorded class, so {"class":"java.lang.Long","value":5} gives
            // 5L rather than Gson's default Double.
            return typed == null || typed.isJsonNull() ? null : gson.fromJson(typed.getAsJsonObject().get(VALUE_PROPERTY),
                    classFor(typed.getAsJsonObject().get(CLASS_PROPERTY).getAsString()));
        }

        @Override
        public Matcher<?> read(JsonReader in) throws IOException {
            JsonObject json = gson.fromJson(in, JsonObject.class);
            Class<?> matcherClass = classFor(json.remove(CLASS_PROPERTY).getAsString());
            if (matcherClass == HasXPath.class) {
                String xpath = json.get("xpathString").getAsString();
                // The mode was written by the QName adapter as its toString, so it is compared as
                // text. Node mode takes no value matcher; any other mode reads valueMatcher
                // through this adapter.
                return XPathConstants.NODE.toString().equals(json.get("evaluationMode").getAsString()) ? HasXPath.hasXPath(xpath)
                        : HasXPath.hasXPath(xpath, gson.fromJson(json.get("valueMatcher"), Matcher.class));
            } else if (matcherClass.getEnclosingClass() == ComparatorMatcherBuilder.class) {
                // expected is an Object field, so value() returns it as its original Comparable
                // class.
                Comparable expected = (Comparable) value(json.get("expected"));
                int min = json.get("minCompare").getAsInt();
                int max = json.get("maxCompare").getAsInt();
                // Traced cases: min -1 with max 0 gives lessThanOrEqualTo, 0 and 1 gives
                // greaterThanOrEqualTo, and -1 and -1 gives lessThan. Likewise, 1 and 1 gives
                // greaterThan, and 0 and 0 gives comparesEqualTo.
                return min != max ? (min < 0 ? Matchers.lessThanOrEqualTo(expected) : Matchers.greaterThanOrEqualTo(expected))
                        : min < 0 ? Matchers.lessThan(expected) : min > 0 ? Matchers.greaterThan(expected) : Matchers.comparesEqualTo(expected);
            }
            // Any other matcher is rebuilt by the reflective delegate, after which its Object
            // fields are overwritten with correctly typed values.
            Matcher<?> matcher = (Matcher<?>) gson.getDelegateAdapter(CodeSvTypeFactory.this, TypeToken.get(matcherClass)).fromJsonTree(json);
            for (Field field : valueFields(matcherClass)) {
                try {
                    // A field that has no property in the JSON is set to null.
                    field.set(matcher, value(json.get(field.getName())));
                } catch (IllegalAccessException e) {
                    throw new JsonParseException(e);
                }
            }
            return matcher;
        }
    }
}
