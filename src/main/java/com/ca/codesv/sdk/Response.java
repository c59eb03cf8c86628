/*
 * Holds one transaction response: a metadata multimap, a byte body, a delay function, magic date
 * and string flags, a binary flag and a charset. Most mutators are package-private, so only code
 * in this package can configure a response, while other callers read it or copy it. The delay is
 * computed on demand by applying the delay function to this response.
 */
package com.ca.codesv.sdk;

import com.ca.codesv.sdk.function.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Transaction response model.
 * @see Request
 */
public class Response {

    /**
     * Shared by every response that has no delay provider; it ignores its input and always yields
     * zero.
     */
    private static final Function<Response, Long> ZERO_DELAY_FUNC = new Function<Response, Long>() {
        @Override
        public Long apply(Response input) {
            return 0L;
        }
    };

    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private byte[] body;
    private Function<Response, Long> delayFunc = ZERO_DELAY_FUNC;
    private boolean magicDatesEnabled;
    private boolean magicStringsEnabled;

    private boolean binary;
    private Charset charset;

    /**
     * Package-private, so instances are created only from within this package.
     */
    Response() {
    }

    /**
     * @return immutable copy of metaData map
     */
    public ListMultimap<String, String> getMetaData() {
        // Builds a new immutable copy on each call, so outside callers cannot change the stored
        // metadata.
        return ImmutableListMultimap.copyOf(meta);
    }

    /**
     * @return metadata map instance
     */
    ListMultimap<String, String> getMeta() {
        return meta;
    }

    /**
     * @param meta metadata map to set; null clears the current map
     */
    void setMeta(ListMultimap<String, String> meta) {
        // On null, empties the current map in place, so any holder of the instance from getMeta
        // sees it cleared. Otherwise, the response adopts the caller's map itself.
        if (meta != null) {
            this.meta = meta;
        } else {
            this.meta.clear();
        }
    }

    /**
     * @return response body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * @param body - response body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Re-evaluated on every call, so a function that reads the response reflects its current
     * state.
     */
    public long getDelay() {
        return delayFunc.apply(this);
    }

    void setDelayProvider(Function<Response, Long> delayFunction) {
        // Falling back to the zero function keeps delayFunc non-null, so getDelay never
        // dereferences null.
        delayFunc = delayFunction != null ? delayFunction : ZERO_DELAY_FUNC;
    }

    public boolean areMagicDatesEnabled() {
        return magicDatesEnabled;
    }

    void disableMagicDates() {
        magicDatesEnabled = false;
    }

    void enableMagicDates() {
        magicDatesEnabled = true;
    }

    public boolean areMagicStringsEnabled() {
        return magicStringsEnabled;
    }

    void disableMagicStrings() {
        magicStringsEnabled = false;
    }

    void enableMagicStrings() {
        magicStringsEnabled = true;
    }

    public boolean isBinary() {
        return binary;
    }

    void setBinary(boolean binary) {
        this.binary = binary;
    }

    public Charset getCharset() {
        return charset;
    }

    void setCharset(Charset charset) {
        this.charset = charset;
    }

    public Response createCopy() {
        return createCopyWithMeta(meta);
    }

    /**
     * The body array and the metadata map are copied, but the delay function and charset are
     * shared references. A null modifiedMeta leaves the copy with its own fresh empty metadata
     * map.
     */
    public Response createCopyWithMeta(ListMultimap<String, String> modifiedMeta) {
        Response copy = new Response();
        if (body != null) {
            copy.body = Arrays.copyOf(body, body.length);
        }
        if (modifiedMeta != null) {
            copy.meta = ArrayListMultimap.create(modifiedMeta);
        }
        if (delayFunc != null) {
            copy.delayFunc = delayFunc;
        }
        if (charset != null) {
            copy.charset = charset;
        }
        copy.binary = binary;
        copy.magicDatesEnabled = magicDatesEnabled;
        copy.magicStringsEnabled = magicStringsEnabled;
        return copy;
    }

}
