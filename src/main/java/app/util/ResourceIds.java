/*
 * Turns an XML definition attribute into Android resource ids. ids splits the value on commas and
 * resolves each name in one of two ways: as an already-numeric reference, or by looking up its
 * bare name under the given type in the app's package. id returns the first result. Any name that
 * resolves to 0 raises an exception naming the attribute and the file, so a bad definition stops
 * loading instead of yielding id 0.
 */
package app.util;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

/**
 * Resolves resources named by an attribute of a definition file, e.g. background="@drawable/felt"
 * or soundEffects="tick,click" (a comma-separated list of names).
 */
public abstract class ResourceIds {

    /**
     * @return the first resource the attribute names, or 0 when an optional attribute is absent
     * @throws Exception when a required attribute is absent or a named resource does not exist
     */
    public static int id(Context context, String fileName, XmlPullParser parser, String type,
                         String attribute, boolean required) throws Exception {
        int[] ids = ids(context, fileName, parser, type, attribute, required);
        return ids == null ? 0 : ids[0];
    }

    /**
     * @return the resources the attribute names, or null when an optional attribute is absent
     * @throws Exception when a required attribute is absent or a named resource does not exist
     */
    public static int[] ids(Context context, String fileName, XmlPullParser parser, String type,
                            String attribute, boolean required) throws Exception {
        String value = parser.getAttributeValue(null, attribute);
        if (IdFormatter.isBlank(value)) {
            if (required)
                throw new Exception("Missing attribute " + attribute + " at line "
                        + parser.getLineNumber() + ": file " + fileName);
            return null;
        }
        // split drops trailing empty pieces, so "tick," names a single resource.
        String[] names = value.split(",");
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            // Accepts @ followed by decimal digits or 0x-prefixed hex, e.g. "@0x1A" decodes to 26.
            // A number beyond the int range makes Integer.decode throw NumberFormatException.
            if (name.matches("@(0x[0-9a-fA-F]+|\\d+)")) {
                // a reference the resource compiler has already resolved
                ids[i] = Integer.decode(name.substring(1));
            } else {
                // Everything up to the last slash is dropped, so "@drawable/felt" and "felt" both
                // look up "felt". The type written in the attribute is ignored in favour of the
                // type argument.
                name = name.substring(name.lastIndexOf('/') + 1);
                ids[i] = context.getResources().getIdentifier(name, type, context.getPackageName());
            }
            // getIdentifier returns 0 for an unknown name, and a numeric "@0" also lands here.
            if (ids[i] == 0)
                throw new Exception("Unknown " + type + " '" + name + "' in " + attribute
                        + ": file " + fileName);
        }
        return ids;
    }
}
