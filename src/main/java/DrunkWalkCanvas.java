import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DrunkWalkCanvas.java
 *
 * This class implements the game's play canvas.
 *
 */
public final class DrunkWalkCanvas 
	extends Canvas implements Runnable
{

	//! Local Data Members
	private int moveDirection;					///< Direction of movement: 0 none, 1 left, 2 right, 3 up, 4 down.
	private PubFunDrunk game;						///< The app running the canvas.

	//! Data Members
	private int canvasWidth;					///< Device Screen Width
	private int canvasHeight;					///< Device Screen Height
	private boolean paused;						///< Game is paused.
	private Thread gameThread;					///< Game loop thread.
	private int frameDelay;						///< The delay between frames for the game.
	private int frameCount;						///< The number of frames that have been rendered.
	private int readyCountdown;					///< The number of frames till the game starts.
	private Image[] walkFrames;					///< Walking frames.
	private Image shadowImage;					///< Foot shadow.
	private Image[] fallRightFrames;			///< Falling right frames.
	private Image[] fallLeftFrames;				///< Falling left frames.
	private boolean nearEnd;					///< The player is near the end of the fall animation.
	private boolean finished;					///< The game is over.
	private boolean scrolling;					///< Scrolling the background has started.
	private int distance;						///< Distance walked so far.
	private int gaugeValue;						///< Current value of the gauge.
	private int playerX;						///< The player's x position.
	private int playerY;						///< The player's y position.
	private int shadowOffsetX;					///< Offset of the shadow image to the player image.
	private int fallRightOffsetX;				///< Offset for falling right.
	private int fallLeftOffsetX;				///< Offset for falling left.
	private int speed;							///< An attempt at a fixed point precision (rule of thumb: always divide by 100 before using)
	private int baseAccel;						///< How fast the player tend to change speed.
	private Image[] streetImages;				///< Three pictures to render the roads.
	private int frameShift;						///< Number of bits to shift by to create a subframe.
	private int streetFrame;					///< The street frame.
	private int[] stripeHeights;				///< Array of stripe heights.
	private int stripeStart;					///< Where the road stripes start drawing.
	private Image gaugeBackground;				///< The distance gauge background image.
	private Image gaugeFill;					///< The distance gauge fill image.
	private BitmapFont font;					///< Font used for the game.
	private int minStripe;						///< Small end of road.
	private int maxStripe;						///< Large end of road.
	private int stripeDivisor;					///< Inverse of the fall off speed we want for the road stripes.
	private int stripeScale;					///< The stripes are drawn based on this.  the smaller it is the faster they fall off.
	private boolean accelerating;				///< Toggles the acceleration effect.

	//! Data Members
	private boolean initializing;				///< The intially allocated data members for the game have not been allocated.

	/*
		Constructor.  This allocates the canvas and loads the game resources.
	*/
	public DrunkWalkCanvas(PubFunDrunk game) {

		// General memeber initialization.
		initializing = true;
		paused = false;
		gameThread = null;
		frameDelay = 30;
		frameCount = 0;
		readyCountdown = 50;
		walkFrames = null;
		shadowImage = null;
		fallRightFrames = null;
		fallLeftFrames = null;
		nearEnd = false;
		finished = false;
		scrolling = true;
		distance = 0;
		gaugeValue = 0;
		fallRightOffsetX = -52;
		fallLeftOffsetX = -52;
		speed = 100;
		baseAccel = 3;
		frameShift = 2;
		streetFrame = 0;
		stripeHeights = new int[10];
		stripeStart = 0;
		gaugeBackground = null;
		gaugeFill = null;
		font = null;
		minStripe = 0;
		maxStripe = 0;
		stripeDivisor = 80;
		stripeScale = 40;
		accelerating = false;

		// Game data members initialization.
		moveDirection	= 0;

		// Set to Full Screen.
		setFullScreenMode(true);

		// Image Loading
		loadImages();

		this.game = game;

		// Create the font.
		font = new BitmapFont("/drunk/fonts/freon_outline");

		// Set up the spacing.
		font.spacing = -1;

		paused = false;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// The reported height is overwritten with a fixed 320, so all road and text layout assumes
		// a 320-pixel-tall screen whatever getHeight() returned.
		canvasHeight = 320;

		// Needs loadImages() to have run and the first walk frame to exist; a failed load leaves a
		// null here and the constructor throws.
		playerX = (canvasWidth - walkFrames[0].getWidth()) / 2;
		shadowOffsetX = (walkFrames[0].getWidth() - shadowImage.getWidth()) / 2;
		playerY = 140;

		// Set up the street stripes.
		int initialHeight = stripeDivisor / stripeScale;
		// With divisor 80 and scale 40 the factor is 2, so heights are 80, 160, 320 ... 40960;
		// minStripe and maxStripe take the last two values.
		for (int loopCtr = 0;loopCtr < stripeHeights.length;loopCtr++) {
			stripeHeights[loopCtr] = initialHeight * stripeScale;
			initialHeight *= stripeDivisor / stripeScale;
			if (loopCtr == stripeHeights.length - 1) {
				minStripe = stripeHeights[loopCtr - 1];
				maxStripe = stripeHeights[loopCtr];
			}
		}

		// Done initializing.
		initializing = false;
	}	///< DrunkWalkCanvas().

	/*
		Loads the image files for the game.
	*/
	private void loadImages() {

		//	Dan images.
		walkFrames = new Image[10];
		for (int loopCtr = 0;loopCtr < walkFrames.length;loopCtr++) {
			walkFrames[loopCtr] = loadImage("dan/" + loopCtr + ".png");
		}
		fallRightFrames = new Image[6];
		fallLeftFrames = new Image[6];
		for (int loopCtr = 0;loopCtr < fallRightFrames.length;loopCtr++) {
			fallRightFrames[loopCtr] = loadImage("dan/fall_right/" + loopCtr + ".png");
			fallLeftFrames[loopCtr] = loadImage("dan/fall_left/" + loopCtr + ".png");
		}
		shadowImage = loadImage("dan/shadow.png");

		// Street images.
		streetImages = new Image[3];
		streetImages[0] = loadImage("street0.png");
		streetImages[1] = loadImage("street1.png");
		streetImages[2] = loadImage("street2.png");

		//	Gauge images.
		gaugeBackground = loadImage("gauge_bg.png");
		gaugeFill = loadImage("gauge_hi.png");

	}	///< loadImages().

	/*
		This handles the real loading of a single image.
	*/
	private static Image loadImage(String fileName) {

		Image ret = null;

		try {
			ret = Image.createImage("/drunk/" + fileName);
		} catch (Exception e) {
			System.out.println("Unable to load " + fileName);
		}

		return ret;

	}	///< loadImage().

	/*
		Starts the game.
	*/
	public final void start() {

		// Reset variables.
		paused = false;
		finished = false;
		moveDirection = 0;

		// Reset countdown.
		readyCountdown = 50;

		// Reset distance.
		frameCount = 0;
		distance = 0;
		gaugeValue = 0;

		// Create the game thread and kick it off.
		gameThread = new Thread(this);
		gameThread.start();

	}	///< start().

	/*
		The game loop.
	*/
	public final void run() {

		Thread myThread = Thread.currentThread();

		// Loop until the thread is nulled.
		while (myThread == gameThread) {

			try {

				//	Game is active.
				if (!paused && !finished && readyCountdown == 0) {

					frameCount++;
					// One metre is counted every 20 frames, so reaching 100 takes 2000 active
					// frames.
					distance = frameCount / 20;
					gaugeValue = distance;
					if (gaugeValue >= 100) {
						finished = true;
						gaugeValue = 100;
					}
					scrolling = true;

					updatePosition();

				} else {

					// Also runs while paused or finished; the countdown stops at 0 so play goes on
					// once the walk is shown again.
					if (readyCountdown > 0) {
						readyCountdown--;
					}
					scrolling = false;

				}

				repaint();
				serviceRepaints();
				// At roughly 30 ms per frame plus paint time, the 50-frame countdown lasts about a
				// second and a half.
				Thread.sleep(frameDelay);

			}
			catch (InterruptedException ie) { }
			catch (Exception e) { }

		}

	}	///< run().

	/*
		Pause the game thread.
	*/
	private void pause() {
		paused = true;
	}	///< pause().

	/*
		Resume the game thread.
	*/
	private void resume() {
		paused = false;
	}	///< resume().

	/*
		Updates positions and speed.
	*/
	private void updatePosition() {

		// Acceleration grows by one for every 200 frames, so drift and steering both get stronger
		// as the walk goes on.
		int incrementExtra = frameCount / 200;

		// Selectively update speed.
		if (!nearEnd && !finished) {
			if (moveDirection == 1) {
				// Steering changes speed three times faster than the base drift, so holding a key
				// can reverse the direction of drift.
				speed -= 3 * (baseAccel + incrementExtra);
			} else if (moveDirection == 2) {
				speed += 3 * (baseAccel + incrementExtra);
			}
		}

		// Update the position.
		if (!finished) {
			// Speed is in hundredths of a pixel per frame; the integer division drops the
			// fraction, so anything under 100 in size moves nothing.
			playerX += speed / 100;
			// Drift always pushes further in the current direction, so the player leans away from
			// centre unless steered back.
			if (speed < 0) {
				speed -= (baseAccel + incrementExtra);
			} else {
				speed += (baseAccel + incrementExtra);
			}
		}

	}	///< updatePosition().

	/*
		This is the rendering code that runs every time the canvas
		needs to be updated.
	*/
	public final void paint(Graphics g) {

		//	Ignore the paint command when we are not initialized.
		if (initializing) {
			return;
		}

		// Draw the road.
		int topY = 220;
		int bottomY = 0;
		int colorIndex = stripeStart;
		int yAdjust = 220; 
		for (int loopCtr = 0;loopCtr < stripeHeights.length;loopCtr++) {

			// Draw the stripe only if it is on the screen.
			bottomY = yAdjust + stripeHeights[colorIndex] / stripeScale; 
			if (topY < bottomY && topY <= canvasHeight) {

				// Get the proper color and draw the stripe.
				int colorVal = 128 << 10;
				// Colour is built in 10-bit fixed point: 128 shifted left 10 over the rows from
				// yAdjust to canvasHeight gives the per-row grey step.
				int colorIncr = colorVal / (canvasHeight - yAdjust);
				int gradualColor = colorIncr * (bottomY - yAdjust);
				int grey = gradualColor >> 10;
				// Clamped to 0..128 so stripes that reach past the bottom or above yAdjust stay
				// valid greys.
				grey = (grey > 128 ? 128 : grey);
				grey = (grey < 0 ? 0 : grey);
				g.setColor(grey, grey, grey);
				g.fillRect(0, topY, canvasWidth, bottomY - topY);

			}

			// Adjust the height if we are scrolling.
			topY = bottomY;
			if (accelerating && scrolling) {
				// Heights are stored multiplied by stripeScale and grow by 1/stripeDivisor of
				// themselves each frame.
				stripeHeights[loopCtr] += stripeHeights[loopCtr] / stripeDivisor;
				if (stripeHeights[loopCtr] > (canvasHeight >> 1) * stripeScale) {
					boolean doAdjust = true;
					for (int ctr = 0;ctr < stripeHeights.length;ctr++) {
						// A stripe is only reset once every stripe is at least twice
						// stripeDivisor, which stops several stripes resetting at once.
						if (stripeHeights[ctr] < (stripeDivisor << 1)) {
							doAdjust = false;
							break;
						}
					}
					if (doAdjust) {
						stripeHeights[loopCtr] = stripeDivisor;
					}
				}
			} else if (scrolling) {
				stripeHeights[colorIndex] -= stripeHeights[colorIndex] / stripeDivisor;
				if (stripeHeights[colorIndex] <= (stripeDivisor)) {
					boolean doAdjust = true;
					for (int ctr = 0;ctr < stripeHeights.length;ctr++) {
						// A stripe recycles to the largest height only when every stripe has
						// shrunk to minStripe or below, and the draw start moves to the next
						// stripe.
						if (stripeHeights[ctr] > minStripe) {
							doAdjust = false;
							break;
						}
					}
					if (doAdjust) {
						stripeHeights[colorIndex] = maxStripe;
						stripeStart = colorIndex + 1;
						if (stripeStart >= stripeHeights.length) {
							stripeStart = 0;
						}
					}
				}
			}

			// Wrap the color index.
			colorIndex++;
			if (colorIndex >= stripeHeights.length) {
				colorIndex = 0;
			}

		}

		// Update the motion of the street.
		if (scrolling && accelerating) {
			streetFrame--;
			if (streetFrame < 0) {
				// frameShift of 2 holds each of the three street images for four frames, so
				// streetFrame runs 0..11.
				streetFrame = (streetImages.length << frameShift) - 1;
			}
		} else if (scrolling) {
			streetFrame++;
			if (streetFrame >= (streetImages.length << frameShift)) {
				streetFrame = 0;
			}
		}
		g.drawImage(streetImages[streetFrame >> frameShift], 0, 0, Graphics.TOP|Graphics.LEFT);

		// Update the player's motion.
		int endAnimLength = fallLeftFrames.length;
		int centerX = playerX + (walkFrames[0].getWidth() >> 1);
		// The outer three-eighths of the screen on each side is the fall zone; with a 240-pixel
		// width that is 90 pixels.
		int fallZoneWidth = (canvasWidth >> 3) * 3;
		if (centerX > canvasWidth - fallZoneWidth) {

			// Get the gradual frame.
			int fallFrame = 0;
			// Fixed point with 10 fractional bits: 6 frames over 90 pixels gives 68 per pixel, so
			// 45 pixels in gives frame 2 after shifting by 10.
			int fallGradual = endAnimLength << 10;
			fallGradual /= fallZoneWidth;
			fallGradual *= centerX - (canvasWidth - fallZoneWidth);
			fallFrame = fallGradual >> 10;
			if (fallFrame >= endAnimLength) {
				fallFrame = endAnimLength - 1;
			}

			// Draw the shadow.
			g.drawImage(shadowImage, playerX + shadowOffsetX, playerY + fallRightFrames[fallFrame].getHeight() - 10, Graphics.TOP|Graphics.LEFT);

			// Draw the player.
			g.drawImage(fallRightFrames[fallFrame], playerX + fallRightOffsetX, playerY, Graphics.TOP|Graphics.LEFT);

			// See if the game is over.
			if (fallFrame == endAnimLength - 1) {
				// The game ends from paint() once the last fall frame is shown; finished then
				// stops updatePosition from moving the player.
				nearEnd = false;
				finished = true;
			} else if (fallFrame >= endAnimLength - 2) {
				nearEnd = true;
				finished = false;
			}

		} else if (centerX < fallZoneWidth) {

			// Get the gradual frame.
			int fallFrame = 0;
			int fallGradual = endAnimLength << 10;
			fallGradual /= fallZoneWidth;
			fallGradual *= fallZoneWidth - centerX;
			fallFrame = fallGradual >> 10;
			if (fallFrame >= endAnimLength) {
				fallFrame = endAnimLength - 1;
			}

			// Draw the shadow.
			g.drawImage(shadowImage, playerX + shadowOffsetX, playerY + fallLeftFrames[fallFrame].getHeight() - 10, Graphics.TOP|Graphics.LEFT);

			// Draw the player.
			g.drawImage(fallLeftFrames[fallFrame], playerX + fallLeftOffsetX, playerY, Graphics.TOP|Graphics.LEFT);

			// See if the game is over.
			if (fallFrame == endAnimLength - 1) {
				nearEnd = false;
				finished = true;
			} else if (fallFrame >= endAnimLength - 2) {
				nearEnd = true;
				finished = false;
			}

		} else {

			// Pick the walking frame.
			int frameIndex = (frameCount % (walkFrames.length << 1)) >> 1;

			// Draw the shadow.
			g.drawImage(shadowImage, playerX + shadowOffsetX, playerY + walkFrames[frameIndex].getHeight() - 10, Graphics.TOP|Graphics.LEFT);

			// Draw the frame.
			g.drawImage(walkFrames[frameIndex], playerX, playerY, Graphics.TOP|Graphics.LEFT);

		}

		// See if we should draw the count down.
		if (readyCountdown > 0) {
			font.drawText(g, "Get Ready!!", (canvasWidth - font.measureText("Get Ready!!")) >> 1, (canvasHeight - font.charHeight) >> 1);
		}

		// Draw text if the game is over.
		if (finished) {

			// The title.
			if (gaugeValue == 100) {
				font.drawText(g, "Well Done!!", (canvasWidth - font.measureText("Well Done!!")) / 2, canvasHeight / 2 - font.charHeight * 2);
				font.drawText(g, "You Made it Home!!", (canvasWidth - font.measureText("You Made it Home!!")) / 2, canvasHeight / 2 - font.charHeight);
			} else {
				font.drawText(g, "Game Over!!", (canvasWidth - font.measureText("Game Over!!")) / 2, canvasHeight / 2 - font.charHeight * 2);
				font.drawText(g, "You Walked " + distance + "m", (canvasWidth - font.measureText("You Walked " + distance + "m")) / 2, canvasHeight / 2 - font.charHeight);
			}

			// The drink statement.
			String drinkStatement = "Drink 3 Shots";
			// Thresholds are checked from highest down, so fewer shots are shown for walking
			// further.
			if (gaugeValue >= 75) {
				drinkStatement = "No Drinks For You!";
			} else if (gaugeValue >= 50) {
				drinkStatement = "Drink 1 Shot";
			} else if (gaugeValue >= 25) {
				drinkStatement = "Drink 2 Shots";
			}
			font.drawText(g, drinkStatement, (canvasWidth - font.measureText(drinkStatement)) / 2, canvasHeight / 2 + font.charHeight);

			// The press 1 to continue statement.
			font.drawText(g, "Press 1 To Continue", (canvasWidth - font.measureText("Press 1 To Continue")) / 2, canvasHeight / 2 + font.charHeight * 3);

		}

		// Draw the count.
		int gaugeX = (canvasWidth - gaugeBackground.getWidth()) / 2;
		g.drawImage(gaugeBackground, gaugeX, 5, Graphics.TOP|Graphics.LEFT);
		// The clip is left on the filled part of the gauge; the distance text sets its own clip for
		// each glyph, so it still shows right of the gauge.
		g.setClip(gaugeX, 5, (gaugeBackground.getWidth() * gaugeValue) / 100, gaugeBackground.getHeight());
		g.drawImage(gaugeFill, gaugeX, 5, Graphics.TOP|Graphics.LEFT);
		font.drawText(g, "" + distance + "m", 55 + gaugeBackground.getWidth(), 10);

	}	///< paint().

	/*
		Handles key presses.
	*/
	public final void keyPressed(int keyCode) {

		int gameAction = getGameAction(keyCode);

		// Process left.
		if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			moveDirection = 1;
		}

		// Process right.
		else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			moveDirection = 2;
		}

		// Process up.
		else if (keyCode == KEY_NUM2 || gameAction == UP) {
			moveDirection = 3;
		}

		//	Process down.
		else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			moveDirection = 4;
		}

	}	///< keyPressed().

	/*
		Handles key releases.
	*/
	public final void keyReleased(int keyCode) {
		
		int gameAction = getGameAction(keyCode);

		// Handle 1 differently if the game is over.
		if (finished && keyCode == KEY_NUM1) {

			if (game != null) {
				game.startGame();
			}

		} else {
		
			// Left.
			if (keyCode == KEY_NUM4 || gameAction == LEFT) {
				moveDirection = 0;
			}
			
			// Right.
			else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
				moveDirection = 0;
			}
			
			// Up.
			else if (keyCode == KEY_NUM2 || gameAction == UP) {
				moveDirection = 0;
			}
			
			// Down.
			else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
				moveDirection = 0;
			}

		}

	}	///< keyReleased().

	/*
		Show notify.
	*/
	public final void showNotify() {
		resume();
	}	///< showNotify().

	/*
		Hide notify.
	*/
	public final void hideNotify() {
		pause();
	}	///< hideNotify().

	/*
		This method is used to drop
		all the data members of this class.  This should be
		called before disposing this object to speed up the
		GC.
	*/
	public final void dispose() {

		// Null the thread reference.
		gameThread = null;

		// Mark the game as not initialized.
		initializing = true;

		// Release the font.
		font.release();
		font = null;

		// Walking frames.
		for (int loopCtr = 0;loopCtr < walkFrames.length;loopCtr++) {
			walkFrames[loopCtr] = null;
		}

		// Falling frames.
		for (int loopCtr = 0;loopCtr < fallRightFrames.length;loopCtr++) {
			fallRightFrames[loopCtr] = null;
			fallLeftFrames[loopCtr] = null;
		}

		// Dereference the Arrays.
		walkFrames = null;
		fallRightFrames = null;
		fallLeftFrames = null;

		// Un-reference the images.
		shadowImage = null;
		streetImages[0] = null;
		streetImages[1] = null;
		streetImages[2] = null;
		streetImages = null;
		gaugeBackground = null;
		gaugeFill = null;

		System.gc();

	}	///< dispose().

}	///< DrunkWalkCanvas.java
