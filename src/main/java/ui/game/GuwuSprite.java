/*
 * Builds one battle enemy: loads its image by id, places it in one of two fixed slots, scales
 * attack and hit points from the game level, and sets randomised experience and gold rewards.
 */
package ui.game;

import javax.microedition.lcdui.Image;

import control.GameState;
import tools.Node;
import tools.Screen;
import tools.Utils;

public final class GuwuSprite extends Node {
	
	public int damage = 0;
	
	public int x = 0;
	public int y = 0;
	
	public int homeX = 0;
	public int hitPoints = 0;
	public int maxHitPoints = 0;
	public int attack = 0;
	
	public int expReward = 0;
	public int goldReward = 0;
	public int unit = 0;
	public int imgHeight = 0;
	public Image image;
	
	public GuwuSprite(int index, int imgId){
		image = Utils.loadImage("/guwu/" + imgId + ".png");
		imgHeight = image.getHeight();
		// An index other than 0 or 1 leaves x, y and homeX at 0.
		if(index == 0){
			x = 32;
			if(Screen.screenWidth > 128){
				y = (Screen.screenHeight - 30)/2 - imgHeight/2 + 10 - imgHeight/2;
			}else{
				// On narrow screens slot 0 sits 33 pixels above the bottom, and slot 1 sits one
				// image height higher.
				y = Screen.screenHeight - 3 - 30 - imgHeight * index;
			}
			homeX = 32;
		}else if(index == 1){
			x = 32;
			if(Screen.screenWidth > 128){
				y = (Screen.screenHeight - 30)/2 - imgHeight/2 + 10 + imgHeight*2;
			}else{
				y = Screen.screenHeight - 3 - 30 - imgHeight * index;
			}
			homeX = 32;
		}
		
		// unit is half the level, rounded down for non-negative levels; it drives stats and
		// rewards.
		unit = GameState.level >> 1;
		
		// Only remainders 1 to 3 set attack and hit points; a remainder of 0 leaves both at 0.
		computeAttack(imgId%4);
		computeHitPoints(imgId%4);
		// Hit points start full.
		hitPoints = maxHitPoints;
		expReward = unit + Utils.randomInRange(20, 22);
		goldReward = unit*10 + Utils.randomInRange(0, 5);
	}

	private void computeAttack(int kind) {
		switch (kind) {
		case 1:
			// For unit 3, kind 1 gives (30+68)*50/100 = 49.
			attack = (unit*10 + 68)*50/100;
			break;
		case 2:
			attack = (unit*2 + 30)*50/100;
			break;
		case 3:
			attack = (unit*6 + 60)*50/100;
			break;
		}
	}

	private void computeHitPoints(int kind) {
		switch (kind) {
		case 1:
			// For unit 3, kind 1 gives (15+20)*50/100 = 17 after integer division.
			maxHitPoints = (unit*5 + 20)*50/100;
			break;
		case 2:
			maxHitPoints = (unit*21 + 88)*50/100;
			break;
		case 3:
			maxHitPoints = (unit*5 + 100)*50/100;
			break;
		}
	}
}
