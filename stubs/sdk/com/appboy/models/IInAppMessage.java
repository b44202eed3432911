// Stand-in for the Appboy SDK (not served by any registry): an in-app message (none ever arrives).
package com.appboy.models;

import android.net.Uri;

public interface IInAppMessage {
    Uri getUri();
}
