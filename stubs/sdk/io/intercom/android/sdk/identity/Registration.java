// Stand-in for the Intercom SDK (not served by any registry): the identity of a registered user.
package io.intercom.android.sdk.identity;

public class Registration {
    private String email;

    public static Registration create() { return new Registration(); }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmail() { return email; }
}
