package paradise.pdf;

import paradise.annotations.NotNull;
import paradise.annotations.Nullable;
import paradise.checks.Checks;

/**
 * Value type for a cell position and its fill. Equality compares pos by identity, while hashCode
 * uses pos.hashCode.
 */
public final class CharPos {

    private final int x;
    private final int y;
    @NotNull
    private final CellFill pos;

    public CharPos(int x, int y, @NotNull CellFill pos) {
        Checks.checkNotNullParameter(pos, "");
        this.x = x;
        this.y = y;
        this.pos = pos;
    }

    @NotNull
    public final CellFill getPos() {
        return this.pos;
    }

    @NotNull
    public final String toString() {
        return "CharPos(x=" + this.x + ", y=" + this.y + ", pos=" + this.pos + ")";
    }

    public final int hashCode() {
        return (Integer.hashCode(this.x) * 31 + Integer.hashCode(this.y)) * 31 + this.pos.hashCode();
    }

    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CharPos)) {
            return false;
        } else {
            return this.x != ((CharPos)other).x ? false : (this.y != ((CharPos)other).y ? false : this.pos == ((CharPos)other).pos);
        }
    }
}
