import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that shows one centred image or cycles frames of a sprite sheet, and reports
 * key or tap dismissal to its owner.
 */
public final class AnimatedCanvas extends Canvas implements Runnable{ 
	// The loaded image 
	private Image image = null; 
	
	// Have we been drawn once 
	private boolean drawn = false; 
	
	// The MIDlet notified when the canvas is dismissed 
	public PubFunDrunk owner = null; 
	
	// Background color 
	private int backgroundColor = 0xffffff; 
	
	// Frame delay 
	public int frameDelay = 50; 
	
	/* The below is used for animations */ 
	// The current Frame the animation is on 
	private int currentFrame = 0; 
	
	// The width of each frame 
	private int frameWidth = 0; 
	
	// The height of each frame 
	private int frameHeight = 0; 
	
	// The number of frames in each row 
	private int framesPerRow = 0; 
	
	// The total number of frames 
	private int frameCount = 0; 
    
	// Thread on which the animation will run 
	private Thread animThread; 
	
	// Default constructor 
	public AnimatedCanvas() 
	{ 
	} 
	
	// Loads only one frame (no animation) 
	public AnimatedCanvas(String imagePath, int backColor) 
	{ 
		loadImage(imagePath, 0, 0, 1); 
		backgroundColor = backColor; 
	} 
	
	// Loads image and computes animation 
	public AnimatedCanvas(String imagePath, int frameWidth, int frameCount, int backgroundColor, int rows) 
	{ 
		loadImage(imagePath, frameWidth, frameCount, rows); 
		this.backgroundColor = backgroundColor; 
	} 
	
	/**
	 * The frame width is in pixels. For example, (33, 6, rows 2) gives frameWidth 33, frameCount 6,
	 * framesPerRow 3 and frameHeight of half the image height. rows must not be 0. The single-frame
	 * constructor passes 1 so paint draws the whole image.
	 */
	private void loadImage(String imagePath, int frameWidth, int frameCount, int rows) 
	{ 
		this.frameWidth = frameWidth; 
		this.frameCount = frameCount; 
		framesPerRow = frameCount / rows; 
		
		try{ 
			image = Image.createImage(imagePath); 
		} 
		catch (IOException e) 
		{ 
			System.out.println("Cannot load PNG: " + imagePath); 
		} 
		// If loading fails, image stays null and paint only fills the background.
		if(image != null ) 
		{ 
			frameHeight = image.getHeight() / rows; 
		} 
	} 
	
	public final void startAnimation() 
	{ 
		animThread = new Thread(this); 
		animThread.start();
	} 
	
	public final void run() 
	{ 
		Thread myThread = Thread.currentThread(); 
		// Loops while this thread is still animThread; hideNotify clears it and showNotify starts
		// a new thread.
		while( myThread == animThread) 
		{ 
			synchronized(this) 
			{ 
				try 
				{ 
					// Wraps from 0 to frameCount-1. With 6 frames, 5 goes back to 0.
					currentFrame = (currentFrame >= frameCount - 1) ? 0 :currentFrame + 1; 
					repaint(); 
					serviceRepaints(); 
					wait(frameDelay); 
				}catch( InterruptedException e ) 
				{ 
				}catch( Exception e ) 
				{ 
				} 
			} 
		} 
	}
	
	public final void paint( Graphics g) 
	{ 
		// The background is filled once per showing. hideNotify clears the flag so it is refilled
		// after the canvas returns.
		if(! drawn) 
		{ 
			g.setClip(0, 0, getWidth(), getHeight()); 
			g.setColor( backgroundColor); 
			g.fillRect( 0, 0, getWidth(), getHeight()); 
			drawn = true; 
		} 
		if( image != null)
		{ 
			if (frameCount > 1)
			{ 
				int x = (getWidth() >> 1) - (frameWidth >> 1); 
				int y = (getHeight() >> 1) - (frameHeight >> 1); 
				// Shifts the sheet so the wanted frame falls inside the clip. With framesPerRow 3,
				// frame 4 is column 1, row 1.
				int drawX = x - (currentFrame % framesPerRow) * frameWidth; 
				int drawY = y - (currentFrame / framesPerRow) * frameHeight; 
				g.setClip(x, y, frameWidth, frameHeight); 
				g.drawImage( image, drawX, drawY, Graphics.LEFT | Graphics.TOP); 
			} 
			else 
			{ 
				int x = (getWidth() >> 1) - (image.getWidth() >> 1); 
				int y = (getHeight() >> 1) - (image.getHeight() >> 1); 
				g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP); 
			} 
		} 
	} 
	
	public final void showNotify() 
	{ 
		// Starts the animation again only if hideNotify stopped it, so a running one is kept.
		if (frameCount > 1 && animThread == null) 
		{ 
			startAnimation(); 
		} 
	}
	
	public final void hideNotify() 
	{ 
		drawn = false; 
		animThread = null; 
	}
	
	public final void keyReleased( int key) 
	{ 
		if(owner != null) 
		{ 
			owner.onCanvasDismissed(this); 
		} 
	}
	public final void pointerPressed( int x, int y) 
	{ 
		if( owner != null) 
		{ 
			owner.onCanvasDismissed(this); 
		} 
	} 
	
	/**
	 * After this, paint draws only the background.
	 */
	public final void releaseImage() 
	{ 
		if (image != null) 
		{ 
			image = null; 
			System.gc(); 
		} 
	} 
}
