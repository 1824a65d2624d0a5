package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class provides a method to display a multi-line bitmap text box with
 * basic word-wrapping and scrolling on screen.
 * 
 */
public class BitmapTextBox 
{
	
	/** The text width. */
	private int textWidth;
	
	/** The text height. */
	private int textHeight;
	
	/** The width. */
	private int width;
	
	/** The height. */
	private int height;
	
	/** The visible lines. */
	private int visibleLines;
	
	/** The padding. */
	private int padding;
	
	/** The border color. */
	private int borderColor;
	
	/** The fill color. */
	private int fillColor;
	
	/** The text. */
	private String text;
	
	/** The lines. */
	private String[] lines;
	
	/** The font image. */
	private Image fontImage;
	
	/** The scroll offset, or -1 when all lines fit. */
	private int scrollOffset;
	
	/** The max width, or -1 when not limited. */
	private int maxWidth;
	
	// Character widths for the variable-width font, indexed from ' '
	/** The Constant charWidths. */
	private final static byte[] charWidths = { 5, 3, 5, 7, 7, 7, 7, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 5, 7, 7, 7, 7, 7,
												7, 7, 7, 3, 4, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7,
												7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5 };
	   
   /**
    * Instantiates a new bitmap text box.
    * 
    * @param boxWidth
    *        the box width
    * @param boxHeight
    *        the box height
    */
   public BitmapTextBox(int boxWidth, int boxHeight) 
   {
	   this.width = boxWidth;
	   this.height = boxHeight;
	   this.lines = null;
	   try 
	   {
		   this.fontImage = Image.createImage("/vfont.png");
	   } 
	   catch (Exception ex) 
	   {
		}
	   padding = 3;
	   maxWidth = -1;
	   setText("");
   }
   
   /**
    * Sets the text.
    * 
    * @param newText
    *        the new text
    */
   public void setText(String newText) 
   {
	   int width = 0;
	   // Upper-casing is needed because charWidths covers only codes 32 to 94, so lowercase
	   // letters would be skipped in both measuring and drawing.
	   text = newText.toUpperCase();
	   for (int i = 0; i < text.length(); i++) 
	   {
		   int index = text.charAt(i) - 32;
		   if (index > -1 && index < charWidths.length)
			   width += charWidths[index];
		}
	   // This value is only the wrapping limit, because wrapText replaces textWidth with the
	   // widest wrapped line. With a box width of 176 and padding 3, the limit is 176 - 6 - 1 =
	   // 169.
	   if (width < (this.width - (padding << 1) -1))
		   this.textWidth = width;
	   else
		   this.textWidth = (this.width - (padding << 1) -1);
	   // Limit to maxWidth if specified
	   if (maxWidth != -1) 
	   {
		   if (this.textWidth > (maxWidth - (padding << 1) -1))
			   this.textWidth = (maxWidth - (padding << 1) -1);
	   }
	   lines = wrapText(text, this.textWidth);
	   // Each line takes 9 pixels: an 8-pixel glyph plus one row of spacing.
	   textHeight = lines.length * 9;
	   visibleLines = lines.length;
	   scrollOffset = -1;
	   // If lines are more than 20 pixels from the bottom of the screen
	   if (textHeight > this.height - 20 - (padding << 1)) 
	   {
		   // Compute number of visible lines which fit on the screen
		   visibleLines = (this.height - 20 - (padding << 1)) / 9;
		   // This applies when the lines do not fit. With a height of 208 and padding 3, (208 - 20
		   // - 6) / 9 = 20 visible lines and a text height of 179. Setting scrollOffset to 0 turns
		   // scrolling on.
		   textHeight = (visibleLines * 9) - 1;
		   scrollOffset = 0;
	   }
   }
   
   /**
    * Paint.
    * 
    * @param g
    *        the graphics context
    * @param tx
    *        the x position, or -1 to center
    * @param ty
    *        the y position, or -1 to center
    * @param drawBox
    *        whether to draw the box
    * @param highlight
    *        whether to use the highlight colors
    */
   public void paint(Graphics g, int tx, int ty, boolean drawBox, boolean highlight) 
   {
	   int numLines, startIndex, stopIndex;
	   int x = (this.width >> 1) - (this.textWidth >> 1);
	   int drawY = (this.height >> 1) - (this.textHeight >> 1);
	   // Set box fill color and border color
	   if (highlight) 
	   {
		   this.fillColor = 0x66AA33;
		   this.borderColor = 0xffff00;
	   } 
	   else 
	   {
		   this.fillColor = 0x332200;
		   this.borderColor = 0x998833;
	   }
	   // Set graphics clipping region for textbox
	   g.setClip(0, 0, this.width, this.height);
	   // Make sure lines is not null
	   if (lines != null) 
	   {
		   // If tx and ty specified, use these as x and drawY coords
		   if (tx != -1)
			   x = tx;
		   if (ty != -1)
			   drawY = ty;
		   if (drawBox) 
		   {
			   int widthCheck;
			   // When the box spans the full width less one pixel, it is narrowed by 2 pixels.
			   if ((this.textWidth + (this.padding << 1)) == (this.width - 1))
				   widthCheck = 2;
			   else
				   widthCheck = 0;
			   // Set fill color and fill an empty box
			   g.setColor(this.fillColor);
			   g.fillRect(x - this.padding, drawY - this.padding,
				   	 (this.textWidth + (this.padding << 1)) - widthCheck, 
				     (this.textHeight + (this.padding << 1)) - 1);
			   // Set border color and draw rectangle around box
			   g.setColor(this.borderColor);
			   g.drawRect(x - this.padding, drawY - this.padding, 
			   		 (this.textWidth + (this.padding << 1)) - widthCheck, 
			   		 (this.textHeight + (this.padding << 1)) - 1);
		   }
		   // When scrolling, two rows are reserved for the up and down arrows, so only
		   // visibleLines - 2 text lines are drawn.
		   if (lines.length > visibleLines)
			   numLines = visibleLines - 2;
		   else
			   numLines = lines.length;
		   if (scrollOffset == -1) 
		   {
			   startIndex = 0;
			   stopIndex = numLines;
		   } 
		   else 
		   {
			   startIndex = scrollOffset;
			   stopIndex = scrollOffset + numLines;
			   // If not at start, draw scroll up arrow
			   if (scrollOffset != 0) 
			   {
				   g.setClip((this.width >> 1) - 2, drawY, 
				   			 charWidths['[' - 32], 8);
				   // Draw image, selecting '[' character from bitmap
				   g.drawImage(this.fontImage, (this.width >> 1) - 2, 
						   		drawY - ('[' - 32) * 9, Graphics.TOP | Graphics.LEFT);
			   }
			   // If not at end, draw scroll down arrow
			   if (scrollOffset + numLines != lines.length) 
			   {
				   // The down arrow sits 3 pixels below the last text row, and its clip is only 6
				   // pixels high.
				   g.setClip((this.width >> 1) - 2, 
						   		drawY + 3 + ((numLines + 1) * 9), 
						   		charWidths[']' - 32], 6);
				   // Draw image, selecting ']' character from bitmap
				   g.drawImage(this.fontImage, (this.width >> 1) - 2, 
						   		drawY + 3 + ((numLines + 1) * 9) - (']' - 32) * 9, 
						   		Graphics.TOP | Graphics.LEFT);
			   }
			   // The first row is left for the up arrow, and text starts one 9-pixel row lower.
			   drawY += 9;
		   } 
		   for (int i = startIndex; i < stopIndex; i++) 
		   {
			   int drawX;
			   // With no fixed x, each line is centred on its own measured width.
			   if (tx == -1) 
			   {
				   drawX = 0;
				   for (int j = 0; j < lines[i].length(); j++) 
				   {
					   int index = lines[i].charAt(j) - 32;
					   if (index > -1 && index < charWidths.length)
						   drawX += charWidths[index];
					}
				   drawX = (this.width >> 1) - (drawX >> 1);
			   }
			   else
				   drawX = tx;
			   int totalWidth = 0;
			   for (int j = 0; j < lines[i].length(); j++) 
			   {
				   int index = lines[i].charAt(j) - 32;
				   if (index > -1 && index < charWidths.length) 
				   {
					   // The font image stacks glyphs vertically, one per 9-pixel row, in
					   // character order from ' '. An 8-pixel-high clip at the pen position, with
					   // the image shifted up by index * 9, shows just one glyph. For example, 'A'
					   // (index 33) is drawn 297 pixels above drawY.
					   totalWidth += charWidths[index];
					   // Set graphics clipping region for character from bitmap
					   g.setClip(drawX, drawY, charWidths[index], 8);
					   // Draw image, selecting correct character from bitmap
					   g.drawImage(this.fontImage, drawX, drawY - (index * 9), 
							   		Graphics.TOP | Graphics.LEFT);
					   drawX += charWidths[index];
				   }
			   }
			   drawY += 9;
		   }
		   // Reset clipping region to default
		   g.setClip(0, 0, this.width, this.height);
	   }
   }
   
   /**
    * Wrap text.
    * 
    * @param line
    *        the line
    * @param maxWidth
    *        the max width
    * 
    * @return the string[]
    */
   private String[] wrapText(String line, int maxWidth) 
   {
	   int totalWidth, endChar, breakPoint, tilde;
	   String displayLine;
	   Vector lineVector = new Vector();
	   do 
	   {
		   if (line != null && !line.equals("")) 
		   {
			   totalWidth = 0;
			   endChar = 0;
			   breakPoint = -1;
			   // Characters are counted until the width passes maxWidth. The extra character is
			   // then dropped just below.
			   while (totalWidth <= maxWidth && endChar < line.length()) 
			   {
				   int index = line.charAt(endChar) - 32;
				   if (index > -1 && index < charWidths.length)
					   totalWidth += charWidths[index];
				   endChar++;
			   }
			   if (totalWidth > maxWidth)
				   endChar--;
			   // If the line is longer than what fits
			   if (line.length() > endChar + 1) 
			   {
				   // Substitute line for the first endChar characters
				   displayLine = line.substring(0, endChar + 1);
				   // Attempt to break the line on a space
				   breakPoint = displayLine.lastIndexOf(' ');
			   } 
			   else 
			   {
				   // Set displayLine to line
				   displayLine = line;
			   }
			   // When there is no space, or only a leading one, the line breaks hard at the width
			   // limit.
			   if (breakPoint == -1 || breakPoint == 0) 
			   {
				   breakPoint = endChar;
			   }
			   // A '~' forces a line break
			   tilde = displayLine.indexOf('~');
			   // A '~' within the fitted span overrides the space break. It becomes a space and is
			   // trimmed away.
			   if (tilde > -1 && tilde <= endChar + 1) 
			   {
				   breakPoint = tilde + 1;
				   displayLine = displayLine.replace('~', ' ');
			   }
			   if (breakPoint > 0) 
			   {
				   displayLine = displayLine.substring(0, breakPoint);
			   } 
			   else 
			   {
				   breakPoint = displayLine.length();
			   }
			   // Trimming removes the space left at the start of the remaining text after a break.
			   lineVector.addElement(displayLine.trim());
			   line = line.substring(breakPoint, line.length());
		   } 
		   else 
		   {
			   break;
		   }
	   } 
	   while (line.length() != 0);
	   String[] str = new String[lineVector.size()];
	   // After wrapping, textWidth is the pixel width of the widest line, and paint centres the
	   // box on it.
	   this.textWidth = 0;
	   int index;
	   for (int k = 0; k < lineVector.size(); k++) 
	   {
		   str[k] = (String) lineVector.elementAt(k);
		   totalWidth = 0;
		   for (int i = 0; i < str[k].length(); i++) 
		   {
			   index = str[k].charAt(i) - 32;
			   if (index > -1 && index < charWidths.length)
				   totalWidth += charWidths[index];
		   }
		   if (totalWidth > this.textWidth)
			   this.textWidth = totalWidth;
	   }
	   return str;
   }
   
   /**
    * Scroll up.
    */
   public void scrollUp()
   {
	   if (scrollOffset != -1)
	   {
		   // Scrolling does nothing when scrollOffset is -1, which means every line fits.
		   scrollOffset--;
		   if (scrollOffset < 0)
			   scrollOffset = 0;
	   }
   }
   
   /**
    * Scroll down.
    */
   public void scrollDown()
   {
	   if (scrollOffset != -1)
	   {
		   scrollOffset++;
		   // This clamps the offset so the last page ends exactly at the final line.
		   if (scrollOffset + (visibleLines - 2) > lines.length)
			   scrollOffset = lines.length - (visibleLines - 2);
	   }
   }
   
   /**
    * Sets the max width.
    * 
    * @param maxWidth
    *        the new max width
    */
   public void setMaxWidth(int maxWidth)
   {
	   this.maxWidth = maxWidth;
   }
   
   /**
    * Fill box.
    * 
    * @param g
    *        the graphics context
    * @param x
    *        the x
    * @param y
    *        the y
    * @param w
    *        the w
    * @param h
    *        the h
    */
   public static void fillBox(Graphics g, int x, int y, int w, int h)
   {
	   // These are the same colours paint uses when highlight is false.
	   g.setColor(0x332200);
	   g.fillRect(x, y, w, h);
	   g.setColor(0x998833);
	   g.drawRect(x, y, w, h);
   }

}
