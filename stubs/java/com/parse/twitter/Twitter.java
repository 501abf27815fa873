// Stand-in for Parse's Twitter helper: holds the consumer key and the signed-in stand-in account
// and signs requests with an OAuth 1.0a HMAC-SHA1 header (the base string leaves out query parameters).
package com.parse.twitter;

import org.apache.http.client.methods.HttpGet;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Twitter {
    private final String consumerKey, consumerSecret;
    private String userId, authToken, authTokenSecret;

    public Twitter(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public void signIn(String userId, String authToken, String authTokenSecret) {
        this.userId = userId;
        this.authToken = authToken;
        this.authTokenSecret = authTokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public void signRequest(HttpGet request) {
        String params = "oauth_consumer_key=" + enc(consumerKey) + "&oauth_nonce=" + UUID.randomUUID().toString().replace("-", "")
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + System.currentTimeMillis() / 1000
                + "&oauth_token=" + enc(authToken) + "&oauth_version=1.0";
        URI uri = request.getURI();
        // Splitting at "?" leaves the query out of the signed URL, and its parameters are never
        // added to params, unlike OAuth 1.0a, whose base string includes them.
        String base = request.getMethod() + "&" + enc(uri == null ? "" : uri.toString().split("\\?")[0]) + "&" + enc(params);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(authTokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            String header = (params + "&oauth_signature=" + enc(signature)).replace("=", "=\"").replace("&", "\", ");
            request.setHeader("Authorization", "OAuth " + header + "\"");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
