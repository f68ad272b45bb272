import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
	public static String wrapText(String text, int maxLength)
	{
		return wrapText
		(
			text,
			maxLength,
			Font.getDefaultFont()
		);
	}
	
	/**
	 * Splits on spaces and on newlines that come before the next space, then packs words greedily
	 * by pixel width. A single word wider than maxLength still gets its own line. The text's
	 * length caps the split loop, as each pass takes at least one character.
	 */
	private static String wrapText(String text, int maxLength, Font font)
	{
		int length = text.length();
		
		String currentWord;
		
		Vector words = new Vector();
		
		Enumeration elements;
		
		for(int i = 0; i < length; ++i)
		{
			int index = text.indexOf(" ");
			int breakIndex = text.indexOf("\n");
			if(index < 0)
			{
				words.addElement(text.substring(0));
				break;
			}
			
			
			// A newline before the next space becomes its own token, which forces a line break
			// below.
			if (breakIndex < index && breakIndex >= 0)
			{
		    	words.addElement(text.substring(0, breakIndex));
		    	words.addElement("\n");
		    	text = text.substring(breakIndex + 1, text.length());
		    	continue;
			}
		
			words.addElement(text.substring(0, index));
		
			text = text.substring(index + 1, text.length());
		}
		
		elements = words.elements();
		StringBuffer sb = new StringBuffer("");
		StringBuffer currentLine = new StringBuffer("");
		
		while(elements.hasMoreElements())
		{
			currentWord = (String) elements.nextElement();
			if(currentWord.equals("\n"))
			{
				sb.append(currentLine.toString().trim());
				sb.append('\n');
				currentLine.delete(0, currentLine.length());
				continue;
			}
			// Measures the line with the new word; the line already ends with its separator space.
			int lineWidth = font.stringWidth
			(
				new StringBuffer()
				.append(currentLine.toString())
				.append(currentWord)
				.toString()
			);
			
			// An empty line takes the word however wide it is, so no blank line is emitted.
			if(lineWidth > maxLength && currentLine.length() > 0)
			{
				sb.append(currentLine.toString().trim());
				sb.append('\n');
				currentLine.delete(0, currentLine.length());
				currentLine.append(currentWord);
				currentLine.append(' ');
			}
			else
			{
				currentLine.append(currentWord);
				currentLine.append(' ');
			}
		}
		sb.append(currentLine.toString().trim());
		return sb.toString();
	}
}
