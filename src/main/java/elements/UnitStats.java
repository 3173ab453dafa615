/*
 * Holds one unit's stats, filled from a fixed table keyed by an integer serial when the object is
 * built. Every serial listed in the table starts health at maxHealth, so a newly built unit is at
 * full health. Serials 100 to 104 and 112 get speed and cooldown 0, while 105 to 111 get nonzero
 * values for both. Each call to the constructor sets the fields once, and nothing shown resets
 * them afterwards.
 */
package elements;

public final class UnitStats {
	public int maxHealth = 0;
	public int health = 0;
	public int size = 0;
	public int range = 0;
	public int speed = 0;
	public int cooldown = 0;

	public UnitStats(int serial) {
		init(serial);
	}

	private void init(int serial) {
		switch (serial) {
		case 112:
			this.maxHealth = 50;
			this.health = this.maxHealth;
			this.size = 25;
			this.range = 5;
			this.speed = 0;
			this.cooldown = 0;
			break;
		case 106:
			this.maxHealth = 60;
			this.health = this.maxHealth;
			this.size = 31;
			this.range = 21;
			this.speed = 2;
			this.cooldown = 9;
			break;
		case 107:
			this.maxHealth = 70;
			this.health = this.maxHealth;
			this.size = 46;
			this.range = 31;
			this.speed = 2;
			this.cooldown = 11;
			break;
		case 108:
			this.maxHealth = 150;
			this.health = this.maxHealth;
			this.size = 111;
			this.range = 51;
			this.speed = 4;
			this.cooldown = 16;
			break;
		case 109:
			this.maxHealth = 170;
			this.health = this.maxHealth;
			this.size = 121;
			this.range = 51;
			this.speed = 4;
			this.cooldown = 21;
			break;
		case 110:
			this.maxHealth = 300;
			this.health = this.maxHealth;
			this.size = 201;
			this.range = 81;
			this.speed = 6;
			this.cooldown = 26;
			break;
		case 111:
			this.maxHealth = 350;
			this.health = this.maxHealth;
			this.size = 221;
			this.range = 81;
			this.speed = 6;
			this.cooldown = 32;
			break;
		case 105:
			this.maxHealth = 500;
			this.health = this.maxHealth;
			this.size = 6;
			this.range = 6;
			this.speed = 2;
			this.cooldown = 6;
			break;
		case 100:
			this.maxHealth = 200;
			this.health = this.maxHealth;
			this.size = 41;
			this.range = 26;
			this.speed = 0;
			this.cooldown = 0;
			break;
		case 101:
			this.maxHealth = 400;
			this.health = this.maxHealth;
			this.size = 151;
			this.range = 81;
			this.speed = 0;
			this.cooldown = 0;
			break;
		case 102:
			this.maxHealth = 600;
			this.health = this.maxHealth;
			this.size = 171;
			this.range = 111;
			this.speed = 0;
			this.cooldown = 0;
			break;
		case 103:
			this.maxHealth = 800;
			this.health = this.maxHealth;
			this.size = 191;
			this.range = 116;
			this.speed = 0;
			this.cooldown = 0;
			break;
		case 104:
			this.maxHealth = 1000;
			this.health = this.maxHealth;
			this.size = 211;
			this.range = 151;
			this.speed = 0;
			this.cooldown = 0;
			break;
		// An unlisted serial leaves all six fields at their initial 0, so maxHealth stays 0.
		default:

			break;
		}
	}
}
