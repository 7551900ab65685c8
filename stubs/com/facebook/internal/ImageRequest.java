/*
 * Stand-in for the Facebook SDK's ImageRequest, which can't be had here: the address of a user's
 * profile picture on the Graph API the app's config names ([Live] facebookGraph).
 */
package com.facebook.internal;

import com.galnovio.wonderfie.util.AppConfig;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {
    public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
        // This stub takes the host from config, while the SDK's is fixed.
        return new URI(AppConfig.getInstance().getString("Live", "facebookGraph") + userId + "/picture?width="
                + width + "&height=" + height);
    }
}
