/*
 * Holds a cross-stitch pattern's grid size, materials, stitch arrays and notes, and keeps a
 * running StitchCounter and each stitch's part informed as stitches are added. The stitch add
 * methods grow arrays by copying through ArrayUtils and register every new stitch with history and
 * with its part. rebuildIndex is meant to run once blocks and stitches are loaded: it collapses
 * single-blend materials, fills missing blend colours, rebuilds the per-cell stitch grid, runs the
 * pattern count, builds the sorted colour list and links blends to plain blocks. Block lookups
 * scan the blocks array in order.
 */
package paradise.pattern2;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;

import paradise.fabric.Fabric;
import paradise.model.BlendColor;
import paradise.model.Floss;
import paradise.model.Material;
import paradise.model.PaletteRegistry;
import paradise.model.ThreadColor;
import paradise.notes.PatternInfo;
import paradise.tally.PatternCounter;
import paradise.tally.StitchCounter;
import paradise.shapes.Circle;
import paradise.shapes.Page;
import paradise.shapes.Piece;
import paradise.shapes.Rectangle2;
import paradise.shapes.Stitch;
import paradise.shapes.StitchType;
import paradise.model2.PatternMetadata;
import paradise.model2.Settings;

public class CrossStitchPattern {
   public boolean dirty = false;
   public boolean hidden = false;
   public String name = "";
   public int width;
   public int height;
   public Fabric fabric;
   public PatternInfo info;
   /**
    * Stitch arrays start empty in the constructor and are replaced by longer copies on each add,
    * never changed in place.
    */
   public Piece[] fullStitches;
   public Rectangle2[] backStitches;
   public Material[] blocks;
   public Circle[] frenchKnots;
   public Circle[] beads;
   public Page[] specialtyStitches;
   /**
    * Distinct thread colours built by rebuildIndex; null until it has run.
    */
   private ThreadColor[] sortedBlocks;
   private Material[] extraBlocks;
   /**
    * Indexed [column][row], each cell holding the full stitches placed there; rebuilt from
    * fullStitches by rebuildIndex.
    */
   public Piece[][][] stitchGrid;
   public StitchCounter history;
   private Settings settings;
   public byte[] thumbnail;
   public Material[] legendBlocks;
   public String notes;
   public PatternMetadata metadata;

   public final void addFullStitch(Piece stitch) {
      // ArrayUtils.add returns a new array one element longer, so each single add copies the whole
      // array.
      this.fullStitches = ArrayUtils.add(this.fullStitches, stitch);
      this.history.addStitch(stitch);
      stitch.part.addStitch(stitch);
   }

   public final void addBlock(Material block) {
      this.blocks = ArrayUtils.add(this.blocks, block);
   }

   public final void addFullStitches(Piece[] stitches) {
      // The array grows once for the batch, then each stitch is registered with history and its
      // part one by one.
      this.fullStitches = ArrayUtils.addAll(this.fullStitches, stitches);
      Piece[] items;
      int count = (items = stitches).length;

      for(int index = 0; index < count; ++index) {
         Stitch s = items[index];
         this.history.addStitch(s);
         s.part.addStitch(s);
      }

   }

   public final void addBackStitches(Rectangle2[] stitches) {
      this.backStitches = ArrayUtils.addAll(this.backStitches, stitches);
      Rectangle2[] items;
      int count = (items = stitches).length;

      for(int index = 0; index < count; ++index) {
         Stitch s = items[index];
         this.history.addStitch(s);
         s.part.addStitch(s);
      }

   }

   /**
    * A circle whose kind is neither FrenchKnot nor Bead goes into neither array but is still
    * registered with history and its part.
    */
   public final void addSmallStitch(Circle stitch) {
      if (stitch.kind == StitchType.FrenchKnot) {
         this.frenchKnots = ArrayUtils.add(this.frenchKnots, stitch);
      }

      if (stitch.kind == StitchType.Bead) {
         this.beads = ArrayUtils.add(this.beads, stitch);
      }

      this.history.addStitch(stitch);
      stitch.part.addStitch(stitch);
   }

   /**
    * True when the pattern holds no stitches of any kind.
    */
   public final boolean isEmpty() {
      return this.fullStitches.length == 0 && this.backStitches.length == 0 && this.frenchKnots.length == 0 && this.beads.length == 0 && this.specialtyStitches.length == 0;
   }

   public final Material findBlockById(int id) {
      // -1 stands for no block; otherwise the first block with a matching id is returned, or null
      // if none matches.
      if (id == -1) {
         return null;
      } else {
         Material[] items;
         int count = (items = this.blocks).length;

         for(int index = 0; index < count; ++index) {
            Material b;
            if ((b = items[index]).id == id) {
               return b;
            }
         }

         return null;
      }
   }

   public final void rebuildIndex() {
      for(int i = 0; i < this.blocks.length; ++i) {
         // A material with exactly one blend becomes a plain material: code, name, brand, colour
         // and strand are copied from that blend and the blend array is emptied, so the later
         // loops treat it as plain.
         if (this.blocks[i].blends.length == 1) {
            this.blocks[i].colorCode = this.blocks[i].blends[0].getColorCode();
            this.blocks[i].colorName = this.blocks[i].blends[0].getColorName();
            this.blocks[i].brandCode = this.blocks[i].blends[0].getBrandCode();
            this.blocks[i].color = this.blocks[i].blends[0].getColor();
            this.blocks[i].strands.setAll(this.blocks[i].blends[0].getStrand());
            this.blocks[i].blends = new BlendColor[0];
         }
      }

      // blends without a colour take the block's colour, or the palette entry's when one is found
      Material[] items;
      int count = (items = this.blocks).length;

      for(int index = 0; index < count; ++index) {
         Material b;
         if ((b = items[index]).hasBlends()) {
            BlendColor[] blends;
            int blendCount = (blends = b.blends).length;

            for(int blendIndex = 0; blendIndex < blendCount; ++blendIndex) {
               BlendColor blend = blends[blendIndex];
               if (blend.getColor() == 0) {
                  blend.setColor(b.color);
                  Floss found = PaletteRegistry.INSTANCE.findEntry(blend.getBrandCode(), blend.getColorCode());
                  if (found != null) {
                     blend.setColor(found.color);
                  }
               }
            }
         }
      }

      // Every cell starts as an empty array and each full stitch is appended to its [column][row]
      // cell; a column or row outside width or height throws.
      this.stitchGrid = new Piece[this.width][this.height][0];
      Piece[] stitches;
      int stitchCount = (stitches = this.fullStitches).length;

      for(int index = 0; index < stitchCount; ++index) {
         Piece s;
         int x = (s = stitches[index]).column;
         int y = s.row;
         if (this.stitchGrid[x][y] == null) {
            this.stitchGrid[x][y] = new Piece[1];
            this.stitchGrid[x][y][0] = s;
         } else {
            this.stitchGrid[x][y] = ArrayUtils.add(this.stitchGrid[x][y], s);
         }
      }

      // The counter receives the whole pattern once blends and grid have been updated.
      PatternCounter.INSTANCE.countPattern(this);

      // distinct thread colours, shorter codes first, then by code ignoring case
      ArrayList<ThreadColor> result = new ArrayList<>();

      for(int i = 0; i < this.blocks.length; ++i) {
         ThreadColor c3;
         if (this.blocks[i].hasBlends()) {
            BlendColor[] blends;
            int blendCount = (blends = this.blocks[i].blends).length;

            for(int j = 0; j < blendCount; ++j) {
               BlendColor c1 = blends[j];
               ThreadColor c2;
               // contains relies on ThreadColor.equals to drop duplicates, scanning the list for
               // each candidate.
               if (!result.contains(c2 = new ThreadColor(c1))) {
                  result.add(c2);
               }
            }
         } else if (!result.contains(c3 = new ThreadColor(this.blocks[i]))) {
            result.add(c3);
         }
      }

      Collections.sort(result, (o1, o2) -> {
         // For example, codes 3865, blanc and 310 sort as 310, 3865, blanc, since length is
         // compared before the text.
         if (o1.getColorCode().length() > o2.getColorCode().length()) {
            return 1;
         } else if (o1.getColorCode().length() < o2.getColorCode().length()) {
            return -1;
         } else {
            return o1.getColorCode().compareToIgnoreCase(o2.getColorCode());
         }
      });
      this.sortedBlocks = result.toArray(new ThreadColor[0]);

      // link each blend to the plain block with the same code and brand
      for(int i = 0; i < this.blocks.length; ++i) {
         if (this.blocks[i].hasBlends()) {
            BlendColor[] blends;
            int blendCount = (blends = this.blocks[i].blends).length;

            for(int j = 0; j < blendCount; ++j) {
               BlendColor b = blends[j];

               for(int k = 0; k < this.blocks.length; ++k) {
                  // The first plain block whose code matches ignoring case and whose brand code
                  // matches supplies the source id; a blend with no match keeps its previous
                  // source id.
                  if (!this.blocks[k].hasBlends() && this.blocks[k].colorCode.equalsIgnoreCase(b.getColorCode()) && this.blocks[k].brandCode == b.getBrandCode()) {
                     b.setSourceId(this.blocks[k].id);
                     break;
                  }
               }
            }
         }
      }

   }

   public final Material findBlockByName(String name) {
      Material[] items;
      int count = (items = this.blocks).length;

      for(int index = 0; index < count; ++index) {
         Material b;
         // Matches against colorCode, not colorName, ignoring case; the first match wins, and null
         // is returned when none matches.
         if ((b = items[index]).colorCode.equalsIgnoreCase(name)) {
            return b;
         }
      }

      return null;
   }

   /**
    * Every stitch and block array starts empty rather than null, so isEmpty and the add methods
    * work on a new pattern; width and height stay 0 and stitchGrid and sortedBlocks stay null
    * until set.
    */
   public CrossStitchPattern(String name) {
      this.extraBlocks = new Material[0];
      this.history = new StitchCounter();
      this.settings = new Settings();
      this.thumbnail = null;
      this.legendBlocks = new Material[0];
      this.notes = "";
      this.metadata = new PatternMetadata();
      this.name = name;
      this.blocks = new Material[0];
      this.fullStitches = new Piece[0];
      this.backStitches = new Rectangle2[0];
      this.frenchKnots = new Circle[0];
      this.beads = new Circle[0];
      this.specialtyStitches = new Page[0];
      this.fabric = new Fabric();
      this.info = new PatternInfo();
   }
}
