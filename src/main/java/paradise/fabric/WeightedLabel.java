/*
 * Immutable pair of a display string and a numeric weight; toString shows only the string, while
 * equals and hashCode use both, so two equal strings with different weights are distinct values.
 */
package paradise.fabric;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WeightedLabel {
   @NotNull
   private final String label;
   private final double weight;

   public WeightedLabel(@NotNull String label, double weight) {
      Objects.requireNonNull(label, "");
      this.label = label;
      this.weight = weight;
   }

   public final double getWeight() {
      return this.weight;
   }

   @Override
   @NotNull
   public final String toString() {
      return this.label;
   }

   @Override
   public final int hashCode() {
      int result = this.label.hashCode();
      // Standard 31-multiplier combination of the label hash and Double.hashCode of the weight.
      result = result * 31 + Double.hashCode(this.weight);
      return result;
   }

   @Override
   public final boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WeightedLabel)) {
         return false;
      } else {
         WeightedLabel that = (WeightedLabel)other;
         if (!Objects.equals(this.label, that.label)) {
            return false;
         } else if (Double.compare(this.weight, that.weight) != 0) {
            return false;
         } else {
            return true;
         }
      }
   }
}
