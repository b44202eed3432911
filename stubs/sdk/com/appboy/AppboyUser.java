// Stand-in for the Appboy SDK (not served by any registry): the user's attributes go nowhere.
package com.appboy;

import com.appboy.models.outgoing.AttributionData;

/**
 * Every setter drops its value, whereas the Appboy SDK records it on the user's profile.
 */
public class AppboyUser {
    public void setFirstName(String v) {}
    public void setLastName(String v) {}
    public void setEmail(String v) {}
    public void setCountry(String v) {}
    public void setHomeCity(String v) {}
    public void setPhoneNumber(String v) {}
    public void setAvatarImageUrl(String v) {}
    public void setCustomUserAttribute(String key, String v) {}
    public void setCustomUserAttribute(String key, boolean v) {}
    public void setCustomUserAttribute(String key, int v) {}
    public void setCustomUserAttributeToSecondsFromEpoch(String key, long v) {}
    public void unsetCustomUserAttribute(String key) {}
    public void incrementCustomUserAttribute(String key, int by) {}
    public void setAttributionData(AttributionData data) {}
}
