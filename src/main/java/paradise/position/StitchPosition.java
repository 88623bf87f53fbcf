/*
 * Records a stitch's starting row and column, a reversed flag and its material's id, all marked
 * @Stored; the block id is -1 when no material is given.
 */
package paradise.position;

import paradise.bc.Stored;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import paradise.model.Material;

public final class StitchPosition {
   @Stored
   public int startRow;
   @Stored
   public int startColumn;
   @Stored
   private int blockId;
   @Stored
   public boolean reversed;

   public StitchPosition() {
      this.blockId = -1;
   }

   public StitchPosition(int startRow, int startColumn, @NotNull Material block) {
      Objects.requireNonNull(block, "");
      this.blockId = -1;
      this.startRow = startRow;
      this.startColumn = startColumn;
      this.blockId = block.id;
   }
}
