/*
 * Holds a line segment between two points, with an integer bounding box rounded from its end
 * points, and an optional line width and fill and stroke colors. Both constructors set the bounds
 * from the points, but the setters can later change the bounds without touching start or end.
 * getExtent and the vertical, horizontal and diagonal tests read only the bounds, while equals and
 * isSimilarTo read the points.
 */
package paradise.pdf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.jvm.internal.Intrinsics;
import paradise.geometry.PdfPoint;
import kotlin.math.MathKt;
import kotlin.text.CharsKt;

public final class PdfLine {
    @NotNull
    private PdfPoint start;
    @NotNull
    private PdfPoint end;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int fillColor;
    private int strokeColor;
    private float lineWidth;

    @NotNull
    public final PdfPoint getStart() {
        return this.start;
    }

    @NotNull
    public final PdfPoint getEnd() {
        return this.end;
    }

    public final int getMinX() {
        return this.minX;
    }

    public final void setMinX(int x) {
        this.minX = x;

    }

    public final int getMinY() {
        return this.minY;
    }

    public final void setMinY(int minY) {
        this.minY = minY;
    }

    public final int getMaxX() {
        return this.maxX;
    }

    public final void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    public final int getMaxY() {
        return this.maxY;
    }

    public final void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    public final int getFillColor() {
        return this.fillColor;
    }

    public final int getStrokeColor() {
        return this.strokeColor;
    }

    public final float getLineWidth() {
        return this.lineWidth;
    }

    public PdfLine(@NotNull PdfPoint start, @NotNull PdfPoint end) {
        Intrinsics.checkNotNullParameter(start, "");
        Intrinsics.checkNotNullParameter(end, "");
        this.start = start;
        this.end = end;
        // Rounding can separate near-equal coordinates: x values 10.4 and 10.6 give minX 10 and
        // maxX 11, so such a line is not vertical.
        this.minX = MathKt.roundToInt(Math.min(start.x, end.x));
        this.minY = MathKt.roundToInt(Math.min(start.y, end.y));
        this.maxX = MathKt.roundToInt(Math.max(start.x, end.x));
        this.maxY = MathKt.roundToInt(Math.max(start.y, end.y));
    }

    /**
     * Unlike the two-argument constructor, which leaves width and both colors at 0, this one
     * stores colors with alpha forced to 255.
     */
    public PdfLine(@NotNull PdfPoint start, @NotNull PdfPoint end, float width, int fill, int stroke) {
        Intrinsics.checkNotNullParameter(start, "");
        Intrinsics.checkNotNullParameter(end, "");
        this.start = start;
        this.end = end;
        this.minX = MathKt.roundToInt(Math.min(start.x, end.x));
        this.minY = MathKt.roundToInt(Math.min(start.y, end.y));
        this.maxX = MathKt.roundToInt(Math.max(start.x, end.x));
        this.maxY = MathKt.roundToInt(Math.max(start.y, end.y));
        this.fillColor = ColorUtil.withAlpha(fill, 255);
        this.strokeColor = ColorUtil.withAlpha(stroke, 255);
        this.lineWidth = width;
    }

    /**
     * Sums the box width and height rather than the segment length, so a segment from (0,0) to
     * (3,4) gives 3 + 4 = 7.
     */
    public final int getExtent() {
        return this.maxX - this.minX + this.maxY - this.minY;
    }

    @NotNull
    public final String toString() {
        int extent = this.getExtent();
        PdfPoint from = this.start;
        PdfPoint to = this.end;
        float lineWidth = this.lineWidth;
        // Integer.toString keeps the sign, and an opaque color is a negative int, so opaque red
        // prints as -10000.
        String strokingColor = Integer.toString(this.strokeColor, CharsKt.checkRadix(16));
        Intrinsics.checkNotNullExpressionValue(strokingColor, "");
        // Vertical is tested first, so a line whose bounds collapse to one point prints as
        // vertical.
        return "PDFLine{" + extent + " from=" + from + ", to=" + to + ", lineWidth=" + lineWidth + ", strokingColor=" + strokingColor + (this.isVertical() ? ", isVertical" : (this.isHorizontal() ? ", isHorizontal" : "")) + " }";
    }

    /**
     * Compares end points with matches, line width and stroke color; fill color is ignored. hashCode
     * is not overridden, so equal lines can hash differently.
     */
    public final boolean equals(@Nullable Object other) {
        if (other instanceof PdfLine) {
            if (((PdfLine)other).start.matches(this.start.x, this.start.y) && ((PdfLine)other).end.matches(this.end.x, this.end.y) && ((PdfLine)other).lineWidth == this.lineWidth && ((PdfLine)other).strokeColor == this.strokeColor) {
                return true;
            }
        }

        return false;
    }

    public final boolean isSimilarTo(@NotNull PdfLine other) {
        Intrinsics.checkNotNullParameter(other, "");
        // Start is compared only with start and end only with end, so the same segment given in
        // reverse is not similar.
        return GeometryUtil.distance(this.start, other.start) < 0.1 && GeometryUtil.distance(this.end, other.end) < 0.1;
    }

    public final boolean isVertical() {
        return this.minX == this.maxX;
    }

    public final boolean isHorizontal() {
        return this.minY == this.maxY;
    }

    public final boolean isDiagonal() {
        int dx = this.maxX - this.minX;
        int dy = this.maxY - this.minY;
        // Diagonal when the width and height are close: dx 10 and dy 5 gives 5 < 6.67, which is
        // true, but dx 10 and dy 2 gives 8 < 6.67, which is false. Zero width and zero height give
        // 0 < 0, which is false.
        return Math.abs(dx - dy) < Math.max(dx, dy) / 1.5;
    }
}
