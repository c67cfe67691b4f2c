/*
 * Renders every game screen and turns key events into held-key flags for the rest of the app. All
 * text comes from one binary table: loadData reads it into textData, and getString decodes entries
 * by index, so loadData must run before any paint that shows text. drawWrappedText breaks long
 * strings into scrollable rows, and drawText draws single lines. paint chooses what to draw from
 * app.screenState and resets animTick, scrollOffset, app.menuCursor and app.messageTimer whenever
 * that state changes; on some screens it also writes app state itself. keyPressed and keyReleased
 * both go through setKeyState, which fills keyStates, and hideNotify reacts when the canvas is
 * hidden.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The GameCanvas is where all the rendering and user input of the game takes place.
 */
public class GameCanvas extends FullCanvas
{

	/**
	 * Source of the screen state, cursor, timers, font and view size that paint reads; paint also
	 * writes several of them.
	 */
	private RotateItApp app;
	/**
	 * Supplies the backdrop drawn on game screens and the item animation frames in imageSets[0].
	 */
	private ImageBank imageBank;
	/**
	 * Sixteen slots indexed by MIDP game action codes (1 to 12), plus slot 13 for the '0' key and
	 * slot 14 for key -5; setKeyState never writes slot 15.
	 */
	public boolean []keyStates;	// keys used in the game
	/**
	 * Static frame counter shared by every instance. paint zeroes it on each screen change, and
	 * each screen uses it its own way: as a splash timer, a blink phase, or the x position of the
	 * sliding message frame.
	 */
	public static int animTick = 0;
	/**
	 * These images are assigned from outside this class; the intro and -6 logo screens return
	 * early while their image is null.
	 */
	public Image logoImage,sliderImage,thumbImage,introImage;
	/**
	 * Only iconImages 2, 4 and 5 and frameImages 0 and 1 are read here. iconImages[4] is mirrored
	 * into four corners, iconImages[2] into the two bottom corners, and iconImages[5] is the arrow
	 * image.
	 */
	public Image []iconImages,frameImages;
	public Image backImage;
	/**
	 * barX is the x of the first thumb bar on the -5 splash; stringCount is the number of entries
	 * in the string index, set by loadData.
	 */
	public short barX,stringCount;
	/**
	 * Begins with stringCount two-byte offsets, followed by string bodies that each start with a
	 * two-byte length.
	 */
	public byte []textData;
	/**
	 * scrollOffset is the first wrapped row shown and is clamped by drawWrappedText; lineHeight is
	 * the row pitch in pixels. drawText only tests the colours for zero, so highlightColor gives
	 * green text and normalColor gives white.
	 */
	public int scrollOffset,lineHeight,highlightColor,normalColor;
	public char []umlautChars;
	/**
	 * Screen state seen by the previous paint; a mismatch triggers the per-screen reset.
	 */
	public int lastState;
	
	/**
	 * Sets text layout defaults; the images and the string table stay unset until they are
	 * assigned or loaded.
	 */
	public GameCanvas(RotateItApp app, ImageBank imageBank)
	{
		this.backImage=null;
		this.barX=0;
		this.scrollOffset=0;
		this.lineHeight=15;
		this.highlightColor=0xffffff;
		this.normalColor=0x000000;
		this.umlautChars=new char[]
	        {	
	        	'ä','ü','ö','ß','é','î','ê','ì','è','à','û',
	        	'ù','ô','ï','ç','â','ò','¿','¡','í','á','ó'
	        };
		this.lastState=0;
		
		
		this.app = app;
		this.imageBank = imageBank;
		// Sized so that the fixed slots 13 and 14 used by setKeyState fit beside the game action
		// codes.
		this.keyStates = new boolean[16];
	}
	
	/**
	 * Looks up a string through the index built by loadData. textData must already be loaded,
	 * since any index below stringCount reads it directly.
	 */
	public String getString(int index)
	{			
		// In game mode 4, the entry asked for as 53 is read from 65 instead; the swap happens
		// before the bounds check.
		if(index==53 && RotateItApp.gameMode==4)
			index=65;
			
		// stringCount bounds the string index here. An index at or past it yields "?" plus the
		// number, e.g. "?70", instead of text.
		if(index>=stringCount)
			return "?"+index;
		// Index entries are big-endian. Subtracting 3 matches the three header bytes loadData
		// reads before it fills textData. For example, entry bytes 0x01 0x2C give 300, so the body
		// starts at textData[297].
		int offset=((textData[index*2] & 0xff)<<8) +(textData[index*2+1] & 0xff) -3;
		// The two bytes at offset give the body length, so the characters run from offset+2 to
		// offset+2+len.
		int len=((textData[offset+0] & 0xff)<<8)+(textData[offset+1] & 0xff);
		// Decodes with the platform's default character encoding; the result is returned as is
		// when it holds no '#'.
		String resultString=new String(textData, offset+2, len);
		// A '#' starts an escape of four hex digits naming one character, e.g. "#0041" becomes
		// 'A'. This path rebuilds the string byte by byte from textData, not from resultString.
		if(resultString.indexOf("#")>=0) {
			StringBuffer tempBuffer = new StringBuffer();
			for(int i=offset+2; i<(offset+2+len);i++) {
				char temp=(char)textData[i];
				
				if(temp=='#') {
					tempBuffer.append(parseHexChar(""+(char)textData[i+1]+
						(char)textData[i+2]+
						(char)textData[i+3]+
						(char)textData[i+4]));
					// Together with the loop's own increment, this skips the '#' and its four
					// digits.
					i+=4;
				} else {
					tempBuffer.append(temp);
					}
				}
				return tempBuffer.toString();
		}
		else
			return resultString;
	}
	
	/**
	 * Reads a string table resource into textData and stringCount; it must run before getString is
	 * used.
	 */
	public void loadData(String fileName)
	{
		DataInputStream dis;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(fileName));
			// File layout: a two-byte big-endian byte count, one byte holding the number of
			// strings (kept in stringCount), then the string index and the string bodies. Any
			// exception is swallowed, so textData can stay null or be allocated but only partly filled.
			int totalBytes=((dis.read() & 0xff)<<8) + (dis.read() & 0xff);
			// totalBytes is an unsigned 16-bit count, e.g. bytes 0x02 0x10 give 528, and readFully
			// below must then find that many bytes.
			textData=new byte[totalBytes];
			// read() returns 0 to 255 here, or -1 at end of stream.
			stringCount = (short)dis.read();
			// readFully keeps reading until all totalBytes bytes arrive, and throws EOFException
			// if the resource is shorter.
			dis.readFully(textData);
			dis.close();
		} catch(Exception _x) {
			}
	}
	
	// draw the text string, if centered in the screen, then it should contain
	// new line characters at proper position
	public void drawWrappedText(Graphics g, String text, int limit,
		int maxLines, int startYPos)
	{
		// Rows scrollOffset through scrollOffset+maxLength are drawn, so maxLines-1 rows are
		// visible at once.
		int maxLength = maxLines -2;
		// Index of the last row built so far; -1 means no row has started. Entries in wordPos and
		// wordPixels describe rows, not single words.
		int maxWords = -1;
		char []stringChars = text.toCharArray();
		char spaceChar = ' ';
		// '^' forces a row break and is never drawn.
		char noSpace = '^';
		int l=text.length();
		int i=0;
		// Room for the row boundaries: text length times 7 pixels over the width limit, plus 50
		// spare.
		int []wordPos = new int[(l*7)/limit + 50];
		int []wordPixels = new int[wordPos.length-1];
		// wordPos[k] is the index just before row k's first character, so row k is
		// text.substring(wordPos[k]+1, wordPos[k+1]).
		wordPos[0] = -1;
		int currentLength=0;
		// Each visible character counts as 8 pixels, and a word ends at a space, a '^' or the last
		// character. A word joins the current row, with 7 more pixels for the gap, only while row
		// width plus word plus 8 stays within limit; otherwise it opens a new row. Example with
		// limit 48 and "ab cd ef": "ab" opens row 0 at 16; "cd" fits (16+16+8=40), giving 39; "ef"
		// does not (39+16+8=63). The rows are "ab cd" and "ef".
		for(i=0,currentLength=0;i<l;i++) {
			if(stringChars[i] != spaceChar && stringChars[i]!=noSpace)
				currentLength+=8;
			if(i==l-1 || stringChars[i] == spaceChar||
					stringChars[i]==noSpace) {
				if(maxWords != -1 &&
						wordPixels[maxWords] + currentLength +8 <= limit) {
					wordPixels[maxWords]+=7;
				}
				else {
					maxWords++;
				}
			wordPixels[maxWords]+=currentLength;
			// At the end of the text the boundary is one past the last character, so substring
			// includes it; otherwise the boundary is the separator itself.
			wordPos[maxWords+1] = i==l-1?i+1:i;
			currentLength=0;
			// After a '^' the next word starts a fresh, empty row; the '^' sits on the boundary,
			// so it falls in neither row.
			if(stringChars[i]==noSpace) {
				stringChars[i]=spaceChar;
				maxWords++;
				}
			}
		}
		StringBuffer tempString1 = new StringBuffer(0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		
		// With 10 rows (maxWords 9) and maxLines 6, maxLength is 4 and scrollOffset cannot exceed
		// 5, so rows 5 to 9 stay on screen. Text that fits always shows from row 0.
		if(scrollOffset<0)
			scrollOffset=0;
		if(maxWords>maxLength) {
			if(scrollOffset>=maxWords-maxLength)
				scrollOffset = maxWords - maxLength;
		}
		else
			scrollOffset=0;
			
		// scroll arrows
		if(app.screenState!=-13 &&
			app.screenState!=-16 &&
			app.screenState<=29) {
			// Both arrows show while scrolled between the ends. At the last position only the one
			// at y 133 shows, which includes text that fits. At the first position only the bottom
			// one shows.
			if((scrollOffset>0) && (scrollOffset <maxWords-maxLength))
			{
				dg.drawImage(iconImages[5], getWidth()/2, 133, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
			
				dg.drawImage(iconImages[5], getWidth()/2, getHeight()-5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_180);
			}
			if(scrollOffset>=maxWords- maxLength) {
				dg.drawImage(iconImages[5], getWidth()/2, 133, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
			}
			else
				if(scrollOffset==0) {
					dg.drawImage(iconImages[5], getWidth()/2, getHeight()-5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_180);
				}
		}
		// Rows past the last one are skipped by the i<maxWords+1 test.
		for(i=scrollOffset;i<=scrollOffset+maxLength;i++) {
			if(i<maxWords+1 && i>-1) {
				tempString1.setLength(0);
				tempString1.insert(0, text.substring(wordPos[i]+1, wordPos[i+1]));
				int txtColor = normalColor;
				if(tempString1.length()>0) {
				// A leading '~' marks the row for highlight colour and is removed before drawing.
				if(tempString1.charAt(0)=='~') {
					tempString1=tempString1.deleteCharAt(0);
					txtColor=highlightColor;
					}
				// On screens 47 to 55, a leading '`' is removed and the row also gets that
				// screen's animated item frame, centred on the row. On other screens the backtick
				// is drawn as text.
				if(tempString1.charAt(0) == '`') 
					if(app.screenState>=47 &&
						app.screenState<=(47+8)) {
						tempString1 = tempString1.deleteCharAt(0);
						// screenState-47 picks item 0 to 8. menuCursor>>1, which paint advances on
						// these screens, steps the frame every two paints, wrapped to that item's
						// frame count. For example, menuCursor 9 in case 0 gives 4&3=0, which is
						// frame 262.
						switch(app.screenState-47) {
							case 0:
								g.drawImage(imageBank.imageSets[0][FLIP_OFFSET+((app.menuCursor>>1)&3)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 1:
							g.drawImage(imageBank.imageSets[0][FREEZE_OFFSET+((app.menuCursor>>1)%8)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 2:
							g.drawImage(imageBank.imageSets[0][FLOOD_OFFSET+((app.menuCursor>>1)%6)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 3:
							g.drawImage(imageBank.imageSets[0][REBUILD_OFFSET+((app.menuCursor>>1)&3)],(app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 4:
							g.drawImage(imageBank.imageSets[0][BONUS_TILE_OFFSET+((app.menuCursor>>1)&1)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 5:
							g.drawImage(imageBank.imageSets[0][COLOUR_CLEAR_OFFSET+((app.menuCursor>>1)%3)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 6:
							g.drawImage(imageBank.imageSets[0][DRAIN_OFFSET+((app.menuCursor>>1)%3)], (app.viewWidthTiles<<2),
								startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 7:
							g.drawImage(imageBank.imageSets[0][PAINT_OFFSET+((app.menuCursor>>1)%8)],
								(app.viewWidthTiles<<2), startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							case 8:
							g.drawImage(imageBank.imageSets[0][FAST_CLOCK_OFFSET+((app.menuCursor>>1)%8)],
								(app.viewWidthTiles<<2), startYPos+(i-scrollOffset)*lineHeight, Graphics.TOP|Graphics.HCENTER);
								break;
							}
							}
						}
					// Rows are centred on the canvas by default; screen 32 left-aligns them at x
					// 40 instead. Game mode 1 and screens 47 to 55 shift them right by 8 and 3
					// pixels, and each row's y sits 10 below its slot.
					int anchor=Graphics.TOP|Graphics.HCENTER;
					int startPos=getWidth()>>1;

					if(app.screenState==32) {
						anchor=Graphics.TOP|Graphics.LEFT;
						startPos=40;
					}

					System.out.println("startPos == "+startPos);

					if(RotateItApp.gameMode==1)
						startPos+=8;
					if(app.screenState>=47 && 
						app.screenState<=47+8)
						startPos+=3;
					drawText(g,tempString1.toString(), startPos,
						startYPos+(i-scrollOffset)*lineHeight+10, anchor,txtColor);
				}
			}
		}

	/**
	 * Parses four hex digits into a character code, e.g. "0041" gives 65. Non-hex input throws
	 * NumberFormatException, which getString does not catch.
	 */
	public static char parseHexChar(String hexNum)
	{
		return (char)Integer.parseInt(hexNum,16);
	}
	
	/**
	 * Draws one string in the app font; only whether rgbValue is zero matters, not its actual
	 * colour.
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor, int rgbValue)
	{
		g.setFont(app.font);
		if(rgbValue != 0) {	// not black color, highlight in green
			g.setColor(0, 255,0);
			g.drawString(text,x,y,anchor);
		}
		else {
			g.setColor(255, 255, 255);	// white text
			g.drawString(text,x,y,anchor);
			}
		// Restores a full-canvas clip so clips set during the splash do not limit later drawing.
		g.setClip(0,0,this.getWidth(),this.getHeight());
	}

	/**
	 * Runs when the canvas is hidden and clears held keys. Screen 29 switches to 31 and leaves the
	 * music alone. On any other screen the shared music player is stopped and released,
	 * soundStatus becomes 1, and player errors are ignored.
	 */
	public void hideNotify()
	{
		app.clearInput();
		if(app.screenState==29) {
			app.screenState=31;
			return;
		}
		if(RotateItApp.musicPlayer!=null) {
			try {
				RotateItApp.musicPlayer.stop();
				RotateItApp.musicPlayer.deallocate();
				app.soundStatus=1;
				}
			catch(Exception x) {
				}
		} 
	}

	/**
	 * Draws one full frame for app.screenState: states below 29 take the splash and menu branch,
	 * 29 and above the game branch. In the game branch, screens 31 and 41 to 55 go through a
	 * sliding frame and message, while other game screens stop after the backdrop, HUD or result
	 * frame.
	 */
	public void paint(Graphics g)
	{
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		
		// On the first paint of a new state these start at zero, so animation, cursor and
		// scrolling begin fresh on every screen.
		if(app.screenState!=lastState) {
			lastState = app.screenState;
			animTick = 0;
			app.menuCursor = 0;
			scrollOffset = 0;
			app.messageTimer=0;
			}

		if(app.screenState<29) {
			if(app.screenState == -100)
			{
				g.setColor(0xffffff);
				g.fillRect(0,0,getWidth(),getHeight());
				// Until introImage is assigned, only the white fill is drawn and animTick does not
				// advance.
				if(introImage == null)
				{
					return;
				}
				g.drawImage(introImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
				animTick++;
			}

			if(app.screenState==-6) {
				g.setColor(0);
				g.fillRect(0,0,getWidth(),getHeight());
				if(logoImage==null)
					return;
				g.drawImage(logoImage,getWidth()/2,getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
				// White bars grow from both bottom corners. Iteration i draws a rectangle i/10
				// wide and rises one 15-pixel step every 5 iterations, so animTick 20 reaches up
				// to height-45.
				animTick++;
				for(int i=0;i<animTick;i++)
				{
					g.setColor(0xffffff);
					g.fillRect(0,getHeight()-(i/5)*15,i/10,10);
					g.fillRect(getWidth()-2-i/10,getHeight()-(i/5)*15,i/10,10);
				}
			}
			if(app.screenState==-5) {
				g.setColor(0);
				g.fillRect(0,0,getWidth(),getHeight());
				// The post-increment compares the old value, so state -3 is set on the paint where
				// animTick was 51. The -3 block below then draws in this same paint, and the next
				// paint resets animTick because the state differs.
				if(animTick++>50) {
					app.screenState=-3;
					}
				// Sleeps 10 ms on each paint of this screen.
				try {
					Thread.sleep(10);
					}
				catch(Exception  e) {
					}
				g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
				// Four bars slide in one after another, each clipped to its own box: a thumb at
				// barX, a slider at app.menuCursor, a thumb ending at cellCount and a slider
				// ending at levelNumber. Those app fields serve as x positions here.
				if(animTick>=0) {	// draw bars
					g.setClip(barX,163,55,11);
					g.drawImage(thumbImage,barX,163,Graphics.TOP|Graphics.LEFT);
					g.setClip(0,0,getWidth(),getHeight());
					}
				if(animTick>3) {
					g.setClip(app.menuCursor,177,34,15);
					g.drawImage(sliderImage,app.menuCursor,177,Graphics.TOP|Graphics.LEFT);
					g.setClip(0,0,getWidth(),getHeight());
					}
				if(animTick>9) {
					g.setClip(RotateItApp.cellCount,163,55,11);
					g.drawImage(thumbImage,RotateItApp.cellCount-55,163,Graphics.TOP|Graphics.LEFT);
					g.setClip(0,0,getWidth(),getHeight());
					}
				if(animTick>14) {
					g.setClip(RotateItApp.levelNumber,177,34,15);
					g.drawImage(sliderImage,RotateItApp.levelNumber-33,177,Graphics.TOP|Graphics.LEFT);
					g.setClip(0,0,getWidth(),getHeight());
				}
				// Positions are keyed to the frame number just incremented above. Ticks 18 to 20
				// set levelNumber to 119, 122, then 119, and the last writes leave cellCount at 98
				// and levelNumber at 119.
				switch(animTick) { 		// initial offset of bars
					case 0 : barX = 0;
					break;
					case 1 : barX = 16;
					break;
					case 2 : barX = 32;
					break;
					case 3 : app.menuCursor = 0;
					break;
					case 4 : app.menuCursor = 23;
					break;
					case 5 : app.menuCursor = 63;
					break;
					case 6 : app.menuCursor = 103;
					break;
					case 7 : app.menuCursor = 123;
					break;
					case 8 : RotateItApp.cellCount = 148;
					break;
					case 9 : RotateItApp.cellCount = 128;
					break;
					case 10 : RotateItApp.cellCount = 108;
					break;
					case 11 : RotateItApp.cellCount = 98;
					break;
					case 12 : RotateItApp.cellCount = 88;
					break;
					case 13 : RotateItApp.cellCount = 98;
					break;
					case 14 : RotateItApp.levelNumber = 0;
					break;
					case 15 : RotateItApp.levelNumber = 19;
					break;
					case 16 : RotateItApp.levelNumber = 49;
					break;
					case 17 : RotateItApp.levelNumber = 99;
					break;
					case 18 : 
					case 20 : RotateItApp.levelNumber = 119;
					break;
					case 19 : RotateItApp.levelNumber = 122;
					break;
					}
				}
			if(app.screenState==-3) {
				g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
				StringBuffer temp=new StringBuffer(getString(67));
				// Appends 0, 1 or 2 dots from (animTick/12)%3, e.g. animTick 30 gives 2.
				temp.append("...".substring(0,(animTick/12)%3));
				g.drawString(temp.toString(),(app.viewWidthTiles<<2)-20,
					(app.viewHeightTiles<<3)-2*lineHeight, Graphics.TOP|Graphics.LEFT);
				// start() is attempted on every paint of this screen while sound is enabled;
				// soundStatus becomes 11 only if it returns without throwing.
				if(app.soundEnabled) {
					try {
						RotateItApp.musicPlayer.start();
						app.soundStatus=11;
						}
					catch(Exception x) {
						System.out.println("Exception in creating player object"+x);
					}
					}
				}
			if(app.screenState==-4) {
				g.setColor(0xffffff);
				g.fillRect(0,0,getWidth(),getHeight());
				g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
				}
			// menu screens with the framed backdrop
			if((app.screenState==-1) ||
				(app.screenState==6) ||
				(app.screenState==-15) ||
				(app.screenState==-16) ||
				(app.screenState==7) ||
				(app.screenState==-9) ||
				(app.screenState==-10) ||
				(app.screenState==-11) ||
				(app.screenState==-12) ||
				(app.screenState==-13) ||
				(app.screenState==-14) ||
				(app.screenState==10) ||
				(app.screenState==11)) {
				// Everything from here to the end of the below-29 branch is nested inside this
				// state test, so an unlisted state below 29 draws nothing more.
				g.setColor(0x00);
				g.fillRect(0,0,getWidth(),getHeight());
				if(imageBank.backgroundImage!=null)
					g.drawImage(imageBank.backgroundImage,getWidth()/2,(getHeight()/2)-30,
					Graphics.HCENTER|Graphics.VCENTER);
				// Screen -1 uses a shorter frame, with lower corners at y 103, and adds backImage
				// and raised bottom pieces. The other listed screens put the lower corners at y
				// 143.
				if(app.screenState==-1) {
					g.drawImage(backImage, 10, 25, Graphics.TOP|Graphics.LEFT);
					g.drawImage(iconImages[4], 0, 0,Graphics.LEFT| Graphics.TOP);
					dg.drawImage(iconImages[4], getWidth(), 0, Graphics.RIGHT|Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
					dg.drawImage(iconImages[4], 0, 103,Graphics.LEFT|Graphics.BOTTOM, DirectGraphics.FLIP_VERTICAL); 
					dg.drawImage(iconImages[4], iconImages[4].getWidth()/2+130+2,103, Graphics.RIGHT|Graphics.BOTTOM, DirectGraphics.ROTATE_180); 
					g.drawImage(iconImages[2], 0, getHeight()-iconImages[2].getHeight()+25,Graphics.LEFT|Graphics.BOTTOM);
					dg.drawImage(iconImages[2], getWidth(), getHeight()-iconImages[2].getHeight()+25,
						Graphics.RIGHT|Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
					}
				else {
					g.drawImage(iconImages[4], 0, 0, Graphics.LEFT|Graphics.TOP); 
					dg.drawImage(iconImages[4], getWidth(), 0, Graphics.RIGHT|Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
					dg.drawImage(iconImages[4], 0, 143,Graphics.LEFT|Graphics.BOTTOM, DirectGraphics.FLIP_VERTICAL); 
					dg.drawImage(iconImages[4], iconImages[4].getWidth()/2+130+2, 143,
						Graphics.RIGHT|Graphics.BOTTOM, DirectGraphics.ROTATE_180); 
						} 
			// Draws iconImages[2] at both bottom corners of the canvas, mirroring the right one.
			g.drawImage(iconImages[2], 0, getHeight(),Graphics.LEFT|Graphics.BOTTOM);
			dg.drawImage(iconImages[2], getWidth(), getHeight(),Graphics.RIGHT| Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);

			// The six excluded states draw no fixed arrows here. The others get one arrow at y 100
			// on screen -1 (y 133 elsewhere) and a rotated one near the bottom.
			if((app.screenState!=-12) &&
				(app.screenState!=-14) && 
				(app.screenState!=-13) &&
				(app.screenState!=-16) &&
				(app.screenState!=7) &&
				(app.screenState!=6)) {
				if( app.screenState==-1 ) {
					dg.drawImage(iconImages[5], getWidth()/2, 100, Graphics.HCENTER | Graphics.VCENTER,
						DirectGraphics.FLIP_HORIZONTAL);
				}
				else {
					dg.drawImage(iconImages[5], getWidth()/2, 133, Graphics.HCENTER | Graphics.VCENTER,
						DirectGraphics.FLIP_HORIZONTAL);
				}
				dg.drawImage(iconImages[5], getWidth()/2, getHeight()-5,Graphics.HCENTER | Graphics.VCENTER,
					DirectGraphics.ROTATE_180);
				}
			// Screens 6 and 7 share a title from string 6, with strings 7 and 8 at the bottom left
			// and right.
			if((app.screenState==6) ||
				(app.screenState==7)) { 
				String temp=getString(6);
				drawText(g,temp,(app.viewWidthTiles<<2), (app.viewHeightTiles<<3>>1)-30,Graphics.TOP|Graphics.HCENTER,
					highlightColor);
					temp=getString(7);
				drawText(g,temp,10,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					normalColor);
				temp=getString(8);
				drawText(g,temp,(app.viewWidthTiles<<3)-20,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					normalColor);
				}
			if( app.screenState==-1 ) {
				String tempString=getString(27);
				drawText(g,tempString,10,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					normalColor);
				// Rows 0 to 5 are strings 0 to 5, and row k is highlighted when it equals
				// app.menuCursor. With lineHeight 15, 5*lineHeight/2 truncates to 37, so row k
				// sits at viewHeightTiles*5 - 22 + 15k.
				for(int k=0;k<=5;k++) {
					tempString=getString(k);
					drawText(g, tempString, app.viewWidthTiles * 8 /2,
						(app.viewHeightTiles * 5) + lineHeight -(5 *lineHeight/2) -10+ (k - 0) *lineHeight +10,
						Graphics.TOP | Graphics.HCENTER, k-0 ==app.menuCursor?highlightColor:normalColor);
				}
				}	//menu
			if( app.screenState==-9 ) {
				String tempString=getString(27);		
				drawText(g,tempString,10, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);
				tempString=getString(32);
						drawText(g,tempString,(app.viewWidthTiles<<3)-5,
							(app.viewHeightTiles<<3)-6,Graphics.BOTTOM|Graphics.RIGHT, normalColor);
				// Rows are strings 19 to 21; menuCursor 0 to 2 selects the highlighted row.
				int k=19;
				for(;k<=21;k++) {
					tempString=getString(k);
					drawText(g, tempString, app.viewWidthTiles * 8 /2,
						(app.viewHeightTiles * 5) + 15 + lineHeight -(2 *lineHeight/2) -10+ (k - 19) * lineHeight+10,
						Graphics.TOP | Graphics.HCENTER, k-19 ==app.menuCursor?highlightColor:normalColor);
					}
				// String 35 appears only when a row other than the first is selected and
				// bonusState is 0.
				if(app.menuCursor>0 && RotateItApp.bonusState==0) {
					String tempString1=getString(35);
					drawWrappedText(g, tempString1, app.viewWidthTiles<<3, (app.viewHeightTiles<<3)/lineHeight-5, 
						(app.viewHeightTiles<<3>>1)-40);
					}
				}	//menu
			if( app.screenState==-15 ) {
				String tempString=getString(27);		
				drawText(g,tempString,10, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);

				tempString=getString(32);
				drawText(g,tempString,(app.viewWidthTiles<<3)-5,
					(app.viewHeightTiles<<3)-6,Graphics.BOTTOM|Graphics.RIGHT, normalColor);
				// Rows are strings 9 and 10.
				int k=9;
				for(;k<=10;k++) {
					tempString=getString(k);
					drawText(g, tempString, app.viewWidthTiles * 8 /2,
						(app.viewHeightTiles * 6) + lineHeight -(1 *lineHeight/2) -10+ (k - 9) * lineHeight+10,
						Graphics.TOP | Graphics.HCENTER, k-9 ==app.menuCursor?highlightColor:normalColor);
					}
				}
			if( app.screenState==-16) {
				String tempString=getString(66);
				// Wrap width is twice frameImages[1]'s width minus 24 pixels.
				drawWrappedText(g, tempString, (frameImages[1].getWidth()-12)<<1, (app.viewHeightTiles<<3)/lineHeight, 40);
				tempString=getString(7);
				drawText(g,tempString,10,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					highlightColor);
				tempString=getString(8);
				drawText(g,tempString,(app.viewWidthTiles<<3)-20,(app.viewHeightTiles<<3)-20,
					Graphics.TOP|Graphics.LEFT, highlightColor);
				}
			if( app.screenState==-10) {
				String tempString=getString(27);
				drawText(g,tempString,10, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);
				tempString=getString(32);
						drawText(g,tempString,(app.viewWidthTiles<<3)-5,
							(app.viewHeightTiles<<3)-6,Graphics.BOTTOM|Graphics.RIGHT, normalColor);
				int k=14;
				for(;k<=16;k++) {
					tempString=getString(k);
					drawText(g, tempString, app.viewWidthTiles * 8 /2,
						(app.viewHeightTiles * 5) + 15 + lineHeight -(2 *lineHeight/2) -10+ (k - 14) * lineHeight+10,
						Graphics.TOP | Graphics.HCENTER, k-14 ==app.menuCursor?highlightColor:normalColor);
					}
				// The description follows the cursor: rows 0, 1 and 2 show strings 36, 37 and 38.
				String tempString1=getString(36+app.menuCursor);
				drawWrappedText(g,tempString1, (app.viewWidthTiles<<3), (app.viewHeightTiles<<3)/lineHeight-5,
					40);
				}
			if( app.screenState==-11) {
				String tempString=getString(27); 	
				drawText(g,tempString,10, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);
				tempString=getString(32);
				drawText(g,tempString,(app.viewWidthTiles<<3)-5,
					(app.viewHeightTiles<<3)-6,Graphics.BOTTOM|Graphics.RIGHT, normalColor);
				int k=22;
				for(;k<=24;k++) {
					StringBuffer tempString1=new StringBuffer();
					tempString1.append(getString(k));
					// Row 22 gets string 25 or 26 appended, depending on soundEnabled.
					if(k==22)
						tempString1.append(app.soundEnabled?getString(25):getString(26));
					tempString=tempString1.toString();
					drawText(g, tempString, app.viewWidthTiles<<2, (app.viewHeightTiles*5)+ 15 + lineHeight -(2 *lineHeight/2) -10+ (k - 22) * lineHeight+10,
						Graphics.TOP | Graphics.HCENTER, k-22 ==app.menuCursor?highlightColor:normalColor);
					}
				}
			if( app.screenState==-12) {
				String tempString=getString(32);
				drawText(g,tempString,(app.viewWidthTiles<<3)-40, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					normalColor);
				tempString=getString(11);
				drawWrappedText(g, tempString, (app.viewWidthTiles<<3),
					((app.viewHeightTiles<<3)/lineHeight -5), 5);
				}
			if( app.screenState==-14) {
				String tempString=getString(12);
				// maxLines 8 gives seven visible rows.
				drawWrappedText(g,tempString, (app.viewWidthTiles<<3), 8, 10);
				tempString=getString(32);
				drawText(g,tempString,(app.viewWidthTiles<<3)-40, (app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
					normalColor);
				}
			if( app.screenState==-13) {
				// animTick cycles from 0 to 9 and back to 0. The cursor shows when animTick/2 is
				// even, i.e. at 0, 1, 4, 5, 8 and 9.
				animTick=(animTick>8 ?0:++animTick);
				// The table is drawn directly, not through drawWrappedText, so scrolling is held
				// at zero.
				scrollOffset=0;
				int yPos=50;
				g.setFont(app.font);
				for(int alphabetCount=0;alphabetCount<5;alphabetCount++) {
					if(RotateItApp.selectedSlot==alphabetCount)
						g.setColor(0,255,0);
					else
						g.setColor(255,255,255);
					// blinking cursor under the letter being edited
					if(RotateItApp.selectedSlot==alphabetCount && animTick/2 %2==0) {
						// app.menuCursor is the index of the letter being edited; the bar moves 2
						// pixels right under a 'W'.
						if(RotateItApp.highscoreNames[alphabetCount].charAt(app.menuCursor)=='W')
							g.fillRect(app.textCursorX+2, yPos+12,5,2);
						else
							g.fillRect(app.textCursorX,yPos+12,5,2);
						}
					// Five rows, starting at y 50 and 15 pixels apart: rank, then the name at x 60
					// and the score at x 120.
					g.drawString(" "+ (alphabetCount+1)+" . ", 20, yPos, Graphics.TOP|Graphics.LEFT);	
					g.drawString(RotateItApp.highscoreNames[alphabetCount],60, yPos, Graphics.TOP | Graphics.LEFT);
					g.drawString(""+RotateItApp.highscores[alphabetCount], 120,yPos,Graphics.TOP | Graphics.LEFT);
					yPos+=15;
					}
				String tempString=getString(2);
				drawText(g, tempString, (app.viewWidthTiles<<2), 20,
					Graphics.TOP | Graphics.HCENTER, highlightColor);

					// selectedSlot -1 means no name is being edited, so string 32 goes to the
					// right; while editing, string 28 goes to the left.
					tempString=getString((RotateItApp.selectedSlot==-1)?32:28);
						drawText(g,tempString,(RotateItApp.selectedSlot!=-1?10:(app.viewWidthTiles<<3)-40),
							(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);
						}
			}
		}
		if(app.screenState>=29) {// game screens
			imageBank.drawBackdrop(g, 0, 0);
			// timeLeft is divided by 15 and shown as m:ss, e.g. 975 gives 65 seconds, shown as
			// "1:05".
			long seconds=RotateItApp.timeLeft/15;
			StringBuffer temp=new StringBuffer();
			temp.append((seconds/60)+":");
			if((seconds%60)<10) 
				temp.append("0");
			temp.append(seconds%60);
			g.setColor(0xffffff);
			if((app.screenState==29)) {
			if(RotateItApp.gameMode==2|| RotateItApp.roundType!=0) {
				// x moves 10 pixels left per character, so longer times start further left.
				drawText(g,temp.toString(), (app.viewWidthTiles<<3)-temp.length()*10,
					(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT, normalColor);
				}	// timed mode display timer
			}
			// Screen 29 shows the live score unless roundType is 1; in that case it shows
			// totalScore, plus 2000 while winTimer is nonzero.
			if((app.screenState==29) && (RotateItApp.roundType!=1)) {
					temp.setLength(0);		// intermediate finish mode
					// The live score adds the round's counts weighted by gameMode. With gameMode
					// 2, 4 aligned tiles and 1 flipped tile, it is totalScore + 40 + 20.
					temp.append(RotateItApp.totalScore+
						((RotateItApp.alignedTiles*5)*RotateItApp.gameMode)+
						((RotateItApp.flippedTiles*10)*RotateItApp.gameMode) + 
						((RotateItApp.bonusCount * 50)*RotateItApp.gameMode)+
						((250*RotateItApp.bonusTiles)*RotateItApp.gameMode));
					drawText(g,temp.toString(),5,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
						normalColor);
				}
				else
					if((app.screenState==29)) 	//display score
						drawText(g, ""+(RotateItApp.totalScore+((RotateItApp.winTimer==0)?0:2000)),5,(app.viewHeightTiles<<3)-20,Graphics.TOP|Graphics.LEFT,
							normalColor);
				// messageTimer counts down once per paint while string 74 is overlaid on a black
				// strip.
				if((app.screenState==29)&&app.messageTimer>0) {
					app.messageTimer--;
					g.setColor(0);
					g.fillRect(16, 21, 151, 11);
					String tempString1=getString(74);
					drawText(g, tempString1, (app.viewWidthTiles<<2), 21,
					Graphics.TOP | Graphics.HCENTER, highlightColor);
						
				}

			// Every game state except 31 and 41 to 55 returns from inside this block. States 32 to
			// 36 first draw a result frame; the rest show only the backdrop and HUD.
			if((app.screenState!=31) &&
				!((app.screenState>=41) && (app.screenState<=47+8))) {
				if((app.screenState>=32) && (app.screenState<=36)) {
					// animTick is pinned to 55 and used as the frame's x. The frame is four copies
					// of frameImages[1]: plain, mirrored horizontally, mirrored vertically, and
					// rotated 180 degrees.
					animTick=55;
					g.drawImage(frameImages[1], animTick, (app.viewWidthTiles<<2)-30, Graphics.HCENTER|Graphics.VCENTER);
					dg.drawImage(frameImages[1], animTick+frameImages[1].getWidth(), (app.viewWidthTiles<<2)-30, Graphics.HCENTER|Graphics.VCENTER,
						DirectGraphics.FLIP_HORIZONTAL);
					dg.drawImage(frameImages[1], animTick, (app.viewWidthTiles<<2)+frameImages[1].getHeight()-30, Graphics.HCENTER|Graphics.VCENTER,
						DirectGraphics.FLIP_VERTICAL);
					dg.drawImage(frameImages[1], animTick+frameImages[1].getWidth(), (app.viewWidthTiles<<2)+frameImages[1].getHeight()-30,
						Graphics.HCENTER|Graphics.VCENTER, DirectGraphics.ROTATE_180);
					if(app.screenState==32) {
						// Screen 32 shows the level title, then the round's weighted bonus (the
						// live score formula without totalScore) and totalScore at y 78. Below
						// that, strings 40 to 43 appear with their counts, only for counts above
						// zero.
						String tempString=getString(39)+RotateItApp.levelNumber+" "+getString(68);
						drawText(g, tempString, (app.viewWidthTiles<<2), 40, Graphics.TOP|Graphics.HCENTER,
							highlightColor);
						g.setFont(app.font);
						g.setColor(255,255,255);
						g.drawString(getString(64), 60, 65, Graphics.TOP|Graphics.LEFT);
						g.drawString(""+(((RotateItApp.alignedTiles*5)*RotateItApp.gameMode)+
							((RotateItApp.flippedTiles*10)*RotateItApp.gameMode) + 
							((RotateItApp.bonusCount * 50)*RotateItApp.gameMode)+
							((250*RotateItApp.bonusTiles)*RotateItApp.gameMode)), 118, 65, Graphics.TOP|Graphics.LEFT);
						drawText(g,getString(75), 60, 45+2*lineHeight+3, Graphics.TOP | Graphics.LEFT, normalColor);
						drawText(g,""+RotateItApp.totalScore, 118, 45+2*lineHeight+3, Graphics.TOP | Graphics.LEFT, normalColor);
						temp.setLength(0);
						g.setColor(255,255,255);
						for(int i=40;i<=43;i++) {
							switch(i-40) {
								case 0 : if(RotateItApp.alignedTiles>0) {
									g.drawString(getString(i), 60, 93, Graphics.TOP|Graphics.LEFT);
									g.drawString(""+RotateItApp.alignedTiles, 118, 93,Graphics.TOP | Graphics.LEFT);
									}
									break;
								case 1 : if(RotateItApp.flippedTiles>0) {
									g.drawString(getString(i), 60, 106, Graphics.TOP|Graphics.LEFT);
									g.drawString(""+RotateItApp.flippedTiles, 118, 106,Graphics.TOP | Graphics.LEFT);
									}
									break;
								case 2 : if(RotateItApp.bonusCount>0) {
									g.drawString(getString(i), 60, 120, Graphics.TOP|Graphics.LEFT);
									g.drawString(""+RotateItApp.bonusCount, 118, 120,Graphics.TOP | Graphics.LEFT);
									}
									break;
								case 3 : if(RotateItApp.bonusTiles>0) {
									g.drawString(getString(i), 60, 133, Graphics.TOP|Graphics.LEFT);
									g.drawString(""+RotateItApp.bonusTiles, 118, 133,Graphics.TOP | Graphics.LEFT);
									}
									break;
								}
							}
						}
					if(app.screenState==36) {
						String tempString=getString(6);
						drawText(g,tempString,(app.viewWidthTiles<<2), (app.viewHeightTiles<<3>>1)-30,Graphics.TOP|Graphics.HCENTER,
							highlightColor);
						tempString=getString(7);
						drawText(g,tempString,10,(app.viewHeightTiles<<3)-15,Graphics.TOP|Graphics.LEFT,
							normalColor);
						tempString=getString(8);
						drawText(g,tempString,(app.viewWidthTiles<<3)-20,(app.viewHeightTiles<<3)-15,Graphics.TOP|Graphics.LEFT,
							normalColor);
						}
					else if(app.screenState==33) {
						String tempString=getString(44);
						drawText(g,tempString,(app.viewWidthTiles<<2), (app.viewHeightTiles<<2)-15,Graphics.TOP|Graphics.HCENTER,
							highlightColor);
						tempString=getString(63);
						drawText(g,tempString,(app.viewWidthTiles<<2), (app.viewHeightTiles<<2),Graphics.TOP|Graphics.HCENTER,
							normalColor);
						tempString=""+RotateItApp.totalScore;
						drawText(g,tempString,(app.viewWidthTiles<<2), (app.viewHeightTiles<<2)+15,Graphics.TOP|Graphics.HCENTER,
							highlightColor);
						}
					else if(app.screenState==34) {
						String temp1 =getString(61);
						drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
						}
					else if(app.screenState==35) {
						String temp1 =getString(62);
						drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
						}
					// String 27 appears at the bottom left on screens 32 to 35; screen 36 shows
					// strings 7 and 8 instead.
					if(app.screenState!=36) {
						String tempString=getString(27);
						drawText(g,tempString,10, (app.viewHeightTiles<<3)-15, Graphics.TOP|Graphics.LEFT,
							normalColor);
						}
					return;
					}
				return;
				}
			// the frame slides in before the message is shown
			if(animTick<55) {
				// Starting from 0 after the reset, animTick goes 15, 30, 45, 60 over four paints.
				// Each paint draws frameImages[0] at that x and returns with input cleared.
				animTick+=15;
				g.drawImage(frameImages[0], animTick, (app.viewWidthTiles<<2)-2+10, Graphics.HCENTER|Graphics.VCENTER);
				app.clearInput();
				return;
				}
			// Input keeps being cleared for five more paints, while animTick runs from 60 to 64.
			if(animTick++<65)
				app.clearInput();			// ignore any user input
			g.drawImage(frameImages[1], 55, (app.viewWidthTiles<<2)-30, Graphics.HCENTER|Graphics.VCENTER);
			dg.drawImage(frameImages[1], 55+frameImages[1].getWidth(), (app.viewWidthTiles<<2)-30, Graphics.HCENTER|Graphics.VCENTER,
				DirectGraphics.FLIP_HORIZONTAL);
			dg.drawImage(frameImages[1], 55, (app.viewWidthTiles<<2)+frameImages[1].getHeight()-30, Graphics.HCENTER|Graphics.VCENTER,
				DirectGraphics.FLIP_VERTICAL);
			dg.drawImage(frameImages[1], 55+frameImages[1].getWidth(), (app.viewWidthTiles<<2)+frameImages[1].getHeight()-30,
				Graphics.HCENTER|Graphics.VCENTER, DirectGraphics.ROTATE_180);
			if(app.screenState==42) {
				// Game mode 1 uses string 45 starting at y 45; modes 2 and others use strings 46
				// and 47 starting at y 40.
				if(RotateItApp.gameMode==1) {
					String temp1 =getString((RotateItApp.gameMode==1)?45:(RotateItApp.gameMode==2?46:47));
					drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,45);
					}
				else{
					String temp1 =getString((RotateItApp.gameMode==1)?45:(RotateItApp.gameMode==2?46:47));
					drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
					}
				}
			else if(app.screenState==43) {
				String temp1 =getString(48);
				// Screen 43 uses half the view height for the row limit and, less four rows, for
				// the start y.
				drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<2)/lineHeight,(app.viewHeightTiles<<2)-4*lineHeight);
				}
			else if(app.screenState==44) {
				// roundType 1 selects string 50; any other value selects 49.
				String temp1 =getString((RotateItApp.roundType!=1)?49:50);
				drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
				}
			else if(app.screenState==45) {
				String temp1 =getString(51);
				drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
				}
			else if(app.screenState>=47 &&
				app.screenState<=47+8) {
				// Advances the item frame that drawWrappedText derives from menuCursor>>1. Strings
				// 52 to 60 match screens 47 to 55 and use a wider wrap (width minus 6) than the
				// other messages.
				app.menuCursor++;
				String temp1 =getString(52+(app.screenState-47));
				drawWrappedText(g, temp1, (frameImages[1].getWidth()-6)<<1,(app.viewHeightTiles<<3)/lineHeight,35);
				}
			else if(app.screenState==31) {
				// Rows are strings 30 to 32, and row 31 appends " : " with string 25 or 26,
				// depending on soundEnabled. Row i is highlighted when i-30 equals menuCursor.
				for(int i=30;i<=32;i++) {
					if(i==31) {
						String tempString=getString(i)+" : "+(app.soundEnabled?getString(25):getString(26));
						drawText(g, tempString, app.viewWidthTiles * 8 /2,
							(app.viewHeightTiles * 3) + lineHeight -(2 *lineHeight/2) -10+ (i - 30) * lineHeight+10,
							Graphics.TOP | Graphics.HCENTER, i-30 ==app.menuCursor?highlightColor:normalColor);
						}
					else {
						String tempString=getString(i);
						drawText(g, tempString, app.viewWidthTiles * 8 /2,
							(app.viewHeightTiles * 3) + lineHeight -(2 *lineHeight/2) -10+ (i - 30) * lineHeight+10,
							Graphics.TOP | Graphics.HCENTER, i-30 ==app.menuCursor?highlightColor:normalColor);
						}
					}
				}
			else if(app.screenState==41) {
				// tracksUnlocked, the track just unlocked, counts from 1, so track 1 uses string 69.
				String temp1 =getString(69+RotateItApp.tracksUnlocked-1);
				drawWrappedText(g, temp1, (frameImages[1].getWidth()-12)<<1,(app.viewHeightTiles<<3)/lineHeight,40);
				}
			// String 27 appears at the bottom left on every framed message screen, including 46,
			// which has no branch above.
			String tempString=getString(27);
			drawText(g,tempString,10,(app.viewHeightTiles<<3)-15,Graphics.TOP|Graphics.LEFT,
				normalColor);
		}
	}
	
	// records whether a key is held down; fire, the '0' key and the two
	// soft keys are mapped to their own slots
	private void setKeyState(int key, boolean state)
	{
		// getGameAction throws IllegalArgumentException for a key code the device does not
		// recognise; the catch ignores that key.
		try {
		// Keys whose game action is GAME_C or GAME_D are dropped here, before the soft keys are
		// remapped onto those slots below.
		int mapped = getGameAction(key);
		
		if((mapped==Canvas.GAME_D)|| (mapped==Canvas.GAME_C))
			return;
		
		// Outside screen 29, digit keys '0' to '9' (codes 48 to 57) are ignored, so slot 13 can
		// only be set on screen 29.
		if(((app.screenState!=29))) {
			if((key>47) && (key<58))
				return;
		}
		
		// Key -5 goes to slot 14, '0' to slot 13, -7 to GAME_D and -6 to GAME_C; a key with no
		// game action lands in slot 0.
		if(key==-5)	// mapping fire button.
			mapped=14;
		if(key ==48)
			mapped=13;
		if(key==-7)
			mapped=Canvas.GAME_D;
		if(key==-6)
			mapped=Canvas.GAME_C;
	
		// Slot 15 is never written.
		if( mapped < 15 ) 
			keyStates[mapped] = state;
		}
		catch(Exception x) {
			}
	}
	/**
	 * Each press sets a slot and each release clears the same slot, so keyStates shows which keys
	 * are held.
	 */
	public void keyPressed( int key ) {
		setKeyState( key, true );
	}
	public void keyReleased( int key ) {
		setKeyState( key, false );
	}

	// offsets of the item types' animations in the first image set, as updateEffects draws them
	/**
	 * Item 1, flip: frames 262..265, cycled with &3.
	 */
	private static final int FLIP_OFFSET=262;
	/**
	 * Item 2, freeze: frames 279..286, cycled modulo 8.
	 */
	private static final int FREEZE_OFFSET=279;
	/**
	 * Item 3, flood: frames 273..278, cycled modulo 6.
	 */
	private static final int FLOOD_OFFSET=273;
	/**
	 * Item 4, rebuild: frames 266..269, cycled with &3.
	 */
	private static final int REBUILD_OFFSET=266;
	/**
	 * Item 5, bonus tile: frames 287..288, cycled with &1.
	 */
	private static final int BONUS_TILE_OFFSET=287;
	/**
	 * Item 6, colour clear: frames 270..272, cycled modulo 3.
	 */
	private static final int COLOUR_CLEAR_OFFSET=270;
	/**
	 * Item 7, meter drain: frames 297..299, cycled modulo 3.
	 */
	private static final int DRAIN_OFFSET=297;
	/**
	 * Item 8, paint: frames 254..261, cycled modulo 8.
	 */
	private static final int PAINT_OFFSET=254;
	/**
	 * Item 9, fast clock: frames 289..296, cycled modulo 8.
	 */
	private static final int FAST_CLOCK_OFFSET=289;
	}
