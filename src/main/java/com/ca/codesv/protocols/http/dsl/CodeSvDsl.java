package com.ca.codesv.protocols.http.dsl;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

/**
 * One transaction as DSL: the request matcher, the response, and the protocol, method and url
 * (scheme, host and port) it was defined on. Written and read with Gson and CodeSvTypeFactory.
 */
public class CodeSvDsl {
    private String protocol;
    private String method;
    private String url;
    private HttpRequestMessageMatcher requestMatcher;
    private HttpResponseMessageImpl response;

    public CodeSvDsl(HttpRequestMessageMatcher requestMatcher, HttpResponseMessageImpl response, String protocol, String method, String url) {
        this.requestMatcher = requestMatcher;
        this.response = response;
        this.protocol = protocol;
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestMessageMatcher getRequestMatcher() {
        return requestMatcher;
    }

    public HttpResponseMessageImpl getResponse() {
        return response;
    }
}
