/*
 * Stand-in for Google Play services' Google+ profile, which can't be had here: the signed-in
 * account's name and picture, read from the account picker's answer (Plus stand-in).
 */
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public class Person {
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final JSONObject profile;

    public Person(JSONObject profile) {
        this.profile = profile;
    }

    public String getId() {
        return profile.optString("id");
    }

    public String getDisplayName() {
        return profile.optString("displayName");
    }

    /** Null when the account has no picture. */
    public Image getImage() {
        String url = profile.optString("imageUrl");
        return url.isEmpty() ? null : new Image(url);
    }
}
