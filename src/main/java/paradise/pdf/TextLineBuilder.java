package paradise.pdf;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;
import paradise.pattern2.CrossStitchPattern;

/**
 * Collects the coordinates, bounds and text seen for one line of text. The sets are
 * LinkedHashSets, so they keep insertion order and drop duplicates.
 */
public final class TextLineBuilder {
    @NotNull
    private final CrossStitchPattern source;
    @NotNull
    private Set<Integer> xs;
    @NotNull
    private Set<Integer> ys;
    private int left;
    private int top;
    private int right;
    private int bottom;
    @NotNull
    private StringBuilder textBuffer;
    @NotNull
    private Set<String> texts;

    @NotNull
    public final CrossStitchPattern getSource() {
        return this.source;
    }

    @NotNull
    public final Set<Integer> getXs() {
        // Returns the live set, so callers' changes affect the builder.
        return this.xs;
    }

    @NotNull
    public final Set<Integer> getYs() {
        return this.ys;
    }

    public final int getLeft() {
        return this.left;
    }

    public final void setLeft(int left) {
        this.left = left;
    }

    public final int getTop() {
        return this.top;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final int getRight() {
        return this.right;
    }

    public final void setRight(int right) {
        this.right = right;
    }

    public final int getBottom() {
        return this.bottom;
    }

    public final void setBottom(int bottom) {
        this.bottom = bottom;
    }

    @NotNull
    public final StringBuilder getTextBuffer() {
        return this.textBuffer;
    }

    @NotNull
    public final Set<String> getTexts() {
        return this.texts;
    }

    public final void addText(@NotNull String text) {
        Intrinsics.checkNotNullParameter(text, "");
        this.texts.add(text);
    }

    public final void addX(int x) {
        this.xs.add(x);
    }

    public final void addY(int y) {
        this.ys.add(y);
    }

    public TextLineBuilder(@NotNull CrossStitchPattern source) {
        Intrinsics.checkNotNullParameter(source, "");
        this.source = source;
        this.xs = new LinkedHashSet<>();
        this.ys = new LinkedHashSet<>();
        this.textBuffer = new StringBuilder();
        this.texts = new LinkedHashSet<>();
    }
}
