/*
 * Maps a RawRequest to a Request model for the rest of the program.
 */
package com.ca.codesv.sdk;

public interface RequestTransformer {
    Request transform(RawRequest rawRequest);

}
