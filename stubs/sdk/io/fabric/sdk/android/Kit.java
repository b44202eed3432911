// Stand-in for Fabric (not served by any registry): a kit that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
