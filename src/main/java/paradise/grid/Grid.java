/*
 * Holds the state of a grid: material segments, a cell mask, point lists, size, origin, flags, a
 * timestamp and a pattern. Its clone copies only part of that state into a new instance.
 */
package paradise.grid;

import paradise.model.Material;
import paradise.pattern2.CrossStitchPattern;

public final class Grid {

	@Override
	public final Object clone() throws CloneNotSupportedException {
		Grid source = this;
		// The copy shares the pattern and the segments array with the source, since references are
		// assigned.
		Grid copy = new Grid();
		copy.paint = source.paint;
		copy.index = source.index;
		copy.originX = source.originX;
		copy.originY = source.originY;
		copy.columns = source.columns;
		copy.rows = source.rows;
		copy.segments = source.segments;
		copy.closed = source.closed;
		copy.timestamp = source.timestamp;

		// Fields not assigned above, namely mask, points, control points, cursor, enabled and
		// dirty, keep their initial values in the copy.
		return copy;
	}

	private Material[] segments = {};
	public boolean[][] mask;
	private Point[] points = {}, controlPoints = {};
	private int columns, rows, index;
	private int originX, originY;
	private boolean enabled = false, closed = false, dirty = false;
	private long timestamp = 0;
	private Point cursor = new Point();

	private CrossStitchPattern paint;

	/**
	 * Keeps a reference back to the enclosing Grid.
	 */
	private final class Owner {
		private Grid outer;
		private Owner() { this.outer = Grid.this; }
	}
	private Owner owner = new Owner();

}
