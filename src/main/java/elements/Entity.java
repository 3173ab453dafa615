package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.Utils;

/**
 * An object of a scene, in map pixels. Its sheet holds 16 frames, 4 per direction (0 up, 1 down,
 * 2 left, 3 right): it walks with objectWalkFrames[direction], and frame 3 + 4 * direction is its
 * hit frame.
 */
public final class Entity extends Sprite {
	/**
	 * The entry after this one is read into type before direction, because Java evaluates
	 * arguments from left to right.
	 */
	public String message = "0";
	public String code = "0";
	public int type;
	public int direction;
	/** Its last step. */
	public int pushX, pushY;
	public int footOffset;
	public int hitTimer;
	public int deathFrame;
	public boolean dead, locked, frozen, hit;
	public UnitStats stats;

	public Entity(Image image, int frameWidth, int frameHeight, int type, int direction) {
		super(image, frameWidth, frameHeight);
		this.type = type;
		this.stats = new UnitStats(type);
		this.speed = 1;
		turn(direction);
	}

	private void turn(int direction) {
		this.direction = direction;
		setSequence(objectWalkFrames[direction]);
	}

	/** Walks speed pixels; at a wall it steps back and turns at random, and now and then turns. */
	public final void updateNpc(GameEngine map) {
		// Only one of pushX and pushY is non-zero: directions 0 and 1 move on y, 2 and 3 on x. The
		// step is kept so it can be undone.
		pushX = direction == 2 ? -speed : (direction == 3 ? speed : 0);
		pushY = direction == 0 ? -speed : (direction == 1 ? speed : 0);
		move(pushX, pushY);
		// Any non-zero collision value at the new spot blocks. The step is undone before the turn,
		// and the new direction may be the old one.
		if (getBlockingTile(map.collision, 16, 16, 0, 0, -12) != 0) {
			move(-pushX, -pushY);
			turn(Utils.randomInRange(0, 3));
		} else if (Utils.randomInRange(0, 63) == 0) {
			turn(Utils.randomInRange(0, 3));
		} else {
			nextFrame();
		}
	}

	/** Stands while hitTimer counts down after a contact, then walks again. */
	public final void updateEnemy(GameEngine map) {
		if (hitTimer > 0) {
			// When the count reaches 0, the walk frames of the current direction are set again.
			if (--hitTimer == 0) {
				turn(direction);
			}
		} else {
			updateNpc(map);
		}
	}

	public void paint(Graphics g) {
		// deathFrame only grows while the entity is painted.
		if (dead) {
			deathFrame++;
		}
		super.paint(g);
	}
}
