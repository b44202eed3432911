// Stand-in for the Appboy SDK (not served by any registry): closes a displayed in-app message (none is ever displayed).
package com.appboy.ui.inappmessage;

public class InAppMessageCloser {
    public void close(boolean animate) {}
}
