package elements;

/**
 * Position and size shared by drawable elements. x and y are package-private, so other packages
 * use the getters; visible is public.
 */
public abstract class BaseElement {
	int x = 0, y = 0;
	public int extraX = 0, extraY = 0;
	public int width = 0;
	public int height = 0;
	public boolean visible = true;

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	/**
	 * Negative sizes throw. Zero is allowed.
	 */
	final void setWidth(int width) {
		if (width < 0) {
			throw new IllegalArgumentException();
		}

		this.width = width;
	}

	final void setHeight(int height) {
		if (height < 0) {
			throw new IllegalArgumentException();
		}

		this.height = height;
	}

	BaseElement(int width, int height) {
		super();
		setWidth(width);
		setHeight(height);
	}
}
