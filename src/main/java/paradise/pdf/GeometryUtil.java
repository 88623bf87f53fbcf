package paradise.pdf;

import paradise.geometry.PdfPoint;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

/**
 * Geometry helpers for PDF coordinates.
 */
public final class GeometryUtil {

    /**
     * Computes the Euclidean distance between two points.
     *
     * @param a first point
     * @param b second point
     * @return distance in the same units as input coordinates
     */
    public static final float distance(@NotNull PdfPoint a, @NotNull PdfPoint b) {
        Intrinsics.checkNotNullParameter(a, "");
        Intrinsics.checkNotNullParameter(b, "");
        // The differences are taken as doubles before squaring, so only the final square root is
        // narrowed to float. For example, points (0,0) and (3,4) give 5.0.
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
