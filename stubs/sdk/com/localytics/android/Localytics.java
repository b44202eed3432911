// Stand-in for the Localytics SDK (not served by any registry): profile attributes and events go nowhere.
package com.localytics.android;

import java.util.Date;
import java.util.Map;

/**
 * Every method here is empty, so no identifier, attribute, event or upload reaches Localytics,
 * unlike the real SDK.
 */
public class Localytics {
    public enum ProfileScope { APPLICATION, ORGANIZATION }

    public static void setIdentifier(String key, String value) {}
    public static void setCustomerId(String id) {}
    public static void setCustomerEmail(String email) {}
    public static void setCustomerFirstName(String name) {}
    public static void setCustomerLastName(String name) {}
    public static void setProfileAttribute(String name, long value) {}
    public static void setProfileAttribute(String name, String value, ProfileScope scope) {}
    public static void setProfileAttribute(String name, Date value, ProfileScope scope) {}
    public static void incrementProfileAttribute(String name, long by) {}
    public static void tagEvent(String name, Map<String, String> attributes) {}
    public static void upload() {}
}
