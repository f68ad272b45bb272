/*
 * Runs a bungee-jump minigame on an MIDP canvas. A menu sets height, beer count and difficulty. A
 * round then goes through swinging on the platform, a short jump animation, a bouncing fall and a
 * result screen. One background thread loops in run(), calling update() to advance whichever phase
 * the boolean flags select and repainting every frameDelay milliseconds. keyPressed() changes the
 * same flags and numbers that update() and paint() read, and paint() checks them in a fixed order:
 * result, menu, swinging, jump animation, then the fall view.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BungeeJumpCanvas extends Canvas implements Runnable {

	private PubFunDrunk midlet;
	private Random random = new Random();
	/**
	 * run() keeps looping only while the thread running it is this one, so setting this to null or
	 * to a new thread ends the old loop after its current pass.
	 */
	public Thread gameThread = null;
	private int frameDelay = 40;
	public boolean paused = false;
	private boolean falling;
	private boolean descending;
	private boolean swinging;
	private boolean shadowHidden;
	private boolean swayLeft;
	private boolean birdActive;
	/**
	 * These start from getWidth and getHeight during field setup; the constructor then replaces
	 * all four with the sizes passed in.
	 */
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int centerY = screenHeight / 2;
	public int centerX = screenWidth / 2;
	private int ropeLength;
	/**
	 * Screen y of the platform edge. Cloud positions, the ground, jumpDepth and birdDepth are all
	 * drawn offset from it.
	 */
	private int anchorY;
	/**
	 * Horizontal pixels between centerX and the jumper and the lower end of the rope.
	 */
	private int swayOffset;
	/**
	 * Pixels below the anchor. update() keeps anchorY at centerY - jumpDepth, so the jumper is
	 * always drawn at centerY while the scene scrolls.
	 */
	private int jumpDepth;
	private int velocity;
	private int swaySpeed;
	private boolean swayActive;
	private int swayDecay;
	private int maxVelocity;
	private int speedScale = 10;
	private int targetDepth;
	private int swayTarget;
	private int swayStep;
	/**
	 * Position of the balance marker while swinging, kept within -30..30 by update().
	 */
	private int balanceOffset;
	/**
	 * Set to beers + 1 by startRound and used in the rope length, target depth and score.
	 */
	private int beerLevel;
	private int birdX;
	private int birdDepth;
	private int frame = 0;
	private boolean bouncing = false;
	private boolean showingBonus = false;
	private int bounceTimer = 0;
	private long bonusStartTime;
	public Image cloudImage;
	public Image groundImage;
	public Image jumperImage;
	public Image scaredImage;
	public Image headerImage;
	public Image birdImage;
	public Image targetImage;
	public Image continueImage;
	/**
	 * Each element is an int[3] of cloud x, cloud y below the anchor, and a horizontal step of 1
	 * or -1.
	 */
	private Vector obstacles;
	public int score;
	private int maxDepth;
	/**
	 * 0 until the bird reaches the rope, then 2. It is added to frame to pick the bird's sprite
	 * column and also switches the jumper's resting sprite.
	 */
	private int birdState = 0;
	private int cloudX;
	private int startHeight;
	/**
	 * The fall ends when this reaches 5.
	 */
	private int bounceCount = 0;
	private int swayForce = 0;
	private int difficultyIndex = 0;
	public boolean inMenu = true;
	/**
	 * In the menu this is the chosen jump height, 200..2000 in steps of 100. startRound reuses it
	 * for the pixel distance from the anchor to the bottom of the ground.
	 */
	private int height;
	private int beers;
	private boolean heightSelected;
	private boolean beersSelected;
	private boolean difficultySelected;
	private Image menuImage;
	private Image blindsImage;
	private int difficulty;
	/**
	 * Indexed by difficulty and passed to startRound. A zero entry makes startRound use
	 * startHeight / 4 instead.
	 */
	private int[] difficultyValues;
	private int pixelsPerMeter;
	private boolean finished;

	/**
	 * Only the images drawn throughout a round are loaded here. A failed load is printed and
	 * leaves its field null.
	 */
	public BungeeJumpCanvas(PubFunDrunk midlet, int screenWidth, int screenHeight) {
		height = 200;
		beers = 2;
		menuImage = null;
		blindsImage = null;
		difficultyValues = new int[5];
		pixelsPerMeter = 10;
		finished = false;
		setFullScreenMode(true);
		this.midlet = midlet;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		try {
			cloudImage = Image.createImage("/bungee/cloud.png");
			jumperImage = Image.createImage("/bungee/jumper/anim.png");
			groundImage = Image.createImage("/bungee/ground.png");
			birdImage = Image.createImage("/bungee/bird/anim.png");
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Drops every image reference. The fields stay null until restart() or startRound() reload
	 * them, apart from the four loaded by the constructor.
	 */
	public final void releaseImages() {
		groundImage = null;
		cloudImage = null;
		continueImage = null;
		targetImage = null;
		birdImage = null;
		headerImage = null;
		scaredImage = null;
		jumperImage = null;
		menuImage = null;
		blindsImage = null;
	}

	/**
	 * Puts the canvas back into the menu with the height row selected and starts a new game
	 * thread. menuImage and blindsImage must be loaded here because paint() draws them for the
	 * whole menu.
	 */
	public final void restart() {
		frame = 0;
		bouncing = false;
		showingBonus = false;
		bounceTimer = 0;
		birdState = 0;
		swayForce = 0;
		difficultyIndex = 0;
		finished = false;
		inMenu = true;
		heightSelected = true;
		beersSelected = false;
		difficultySelected = false;
		try {
			menuImage = Image.createImage("/bungee/selectmenu.png");
			blindsImage = Image.createImage("/bungee/blinds.png");
		} catch (Exception ex) {
			log(new StringBuffer().append("failed img creation ").append(ex).toString());
		}
		height = 800;
		beers = 2;
		difficulty = 1;
		difficultyValues = new int[5];
		pixelsPerMeter = 10;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * startHeight is the menu height. The resulting height, rope length, target depth and top
	 * speed all grow with it.
	 */
	private void startRound(int startHeight, int beers, int difficultyValue, int difficultyIndex) {
		if (difficultyValue == 0) {
			// Example: a menu height of 800 gives 200 here.
			difficultyValue = startHeight / 4;
		}
		try {
			// A failed load is ignored. The round then continues with whatever these fields held
			// before.
			scaredImage = Image.createImage("/bungee/scared/anim.png");
			headerImage = Image.createImage("/bungee/scared/header.png");
			targetImage = Image.createImage("/bungee/target.png");
			continueImage = Image.createImage("/bungee/cont.png");
		} catch (Exception ex) {
		}
		paused = false;
		inMenu = false;
		this.difficultyIndex = difficultyIndex;
		obstacles = new Vector();
		maxDepth = 0;
		cloudX = randomInt(getWidth());
		bouncing = false;
		bounceCount = 0;
		bounceTimer = 0;
		birdState = 0;
		birdActive = false;
		score = 0;
		swayStep = beers / 10 + 2;
		swayForce = beers + 1;
		balanceOffset = 0;
		frame = 0;
		jumpDepth = 0;
		this.swayOffset = 0;
		// From here on, heights are pixels at 2 per menu unit.
		pixelsPerMeter = 2;
		this.startHeight = startHeight;
		// jumpDepth is 0 here, so anchorY starts at centerY, half the screen height handed to the
		// constructor.
		anchorY = centerY - jumpDepth;
		// Example: centerY 160 and startHeight 800 give height 160 + 1600 = 1760.
		height = anchorY + startHeight * pixelsPerMeter;
		beerLevel = beers + 1;
		// Example: difficultyValue 200, difficultyIndex 1 and beers 2 give (200 + 15) * 2 + 3 * 13
		// = 469.
		ropeLength = (difficultyValue + difficultyIndex * 15) * pixelsPerMeter + beerLevel * 13;
		// scatter drifting clouds down the fall, each moving left or right
		for (int obstacleY = 0; obstacleY < height - cloudImage.getHeight() - groundImage.getHeight(); obstacleY += randomInt(50) + cloudImage.getHeight()) {
			int[] obstacle = new int[3];
			obstacle[0] = randomInt(screenWidth / 2) + screenWidth / 4;
			obstacle[1] = obstacleY;
			if (randomInt(2) == 1) {
				obstacle[2] = 1;
			} else {
				obstacle[2] = -1;
			}
			obstacles.addElement(obstacle);
		}
		swinging = true;
		// The deepest point of the first bounce. Taller jumps add more per beer and difficulty
		// step, and heights of 1300 and above also add a random term. Example: height 1760,
		// anchorY 160, rope 469, beerLevel 3 and index 1 give 629 + 3 * 11 = 662, plus 0..299.
		if (height < 700) {
			targetDepth = anchorY + ropeLength + beerLevel * (difficultyIndex * (height / 500));
		} else if (height < 1300) {
			targetDepth = anchorY + ropeLength + beerLevel * (difficultyIndex * (height / 350));
		} else {
			targetDepth = anchorY + ropeLength + beerLevel * (difficultyIndex * (height / 150)) + randomInt(Math.abs(4 - beerLevel) * 300);
		}
		log(new StringBuffer().append("j").append(height).toString());
		log(new StringBuffer().append("r").append(ropeLength).toString());
		log(new StringBuffer().append("y").append(targetDepth).toString());
		velocity = 1;
		swaySpeed = 1;
		// Example: difficultyValue 200, beers 2 and index 1 give 100 + 2 = 102.
		maxVelocity = difficultyValue / 2 + beers * difficultyIndex;
		falling = false;
		shadowHidden = false;
		swayActive = false;
		// Replacing gameThread ends the menu thread's loop, so only this new thread calls
		// update().
		gameThread = new Thread(this);
		gameThread.start();
		repaint();
	}

	/**
	 * Image 0 is shown for a win. Otherwise scores below 33 pick 1, 33..65 pick 3, and 66 or more
	 * pick 2.
	 */
	private void showResult(boolean won) {
		int imageIndex = 2;
		if (won) {
			imageIndex = 0;
		} else if (score < 33) {
			imageIndex = 1;
		} else if (score < 66) {
			imageIndex = 3;
		}
		try {
			menuImage = Image.createImage(new StringBuffer().append("/bungee/final/").append(imageIndex).append(".png").toString());
		} catch (Exception ex) {
			log(new StringBuffer().append("ooops ").append(ex).toString());
		}
		// Nulling gameThread stops the run loop. The result screen then stays until a key calls
		// midlet.restartGame().
		gameThread = null;
		finished = true;
		repaint();
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (finished) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(menuImage, screenWidth / 2 - menuImage.getWidth() / 2, screenHeight / 2 - menuImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
		if (inMenu) {
			// menuImage is centred on screen, and the row and bar offsets below are relative to
			// its corner.
			int menuX = screenWidth / 2 - menuImage.getWidth() / 2;
			int menuY = screenHeight / 2 - menuImage.getHeight() / 2;
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
			// Each white box ends at a fixed x and narrows as the value grows, uncovering more of
			// the row. Example: height 800 gives heightBar 70, so a 60-pixel box from menuX + 95
			// to menuX + 155.
			int heightBar = height / 20 + 30;
			graphics.fillRect(menuX + 155 - (130 - heightBar), menuY + 24, 130 - heightBar, 15);
			int beersBar = beers * 6;
			graphics.fillRect(menuX + 153 - (130 - beersBar), menuY + 62, 130 - beersBar + 2, 20);
			int diffBar = (difficulty + 1) * 20 + 30;
			graphics.fillRect(menuX + 155 - (130 - diffBar), menuY + 105, 130 - diffBar, 15);
			// the blinds image covers every menu row except the selected one
			if (heightSelected) {
				graphics.setClip(menuX, menuY + 40, menuImage.getWidth(), menuImage.getHeight() - 40);
				graphics.drawImage(blindsImage, menuX, menuY + 40, Graphics.LEFT | Graphics.TOP);
				return;
			}
			if (beersSelected) {
				graphics.setClip(menuX, menuY, menuImage.getWidth(), 40);
				graphics.drawImage(blindsImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(menuX, menuY + 82, menuImage.getWidth(), menuImage.getHeight() - 82);
				graphics.drawImage(blindsImage, menuX, menuY + 82, Graphics.LEFT | Graphics.TOP);
				return;
			}
			if (difficultySelected) {
				graphics.setClip(menuX, menuY, menuImage.getWidth(), 82);
				graphics.drawImage(blindsImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(menuX, menuY + 123, menuImage.getWidth(), menuImage.getHeight() - 123);
				graphics.drawImage(blindsImage, menuX, menuY + 123, Graphics.LEFT | Graphics.TOP);
				return;
			}
			graphics.setClip(menuX, menuY, menuImage.getWidth(), 123);
			graphics.drawImage(blindsImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
			return;
		}
		graphics.setColor(109, 155, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Platform view, drawn until the jump key is pressed. The scene below the platform is not
		// drawn in this phase.
		if (swinging) {
			graphics.drawImage(cloudImage, cloudX, 20, Graphics.LEFT | Graphics.TOP);
			cloudX++;
			if (cloudX > getWidth()) {
				cloudX = -cloudImage.getWidth();
			}
			graphics.setColor(182, 182, 182);
			graphics.fillRect(0, getHeight() / 2 + 55 - 15, getWidth(), 15);
			graphics.setColor(107, 107, 107);
			graphics.fillRect(0, getHeight() / 2 + 55, getWidth(), 6);
			graphics.setColor(0, 0, 0);
			graphics.drawLine(0, getHeight() / 2 + 55 - 15, getWidth(), getHeight() / 2 + 55 - 15);
			graphics.drawLine(0, getHeight() / 2 + 55, getWidth(), getHeight() / 2 + 55);
			graphics.drawLine(0, getHeight() / 2 + 55 + 6, getWidth(), getHeight() / 2 + 55 + 6);
			// The scared sprite strip has 108-pixel cells, and frame picks the column shown
			// through the clip.
			graphics.setClip(getWidth() / 2 - 54, getHeight() / 2 - 55, 108, 111);
			graphics.drawImage(scaredImage, getWidth() / 2 - 54 - frame * 108, getHeight() / 2 - 55, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.drawRect(centerX - 60, 4 + headerImage.getHeight(), 120, 10);
			// The marker sits at centerX + balanceOffset * 2, so the range -30..30 spans the 120-pixel
			// box.
			graphics.fillRect(centerX + balanceOffset * 2, 4 + headerImage.getHeight(), 2, 10);
			graphics.drawImage(targetImage, getWidth() / 2 - targetImage.getWidth() / 2, 14 + headerImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(headerImage, getWidth() / 2 - headerImage.getWidth() / 2, getHeight() - 2 - headerImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			return;
		}
		// Jump animation: the same platform scene and balance bar as while swinging, without the
		// header image.
		if (bouncing) {
			graphics.drawImage(cloudImage, cloudX, 20, Graphics.LEFT | Graphics.TOP);
			cloudX++;
			if (cloudX > getWidth()) {
				cloudX = -cloudImage.getWidth();
			}
			graphics.setColor(182, 182, 182);
			graphics.fillRect(0, getHeight() / 2 + 55 - 15, getWidth(), 15);
			graphics.setColor(107, 107, 107);
			graphics.fillRect(0, getHeight() / 2 + 55, getWidth(), 6);
			graphics.setColor(0, 0, 0);
			graphics.drawLine(0, getHeight() / 2 + 55 - 15, getWidth(), getHeight() / 2 + 55 - 15);
			graphics.drawLine(0, getHeight() / 2 + 55, getWidth(), getHeight() / 2 + 55);
			graphics.drawLine(0, getHeight() / 2 + 55 + 6, getWidth(), getHeight() / 2 + 55 + 6);
			graphics.setClip(getWidth() / 2 - 54, getHeight() / 2 - 55, 108, 111);
			graphics.drawImage(scaredImage, getWidth() / 2 - 54 - frame * 108, getHeight() / 2 - 55, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.drawRect(centerX - 60, 4 + headerImage.getHeight(), 120, 10);
			graphics.fillRect(centerX + balanceOffset * 2, 4 + headerImage.getHeight(), 2, 10);
			graphics.drawImage(targetImage, getWidth() / 2 - targetImage.getWidth() / 2, 14 + headerImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			return;
		}
		for (int index = 0; index < obstacles.size(); index++) {
			int[] obstacle = (int[]) obstacles.elementAt(index);
			// Clouds are drawn only when some part of them can be on screen.
			if (anchorY + obstacle[1] > -cloudImage.getHeight() && anchorY + obstacle[1] < screenHeight) {
				graphics.drawImage(cloudImage, obstacle[0], anchorY + obstacle[1], Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setColor(0, 0, 0);
		int groundY = height - groundImage.getHeight();
		if (anchorY + groundY < screenHeight) {
			graphics.drawImage(groundImage, 0, anchorY + groundY, Graphics.LEFT | Graphics.TOP);
		}
		int groundTop;
		// The area below the ground image is filled green once it scrolls into view. groundTop is
		// reused below for the shadow test.
		if ((groundTop = anchorY + height) < screenHeight) {
			graphics.setColor(209, 253, 76);
			graphics.fillRect(0, groundTop, screenWidth, screenHeight - groundTop);
		}
		graphics.fillRect(0, anchorY - 4, screenWidth, 4);
		graphics.setColor(0, 0, 0);
		// The rope runs from the anchor point at centerX to the jumper's top at the current sway.
		graphics.drawLine(centerX, anchorY, centerX + swayOffset, anchorY + jumpDepth);
		if (groundTop < screenHeight && !shadowHidden) {
			graphics.fillArc(centerX + swayOffset, groundTop + jumperImage.getHeight(), 10, 4, 0, 360);
		}
		graphics.setColor(0, 255, 0);
		// The jumper sprite strip has 43-pixel cells. Falling uses frame 0..2, a resting jumper
		// uses column 2, and column 3 is used once the bird has reached the rope.
		graphics.setClip(centerX + swayOffset - 21, anchorY + jumpDepth, 43, 46);
		if (falling) {
			graphics.drawImage(jumperImage, centerX + swayOffset - 21 - frame * 43, anchorY + jumpDepth, Graphics.LEFT | Graphics.TOP);
		} else if (birdState == 0) {
			graphics.drawImage(jumperImage, centerX + swayOffset - 21 - 86, anchorY + jumpDepth, Graphics.LEFT | Graphics.TOP);
		} else {
			graphics.drawImage(jumperImage, centerX + swayOffset - 21 - 129, anchorY + jumpDepth, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(0, 0, 0);
		String heightText = null;
		int jumperBottom = jumpDepth + jumperImage.getHeight();
		// The distance from the jumper's feet to the ground, converted to pixelsPerMeter units and
		// divided by 20. A result of 0 or less shows a fixed text. Example: 1000 pixels at 2 per
		// unit gives 25, followed by fractionDigits().
		if ((height - jumperBottom) / pixelsPerMeter / 20 <= 0) {
			heightText = "0.01 m";
		} else {
			heightText = new StringBuffer().append((height - jumperBottom) / pixelsPerMeter / 20).append(".").append(fractionDigits()).append(" m").toString();
		}
		// While the bonus is shown, the same distance text is boxed in the screen centre instead
		// of in the corner.
		if (showingBonus) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			graphics.setFont(font);
			graphics.setColor(255, 255, 255);
			graphics.fillRect(getWidth() / 2 - font.stringWidth(heightText) / 2 - 2, getHeight() / 2 - font.getHeight() / 2 - 2, font.stringWidth(heightText) + 4, font.getHeight() + 4);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(getWidth() / 2 - font.stringWidth(heightText) / 2 - 2, getHeight() / 2 - font.getHeight() / 2 - 2, font.stringWidth(heightText) + 3, font.getHeight() + 3);
			graphics.drawString(heightText, getWidth() / 2 - font.stringWidth(heightText) / 2, getHeight() / 2 - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
		} else if (falling) {
			graphics.drawString(heightText, 2, 2, Graphics.LEFT | Graphics.TOP);
		}
		// After the fall ends, the score box and continue image stay up, and the bird crosses if
		// it was started.
		if (!falling) {
			if (birdActive && birdX < getWidth()) {
				graphics.setClip(birdX, anchorY + birdDepth, 74, birdImage.getHeight());
				// The bird strip has 74-pixel cells. birdState + frame picks cells 0..1 before the
				// rope and 2..3 after.
				graphics.drawImage(birdImage, birdX - 74 * (birdState + frame), anchorY + birdDepth, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, getWidth(), getHeight());
			}
			String scoreText = new StringBuffer().append("Your score: ").append(score).append("/100").toString();
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			graphics.setFont(font);
			graphics.setColor(255, 255, 255);
			graphics.fillRect(getWidth() / 2 - font.stringWidth(scoreText) / 2 - 2, getHeight() / 2 - font.getHeight() / 2 - 2, font.stringWidth(scoreText) + 4, font.getHeight() + 4);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(getWidth() / 2 - font.stringWidth(scoreText) / 2 - 2, getHeight() / 2 - font.getHeight() / 2 - 2, font.stringWidth(scoreText) + 3, font.getHeight() + 3);
			graphics.drawString(scoreText, getWidth() / 2 - font.stringWidth(scoreText) / 2, getHeight() / 2 - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(continueImage, getWidth() / 2 - continueImage.getWidth() / 2, 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Called once per frame by run() unless the menu or the bonus pause is active. The early
	 * returns end a frame's work once its phase has been handled.
	 */
	private void update() {
		for (int index = 0; index < obstacles.size(); index++) {
			int[] obstacle = (int[]) obstacles.elementAt(index);
			// Clouds wrap at either screen edge, so each keeps drifting at one pixel per frame.
			obstacle[0] += obstacle[2];
			if (obstacle[0] > screenWidth) {
				obstacle[0] = -cloudImage.getWidth();
			} else if (obstacle[0] < -cloudImage.getWidth()) {
				obstacle[0] = screenWidth;
			}
			obstacles.setElementAt(obstacle, index);
		}
		if (swinging) {
			if (frame == 1) {
				frame = 0;
			} else {
				frame = 1;
			}
			// the balance marker wanders randomly between -30 and 30
			balanceOffset += swayStep;
			if (randomInt(2) == 1) {
				balanceOffset += randomInt(swayForce * 5);
			} else {
				balanceOffset -= randomInt(swayForce * 5);
			}
			if (balanceOffset <= -30) {
				swayStep *= -1;
				balanceOffset = -30;
				return;
			}
			if (balanceOffset >= 30) {
				swayStep *= -1;
				balanceOffset = 30;
				return;
			}
		} else {
			if (bouncing) {
				// The jump animation holds frame 2 for 20 frames, then steps through 3, 4 and 5
				// before the fall starts.
				if (bounceTimer < 20) {
					frame = 2;
					bounceTimer++;
					return;
				}
				if (frame == 5) {
					bouncing = false;
					falling = true;
					frame = 0;
					return;
				}
				frame++;
				return;
			}
			if (falling) {
				// Going down, speed doubles each frame until it reaches maxVelocity and halves
				// once past targetDepth. At 1 it turns back up, counts a bounce and loses a tenth
				// of maxVelocity. Example: with maxVelocity 102, speed runs 1, 2, 4, ... 64, 128,
				// so it can overshoot the cap.
				if (descending) {
					frame = 0;
					if (jumpDepth < targetDepth) {
						if (velocity < maxVelocity) {
							velocity *= 2;
						}
					} else if (velocity > 1) {
						velocity /= 2;
					} else {
						maxVelocity -= maxVelocity / 10;
						if (maxVelocity < 0) {
							maxVelocity = 0;
						}
						descending = false;
						bounceCount++;
					}
					jumpDepth += velocity;
				} else {
					frame = 2;
					if (jumpDepth > targetDepth) {
						if (velocity < maxVelocity) {
							velocity *= 2;
						}
					} else if (velocity > 1) {
						velocity /= 2;
					} else {
						maxVelocity -= maxVelocity / 10;
						if (maxVelocity < 0) {
							maxVelocity = 0;
						}
						descending = true;
					}
					jumpDepth -= velocity;
				}
				if (velocity < 2) {
					frame = 1;
				}
				// The sideways swing speeds up by 1 per frame toward swayTarget. Once past it, the
				// speed halves each frame, and at 1 or less the direction flips with the target's
				// size cut by swayDecay. The offset still moves by swaySpeed on the frame of the
				// flip.
				if (swayActive) {
					if (swayLeft) {
						if (swayOffset < swayTarget) {
							swaySpeed /= 2;
							if (swaySpeed <= 1) {
								swayLeft = false;
								swayTarget = Math.abs(swayTarget) - swayDecay;
							}
						} else if (swaySpeed < Math.abs(swayTarget)) {
							swaySpeed++;
						}
						swayOffset -= swaySpeed;
					} else {
						if (swayOffset > swayTarget) {
							swaySpeed /= 2;
							if (swaySpeed <= 1) {
								swayLeft = true;
								swayTarget = -(Math.abs(swayTarget) - swayDecay);
							}
						} else if (swaySpeed < Math.abs(swayTarget)) {
							swaySpeed++;
						}
						swayOffset += swaySpeed;
					}
				}
				anchorY = centerY - jumpDepth;
				if (jumpDepth > maxDepth) {
					maxDepth = jumpDepth;
					// A new deepest point reached at the slowest speed of a descent triggers the
					// centred distance display. run() then skips update() for about a second.
					if (descending && velocity <= 1) {
						showingBonus = true;
						bonusStartTime = System.currentTimeMillis();
					}
				}
				// Falling past height counts as reaching the ground. bounceCount is forced to 5 so
				// the block below also records the score.
				if (jumpDepth > height) {
					gameThread = null;
					bounceCount = 5;
					showResult(true);
				}
				if (bounceCount == 5) {
					score = calculateScore();
					falling = false;
					frame = 0;
					birdState = 0;
					birdX = -74;
					birdDepth = jumpDepth;
					// One chance in five that a bird crosses the finished screen at the jumper's
					// depth.
					if (randomInt(5) == 0) {
						birdActive = true;
						return;
					}
				}
			} else if (birdActive) {
				if (frame == 0) {
					frame = 1;
				} else {
					frame = 0;
				}
				if (birdX < getWidth()) {
					birdX += 5;
				}
				int ropeX = centerX + swayOffset;
				// The bird switches sprites once its x is within 68 pixels left of the rope end.
				if (birdX > ropeX - 68 && birdState == 0) {
					birdState = 2;
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// The menu goes from height to beers to difficulty and then to a state with no row
		// selected, where FIRE starts the round.
		int gameAction = getGameAction(keyCode);
		if (inMenu) {
			if (heightSelected) {
				if (gameAction == LEFT) {
					if (height > 200) {
						height -= 100;
						return;
					}
				} else if (gameAction == RIGHT) {
					if (height < 2000) {
						height += 100;
						return;
					}
				} else if (gameAction == DOWN || gameAction == FIRE) {
					heightSelected = false;
					beersSelected = true;
					return;
				}
			} else if (difficultySelected) {
				if (gameAction == RIGHT) {
					if (difficulty < 4) {
						difficulty++;
						return;
					}
				} else if (gameAction == LEFT) {
					if (difficulty > 0) {
						difficulty--;
						return;
					}
				} else {
					if (gameAction == DOWN || gameAction == FIRE) {
						difficultySelected = false;
						return;
					}
					if (gameAction == UP) {
						difficultySelected = false;
						beersSelected = true;
						return;
					}
				}
			} else if (beersSelected) {
				if (gameAction == RIGHT) {
					if (beers < 22) {
						beers++;
						return;
					}
				} else if (gameAction == LEFT) {
					if (beers > 1) {
						beers--;
						return;
					}
				} else {
					if (gameAction == DOWN || gameAction == FIRE) {
						difficultySelected = true;
						beersSelected = false;
						return;
					}
					if (gameAction == UP) {
						beersSelected = false;
						heightSelected = true;
						return;
					}
				}
			} else {
				if (gameAction == FIRE) {
					startRound(height, beers, difficultyValues[difficulty], difficulty);
					return;
				}
				if (gameAction == UP) {
					difficultySelected = true;
					return;
				}
			}
		} else {
			// Outside the menu the checks run in order: result screen, paused resume, jump from
			// the platform, and ending the round after five bounces.
			if (finished) {
				midlet.restartGame();
				return;
			}
			// Resuming starts a fresh thread, because run() ends its loop after setting paused.
			if (paused) {
				System.out.println("ispaused");
				paused = false;
				gameThread = new Thread(this);
				gameThread.start();
				return;
			}
			if (swinging) {
				// jump: the current balance offset decides speed loss and rope swing
				maxVelocity -= Math.abs(balanceOffset);
				swayDecay = Math.abs(balanceOffset * 2) / (speedScale - 2);
				swayTarget = balanceOffset / 2;
				swaySpeed = Math.abs(swayTarget);
				// Keeps the first bounce target below the platform.
				if (targetDepth < anchorY) {
					targetDepth = anchorY + 10;
				}
				swinging = false;
				bouncing = true;
				if (balanceOffset < 0) {
					swayLeft = true;
					swayActive = true;
					return;
				}
				if (balanceOffset > 0) {
					swayLeft = false;
					swayActive = true;
					return;
				}
			} else if (bounceCount >= 5) {
				showResult(false);
			}
		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void run() {
		Thread thread = Thread.currentThread();
		// Each pass runs update() unless the round is paused by the bonus or is still in the menu,
		// repaints, and waits for the paint to finish before sleeping.
		while (thread == gameThread) {
			try {
				// If the canvas is hidden during the fall, the thread stops and marks the game
				// paused, so the next key press resumes it.
				if (falling && !isShown()) {
					paused = true;
					gameThread = null;
				}
				if (showingBonus) {
					if (System.currentTimeMillis() - bonusStartTime > 1000L) {
						showingBonus = false;
						bonusStartTime = 0L;
					}
				} else if (!inMenu) {
					update();
				}
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
				log(new StringBuffer().append("runtime: ").append(ex).toString());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns 0..|bound|-1, or 0 when bound is 0, so callers can pass computed bounds that may be
	 * zero.
	 */
	private int randomInt(int bound) {
		if (bound != 0) {
			return Math.abs(random.nextInt() % bound);
		}
		return 0;
	}

	private int calculateScore() {
		System.out.println(new StringBuffer().append("height: ").append(height).toString());
		System.out.println(new StringBuffer().append("beers: ").append(beers).toString());
		System.out.println(new StringBuffer().append("rope: ").append(ropeLength).toString());
		System.out.println(new StringBuffer().append("acc: ").append(balanceOffset).toString());
		// For example, startHeight 800, maxDepth 500 below height, beerLevel 3, difficultyIndex 1
		// and balanceOffset 10 give (40 - 5 + 2) * 2 * 50 / 1000 * 2 = 6. Integer division truncates
		// before the final doubling. With difficultyIndex 0 the raw value is always 0 before
		// clamping.
		int swayFactor = (30 - Math.abs(balanceOffset)) * 2 + 10;
		int heightPenalty = (height - maxDepth) / 100;
		int heightPoints = startHeight / 20;
		int raw;
		// score is clamped to the range 5..100
		if ((raw = (heightPoints - heightPenalty + (beerLevel - 1)) * (difficultyIndex * 2) * swayFactor / 1000 * 2) > 100) {
			raw = 100;
		}
		if (raw < 5) {
			raw = 5;
		}
		int result;
		if ((result = raw - (4 - beerLevel) * 2) < 5) {
			result = 5;
		} else if (result > 100) {
			result = 100;
		}
		return result;
	}

	/**
	 * Two digits from the last two digits of height and jumpDepth, padded with a leading zero.
	 * Example: height 1760 and jumpDepth 345 give 1415 - 1400 = 15, so "15". jumpDepth 390 gives
	 * -30, so "30".
	 */
	private String fractionDigits() {
		int diff;
		if (Math.abs(diff = height - jumpDepth - (height / 100 - jumpDepth / 100) * 100) < 10) {
			return new StringBuffer().append("0").append(Math.abs(diff)).toString();
		}
		return new StringBuffer().append("").append(Math.abs(diff)).toString();
	}

	private static void log(Object message) {
		System.out.println(message);
	}
}
