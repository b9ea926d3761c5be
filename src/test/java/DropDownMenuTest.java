/*
 * Loads pages written here through the stand-in host (stubs/AppletViewer) into the real
 * DropDownMenu and drives it with mouse events posted to the AWT event queue. Rows are 16 pixels
 * high at depth 0 and 1 (12-point font) and 14 pixels below (10-point sub-font).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DropDownMenuTest {

	@Rule public TemporaryFolder m_folder = new TemporaryFolder();
	private AppletViewer m_viewer;
	private DropDownMenu m_applet;

	/** Writes a 200 x 200 applet page with the given name, value pairs and starts it. */
	private void load(String... params) throws Exception {
		// Closing first lets one test call load several times; the previous window is closed,
		// which makes the host stop and destroy its applet before a new page is written.
		close();
		StringBuilder html = new StringBuilder("<html><body><applet code=\"DropDownMenu.class\" width=200 height=200>\n");
		// Arguments are read as name, value pairs, so an odd count throws on params[i + 1]; values
		// go unescaped between double quotes and must not contain one.
		for (int i = 0; i < params.length; i += 2)
			html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		File page = File.createTempFile("page", ".html", m_folder.getRoot());
		Files.write(page.toPath(), html.append("</applet></body></html>").toString().getBytes("UTF-8"));
		m_viewer = new AppletViewer(page.toURI().toURL());
		// By now the AppletViewer constructor has already called init and start, so the applet is
		// live and its parameters are read.
		m_applet = (DropDownMenu) m_viewer.m_applet;
	}

	@After
	public void close() {
		// dispatchEvent runs the viewer's windowClosing listener at once, which stops, destroys
		// and disposes; before the first load there is no viewer and nothing is done.
		if (m_viewer != null) m_viewer.dispatchEvent(new WindowEvent(m_viewer, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	public void showsTheTreeFromRootAndSiteMap() throws Exception {
		// In SITEMAP, '|' separates siblings, braces hold a node's children and ';' adds KEY=VALUE
		// settings to a name.
		load("ROOT", "Site;STATE=EXPANDED;URL=site.html", "SITEMAP", "Home;URL=home.html;TARGET=main|Docs;STATE=EXPANDED{Guide|FAQ}");
		AMenuItem root = root();
		assertEquals("Site", root.m_Name);
		assertEquals("site.html", root.m_URL);
		assertEquals("main", child(root, 0).m_Target);
		assertTrue(child(root, 1).m_State);
		assertEquals("FAQ", child(child(root, 1), 1).m_Name);
		assertEquals(2, child(child(root, 1), 1).m_Depth);
		paint();
		// Site, Home and Docs sit at depth 0 or 1 (3 × 16) and Guide and FAQ at depth 2 (2 × 14),
		// giving 76.
		assertEquals(3 * 16 + 2 * 14, m_applet.totalHeight);
	}

	@Test
	public void inverseStyleFillsTheHighlightedRowAndBadColoursFallBack() throws Exception {
		// y = 20 lies in the second row (16 to 31), so Home is highlighted; BACKGROUND_COLOR is
		// not hex and is expected to fall back to white.
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home|About", "STYLE", "INVERSE", "FONT_COLOR", "0000FF", "BACKGROUND_COLOR", "nothex");
		mouse(MouseEvent.MOUSE_MOVED, 20);
		BufferedImage image = paint();
		// (2, 24) is inside the highlighted Home row, filled with the font colour; (2, 40) is in
		// the About row and stays white.
		assertEquals(0x0000FF, rgb(image, 2, 24));
		assertEquals(0xFFFFFF, rgb(image, 2, 40));
	}

	@Test
	public void backgroundImageIsAlignedOrTiled() throws Exception {
		image("bg.png", 20, 10, Color.red);
		// A 20 × 10 image aligned right and bottom in a 200 × 200 applet covers x 180 to 199 and y
		// 190 to 199, so x = 179 is outside it.
		load("ROOT", "Site", "BACKGROUND_IMAGE", "bg.png", "BGIMAGE_ALIGN", "RIGHT", "BGIMAGE_VALIGN", "BOTTOM");
		BufferedImage image = paint();
		assertEquals(0xFF0000, rgb(image, 180, 199));
		assertEquals(0xFFFFFF, rgb(image, 179, 199));
		load("ROOT", "Site", "BACKGROUND_IMAGE", "bg.png", "tile", "true");
		assertEquals(0xFF0000, rgb(paint(), 199, 199));
		load("ROOT", "Site", "BGIMAGE_ALIGN", "CENTER");
		// With no BACKGROUND_IMAGE, the alignment alone draws nothing at the centre.
		assertEquals(0xFFFFFF, rgb(paint(), 100, 100));
	}

	@Test
	public void iconsGiveTheirRowsTheirHeightAndMissingOnesTheFonts() throws Exception {
		image("icon.png", 8, 30, Color.green);
		load("ROOT", "Site;STATE=EXPANDED;IMAGE=icon.png", "SITEMAP", "Docs;IMAGE=icon.png|About;IMAGE=missing.png");
		// A 30-pixel icon is taller than a 16-pixel text row, so it sets the row's size; About's
		// image fails to load and keeps the font height, giving 30 + 30 + 16.
		assertEquals(30, root().getSize());
		assertEquals(30, child(root(), 0).getSize());
		paint();
		assertEquals(30 + 30 + 16, m_applet.totalHeight);
		// y = 35 falls in the Docs row, which spans 30 to 59 after the 30-pixel root row.
		mouse(MouseEvent.MOUSE_MOVED, 35);
		assertSame(child(root(), 0), m_applet.m_highlightedDropDownElement);
	}

	@Test
	public void hoverShowsTheUrlAndLeavingClearsTheHighlight() throws Exception {
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home;URL=home.html|About");
		mouse(MouseEvent.MOUSE_MOVED, 20);
		assertEquals("home.html", m_viewer.m_status.getText());
		mouse(MouseEvent.MOUSE_MOVED, 40);
		// About has no URL, so the status line is emptied.
		assertEquals("", m_viewer.m_status.getText());
		mouse(MouseEvent.MOUSE_MOVED, 20);
		mouse(MouseEvent.MOUSE_EXITED, 20);
		assertNull(m_applet.m_highlightedDropDownElement);
		assertEquals("", m_viewer.m_status.getText());
	}

	@Test
	public void clicksExpandAndCollapseARow() throws Exception {
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Docs{Guide|FAQ}");
		AMenuItem docs = child(root(), 0);
		// A collapsed node's children report size 0.
		assertEquals(0, child(docs, 1).getSize());
		mouse(MouseEvent.MOUSE_MOVED, 20);
		mouse(MouseEvent.MOUSE_PRESSED, 20);
		// The sizes are expected to change some time after the press rather than at once, so poll
		// waits up to 2 seconds for them.
		poll(() -> child(docs, 0).getSize() == 14 && child(docs, 1).getSize() == 14);
		mouse(MouseEvent.MOUSE_PRESSED, 20);
		poll(() -> child(docs, 0).getSize() == 0 && child(docs, 1).getSize() == 0);
	}

	@Test
	public void releasingOpensTheUrlInTheRowsTargetElseTheDefaultElseTheCurrentFrame() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Home names its own target, About falls back to defaultTarget, and the second page
			// has no default, so its row is expected to print _self.
			load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home;URL=home.html;TARGET=_top|About;URL=about.html", "defaultTarget", "main");
			// The host resolves each URL against the page's folder, so printed URLs start with
			// this folder's URL.
			String folder = m_folder.getRoot().toURI().toURL().toString();
			mouse(MouseEvent.MOUSE_MOVED, 20);
			mouse(MouseEvent.MOUSE_RELEASED, 20);
			mouse(MouseEvent.MOUSE_MOVED, 40);
			mouse(MouseEvent.MOUSE_RELEASED, 40);
			load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "About;URL=about.html");
			mouse(MouseEvent.MOUSE_MOVED, 20);
			mouse(MouseEvent.MOUSE_RELEASED, 20);
			assertEquals(folder + "home.html _top\n" + folder + "about.html main\n" + folder + "about.html _self\n", printed.toString());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void siteMapParserBuildsSiblingsAndNestingAndSkipsEmptyItems() throws Exception {
		// The empty item between '||' is skipped, leaving three children; Site, Home, Products and
		// About take 16 pixels each and Widgets, Small and Large take 14 each, giving 106.
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home|Products;STATE=EXPANDED{Widgets;STATE=EXPANDED{Small|Large}}||About");
		AMenuItem root = root();
		assertEquals(3, root.m_ChildVector.size());
		assertEquals("About", child(root, 2).m_Name);
		AMenuItem widgets = child(child(root, 1), 0);
		assertEquals(1, child(root, 1).m_ChildVector.size());
		assertEquals(2, widgets.m_ChildVector.size());
		assertEquals("Large", child(widgets, 1).m_Name);
		assertEquals(3, child(widgets, 1).m_Depth);
		paint();
		assertEquals(4 * 16 + 3 * 14, m_applet.totalHeight);
	}

	@Test
	public void hitTestSkipsAHiddenRootAndCollapsedChildren() throws Exception {
		// With the root hidden, rows start with Home at y 0 to 15 and Docs at 16 to 31; Guide is
		// collapsed, so y = 40 hits no row.
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home|Docs{Guide}", "hideRoot", "true");
		mouse(MouseEvent.MOUSE_MOVED, 5);
		assertEquals("Home", m_applet.m_highlightedDropDownElement.m_Name);
		mouse(MouseEvent.MOUSE_MOVED, 20);
		assertEquals("Docs", m_applet.m_highlightedDropDownElement.m_Name);
		mouse(MouseEvent.MOUSE_MOVED, 40);
		assertNull(m_applet.m_highlightedDropDownElement);
		paint();
		assertEquals(2 * 16, m_applet.totalHeight);
	}

	@Test
	public void closingTheWindowEndsTheAnimationThread() throws Exception {
		load("ROOT", "Site");
		// The thread is read by reflection before closing, while the applet still holds it.
		Thread thread = (Thread) field("m_AnimationThread");
		close();
		// The join is bounded so that a thread that never ends fails the test instead of hanging
		// it.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void textIndentIndentsEachDepthLevel() throws Exception {
		// Home is at depth 1 in the row y 16 to 31; with a 40-pixel indent, none of its blue text
		// may lie left of x = 40.
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Home", "TextIndent", "40", "FONT_COLOR", "0000FF");
		BufferedImage image = paint();
		boolean before = false, after = false;
		for (int x = 0; x < 100; x++)
			for (int y = 16; y < 32; y++)
				if (rgb(image, x, y) == 0x0000FF) {
					if (x < 40) before = true; else after = true;
				}
		assertFalse(before);
		assertTrue(after);
	}

	@Test
	public void plusAndMinusImagesStandInForTheTriangles() throws Exception {
		image("plus.png", 12, 12, Color.green);
		image("minus.png", 12, 12, Color.red);
		load("ROOT", "Site;STATE=EXPANDED", "SITEMAP", "Docs{Guide}|Open;STATE=EXPANDED{Item}", "plusImage", "plus.png", "minusImage", "minus.png");
		BufferedImage image = paint();
		// The 12 × 12 plus image is expected at x 183 to 194, y 16 to 27 in the Docs row, so x =
		// 195 stays white; Open is expanded and shows the minus image from y = 32.
		assertEquals(0x00FF00, rgb(image, 183, 16));
		assertEquals(0x00FF00, rgb(image, 194, 27));
		assertEquals(0xFFFFFF, rgb(image, 195, 20));
		assertEquals(0xFF0000, rgb(image, 194, 32));
	}

	private void image(String name, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", new File(m_folder.getRoot(), name));
	}

	/** Posts a mouse event to the applet and waits until AWT has delivered it. */
	private void mouse(int id, int y) throws Exception {
		// The event is posted to the system queue so that it is delivered on the event thread like
		// real input, always at x = 50 with no modifiers; invokeAndWait queues an empty task
		// behind it and returns once the event has been handled.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(m_applet, id, System.currentTimeMillis(), 0, 50, y, 1, false));
		EventQueue.invokeAndWait(() -> { });
	}

	/** Paints the applet on the event thread, as a repaint does, and returns its back buffer. */
	private BufferedImage paint() throws Exception {
		// The back buffer is copied on the event thread, so later paints cannot alter the returned
		// image.
		BufferedImage copy = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> {
			m_applet.paint(m_applet.getGraphics());
			copy.getGraphics().drawImage(m_applet.m_doubleBufferImage, 0, 0, null);
		});
		return copy;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		// The alpha byte is masked off so that pixels compare equal to plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	/** Reads a private field of the applet. */
	private Object field(String name) throws Exception {
		Field f = DropDownMenu.class.getDeclaredField(name);
		// The applet's fields are private, so access must be granted before reading.
		f.setAccessible(true);
		return f.get(m_applet);
	}

	private AMenuItem root() throws Exception {
		return (AMenuItem) field("m_DropDownElementRoot");
	}

	private static AMenuItem child(AMenuItem parent, int i) {
		return (AMenuItem) parent.m_ChildVector.elementAt(i);
	}

	private static void poll(Callable<Boolean> condition) throws Exception {
		// The condition is checked up to 200 times, 10 ms apart; the final assert fails the test
		// if it never held.
		for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(10);
		assertTrue(condition.call());
	}
}
