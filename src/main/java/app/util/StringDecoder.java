/*
 * Identity decoding: the key argument is ignored and the value comes back unchanged, null
 * included.
 */
package app.util;

/**
 * Stand-in for the decoder of the catalogue's hidden values. It decodes nothing: every value is
 * returned as it is given, so the catalogue shipped here holds plain values only.
 */
public abstract class StringDecoder {

    public static String decode(String value, int key) {
        return value;
    }
}
