/*
 * Looks up resource ids by name within the app's own package, for the string and mipmap types.
 * When no resource with that name and type exists, the lookup yields 0. That miss is logged as an
 * error through LogCenter, and the 0 is still returned to the caller.
 */
package lansavan.cd.sdk.tools;

import android.content.Context;

import lansavan.cd.sdk.log.LogCenter;

public class ResourcesHelper {
    public static int getStringId(Context context, String resourceName)
    {
        String type = "string";
        int id = context.getResources().getIdentifier(resourceName, type,
                context.getPackageName());

        checkValid(type, resourceName, id);
        return id;
    }

    public static int getMipMapId(Context context, String resourceName)
    {
        String type = "mipmap";
        int id = context.getResources().getIdentifier(resourceName, type,
                context.getPackageName());

        checkValid(type, resourceName, id);
        return id;
    }


    private static int checkValid(String type, String name, int resourcesId)
    {
        if(resourcesId == 0)
        {
            LogCenter.e(String.format("get resources named %s id = 0, resources type = %s", name, type));
        }

        return resourcesId;
    }
}
