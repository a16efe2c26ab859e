/*
 * Sits in the drawer library's package so tests can read the builder's account header.
 */
package com.mikepenz.materialdrawer;

/** Reads the drawer's account header, which the drawer keeps to itself. */
public class DrawerAccess {
    public static AccountHeader accountHeader(Drawer drawer) {
        return drawer.getDrawerBuilder().mAccountHeader;
    }
}
