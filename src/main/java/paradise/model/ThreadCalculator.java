/*
 * Estimates thread use for one colour, built from a Material or a BlendColor, by tallying stitches
 * into per-strand-count counters and turning the tallies into lengths. Callers first feed stitches
 * through countStitch, which picks counter slot plyCount - 1 and bumps the tally for the stitch's
 * kind. accumulate then converts every counter's tallies into lengths for a given fabric count,
 * scale and strand factor, and only after that do computeTotalLength and computeTotalWeight
 * reflect the stitches. Counters are created lazily in a twelve-slot array and read the width
 * constants through their owning calculator.
 */
package paradise.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import paradise.shapes.Page;
import paradise.shapes.Polygon;
import paradise.shapes.Rectangle2;
import paradise.shapes.Stitch;

public final class ThreadCalculator {
   /**
    * Per-stitch allowances set by both constructors: full 1.016, half 0.508, quarter 0.254 and
    * petite 0.508, each multiplied by stitch count, the 14 / fabricCount factor and the scale in
    * accumulateLength.
    */
   private final double fullWidth;
   private final double halfWidth;
   private final double quarterWidth;
   private final double stitchWidth;
   /**
    * Fixed at 1.0 and multiplied into back-stitch and specialty lengths.
    */
   private final double unitScale;
   /**
    * Per-French-knot allowance, applied with the scale but without the fabric-count factor.
    */
   private final double lengthFactor;
   @NotNull
   private ThreadColor blockInfo;
   @NotNull
   private ThreadCalculator.Counter[] counters;

   public final double getFullWidth() {
      return this.fullWidth;
   }

   public final double getHalfWidth() {
      return this.halfWidth;
   }

   public final double getQuarterWidth() {
      return this.quarterWidth;
   }

   public final double getStitchWidth() {
      return this.stitchWidth;
   }

   public final double getUnitScale() {
      return this.unitScale;
   }

   public final double getLengthFactor() {
      return this.lengthFactor;
   }

   @NotNull
   public final ThreadColor getBlockInfo() {
      return this.blockInfo;
   }

   @NotNull
   public final ThreadCalculator.Counter[] getCounters() {
      return this.counters;
   }

   /**
    * Both constructors set the same constants and twelve empty counter slots; they differ only in
    * what blockInfo is built from.
    */
   public ThreadCalculator(@NotNull Material block) {
      Objects.requireNonNull(block, "");
      this.fullWidth = 1.016D;
      this.halfWidth = 0.508D;
      this.quarterWidth = 0.254D;
      this.stitchWidth = 0.508D;
      this.unitScale = 1.0D;
      this.lengthFactor = 0.0051D;
      this.counters = new ThreadCalculator.Counter[12];
      this.blockInfo = new ThreadColor(block);
   }

   public ThreadCalculator(@NotNull BlendColor blend) {
      Objects.requireNonNull(blend, "");
      this.fullWidth = 1.016D;
      this.halfWidth = 0.508D;
      this.quarterWidth = 0.254D;
      this.stitchWidth = 0.508D;
      this.unitScale = 1.0D;
      this.lengthFactor = 0.0051D;
      this.counters = new ThreadCalculator.Counter[12];
      this.blockInfo = new ThreadColor(blend);
   }

   public final void countStitch(@NotNull Stitch stitch, int plyCount, boolean isDouble) {
      Objects.requireNonNull(stitch, "");
      // plyCount must be 0 to 12: zero counts nothing, 1 to 12 select slot plyCount - 1, and any
      // other value falls outside the array.
      if (plyCount != 0) {
         if (this.counters[plyCount - 1] == null) {
            this.counters[plyCount - 1] = new ThreadCalculator.Counter();
         }

         ThreadCalculator.Counter c = this.counters[plyCount - 1];
         int count;
         switch(stitch.kind) {
         case BackStitch:
         case StraightStitch:
            // Back and straight stitches add their halfDiagonal to the running length and count
            // once, whatever isDouble says.
            c.setBackStitchLength(c.getBackStitchLength() + ((Rectangle2)stitch).halfDiagonal());
            count = c.getBackStitchCount();
            c.setBackStitchCount(count + 1);
            return;
         case StraddleTL:
         case StraddleBL:
         case StraddleTR:
         case StraddleBR:
         case SplitVerticalTL:
         case SplitVerticalBL:
         case SplitVerticalTR:
         case SplitVerticalBR:
         case SplitHorizontalTL:
         case SplitHorizontalBL:
         case SplitHorizontalTR:
         case SplitHorizontalBR:
         // Straddle, split, diagonal and full kinds all tally as full stitches; isDouble adds two
         // instead of one, as for half, quarter and petite below.
         case DiagonalTL:
         case DiagonalBL:
         case DiagonalTR:
         case DiagonalBR:
         case Full:
            count = c.getFullCount();
            c.setFullCount(count + (isDouble ? 2 : 1));
            return;
         case HalfBottom:
         case HalfTop:
            count = c.getHalfCount();
            c.setHalfCount(count + (isDouble ? 2 : 1));
            return;
         case QuarterBR:
         case QuarterTR:
         case QuarterBL:
         case QuarterTL:
            count = c.getQuarterCount();
            c.setQuarterCount(count + (isDouble ? 2 : 1));
            return;
         case PetiteBR:
         case PetiteTR:
         case PetiteBL:
         case PetiteTL:
            count = c.getPetiteCount();
            c.setPetiteCount(count + (isDouble ? 2 : 1));
            return;
         // French knots and beads count once each and ignore isDouble.
         case FrenchKnot:
            count = c.getFrenchKnotCount();
            c.setFrenchKnotCount(count + 1);
            return;
         case Bead:
            count = c.getBeadCount();
            c.setBeadCount(count + 1);
            return;
         case SpecialtyStitch:
            float length = 0.0F;

            Page s;
            Rectangle2[] rectangles;
            // The rectangle lengths are summed in float and only widened to double when added to
            // the counter's specialty length.
            int size = (rectangles = (s = (Page)stitch).rectangles).length;

            int index;
            for(index = 0; index < size; ++index) {
               length = (float)(length + rectangles[index].halfDiagonal());
            }

            // polygons add no thread length
            Polygon[] polygons;
            size = (polygons = s.polygons).length;

            for(index = 0; index < size; ++index) {
               length += 0.0F;
            }

            // Each specialty stitch adds its summed length and counts as one stitch; kinds not
            // named in this switch are counted nowhere.
            double newLength = c.getSpecialtyLength() + (double)length;
            c.setSpecialtyLength(newLength);
            count = c.getSpecialtyCount();
            c.setSpecialtyCount(count + 1);
         }

      }
   }

   public final void accumulate(double fabricCount, double scalePercent, double plyCount) {
      // Scales the per-stitch allowances by fabric count: 14-count fabric gives factor 1, 28-count
      // gives 0.5.
      double ftPerInch = 14.0D / fabricCount;

      // Each counter recomputes its totals from scratch, so a second call with other settings
      // replaces earlier results rather than adding to them.
      for(int i = 0; i < 12; ++i) {
         if (this.counters[i] != null) {
            ThreadCalculator.Counter counter = this.counters[i];
            counter.accumulateLength(ftPerInch, fabricCount, scalePercent, plyCount);
         }
      }

   }

   public final double computeTotalLength() {
      double sum = 0.0D;

      for(int i = 0; i < 12; ++i) {
         if (this.counters[i] != null) {
            ThreadCalculator.Counter counter = this.counters[i];
            // Each counter's length is weighted by its strand count i + 1; for example slot 1 with
            // length 10 contributes 20.
            sum += (double)(i + 1) * counter.getLength();
         }
      }

      return sum;
   }

   /**
    * Sums only back-stitch and specialty totals of the last accumulate call.
    */
   public final double computeTotalWeight() {
      double total = 0.0D;

      for(int i = 0; i < 12; ++i) {
         if (this.counters[i] != null) {
            ThreadCalculator.Counter counter = this.counters[i];
            // Unlike computeTotalLength, these per-counter totals get no strand-count weighting.
            double backStitchTotal = counter.getBackStitchTotal();
            counter = this.counters[i];
            total += backStitchTotal + counter.getSpecialtyTotal();
         }
      }

      return total;
   }

   public final int totalStitchCount() {
      int total = 0;

      for(int i = 0; i < 12; ++i) {
         if (this.counters[i] != null) {
            ThreadCalculator.Counter counter = this.counters[i];
            // Sums every kind, French knots and beads included, with doubled stitches counted
            // twice as countStitch added them.
            total += counter.getTotalStitches();
         }
      }

      return total;
   }

   public final int totalBeadCount() {
      int total = 0;

      for(int i = 0; i < 12; ++i) {
         if (this.counters[i] != null) {
            ThreadCalculator.Counter counter = this.counters[i];
            // Beads are also part of totalStitchCount.
            total += counter.getBeadCount();
         }
      }

      return total;
   }

   /**
    * Tallies for one strand count: counts and raw lengths are filled by countStitch, and length,
    * backStitchTotal and specialtyTotal are derived by accumulateLength.
    */
   public final class Counter {
      private double length;
      private double backStitchTotal;
      private double specialtyTotal;
      private int fullCount;
      private int halfCount;
      private int quarterCount;
      private int petiteCount;
      private int backStitchCount;
      private double backStitchLength;
      private int specialtyCount;
      private double specialtyLength;
      private int frenchKnotCount;
      private int beadCount;
      /**
       * Enclosing calculator, read for the width constants and scale factors.
       */
      private ThreadCalculator owner;

      public Counter() {
         this.owner = ThreadCalculator.this;
      }

      public final double getLength() {
         return this.length;
      }

      public final double getBackStitchTotal() {
         return this.backStitchTotal;
      }

      public final double getSpecialtyTotal() {
         return this.specialtyTotal;
      }

      public final int getFullCount() {
         return this.fullCount;
      }

      public final void setFullCount(int value) {
         this.fullCount = value;
      }

      public final int getHalfCount() {
         return this.halfCount;
      }

      public final void setHalfCount(int value) {
         this.halfCount = value;
      }

      public final int getQuarterCount() {
         return this.quarterCount;
      }

      public final void setQuarterCount(int value) {
         this.quarterCount = value;
      }

      public final int getPetiteCount() {
         return this.petiteCount;
      }

      public final void setPetiteCount(int value) {
         this.petiteCount = value;
      }

      public final int getBackStitchCount() {
         return this.backStitchCount;
      }

      public final void setBackStitchCount(int value) {
         this.backStitchCount = value;
      }

      public final double getBackStitchLength() {
         return this.backStitchLength;
      }

      public final void setBackStitchLength(double value) {
         this.backStitchLength = value;
      }

      public final int getSpecialtyCount() {
         return this.specialtyCount;
      }

      public final void setSpecialtyCount(int value) {
         this.specialtyCount = value;
      }

      public final double getSpecialtyLength() {
         return this.specialtyLength;
      }

      public final void setSpecialtyLength(double value) {
         this.specialtyLength = value;
      }

      public final int getFrenchKnotCount() {
         return this.frenchKnotCount;
      }

      public final void setFrenchKnotCount(int value) {
         this.frenchKnotCount = value;
      }

      public final int getBeadCount() {
         return this.beadCount;
      }

      public final void setBeadCount(int value) {
         this.beadCount = value;
      }

      public final int getTotalStitches() {
         return this.fullCount + this.halfCount + this.quarterCount + this.petiteCount + this.backStitchCount + this.specialtyCount + this.frenchKnotCount + this.beadCount;
      }

      /**
       * length, backStitchTotal and specialtyTotal are set anew on each call.
       */
      public final double accumulateLength(double ft_per_inch, double fabricCount, double scalePercent, double plyCount) {
         this.length = 0.0D;
         // For example, 10 full stitches on 14-count fabric at scale 1 give 10 × 1.016 × 1 × 1 =
         // 10.16.
         this.length += (double)this.fullCount * this.owner.getFullWidth() * ft_per_inch * scalePercent;
         this.length += (double)this.halfCount * this.owner.getHalfWidth() * ft_per_inch * scalePercent;
         this.length += (double)this.quarterCount * this.owner.getQuarterWidth() * ft_per_inch * scalePercent;
         this.length += (double)this.petiteCount * this.owner.getStitchWidth() * ft_per_inch * scalePercent;
         // Only lengthFactor and scale apply here, so knot length does not change with fabric
         // count.
         this.length += (double)this.frenchKnotCount * this.owner.getLengthFactor() * scalePercent;
         // Raw back-stitch length divided by fabric count, times 2.54 centimetres per inch and
         // unitScale; for example a raw length of 14 on 14-count fabric gives 2.54.
         double delta = this.backStitchLength / fabricCount * 2.54D * this.owner.getUnitScale();
         this.backStitchTotal = delta;
         // backStitchTotal keeps the single-strand figure, while length receives it multiplied by
         // plyCount.
         this.length += delta * plyCount;
         // The strand factor is applied once, when adding to length, as for back stitches.
         delta = this.specialtyLength / fabricCount * 2.54D * this.owner.getUnitScale();
         this.specialtyTotal = delta;
         this.length += delta * plyCount;
         return this.length;
      }
   }
}
