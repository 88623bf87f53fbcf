/*
 * Builds opaque ARGB colours with alpha 0xFF and red, green and blue each drawn from 0 to 254, and
 * holds one shared colour in a static field.
 */
package paradise.controller;

import java.util.Random;

public final class RandomColor {
   private static int color;

   public static final int generateRandomArgb() {
      Random random = new Random();
      return 0xFF << 24 | random.nextInt(255) << 16 | random.nextInt(255) << 8 | random.nextInt(255);
   }

   public static final int getColor() {
      return color;
   }

   public static final void setColor(int c) {
      color = c;
   }
}
