/*
 * Stand-in for Google sign-in's OAuth 2 credential (google-api-client-android over Google Play
 * services), which can't be had here. It signs each request of the YouTube client as the selected
 * account (a bearer token named after the account) and, since googleapis.com can't be had either,
 * sends the request to the YouTube server the app's config names ([Live] youtubeApi) instead.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.galnovio.wonderfie.util.AppConfig;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor {
    static final String GOOGLE_APIS = "https://www.googleapis.com/";

    private final String scope;
    private String accountName;

    private GoogleAccountCredential(String scope) {
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2: " + String.join(" ", scopes));
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /** The account's token; with no account chosen the person has to pick one first. */
    public String getToken() throws IOException {
        if (accountName == null) {
            throw new UserRecoverableAuthIOException(null);
        }
        return "ya29." + accountName;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
    }

    /** Right before the request goes out, once its address is set. */
    @Override
    public void intercept(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
        String url = request.getUrl().build();
        if (url.startsWith(GOOGLE_APIS)) {
            request.setUrl(new GenericUrl(AppConfig.getInstance().getString("Live", "youtubeApi")
                    + url.substring(GOOGLE_APIS.length())));
        }
    }
}
