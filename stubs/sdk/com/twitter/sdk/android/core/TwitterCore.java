// Stand-in for Twitter Kit core (not served by any registry): a Fabric kit that does nothing.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    public TwitterCore(TwitterAuthConfig config) {}
}
