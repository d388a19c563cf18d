/*
 * Wraps the Resources of the Context given at construction and reads strings, string arrays and
 * booleans by resource id, asking Resources again on every call; an id that names no such resource
 * makes Resources throw NotFoundException.
 */
package tormeto.com.mobilewrapper;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the app's configuration from its resources.
 */
public class ResourceHelper
{
    private final Resources resources;

    public ResourceHelper(Context context) {
        resources = context.getResources();
    }

    public String getString(int id) {
        return resources.getString(id);
    }

    public String[] getStringArray(int id) {
        return resources.getStringArray(id);
    }

    public boolean getBool(int id) {
        return resources.getBoolean(id);
    }
}
