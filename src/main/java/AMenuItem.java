/*
 * Holds one node of the menu tree: its label, link, target and optional icon are parsed from a
 * semicolon-separated item string, and its child nodes live in m_ChildVector. The owning
 * DropDownMenu builds the tree, changes m_State and steps m_nAnimationPhase from its animation
 * thread, then calls draw for each visible node. The node's row height is m_nAnimationPhase;
 * getFullSize gives the height it grows toward when its parent is expanded.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Vector;

public class AMenuItem	{
	
	public String m_Name;
	public String m_URL;
	public String m_Target;
	public String m_Description;
	public Font m_Font;
	public Color m_Color;
	public Color m_hlColor;
	public Color m_bgColor;
	/**
	 * True when this node is expanded; the STATE=EXPANDED key sets it at construction and a mouse
	 * click in DropDownMenu toggles it.
	 */
	public boolean	m_State;
	/**
	 * Height in pixels the row is currently drawn with; it runs from 0 up to getFullSize as the
	 * row animates open.
	 */
	public int m_nAnimationPhase;
	public int m_Depth;
	public Vector m_ChildVector;
	public String m_ImageURL;
	public boolean m_bRoot;
	public Image m_Image;
	public DropDownMenu m_Applet;
	public boolean m_bAvailable;

	static String s_STATE = "STATE=";
	static String s_IMAGE = "IMAGE=";
	static String s_URL = "URL=";
	static String s_TARGET = "TARGET=";
	static String s_EXPANDED = "EXPANDED";
	
	
	public	AMenuItem(DropDownMenu dm, String sLine, int Depth, Font f, Color fColor, Color hlColor, Color bgColor, boolean bRoot)	{
		m_ChildVector = new Vector(6);
		m_bAvailable = false;
		m_Applet = dm;
		m_Depth = Depth;
		m_Font = f;
		m_Color = fColor;
		m_hlColor = hlColor;
		m_bgColor = bgColor;
		m_Name = parseString(sLine, null);
		m_ImageURL = parseString(sLine, s_IMAGE);
		m_URL = parseString(sLine, s_URL);
		m_Target = parseString(sLine, s_TARGET);
		String answer = parseString(sLine, s_STATE);
		if (answer != null)
			if (answer.equalsIgnoreCase(s_EXPANDED)) {
				m_State = true;
			}
		// The icon URL is resolved against the applet code base, and loading blocks until done;
		// any exception or load error leaves m_bAvailable false, so the row falls back to
		// font-based sizing.
		if (m_ImageURL!=null) {
	 	try {
		  URL ImageURL = new URL(m_Applet.getCodeBase(), m_ImageURL);
		  MediaTracker tracker = new MediaTracker(m_Applet);
		  m_Image=m_Applet.getImage(ImageURL);
		  tracker.addImage(m_Image,0);
		  tracker.waitForAll();
		  if (!tracker.isErrorID(0)) m_bAvailable = true;
 		} catch (Exception e) { }
		}	
		if (bRoot) {
			// The root starts at full height; every other node starts at 0 and is grown by
			// DropDownMenu.recurseAnimate.
			m_nAnimationPhase=getFullSize();
			m_bRoot = true;
		}
	}

	/**
	 * Without a key, returns the text before the first ';'; with a key, returns the text after the
	 * key up to the next ';'. For "Home;URL=a.html;TARGET=main", a null key gives "Home", s_URL
	 * gives "a.html", and an absent key gives null.
	 */
	public String parseString(String sInputData, String sKey) {
		String ret = null;
		String sData = null;
		if (sInputData==null) return null;
		if (sKey!=null) {
			int IdxBegin = sInputData.indexOf(sKey);
			if (IdxBegin==-1) ret=null;
			else {
				sData=sInputData.substring(IdxBegin+sKey.length());
				int idxEnd = sData.indexOf(';');
				if (idxEnd==-1) ret=sData;
				else ret=sData.substring(0,idxEnd);
			}
		}
		else {
			int idxEnd = sInputData.indexOf(';');
			if (idxEnd==-1) ret=sInputData;
			else ret=sInputData.substring(0,idxEnd);
		}
		return ret;	
	}

	/**
	 * The row height is the font size plus 4 (a 12-point font gives 16), or the icon's height once
	 * the icon has loaded.
	 */
	public int getFullSize() {
		int x;
		
		if (m_bAvailable==false)
			x=m_Font.getSize()+4;
		else 
			x=m_Image.getHeight(null);
		return x;
	}

	public int getSize() {
		return m_nAnimationPhase;
	}

	public void draw(Graphics g, int nStart, int nWidth, AMenuItem currentElement, int nStyle) {
	int dy = 0;
	
	Rectangle r = new Rectangle(0,nStart,nWidth,getSize());
	// A row that has shrunk to zero height draws nothing.
	if (m_nAnimationPhase==0) return;
	g.setColor(m_Color);
	if (currentElement ==this) 
		switch (nStyle) {
		case DropDownMenu.ThreeD : 
			g.setColor(Color.white);
			g.drawLine(r.x,r.y,r.x+r.width-2,r.y);
			g.drawLine(r.x,r.y,r.x,r.y + r.height -1);
			g.setColor(Color.gray);
			g.drawLine(r.x,r.y+r.height,r.x+r.width -1,r.y+r.height);
			g.drawLine(r.x+r.width-1,r.y,r.x+r.width-1,r.y+r.height);
			break;
		case DropDownMenu.Block : 
			g.setColor(Color.gray);
			g.drawRect(r.x, r.y, r.width-1,r.height-1);
			break;
		case DropDownMenu.Inverse : 
			g.setColor(m_Color);
			g.fillRect(r.x,r.y,r.width,r.height);
			break;
		}
	g.setFont(m_Font);
	int w = g.getFontMetrics().stringWidth(m_Name);
	Color Old = g.getColor(); 
	if (currentElement ==this) { 
		g.setColor(m_hlColor);
	} else	{
		g.setColor(m_Color);
	}
	
	if (nStyle==DropDownMenu.Inverse)
		if (currentElement==this)
			g.setColor(m_bgColor);
	// Indents m_textIndent pixels per depth level and centres the text vertically; a 16-pixel row
	// with a 12-point font gives a baseline of r.y + 2 + 12 - 1 = r.y + 13.
	g.drawString(m_Name,r.x+m_Depth*m_Applet.m_textIndent,r.y + ((r.height-m_Font.getSize())/2) + m_Font.getSize() + dy -1);
	g.setColor(Old);

	if (m_bAvailable) {
		// The icon is drawn right-aligned, and only once the row has reached full height.
		if (getSize() == getFullSize()) {
		   g.drawImage(m_Image,r.width-m_Image.getWidth(m_Applet), nStart, null);
		}
	}

	if (m_ChildVector.size() != 0) {
		int xarr [] = new int[3];
		int yarr [] = new int[3];

		int offset=m_Applet.m_triangleOffset;
		int width = m_Applet.m_triangleWidth;

		// An expanded node gets a downward triangle, a collapsed one a triangle pointing left.
		// With a width of 200, offset 5 and triangle width 10, the expanded points are x = 195,
		// 185 and 190, with the apex centred between the other two.
		if (m_State) {
			g.setColor(m_Applet.m_triangleDownColor);
			xarr[0]=r.x+r.width-offset; xarr[1]=r.x+r.width-offset-width; xarr[2]=r.x+r.width-(width+2*offset)/2;
			yarr[0]=nStart+3+dy; yarr[1]=nStart+3+dy; yarr[2]=nStart+13+dy;
		} else {
			g.setColor(m_Applet.m_triangleUpColor);
			xarr[0]=r.x+r.width-offset; xarr[1]=r.x+r.width-offset-width; xarr[2]=r.x+r.width-offset;
			yarr[0]=nStart+3+dy; yarr[1]=nStart+8+dy; yarr[2]=nStart+13+dy;
		}
		// The page's plus and minus images, where given, stand in place of the triangles.
		Image sign = m_State ? m_Applet.minusImage : m_Applet.plusImage;
		if (sign != null)
			g.drawImage(sign, r.x+r.width-offset-sign.getWidth(null), nStart, null);
		else
			g.fillPolygon(xarr, yarr, 3);
	}
	}

}
