/*
 * Stand-in for the maker's common library (com.fenlefen.common), which no registry serves.
 * Decodes Base64 text through java.util.Base64, passing over line breaks and other white space.
 */
package com.fenlefen.common.base64;

import java.util.Base64;

public final class Decoder {
    private Decoder() {
    }

    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
