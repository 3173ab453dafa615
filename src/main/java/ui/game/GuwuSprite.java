package ui.game;

import javax.microedition.lcdui.Image;

import control.GameState;
import tools.Node;
import tools.Screen;
import tools.Utils;

public final class GuwuSprite extends Node {
	
	public int counter = 0;
	
	public int width = 0;
	public int y = 0;
	
	public int height = 0;
	public int curDistX = 0;
	public int maxDistX = 0;
	public int maxDistY = 0;
	
	public int posX = 0;
	public int posY = 0;
	public int unit = 0;
	public int imgHeight = 0;
	public Image image;
	
	public GuwuSprite(int index, int imgId){
		image = Utils.loadImage("/guwu/" + imgId + ".png");
		imgHeight = image.getHeight();
		if(index == 0){
			width = 32;
			if(Screen.screenWidth > 128){
				y = (Screen.screenHeight - 30)/2 - imgHeight/2 + 10 - imgHeight/2;
			}else{
				y = Screen.screenHeight - 3 - 30 - imgHeight * index;
			}
			height = 32;
		}else if(index == 1){
			width = 32;
			if(Screen.screenWidth > 128){
				y = (Screen.screenHeight - 30)/2 - imgHeight/2 + 10 + imgHeight*2;
			}else{
				y = Screen.screenHeight - 3 - 30 - imgHeight * index;
			}
			height = 32;
		}
		
		// Difficulty grows by one unit every two levels, e.g. level 7 gives 3.
		unit = GameState.level >> 1;
		
		// Only remainders 1 to 3 set a distance; a remainder of 0 leaves both maxima at 0.
		computeMaxDistY(imgId%4);
		computeMaxDistX(imgId%4);
		// Movement starts at the full horizontal range.
		curDistX = maxDistX;
		posX = unit + Utils.randomInRange(20, 22);
		posY = unit*10 + Utils.randomInRange(0, 5);
	}

	private void computeMaxDistY(int i) {
		switch (i) {
		case 1:
			// Halved after scaling, e.g. unit 3 gives (30 + 68) * 50 / 100 = 49.
			maxDistY = (unit*10 + 68)*50/100;
			break;
		case 2:
			maxDistY = (unit*2 + 30)*50/100;
			break;
		case 3:
			maxDistY = (unit*6 + 60)*50/100;
			break;
		}
	}

	private void computeMaxDistX(int i) {
		switch (i) {
		case 1:
			maxDistX = (unit*5 + 20)*50/100;
			break;
		case 2:
			maxDistX = (unit*21 + 88)*50/100;
			break;
		case 3:
			maxDistX = (unit*5 + 100)*50/100;
			break;
		}
	}
}
