// Stand-in for Google+ (play-services-plus, not served by any registry): a person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    Name getName();

    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image {
        String getUrl();
    }
}
