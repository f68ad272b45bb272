/*
 * Shows a splash screen of two images centred on black, and leaves through the owner's exitApp
 * either when a key is pressed or when a positive timeout runs out. showNotify starts a worker
 * thread that repaints about every 100 ms and checks the timeout, and hideNotify clears worker to
 * stop it. paint uses both images, so loadImages must have loaded them before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen displayed at application startup.
 */
public final class SplashCanvas extends Canvas implements Runnable
{
   /**
    * Size in pixels of the screen (or canvas) we are drawing on.
    */
   private int width, height;
   
   private Image titleImage;
   private Image messageImage;
   
   private PubFunDrunk owner = null;  // main MIDlet application reference
   private long timeoutMillis = -1;  // how long the splash stays up (0 or less: until a key is pressed)
   private long startTime  = 0;
   private Thread worker = null;  // thread that repaints and watches the timeout
   
   public SplashCanvas(PubFunDrunk parent, int millis, int width_, int height_)
   {
      setFullScreenMode(true);
      
      owner = parent;
      timeoutMillis = millis;
      width = width_;
      height = height_;
   }

   public final void loadImages()
   {
      try
      {
         titleImage = Image.createImage("/handyx.png");
         messageImage = Image.createImage("/handyx_msg.png");
      }
      catch (Exception e)  { }
   }
   
   public final void paint(Graphics g)
   {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      
      // Centres both images plus a 20-pixel gap vertically, e.g. height 208 with images 40 and 30
      // high gives y = (208 - 90) / 2 = 59.
      int y = (height - (titleImage.getHeight() + messageImage.getHeight() + 20)) / 2;
      g.drawImage(titleImage, (width - titleImage.getWidth()) / 2, y, Graphics.LEFT | Graphics.TOP);
      g.drawImage(messageImage, (width - messageImage.getWidth()) / 2, y + titleImage.getHeight() + 20, Graphics.LEFT | Graphics.TOP);
   }
   
   private void startThread()
   {
      // Repeated showNotify calls start no second thread while one is running, and the timer
      // restarts only when a new thread starts.
      if (worker == null)
      {
         startTime  = System.currentTimeMillis();   
         worker = new Thread(this);         
         worker.start();
      }
   }

   public final void run()
   {
      try
      {
         Thread t = Thread.currentThread();
         // A thread whose reference no longer matches worker stops after its current pass.
         while (worker == t)
         {
            // update screen
            repaint();
            if (timeoutMillis > 0 && System.currentTimeMillis() - startTime > timeoutMillis)
            {
               if (owner != null)
                  owner.exitApp();
               worker = null;
               break;
            }
            
            // enter sleep mode
            try
            {
               Thread.sleep(100);
            }
            catch (Exception e) { }
         }
      }
      catch (Exception e) { }
   }
   
   public final void showNotify()
   {
      startThread();
   }

   public final void hideNotify()
   {
      // Clearing worker ends the loop within about 100 ms, so the next showNotify starts a new
      // thread and timer.
      worker = null;
   }
   
   public final void keyPressed(int keyCode)
   {
      if (owner != null)
         owner.exitApp();
   }
   
} // end SplashCanvas class
