/*
 * Screen size shared by the drawing code. The halves are computed once when the class loads, so
 * assigning new widths later leaves them unchanged.
 */
package tools;

public final class Screen {
	static public int screenWidth = 128, screenHeight = 128;
	static public int halfScreenWidth = screenWidth >> 1, halfScreenHeight = screenHeight >> 1;
}
