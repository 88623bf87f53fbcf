package paradise.grid;

import org.jetbrains.annotations.NotNull;

/** Point class */
public class Point {

	@Override
	@NotNull
	public String toString() {
		return "Point("+this.x+", "+this.y+")";
	}

	/**
	 * Copies both coordinates into a new Point; never throws despite the declared exception.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Point(this.x, this.y);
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
