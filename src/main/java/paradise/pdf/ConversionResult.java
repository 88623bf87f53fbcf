package paradise.pdf;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;
import paradise.pattern2.CrossStitchPattern;

/**
 * What a PDF conversion gives: the pattern (source), the chart pages read and those without a
 * grid, the numbers of materials and of full, part and back stitches, the report text and the
 * chart symbols missing from the legend. The sets are LinkedHashSets, so they keep insertion order
 * and drop duplicates.
 */
public final class ConversionResult {
    @NotNull
    private final CrossStitchPattern source;
    @NotNull
    private Set<Integer> chartPages;
    @NotNull
    private Set<Integer> pagesWithoutGrid;
    private int materialCount;
    /**
     * Every counter is set from outside and is never checked against the pattern in source.
     */
    private int partStitchCount;
    private int fullStitchCount;
    private int backStitchCount;
    @NotNull
    private StringBuilder textBuffer;
    @NotNull
    private Set<String> texts;

    @NotNull
    public final CrossStitchPattern getSource() {
        return this.source;
    }

    @NotNull
    public final Set<Integer> getChartPages() {
        // Returns the live set, so callers' changes affect the result.
        return this.chartPages;
    }

    @NotNull
    public final Set<Integer> getPagesWithoutGrid() {
        // Like getChartPages, this is the live set and not a copy.
        return this.pagesWithoutGrid;
    }

    public final int getMaterialCount() {
        return this.materialCount;
    }

    public final void setMaterialCount(int materialCount) {
        this.materialCount = materialCount;
    }

    public final int getPartStitchCount() {
        return this.partStitchCount;
    }

    public final void setPartStitchCount(int partStitchCount) {
        this.partStitchCount = partStitchCount;
    }

    public final int getFullStitchCount() {
        return this.fullStitchCount;
    }

    public final void setFullStitchCount(int fullStitchCount) {
        this.fullStitchCount = fullStitchCount;
    }

    public final int getBackStitchCount() {
        return this.backStitchCount;
    }

    public final void setBackStitchCount(int backStitchCount) {
        this.backStitchCount = backStitchCount;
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
        // Throws a NullPointerException at once for null, so no null ever enters texts.
        Intrinsics.checkNotNullParameter(text, "");
        // Adding an unknown symbol twice keeps one entry, at the place it was first seen.
        this.texts.add(text);
    }

    public final void addChartPage(int page) {
        // A page added twice appears once, in the order of its first addition.
        this.chartPages.add(page);
    }

    public final void addPageWithoutGrid(int page) {
        this.pagesWithoutGrid.add(page);
    }

    public ConversionResult(@NotNull CrossStitchPattern source) {
        Intrinsics.checkNotNullParameter(source, "");
        this.source = source;
        this.chartPages = new LinkedHashSet<>();
        this.pagesWithoutGrid = new LinkedHashSet<>();
        this.textBuffer = new StringBuilder();
        this.texts = new LinkedHashSet<>();
    }
}
