// Stand-in for the outside library class com.service.client.ServiceClient (not available here):
// a per-activity client of the Android data services. prepare() binds it to the content
// resolver, release() lets it go.
package com.service.client;

import android.content.ContentResolver;
import android.content.Context;

public final class ServiceClient
{
    private final Context context;
    private ContentResolver resolver = null;

    public ServiceClient(Context context)
    {
        this.context = context;
    }

    public void prepare()
    {
        if (resolver == null && context != null)
        {
            resolver = context.getContentResolver();
        }
    }

    public void release()
    {
        resolver = null;
    }
}
