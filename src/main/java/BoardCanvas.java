import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas used to draw a rotating board over it.
 */
public final class BoardCanvas extends Canvas implements Runnable
{
   /** image used to render the full challenge board setup */
   private Image boardImage = null;

   /** set of the full challenge board highlighted */
   private Image boardOnImage = null;

   private PubFunDrunk owner;
   private Thread worker;

   private BitmapFont font;
   
   private Random random = new Random();
   
   private SoundManager sound;

   // x, y, w, h, of the board's challenge highlights
   private int[][] challenge = {   
      {   5, 153, 45, 43},
      {  32, 109, 36, 44},
      {  32,  53, 36, 49},
      {   9,  10, 43, 43},

      {  64,   0, 46, 64},
      { 117,   8, 49, 46},
      { 114,  53, 39, 45},
      { 112, 107, 35, 51},
         
      { 124, 158, 43, 44},
      {  66, 144, 43, 56},
      {  72,  64, 30, 79},
   };
   
   private int index = -1;
   private int delay = 0;
   private boolean running = false;
   private int frameCounter = 0;
   private boolean allowSpecial = true;

   // --------------------------------------------------------------------------------------------
   /**
    * Sets up the board canvas, loading its images, font and sound.
    */
   public BoardCanvas(PubFunDrunk parent)
   {
      setFullScreenMode(true);
      sound = new SoundManager();
      owner = parent;
      loadImages();
      font = new BitmapFont("/fonts/freon_outline");
      font.spacing = -1;
      
      // prefetch the bell sound for playback
      sound.prefetch("/bell.mp3", "audio/mpeg");
   }
   
   /**
    * A delay of 1000 is above any stop threshold in run, so a thread still running ends its spin
    * loop on the next check.
    */
   public final void reset(boolean allowSpecial)
   {
      worker = null;
      this.allowSpecial = allowSpecial;
      index = -1;
      delay = 1000; // just beyond threshold
      running = false;
      frameCounter = 0;
   }

   private void loadImages()
   {
      try
      {
         boardImage = Image.createImage("/board.png");
         boardOnImage = Image.createImage("/board_on.png");
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   // --------------------------------------------------------------------------------------------
   /** Resumes animation from the Canvas context */
   private void startAnimation()
   {
      if (running == false)
      {
         delay = 10;
         frameCounter = 0;
         running = true;
    
         worker = new Thread(this);
         worker.start();
      }
   }
   
   // --------------------------------------------------------------------------------------------
   /** Do not call directly. Thread run entry point. */
   public final void run()
   {
      // reset and the exit key clear worker, which ends this spin at its next check.
      Thread t = Thread.currentThread();
      try
      {
         int rnd = randomInt(10); // randomizes the delay at which the board stops
         // Stop threshold falls between 310 and 400 ms; delay grows 10 ms per step from 10, giving
         // 30 to 39 highlight steps.
         int stopDelay = 400 - (rnd * 10);
        
         while (delay < stopDelay && worker == t)
         {
            index++;
            // Entries 4 and 9 are stepped over unless special ones are allowed; from 3 the index
            // jumps to 5, and from 8 to 10.
            if (!allowSpecial && (index == 4 || index == 9))
               index++;
            // Wraps to the first entry; stepping from 9 to 10 is never wrapped past the last
            // entry.
            if (index == challenge.length)
               index = 0;
            
            repaint();
            serviceRepaints();
            Thread.sleep(delay);
            delay += 10;
         }
         if (worker != t)
            return;

         if (owner.soundOn)
            sound.play("/bell.mp3", "audio/mpeg");

         // 25 frames of 40 ms give about one second of blinking; the highlight shows only on even
         // counts.
         frameCounter = 25;
         while (frameCounter > 0 && worker == t)
         {
            frameCounter--;
            repaint();
            serviceRepaints();
            Thread.sleep(40); // screen flicker effect
         }
         if (worker != t)
            return;
         running = false;
      }
      catch (Exception e) { e.printStackTrace(); }
      
      // Runs even after an exception, reporting whatever index was reached.
      if (owner != null && worker == t)
         owner.startChallenge(index);
   }

   // --------------------------------------------------------------------------------------------
   /* (non-Javadoc)
    * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
    */
   public final void paint(Graphics g)
   {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, getWidth(), getHeight());

      int y = 0, x = 0;
      if (boardImage != null)
      {
         // Centres the board; challenge rectangles are relative to the board's top-left, so they
         // are offset by x and y.
         y = (getHeight() - boardImage.getHeight()) >> 1;
         x = (getWidth() - boardImage.getWidth()) >> 1;
         g.drawImage(boardImage, x, y, Graphics.LEFT | Graphics.TOP);
      }

      if (index >= 0)
      {
         if ((frameCounter % 2) == 0)
         {
            g.setClip(challenge[index][0] + x, challenge[index][1] + y, challenge[index][2], challenge[index][3]);
            g.drawImage(boardOnImage, x, y, Graphics.LEFT | Graphics.TOP);
         }
      }
      
      // Right-aligned 10 pixels from the edge and 5 from the bottom.
      font.drawText(g, "Exit", getWidth() - font.measureText("Exit") - 10, getHeight() - 5 - font.charHeight);
   }

   // --------------------------------------------------------------------------------------------
   /*
    * (non-Javadoc)
    * @see javax.microedition.lcdui.Canvas#keyReleased(int)
    */
   public final void keyReleased(int keyCode)
   {
      // These codes are treated as the exit soft key; any other released key starts the spin.
      if (keyCode == -7 || keyCode == -22)
      {
         worker = null;
         if (owner != null)
            owner.showMainMenu();
      }
      else
         startAnimation();
   }
   
   // --------------------------------------------------------------------------------------------
   /**
    * Returns a positive random number within a specified range. 
    * @param range upper range constraint (returns a value from 0 - (range - 1)
    * @return a positive random int from 0 to upper within range
    */
   private int randomInt(int range)
   {
      // Math.abs of the remainder keeps the result within 0..range-1 for any int.
      return Math.abs(random.nextInt() % range);
   }

   // --------------------------------------------------------------------------------------------
   // Release MIDlet resources for low-memory devices.

   public final void release()
   {
      if (font != null)
         font.release();
      font = null;
      boardImage = null;
      boardOnImage = null;
      System.gc();
   }
} // end BoardCanvas class
