/*
 * Applet that shows a collapsible tree menu built from the SITEMAP parameter. init reads colours,
 * fonts, images and layout parameters; start parses the site map into an AMenuItem tree through
 * recurseData and addDropDownElement. Mouse movement finds the row under the pointer with
 * recurseFindElement, a click toggles that row's expanded state and wakes the animation thread in
 * run, and releasing the button opens the row's URL. All drawing goes through the off-screen image
 * m_doubleBufferImage, with rows stacked top to bottom by recursePaint.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

public class DropDownMenu extends Applet implements Runnable {

public static final int ThreeD = 1;
public static final int Block = 2;
public static final int Inverse = 3;
public  int m_nStyle=ThreeD;
private Image m_backgroundImage;
private Color m_highlightColor;
private Color m_backgroundColor;
public Color m_triangleUpColor;
public Color m_triangleDownColor;
public int m_triangleOffset;
public int m_triangleWidth;
public int m_textIndent;
private Color m_fontColor;
private Color m_fontShadowColor;
private String m_root;
private Font m_font;
private Font m_subFont;
private int m_bgAlign;
private int m_bgVAlign;
private int m_bgImageX;
private int m_bgImageY;
/**
 * Root of the menu tree; it stays null until the first start call parses the site map.
 */
private AMenuItem m_DropDownElementRoot;
private String m_siteMap;
private Thread m_AnimationThread;
private boolean m_bTerminating;
private boolean m_bBackgroundImageAvailable;
public boolean m_bDirty;
/**
 * Row currently under the pointer, or null; click and navigation actions apply to it.
 */
public AMenuItem m_highlightedDropDownElement;
public  Image m_doubleBufferImage;
public Graphics g2;

private final int scrWide=11;
private String defaultTarget;
private boolean tile;
private boolean registered;

/**
 * Y coordinate just below the last row drawn in the latest paint.
 */
int totalHeight;

public Image plusImage;
public Image minusImage;
private boolean hideRoot;

/**
 * Ends the animation thread: run returns once it is woken with m_bTerminating set.
 */
public synchronized void destroy() {
	m_bTerminating = true;
	notify();
	}

/**
 * Paints the background colour, then the background image (tiled or at its aligned position), then
 * the rows into the back buffer g2, and finally copies the buffer to the screen in one step.
 */
public void paint(Graphics g) {
	Dimension d = size();

	g2.setColor(m_backgroundColor);
	g2.fillRect(0, 0, d.width, d.height);

	if (m_backgroundImage!=null)
		if (m_bBackgroundImageAvailable) {
			if (tile==true)	{	// tile image if desired, otherwise place it once
				int hnum=0;
				int vnum=0;
				// The tile count rounds up by one so the last partial tile is covered; a 150-pixel
				// width with a 64-pixel image gives 3 columns, covering 192 pixels.
				hnum=size().width/m_backgroundImage.getWidth(this)+1;
				vnum=size().height/m_backgroundImage.getHeight(this)+1;
				for (int i=0;i<hnum;i++)
					for (int j=0;j<vnum;j++)
						g2.drawImage(m_backgroundImage, i*m_backgroundImage.getWidth(this), j*m_backgroundImage.getHeight(this), this);
			} else {
				g2.drawImage(m_backgroundImage, m_bgImageX, m_bgImageY, null);
			}
		}
	
	// Draw text itself
	totalHeight=recursePaint(g2, m_DropDownElementRoot, 0, d.width);

	g.drawImage(m_doubleBufferImage, 0, 0, null);

}

/**
 * Overrides the default update so the component is not cleared before painting, since paint
 * already covers the whole area from the buffer.
 */
public void update(Graphics g) {
	paint(g);
}

/**
 * Parses a decimal integer, returning defval for null or unparsable text.
 */
private int getInt(String Data, int defval) {
	int ret;
	if (Data==null) { return defval; }
	else {
		try {
		ret = Integer.parseInt(Data, 10);
		} catch (Exception e) {
		ret = defval;	
		}
		return ret;
	}
}

/**
 * Parses a hexadecimal RGB value such as "FF0000", returning defval for null or bad text.
 */
private Color getColor(String Data, Color defval) {
	Color ret;
	if (Data==null) ret=defval;
	else {
	 	try {
			ret = new Color(Integer.parseInt(Data, 16));
		} catch (NumberFormatException ne) { ret=defval; }
	}
	return ret;
}

/**
 * Only a case-insensitive "true" gives true; any other non-null text gives false.
 */
private boolean getBoolean(String Data, boolean defval) {
	if (Data==null) return defval;
	if (Data.equalsIgnoreCase("true")) return true;
	else return false;
}

private Font getFont(String Face, String Style, String Size, String defFace, int defStyle, int defSize) {
	String FaceName;
	int FontStyle=0;
	int FontSize;
	// A missing face falls back to TimesRoman, while an unrecognised face falls back to defFace.
	if (Face == null) { FaceName ="TimesRoman"; }
	else if (Face.equalsIgnoreCase("TimesRoman")) FaceName="TimesRoman" ;
	else if (Face.equalsIgnoreCase("Courier")) FaceName="Courier"  ;
	else if (Face.equalsIgnoreCase("Helvetica")) FaceName="Helvetica"  ;
	else if (Face.equalsIgnoreCase("Dialog")) FaceName="Dialog" ;
	else FaceName=defFace;
	if (Style==null) FontStyle=Font.PLAIN;
	else if (Style.equalsIgnoreCase("PLAIN")) FontStyle=Font.PLAIN;
	else if (Style.equalsIgnoreCase("BOLD")) FontStyle=Font.BOLD;
	else if (Style.equalsIgnoreCase("ITALIC")) FontStyle=Font.ITALIC;
	else FontStyle=defStyle;
	try { FontSize=Integer.parseInt(Size); }
	catch (Exception e) 	{ FontSize=defSize; }

	return new Font(FaceName, FontStyle, FontSize);
}

/**
 * Must run before paint, since it creates the back buffer at the applet's current size and reads
 * every display parameter.
 */
public void init() {
	Dimension d = size();
	
	m_doubleBufferImage = createImage(d.width, d.height);
	g2 = m_doubleBufferImage.getGraphics();

	defaultTarget=getParameter("defaultTarget");

	m_backgroundColor = getColor(getParameter("BACKGROUND_COLOR"), Color.white);
   	m_highlightColor = getColor(getParameter("HIGHLIGHT_COLOR"), Color.yellow);
	m_fontColor = getColor(getParameter("FONT_COLOR"), Color.black);
	m_triangleUpColor = getColor(getParameter("TRIANGLE_UP_COLOR"), Color.white);
	m_triangleDownColor = getColor(getParameter("TRIANGLE_DOWN_COLOR"), Color.white);
	m_triangleWidth = getInt(getParameter("TRIANGLE_WIDTH"),10);
	m_triangleOffset = getInt(getParameter("TRIANGLE_Offset"),5);
	m_textIndent = getInt(getParameter("TextIndent"),10);

	m_siteMap=getParameter("SITEMAP");
	tile = getBoolean(getParameter("tile"),false);
	hideRoot = getBoolean(getParameter("hideRoot"),false);


m_font = getFont(getParameter("FONTFACE"), getParameter("FONTSTYLE"), getParameter("FONTSIZE"), "Arial", Font.PLAIN, 12);
m_subFont = getFont(getParameter("SUBFONTFACE"), getParameter("SUBFONTSTYLE"), getParameter("SUBFONTSIZE"), "Arial", Font.PLAIN, 10);

	MediaTracker tracker = new MediaTracker(this);
	String imageName=getParameter("BACKGROUND_IMAGE");
	if (imageName!=null) {
		m_backgroundImage = getImage(getDocumentBase(), imageName);
		tracker.addImage(m_backgroundImage,0);
	}
		imageName=getParameter("plusImage");
		if (imageName!=null) {
			plusImage=getImage(getDocumentBase(), imageName);
			tracker.addImage(plusImage,1);
		} 
		imageName=getParameter("minusImage");
		if (imageName!=null) {
			minusImage=getImage(getDocumentBase(), imageName);
			tracker.addImage(minusImage,2);
		} 
	
	try {
	tracker.waitForAll();
		// Only the background image's load result is checked; the plus and minus images are waited
		// on but their errors are ignored.
		if (m_backgroundImage!=null && !tracker.isErrorID(0)) m_bBackgroundImageAvailable=true;
	} catch (Exception e) { }
	
	m_root=getParameter("ROOT");
	String stStyle;
	stStyle=getParameter("STYLE");
	m_nStyle=ThreeD;
	if (stStyle!=null) {
		if (stStyle.equalsIgnoreCase("BLOCK")) m_nStyle = Block;
		if (stStyle.equalsIgnoreCase("INVERSE")) m_nStyle = Inverse;
	}
	stStyle=getParameter("BGIMAGE_ALIGN");
	if (stStyle!=null) {
		if (stStyle.equalsIgnoreCase("CENTER")) m_bgAlign = 1;
		if (stStyle.equalsIgnoreCase("RIGHT")) m_bgAlign = 2;
	}

	stStyle=getParameter("BGIMAGE_VALIGN");
	if (stStyle!=null) {
		if (stStyle.equalsIgnoreCase("CENTER")) m_bgVAlign = 1;
		if (stStyle.equalsIgnoreCase("BOTTOM")) m_bgVAlign = 2;
	}

	if (m_bBackgroundImageAvailable) {
		m_bgImageX=0;
		m_bgImageY=0;
		// CENTER places the image at half the spare space, so a 300-pixel width and a 100-pixel
		// image give x = 100; RIGHT places it at x = 200.
		if (m_bgAlign == 1) m_bgImageX=(size().width-m_backgroundImage.getWidth(this))>>1;
		if (m_bgAlign == 2) m_bgImageX=(size().width-m_backgroundImage.getWidth(this));
		if (m_bgVAlign == 1) m_bgImageY=(size().height-m_backgroundImage.getHeight(this))>>1;
		if (m_bgVAlign == 2) m_bgImageY=(size().height-m_backgroundImage.getHeight(this));
	}
	setLayout(null);
}


/**
 * The animation thread starts at construction, before init and start. Its first recurseAnimate
 * call sees a null root and returns at once, and the thread then waits for a click.
 */
public DropDownMenu()	{
	m_AnimationThread = new Thread(this);
	m_AnimationThread.start();
}



/**
 * Draws currentDDElement at y = nStart, then its children below it, and returns the y just past
 * the last row drawn. A hidden root takes no height.
 */
public int recursePaint(Graphics g, AMenuItem currentDDElement, int nStart, int nWide) {
	int sum = nStart;

	if (!hideRoot || currentDDElement != m_DropDownElementRoot){
		currentDDElement.draw(g, sum, nWide, m_highlightedDropDownElement, m_nStyle);
		sum += currentDDElement.getSize();
	}

	for (int i=0; i< currentDDElement.m_ChildVector.size(); i++)	{
		AMenuItem nextDDElement=(AMenuItem)(currentDDElement.m_ChildVector.elementAt(i));
		// A child is visited while its parent is expanded, or while the child still has height
		// left from a shrinking animation.
		if (currentDDElement.m_State || (nextDDElement.getSize() > 0)) {
			sum = recursePaint(g, nextDDElement, sum, nWide);
		}
	}
	return sum;
}


/**
 * Finds the row at pixel offset sum by subtracting each visited row's full height in display
 * order; the row that drives the remainder below zero becomes m_highlightedDropDownElement. With a
 * visible 16-pixel root and y = 20, the root leaves 4 and the first 16-pixel child gives -12, so
 * that child is chosen. A negative return value stops later siblings from being searched.
 */
public int recurseFindElement(AMenuItem currentDDElement, int sum) {
	int localSum = sum;

	if (localSum >=0)	{
		if (!hideRoot || currentDDElement != m_DropDownElementRoot){
			localSum -= currentDDElement.getFullSize();
		}
		if (localSum >= 0)	{
			// still no new element reached yet
			if (currentDDElement.m_State) {
				for (int i=0; i< currentDDElement.m_ChildVector.size(); i++) {
					AMenuItem nextDDElement=(AMenuItem)currentDDElement.m_ChildVector.elementAt(i);
					localSum = recurseFindElement(nextDDElement, localSum);
				}
			}
		} else {
		// found highlighted element
		m_highlightedDropDownElement = currentDDElement;
		}
	}
	return localSum;
}

/**
 * Status text and repaint are updated only when the highlighted row changes; a row without a URL
 * clears the status line.
 */
public boolean mouseMove(Event e1, int x, int y) {
	AMenuItem oldElement = m_highlightedDropDownElement;
	m_highlightedDropDownElement = null;	// new highlighted element;

	recurseFindElement(m_DropDownElementRoot, y);
	if (m_highlightedDropDownElement != oldElement)	{
			if (m_highlightedDropDownElement != null) {
			if (m_highlightedDropDownElement.m_URL == null)
	 			showStatus("");
			else  showStatus(m_highlightedDropDownElement.m_URL);
		}
		repaint();
	}
	return true;
}

public boolean mouseExit(Event e1, int x, int y) {
	showStatus(null);
	m_highlightedDropDownElement=null;
	repaint();
	return true;
}

/**
 * Toggles the clicked row and wakes the thread blocked in run. Because run keeps the monitor while
 * it animates, a second click waits until the current animation finishes.
 */
public synchronized boolean mouseDown(Event e1, int x, int y) {

// TODO: add scrollbar stuff

	if (m_highlightedDropDownElement !=null) {
		if (!m_highlightedDropDownElement.m_State) {
				m_highlightedDropDownElement.m_State = true;
	} else {
			m_highlightedDropDownElement.m_State = false;
	}
		notify();	 //has to be synchronized before calling notify()!!!!
		repaint();
	}

	return true;
}

/**
 * Runs one animation pass for the whole tree, then loops: each notify from mouseDown triggers an
 * animation of the highlighted row's children. It returns only when m_bTerminating is set.
 */
public synchronized void run() {	 //has to be synchronized before calling notify()!!!!
	recurseAnimate(m_DropDownElementRoot);
	while (true) {
	  try {
	  	wait();
		} catch (InterruptedException ie) {
		ie.printStackTrace();
		}
		if (m_bTerminating) return;
		// Resets the root to full height before animating, so the root row is always fully shown.
		m_DropDownElementRoot.m_nAnimationPhase=m_DropDownElementRoot.getFullSize();
		recurseAnimate(m_highlightedDropDownElement);
	}
}

/**
 * Moves each child of currentDDElement toward 0 height if the node is collapsed, or toward full
 * height if it is expanded. Each step is 10 pixels with a repaint and a 10 ms pause, so a 16-pixel
 * row opens in two steps, 10 then 16. Expanded children are processed recursively in the same way.
 */
public synchronized void recurseAnimate(AMenuItem currentDDElement) {
	if (currentDDElement==null) return;
	for (int i=0; i< currentDDElement.m_ChildVector.size(); i++)	{
		AMenuItem nextDDElement=(AMenuItem)currentDDElement.m_ChildVector.elementAt(i);

		if (!currentDDElement.m_State) { // shrink
			while (nextDDElement.m_nAnimationPhase > 0) {
				nextDDElement.m_nAnimationPhase -= 10;
				if (nextDDElement.m_nAnimationPhase < 0) nextDDElement.m_nAnimationPhase=0;
				repaint();
				sleepFor(10);
			}
		} else { // expand
			while( nextDDElement.m_nAnimationPhase < nextDDElement.getFullSize()) {
				nextDDElement.m_nAnimationPhase += 10;
				if (nextDDElement.getFullSize() < nextDDElement.m_nAnimationPhase) nextDDElement.m_nAnimationPhase=nextDDElement.getFullSize();
				repaint();
				sleepFor(10);
			}
		}

		if (nextDDElement.m_State) {
			recurseAnimate(nextDDElement);
		}
	}
}

/**
 * Builds the tree only on the first call, so a restarted applet keeps its expanded state, then
 * animates the tree into view.
 */
public synchronized void start() {
	if (m_DropDownElementRoot==null) {
		// The trailing '|' terminates the last top-level item so that recurseData emits it.
		m_siteMap=m_siteMap+"|";
		m_DropDownElementRoot=addDropDownElement(m_root, 0, true);
		recurseData(m_siteMap, 0, m_DropDownElementRoot, 1);
	}	
	recurseAnimate(m_DropDownElementRoot);
}

public synchronized void stop() {
}


/**
 * Parses the site map from index: '|' separates sibling items, '{' makes the preceding text a
 * parent whose children follow, and '}' closes the current level. For "A|B{C|D}|", A and B become
 * children of ParentDDElement, and C and D children of B. Returns the index after a '}', or -1 at
 * the end of the input.
 */
public int recurseData(String sLine, int index, AMenuItem ParentDDElement, int Depth) {

	StringBuffer sbText;
AMenuItem current=null;
	char ch;
	boolean bDone;
	while (true)	{
		sbText = new StringBuffer(30);
		bDone=false;
		while (!bDone) 		{
			ch = sLine.charAt(index);
			index++;
	
		switch (ch) {
		// Recurses for the nested list, and resumes this level at the index returned after the
		// matching '}'.
		case '{' :	{
				bDone=true;
				current=addDropDownElement(sbText.toString(), Depth, false);
				ParentDDElement.m_ChildVector.addElement(current);
				
				if (current != null)	{
					index=recurseData(sLine, index, current, Depth+1);
				}
			} break;
		// An empty item, such as the '|' that follows a '}', is skipped.
		case '|' : {
			if (sbText.length() > 0) {
				current=addDropDownElement(sbText.toString(), Depth, false);
				if (current != null) ParentDDElement.m_ChildVector.addElement(current);
				bDone=true;
			}
			} break;
		// Text collected before '}' becomes the last child at this level, unless that text is
		// exactly ";" or empty, as between the two braces of "}}".
		case '}' : {
			if (sbText.toString().equals(";") == false) {
				current=addDropDownElement(sbText.toString(), Depth, false);
				if (current != null) ParentDDElement.m_ChildVector.addElement(current);
			}
			bDone = false;
			return index;
			} 
		default:
			sbText.append(ch);
		}
		if ((bDone) || (index >= sLine.length()))	break;
		}
 
		// The end of the input ends parsing at every nesting level.
		if (index >= sLine.length())	{
			return -1;
		}
	}
}

public void sleepFor (int millis) {
	try { Thread.sleep(millis); } 
	catch (Exception e) { }
}

/**
 * Returns null for empty text; the root (depth 0) and top-level items (depth 1) use the main font,
 * and deeper items use the sub-font.
 */
public AMenuItem addDropDownElement(String sLine, int nDepth, boolean bRoot) {
	Font f;
	if (sLine.length() == 0) return null;
	if (nDepth <=1)
		f=m_font;
	else
		f=m_subFont;
	return new AMenuItem(this, sLine, nDepth, f, m_fontColor, m_highlightColor, m_backgroundColor, bRoot);
}

/**
 * Opens the highlighted row's URL, resolved against the document base. The row's own TARGET takes
 * precedence over the defaultTarget parameter, and without either the page opens in the current
 * frame. A malformed URL is ignored.
 */
public boolean mouseUp(Event e1, int x, int y) {
	if (m_highlightedDropDownElement != null && m_highlightedDropDownElement.m_URL != null) {
		AppletContext a = getAppletContext();
		try {
		if (m_highlightedDropDownElement.m_Target != null) 
			a.showDocument(new URL(getDocumentBase(),m_highlightedDropDownElement.m_URL), m_highlightedDropDownElement.m_Target);
		else if (defaultTarget != null) 
			a.showDocument(new URL(getDocumentBase(),m_highlightedDropDownElement.m_URL), defaultTarget);
		else
			a.showDocument(new URL(getDocumentBase(),m_highlightedDropDownElement.m_URL));
		} catch (MalformedURLException m) {
		}
	}
	return true;
}

} // class DropDownMenu
