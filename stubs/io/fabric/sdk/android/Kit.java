// Stand-in for Fabric (not served by any registry; crash reporting is a service that can't be had here).
package io.fabric.sdk.android;

/**
 * This stub declares no abstract members, so any subclass compiles as it is, whereas the real Kit
 * makes its subclasses supply an identifier, a version and background start-up work.
 */
public abstract class Kit {
}
