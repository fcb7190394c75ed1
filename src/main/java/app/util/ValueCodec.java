/*
 * Encodes text as URL-safe Base64 without line breaks, so an encoded value fits in URLs and
 * single-line fields. decode reverses it and turns malformed input into an empty string.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of the purchase metadata that travels through a store: URL-safe Base64 of
 * the UTF-8 text. The seed and key name the encoding's version and are not otherwise used.
 */
public abstract class ValueCodec {

    public static String encode(String value, long seed, String key) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * @return the decoded text, or "" when the value is not an encoded one
     */
    public static String decode(String value, long seed, String key) {
        try {
            // Base64.decode signals input that is not valid Base64 with IllegalArgumentException,
            // which the catch below turns into "".
            return new String(Base64.decode(value, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
