package pl.sellero.sfa.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon of integer points, built vertex by vertex, that tells whether a point lies
 * inside it (even-odd ray casting).
 */
public class Polygon {

	private final List<Point> vertices;

	private Polygon(List<Point> vertices) {
		this.vertices = vertices;
	}

	public boolean contains(Point point) {
		boolean inside = false;
		int n = vertices.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point a = vertices.get(i);
			Point b = vertices.get(j);
			// Count the edges that a ray going right from the point crosses.
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (float) (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static class Point {
		public final int x;
		public final int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Builder {
		private final List<Point> vertices = new ArrayList<Point>();

		public Builder addVertex(Point point) {
			vertices.add(point);
			return this;
		}

		/**
		 * The last vertex joins the first one; a polygon always closes, so this only ends the outline.
		 */
		public Builder close() {
			return this;
		}

		public Polygon build() {
			if (vertices.size() < 3) {
				throw new IllegalStateException("A polygon needs at least 3 vertices");
			}
			return new Polygon(new ArrayList<Point>(vertices));
		}
	}
}
