package paradise.grid;

import org.jetbrains.annotations.NotNull;

/** Point class */
public class Point {

	@Override
	@NotNull
	public String toString() {
		String o = "Point("+this.x+", "+this.y+")";
		if (o == null) {
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", new Object[] { "paradise/P/a", "toString" }));
		}
		return o;
	}

	/**
	 * Copies both coordinates into a new Point; never throws despite the declared exception.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Point point = this;
		return new Point(point.x, point.y);
	}

	/**
	 * Both coordinates start at 0.
	 */
	public Point() {}

	/**
	 * Point constructor
	 * 
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	private Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	private int x;
	private int y;
}
