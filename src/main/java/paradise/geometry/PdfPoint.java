/*
 * Holds a mutable pair of float coordinates with value equality, a hash consistent with it, and a
 * static helper for the length of a vector.
 */
package paradise.geometry;

public final class PdfPoint {
	
  public PdfPoint() {}

  public PdfPoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Uses ==, so unlike equals, NaN never matches and 0.0f matches -0.0f.
   */
  public final boolean matches(float x, float y) {
    return this.x == x && this.y == y;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PdfPoint pdfPoint = (PdfPoint) o;

    // Float.compare treats NaN as equal to NaN but 0.0f as unequal to -0.0f.
    if (Float.compare(pdfPoint.x, x) != 0) return false;
    return Float.compare(pdfPoint.y, y) == 0;
  }

  @Override
  public final int hashCode() {
    int result = x != 0.0f ? Float.floatToIntBits(x) : 0;
    result = 31 * result + (y != 0.0f ? Float.floatToIntBits(y) : 0);
    return result;
  }

  @Override
  public final String toString() {
    return "PointF" + '(' + x + ", " + y + ')';
  }

  public float x, y;

  /**
   * Length of the vector from the origin, e.g. (3, 4) gives 5.
   */
  public static float distance(float x, float y) {
  	return (float)Math.hypot(x, y);
  }

}
