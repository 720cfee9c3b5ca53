// Stand-in for the outside library class com.gallery.core.ResampleRequest (not available here):
// describes the image a crop saves; the scanner reads its MIME type.
package com.gallery.core;

public final class ResampleRequest
{
    public final String mimeType;

    public ResampleRequest(String mimeType)
    {
        this.mimeType = mimeType;
    }
}
