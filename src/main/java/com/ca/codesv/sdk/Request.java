/*
 * Holds one transaction request as an operation name, four string multimaps (arguments,
 * attributes, metadata and template) and a raw byte body. The map setters replace a field with the
 * caller's own instance, or with a fresh empty map on null, so the map fields are never null. The
 * getters hand out the live maps, so callers edit the request in place. createCopy builds an
 * independent copy, and equals and hashCode compare all six fields, with the body compared by
 * content.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;

/**
 * Transaction request model.
 * @see Response
 */
public class Request {

    private String operation;
    /**
     * Each key can hold several values, kept in insertion order, so a repeated argument name keeps
     * every value.
     */
    private ListMultimap<String, String> arguments = ArrayListMultimap.create();
    private ListMultimap<String, String> attributes = ArrayListMultimap.create();
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private ListMultimap<String, String> template = ArrayListMultimap.create();

    /**
     * May be null, and the setter stores the caller's array without copying it.
     */
    private byte[] body;

    public Request() {
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Returns the live map, so adding or removing entries changes this request directly.
     */
    public ListMultimap<String, String> getArguments() {
        return arguments;
    }

    /**
     * Keeps the caller's instance rather than a copy, so later changes the caller makes to it
     * still show up here.
     */
    public void setArguments(ListMultimap<String, String> arguments) {
        if (arguments != null) {
            this.arguments = arguments;
        } else {
            this.arguments = ArrayListMultimap.create();
        }
    }

    /**
     * @return request attributes
     */
    public ListMultimap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @param attributes request attributes; null resets them to an empty map
     */
    public void setAttributes(ListMultimap<String, String> attributes) {
        if (attributes != null) {
            this.attributes = attributes;
        } else {
            this.attributes = ArrayListMultimap.create();
        }
    }

    /**
     * @return request metadata
     */
    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    /**
     * @param metadata map of metadata; null resets it to an empty map
     */
    public void setMeta(ListMultimap<String, String> metadata) {
        if (metadata != null) {
            this.meta = metadata;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    /**
     * @return template map
     */
    public ListMultimap<String, String> getTemplateMap() {
        return template;
    }

    /**
     * @param template template map; null resets it to an empty map
     */
    public void setTemplateMap(ListMultimap<String, String> template) {
        if (template != null) {
            this.template = template;
        } else {
            this.template = ArrayListMultimap.create();
        }
    }

    /**
     * @return request body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * @param body - request body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Gives the copy a new body array and new multimaps, so changing the copy leaves the original
     * untouched; the keys and values are immutable strings and can be shared. A null body stays
     * null in the copy.
     */
    public Request createCopy() {
        Request copy = new Request();
        copy.operation = operation;
        if (body != null) {
            copy.body = new byte[body.length];
            System.arraycopy(body, 0, copy.body, 0, body.length);
        }
        copy.arguments = ArrayListMultimap.create(arguments);
        copy.attributes = ArrayListMultimap.create(attributes);
        copy.meta = ArrayListMultimap.create(meta);
        copy.template = ArrayListMultimap.create(template);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Request request = (Request) o;

        // Compares with null-safe checks: two null operations count as equal, but a null and a
        // non-null operation do not.
        if (operation != null ? !operation.equals(request.operation) : request.operation != null) return false;
        if (arguments != null ? !arguments.equals(request.arguments) : request.arguments != null) return false;
        if (attributes != null ? !attributes.equals(request.attributes) : request.attributes != null)
          return false;
        if (meta != null ? !meta.equals(request.meta) : request.meta != null) return false;
        if (template != null ? !template.equals(request.template) : request.template != null) return false;
        // Arrays.equals compares the bytes, so two null bodies are equal but a null body and an
        // empty array are not.
        return Arrays.equals(body, request.body);

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals uses, with multiplier 31. For example, a new
        // Request hashes to 0, because the empty multimaps and Arrays.hashCode(null) all give 0.
        // Setting an empty body makes it 1, since Arrays.hashCode of an empty array is 1.
        int result = operation != null ? operation.hashCode() : 0;
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (template != null ? template.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(body);
        return result;
    }
}
