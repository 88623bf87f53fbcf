package paradise.pdf;

import paradise.dither.RgbChannels;

public final class GrayPixel {
   /**
    * True when all three channels read through RgbChannels are equal; alpha is not compared.
    */
   public static final boolean isGray(int rgb) {
      return RgbChannels.channel(rgb, 0) == RgbChannels.channel(rgb, 1) && RgbChannels.channel(rgb, 0) == RgbChannels.channel(rgb, 2);
   }
}
