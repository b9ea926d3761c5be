/*
 * Stand-in for the applet's host, a browser's Java plug-in or the JDK's appletviewer, neither of
 * which runs on this machine. It does the host's part and no more: it reads one page's <applet>
 * tag and <param> tags, creates the applet that code names in a window of width x height, and
 * serves its parameters (names matched case-insensitively), document base (the page), code base
 * (the page's folder) and images. showStatus writes to a status line at the foot of the window;
 * showDocument prints the resolved URL and the target on standard output, where a browser would
 * navigate. Closing the window stops and destroys the applet.
 * Start: java -cp target/classes stubs/AppletViewer.java example/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"removal", "deprecation"})
public class AppletViewer extends Frame implements AppletStub, AppletContext {

	public Applet m_applet;
	public Label m_status = new Label();
	private URL m_page;
	private URL m_codeBase;
	private Map<String, String> m_params = new HashMap<String, String>();
	private boolean m_bActive;

	public static void main(String[] args) throws Exception {
		new AppletViewer(new File(args[0]).toURI().toURL());
	}

	public AppletViewer(URL page) throws Exception {
		super(page.toString());
		m_page = page;
		m_codeBase = new URL(page, ".");
		String html = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher tag = Pattern.compile("<(applet|param)\\b((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>", Pattern.CASE_INSENSITIVE).matcher(html);
		Map<String, String> appletTag = null;
		while (tag.find()) {
			Map<String, String> attributes = attributes(tag.group(2));
			if (tag.group(1).equalsIgnoreCase("applet")) appletTag = attributes;
			else m_params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
		}
		m_applet = (Applet) Class.forName(appletTag.get("code").replaceFirst("\\.class$", "")).newInstance();
		m_applet.setStub(this);
		m_applet.setPreferredSize(new Dimension(Integer.parseInt(appletTag.get("width")), Integer.parseInt(appletTag.get("height"))));
		add(m_applet, BorderLayout.CENTER);
		add(m_status, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_bActive = false;
				m_applet.stop();
				m_applet.destroy();
				dispose();
			}
		});
		pack();	// makes the applet displayable, so that init can create its back buffer
		m_applet.init();
		m_bActive = true;
		m_applet.start();
		setVisible(true);
	}

	private static Map<String, String> attributes(String text) {
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attributes.put(m.group(1).toLowerCase(), value);
		}
		return attributes;
	}

	// AppletStub
	public boolean isActive() { return m_bActive; }
	public URL getDocumentBase() { return m_page; }
	public URL getCodeBase() { return m_codeBase; }
	public String getParameter(String name) { return m_params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }

	public void appletResize(int width, int height) {
		m_applet.setPreferredSize(new Dimension(width, height));
		pack();
	}

	// AppletContext
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
	public void showStatus(String status) { m_status.setText(status == null ? "" : status); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(m_applet)); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
