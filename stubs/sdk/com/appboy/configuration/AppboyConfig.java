// Stand-in for the Appboy SDK (not served by any registry): a configuration nothing reads.
package com.appboy.configuration;

public class AppboyConfig {
    public static class Builder {
        public Builder setTriggerActionMinimumTimeIntervalSeconds(int seconds) { return this; }

        public AppboyConfig build() { return new AppboyConfig(); }
    }
}
