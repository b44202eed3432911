// Stand-in for the Appboy SDK (not served by any registry): an in-app message button (none ever arrives).
package com.appboy.models;

import android.net.Uri;

public class MessageButton {
    public Uri getUri() { return null; }
}
