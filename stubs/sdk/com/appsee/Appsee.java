// Stand-in for the Appsee SDK (not served by any registry): records and sends nothing.
package com.appsee;

public class Appsee {
    public static void start(String apiKey) {}

    public static void setUserId(String userId) {}
}
