/*
 * Tests whether channels 0, 1 and 2 of a packed color hold the same value.
 */
package paradise.pdf;

import paradise.dither.RgbChannels;

public final class GrayPixel {
   public static final boolean isGray(int rgb) {
      return RgbChannels.getChannel(rgb, 0) == RgbChannels.getChannel(rgb, 1) && RgbChannels.getChannel(rgb, 0) == RgbChannels.getChannel(rgb, 2);
   }
}
