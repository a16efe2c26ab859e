// Stand-in for the Bright library (not served by any registry): tells how light a colour is.
package com.devddagnet.bright.lib;

public class Bright {

    public interface Luminance {
        boolean isBright(int color);
    }

    public static Luminance setup(final int threshold) {
        return new Luminance() {
            @Override
            public boolean isBright(int color) {
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                return (299 * r + 587 * g + 114 * b) / 1000 >= threshold;
            }
        };
    }
}
