/*
 * Cuts one sheet image into equal frames and animates them through a frame sequence, with a hit
 * box that is checked against other sprites and against a tile map. The constructor validates the
 * sheet size, then initFrames records each frame's top-left corner in row-major order along with
 * an identity sequence. setSequence can replace that sequence, and setFrame or nextFrame choose
 * the entry that paint draws. bounds holds the hit box as left, top, right and bottom offsets from
 * x and y, and both collidesWith and getBlockingTile read it. paint also draws an energy bar from
 * Hero's static fields under the frame.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.game.Hero;

public class Sprite extends BaseElement {

	public Image image;
	public int frameCount;
	/**
	 * Corner of each frame inside the sheet, indexed by frame number, so the frame can be drawn by
	 * shifting the whole image.
	 */
	public int[] frameX, frameY;
	public int frameWidth, frameHeight;
	public int[] frameSequence;
	public int frameIndex;
	private boolean customSequence;
	private int[] bounds = null;
	public int frameDelay = 4;
	public int speed;
	/**
	 * Each row of walkFrames lists eight frame indices, with every index appearing twice in a row.
	 */
	public static int[][] walkFrames = { { 0, 0, 1, 1, 0, 0, 2, 2 },
			{ 3, 3, 4, 4, 3, 3, 5, 5 }, { 6, 6, 7, 7, 6, 6, 8, 8 },
			{ 9, 9, 10, 10, 9, 9, 11, 11 } };
	public static int[][] objectWalkFrames = { { 0, 1, 0, 2 }, { 4, 5, 4, 6 },
			{ 8, 9, 8, 10 }, { 12, 13, 12, 14 }, };
	public static int[][] heroWalkFrames = { { 1, 2, 3, 4 }, { 7, 8, 9, 10 },
			{ 13, 14, 15, 16 }, { 19, 20, 21, 22 }, };

	/**
	 * This sprite's box is raised 12 pixels, and the other sprite's box is shifted by offsetX and
	 * offsetY, so a move can be tested before it is applied. If either sprite is hidden, there is
	 * no hit.
	 */
	public final boolean collidesWith(Sprite s, int offsetX, int offsetY) {
		if (s.visible && visible) {
			int myLeft = x + bounds[0], myRight = x + bounds[2];
			int myTop = y + bounds[1] - 12, myBottom = y + bounds[3] - 12;
			int theirLeft = s.x + offsetX + s.bounds[0], theirRight = s.x
					+ offsetX + s.bounds[2];
			int theirTop = s.y + offsetY + s.bounds[1], theirBottom = s.y
					+ offsetY + s.bounds[3];
			if (overlaps(myLeft, myTop, myRight, myBottom, theirLeft, theirTop,
					theirRight, theirBottom)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public final void setFrame(int sequenceIndex) {

		if (sequenceIndex >= 0 && sequenceIndex < frameSequence.length) {
			frameIndex = sequenceIndex;
		} else {
			throw new IndexOutOfBoundsException();
		}

	}

	public final void nextFrame() {
		frameIndex = (frameIndex + 1) % frameSequence.length;
	}

	/**
	 * right and bottom are sizes, not edges: setBounds(2, 4, 10, 20) stores {2, 4, 12, 24}.
	 */
	public final void setBounds(int left, int top, int right, int bottom) {
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = left + right;
		bounds[3] = top + bottom;
	}

	/**
	 * Scans every tile under the offset hit box row by row and returns the first value that is not
	 * blankTile, or 0 if all are blank. With y 30, a bounds top of 4, a bounds bottom of 24 and
	 * tileH 16, rows 2 and 3 are scanned.
	 */
	public final int getBlockingTile(short[][] tileMap, int tileW, int tileH,
			int blankTile, int offsetX, int offsetY) {
		int firstRow = (y + offsetY + bounds[1]) / tileH;
		int lastRow = (y + offsetY + bounds[3]) / tileH;
		int rightTile = (x + offsetX + bounds[2]) / tileW;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = (x + offsetX + bounds[0]) / tileW; col <= rightTile; col++) {
				if (tileMap[row][col] != blankTile) {
					return tileMap[row][col];
				}
			}
		}
		return 0;
	}

	public void paint(Graphics g) {

		if (g == null) {
			throw new NullPointerException();
		}

		if (visible) {
			g.setClip(x, y, frameWidth, frameHeight);
			g.drawImage(image, x - frameX[frameSequence[frameIndex]], y
					- frameY[frameSequence[frameIndex]], 0);
			// The clip is reset to a fixed 240 by 320 area, not to Screen's size.
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawRect(x + width / 2 - 10, y + height, 20, 4);
			g.setColor(0xFF0000);
			// The fill is 19 pixels at full energy. With maxEnergy 100 and energy 50, 190000 / 100
			// * 50 / 10000 gives 9.
			g.fillRect(x + width / 2 - 10 + 1, y + 1 + height, 190000
					/ Hero.maxEnergy * Hero.energy / 10000, 3);
		}
	}

	/**
	 * null restores the identity sequence 0..frameCount-1. Otherwise every entry must name an
	 * existing frame, and the array is copied so the caller's array can change freely. Either way,
	 * playback restarts at entry 0.
	 */
	public final void setSequence(int[] sequence) {
		if (sequence == null) {
			customSequence = false;

			frameIndex = 0;
			frameSequence = new int[frameCount];
			for (int i = 0; i < frameCount; i++) {
				frameSequence[i] = i;
			}

		} else {
			if (sequence.length < 1) {
				throw new IllegalArgumentException();
			}

			for (int i = 0; i < sequence.length; i++) {
				if (sequence[i] < 0 || sequence[i] >= frameCount) {
					throw new ArrayIndexOutOfBoundsException();
				}
			}

			customSequence = true;
			frameSequence = new int[sequence.length];
			System.arraycopy(sequence, 0, frameSequence, 0, sequence.length);
			frameIndex = 0;
		}
	}

	public Sprite(Image image, int frameWidth, int frameHeight) {
		super(frameWidth, frameHeight);

		// Sheet width and height must be exact multiples of the frame size, so every frame is
		// whole.
		if (frameWidth < 1 || frameHeight < 1
				|| (image.getWidth() % frameWidth) != 0
				|| (image.getHeight() % frameHeight) != 0) {
			throw new IllegalArgumentException();
		}

		initFrames(image, frameWidth, frameHeight, false);
		bounds = new int[] { 0, 0, frameWidth, frameHeight };
	}

	private void initFrames(Image image, int frameWidth, int frameHeight,
			boolean reset) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int numFramesAcross = imageWidth / frameWidth;
		int numFramesDown = imageHeight / frameHeight;

		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		// Frames are numbered row by row. A 96 by 64 sheet with 32 by 32 frames gives 6 frames,
		// and frame 4 sits at (32, 32).
		frameCount = numFramesAcross * numFramesDown;

		frameX = new int[frameCount];
		frameY = new int[frameCount];

		int numFrame = 0;

		if (!reset) {
			frameIndex = 0;
		}

		// A custom sequence set earlier is kept; otherwise the identity sequence is rebuilt to
		// match the new frame count.
		if (!customSequence) {
			frameSequence = new int[frameCount];
		}

		for (int top = 0; top < imageHeight; top += frameHeight) {
			for (int left = 0; left < imageWidth; left += frameWidth) {
				frameX[numFrame] = left;
				frameY[numFrame] = top;
				if (!customSequence) {
					frameSequence[numFrame] = numFrame;
				}
				++numFrame;
			}
		}

	}

	private static boolean overlaps(int left1, int top1, int right1,
			int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges that only touch do not count as overlap, because the tests use >= and <=.
		if (left2 >= right1 || top2 >= bottom1 || right2 <= left1
				|| bottom2 <= top1) {
			return false;
		} else {
			return true;
		}
	}
}
