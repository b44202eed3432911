// Stand-in for Twitter Kit core (not served by any registry): the app's key and secret, used by nothing.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {}
}
