// Stand-in for Google Play services' WebImage (part of the Cast stand-in, a service that is not
// rebuilt): the address of an image.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
