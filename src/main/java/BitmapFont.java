import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles drawing text with custom bitmap font images.
 */
public final class BitmapFont
{
   /** The number of horizontal pixels between characters of text when they're drawn with drawText() (default == 1) */
   public int spacing = 1;
   
   /** width of spaces */
   private int spaceWidth = 4;

   // character width tables
   private int upperWidths[];
   private int upperOffsets[];
   private int lowerWidths[];
   private int lowerOffsets[];
   private int digitWidths[];
   private int digitOffsets[];
   private int symbolWidths[];
   private int symbolOffsets[];

   // image containing the font
   private Image image;

   /** height in pixels of a text character */
   public int charHeight;

   // --------------------------------------------------------------------------------------------
   /**
    * Instantiates a new BitmapFont object with the passed font image and associated resource 
    * text file containing the font write positioning information.
    * @param filename the base image filename, minus extension (won't work without its master text file too!)
    */
   public BitmapFont(String filename)
   {
      String imageName = filename + ".png";
      if (!imageName.startsWith("/"))
         imageName = "/" + imageName;

      String textName = filename + ".dat";
      if (!textName.startsWith("/"))
         textName = "/" + textName;

      loadFont(imageName, textName); // finish loading font
   }

   /**
    * Loads a bitmap font and the offsets to draw each character with when rendering text.
    * @param imageName resource name of the bitmap font image to use
    * @param textName resource name for the bitmap font text image informaton file
    */
   private void loadFont(String imageName, String textName)
   {
      try
      {
         // If loading fails, image stays null and the getHeight call below throws.
         image = Image.createImage(imageName);
      }
      catch (Exception e) { e.printStackTrace(); }
      
      // the image holds four rows of characters separated by 1-pixel borders
      charHeight = ((image.getHeight() - 3) >> 2);
     
      // The data file holds four newline-separated lines, in order: uppercase, lowercase, digit
      // and symbol widths. Fewer lines make elementAt throw; an empty or missing file yields no
      // lines at all.
      Vector data = splitString("\n", readResource(textName));

      Vector uppers = splitString(",", (String) data.elementAt(0));
      Vector lowers = splitString(",", (String) data.elementAt(1));
      Vector digits = splitString(",", (String) data.elementAt(2));
      Vector symbols = splitString(",", (String) data.elementAt(3));

      upperWidths = new int[uppers.size()];
      upperOffsets = new int[upperWidths.length];
      lowerWidths = new int[lowers.size()];
      lowerOffsets = new int[lowerWidths.length];
      digitWidths = new int[digits.size()];
      digitOffsets = new int[digitWidths.length];
      symbolWidths = new int[symbols.size()];
      symbolOffsets = new int[symbolWidths.length];
      
      // Glyphs sit left to right in their row with a 1-pixel gap, so offsets are running sums of
      // width + 1: widths 5,6,4 give offsets 0,6,13.
      Enumeration e = uppers.elements();
      int k = 0;
      int sum = 0;
      while (e.hasMoreElements())
      {
         // Each entry must parse as an int; stray spaces or a trailing carriage return make
         // parseInt throw.
         upperWidths[k] = Integer.parseInt((String) e.nextElement());
         upperOffsets[k] = sum;
         sum += upperWidths[k++] + 1;
      }   
      
      e = lowers.elements();
      k = 0;
      sum = 0;
      while (e.hasMoreElements())
      {
         lowerWidths[k] = Integer.parseInt((String) e.nextElement());
         lowerOffsets[k] = sum;
         sum += lowerWidths[k++] + 1;
      }   
       
      e = digits.elements();
      k = 0;
      sum = 0;
      while (e.hasMoreElements())
      {
         digitWidths[k] = Integer.parseInt((String) e.nextElement());
         digitOffsets[k] = sum;
         sum += digitWidths[k++] + 1;
      }   

      e = symbols.elements();
      k = 0;
      sum = 0;
      while (e.hasMoreElements())
      {
         symbolWidths[k] = Integer.parseInt((String) e.nextElement());
         symbolOffsets[k] = sum;
         sum += symbolWidths[k++] + 1;
      }   

      System.gc();  // reclaim the temporary parsing Strings
   }

   // --------------------------------------------------------------------------------------------
   /**
    * Renders the passed String in the bitmap font this BitmapFont instance contains.
    * @param g the device-dependent Graphics context to draw into.
    * @param textString the non-null String to render
    * @param startX the x starting location where the text should be drawn at (leftside)
    * @param startY the y starting location where the text should be drawn at (top)
    */
   public final void drawText(Graphics g, String textString, int startX, int startY)
   {
      // Saved because every glyph narrows the clip; it is restored after the loop.
      int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();

      int nowX = 0;
      char chars[] = textString.toCharArray();

      for (int k = 0; k < chars.length; k++)
      {
         int c = chars[k];
         // Range 65..91 covers 'A'..'Z' plus '[', so the upper row needs 27 widths or '[' overruns
         // the table.
         if (c >= 65 && c <= 91)
         {
            c -= 65;
            // Clip to one glyph cell, then shift the whole image left by the glyph's offset so
            // only that glyph shows through.
            g.setClip(startX + nowX, startY, upperWidths[c], charHeight);
            g.drawImage(image, startX - upperOffsets[c] + nowX, startY, Graphics.LEFT | Graphics.TOP);
            nowX += upperWidths[c] + spacing;
         }
         else if (c >= 97 && c <= 123)
         {
            c -= 97;
            g.setClip(startX + nowX, startY, lowerWidths[c], charHeight);
            g.drawImage(image, startX - lowerOffsets[c] + nowX, startY - charHeight - 1, Graphics.LEFT | Graphics.TOP);
            nowX += lowerWidths[c] + spacing;
         }
         else if (c >= 48 && c <= 64)
         {
            c -= 48;
            g.setClip(startX + nowX, startY, digitWidths[c], charHeight);
            // Lifted two rows and two borders: with charHeight 16 that is 16*2 + 2 = 34 pixels.
            g.drawImage(image, startX - digitOffsets[c] + nowX, startY - (charHeight << 1) - 2, Graphics.LEFT | Graphics.TOP);
            nowX += digitWidths[c] + spacing;
         }
         else if (c >= 33 && c <= 47)
         {
            c -= 33;
            g.setClip(startX + nowX, startY, symbolWidths[c], charHeight);
            g.drawImage(image, startX - symbolOffsets[c] + nowX, startY - (charHeight << 1) - charHeight - 3, Graphics.LEFT | Graphics.TOP);
            nowX += symbolWidths[c] + spacing;
         }
         else if (c == 32) nowX += spaceWidth;
         else System.out.println("Warning: No symbol for " + chars[k] + " (" + c + ")");
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Calculates out (and returns) the pixel length a specified String will be when drawn on the screen.
    * @param textString the non-null String to calculate the length for
    * @return the drawn pixel length of this String (note special case: empty Strings have length == 0)
    */
   public final int measureText(String textString)
   {
      int textLen = 0;
      char chars[] = textString.toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
         int c = chars[k];
         // Must use the same ranges and widths as drawText so the measured length matches the
         // drawn length, including the trailing spacing after the last glyph.
         if (c >= 65 && c <= 91)
         {
            c -= 65;
            textLen += upperWidths[c] + spacing;
         }
         else if (c >= 97 && c <= 123)
         {
            c -= 97;
            textLen += lowerWidths[c] + spacing;
         }
         else if (c >= 48 && c <= 64)
         {
            c -= 48;
            textLen += digitWidths[c] + spacing;
         }
         else if (c >= 33 && c <= 47)
         {
            c -= 33;
            textLen += symbolWidths[c] + spacing;
         }
         else if (c == 32)
         {
            textLen += spaceWidth;
         }
      }
      return textLen;
   }

   // --------------------------------------------------------------------------------------------
   /**
    * Reads the passed resource text file and stuffs its contents into a returned String.
    * @param resourceName full resource path (i.e. "/mygame/test.txt") of a text file to read
    * @return String with the resource file contents, an empty String if problems were encountered
    */
   private String readResource(String resourceName)
   {
      StringBuffer data = new StringBuffer();

      try
      {
         InputStream in = null;
         if ((in = getClass().getResourceAsStream(resourceName)) != null)
         {
            int data_byte;
            // Each byte becomes one char, so only single-byte text maps directly.
            while ((data_byte = in.read()) != -1)
               data.append((char) data_byte);
            in.close();
         }
      }
      catch (Exception e) { e.printStackTrace(); }

      return data.toString();
   }

   // --------------------------------------------------------------------------------------------
   /**
    * Splits a String and returns a Vector with the elements between the specified split text.
    * @param breakText a single (cannot use multiple) split character combination String to split the String at
    * @param data the String to split into parts
    * @return a Vector with the non-null data split at the specified text breaks (can be empty Vector if none were found)
    */
   private static Vector splitString(String breakText, String data)
   {
      Vector parts = new Vector();
      // The loop bound only caps the number of splits; data's length shrinks as pieces are cut
      // off.
      int dataLen = data.trim().length();

      for (int k = 0; k < dataLen; k++)
      {
         int pos = data.indexOf(breakText);
         if (pos < 0)
         {
            // The remainder after the last separator is kept even when empty, unless the loop
            // bound ran out first.
            parts.addElement(data);
            break;
         }
         else
         {
            parts.addElement(data.substring(0, pos));
            data = data.substring(pos + breakText.length(), data.length());
         }
      }

      return parts;
   }

   // --------------------------------------------------------------------------------------------
   /** Clean up after ourselves so memory can be reclaimed. */
   public final void release()
   {
      image = null;
      upperWidths = null;
      upperOffsets = null;
      lowerWidths = null;
      lowerOffsets = null;
      digitWidths = null;
      digitOffsets = null;
      symbolWidths = null;
      symbolOffsets = null;
   }
   
} // end BitmapFont class
