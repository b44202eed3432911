// Stand-in for the Appboy SDK (not served by any registry): install attribution that goes nowhere.
package com.appboy.models.outgoing;

public class AttributionData {
    public AttributionData(String network, String campaign, String adGroup, String creative) {}
}
