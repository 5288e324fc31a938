/*
 * Stand-in for the in-game promotion module (outside ad code that cannot be had).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Backdrop
{
	public static boolean enabled;
	public static boolean tutorialActive;
	/** 0 loading, 1 browsing, 2 reload page, 3 exit. */
	public static int state;
	public static int loadStep;
	public static int loadStepCount = 6;
	public static int pageCount = 2;
	public static int[] pageIndices = { 0, 1 };
	public static int currentPage;
	public static int currentIndex;
	public static String[] links = { "http://localhost/", null };
	public static String[][] listLinks = { { "http://localhost/1", "http://localhost/2", "http://localhost/3", "http://localhost/4" } };
	public static boolean listMode;
	public static int listIndex;
	public static int rowCount;
	public static int visibleRows = 3;
	public static int selectedRow;
	public static int scrollTop;
	public static String selectedLink;
	public static boolean movedBack;
	public static boolean movedForward;
	public static boolean repaintNeeded;
	public static String title;
	public static int tick;
	/** Per page: 1 while its part is loaded. */
	public static int[] pageStates;
	public static Image image;
	public static Graphics imageGraphics;
	public static Image backImage;
	private static MIDlet midlet;

	public static void init(MIDlet m)
	{
		midlet = m;
		enabled = true;
	}

	/** Called each update: hands a chosen link to the platform, then draws. */
	public static void paint(Graphics g)
	{
		if (selectedLink != null) {
			try {
				midlet.platformRequest(selectedLink);
			} catch (Exception e) {
			}
			selectedLink = null;
		}
		draw(g);
		movedBack = movedForward = repaintNeeded = false;
	}

	public static void draw(Graphics g)
	{
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		if (title != null) {
			g.drawString(title, 88, 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (state == 0) {
			g.drawRect(37, 104, 101, 8);
			g.fillRect(38, 105, 100 * (loadStep + 1) / (loadStepCount + 1), 7);
			return;
		}
		g.drawString("< " + (currentPage + 1) + "/" + pageCount + " >", 88, 24, Graphics.TOP | Graphics.HCENTER);
		if (!listMode) {
			g.drawString(links[currentIndex], 88, 110, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		for (int r = scrollTop; r < rowCount && r < scrollTop + visibleRows; r++) {
			int y = 60 + (r - scrollTop) * 24;
			if (r == selectedRow) {
				g.drawRect(20, y - 2, 135, 20);
			}
			g.drawString(listLinks[listIndex][r], 88, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Shows page currentPage; a page whose part is not loaded goes through state 2. */
	public static void refreshPage()
	{
		currentIndex = pageIndices[currentPage];
		listMode = currentIndex == 1;
		listIndex = 0;
		rowCount = listMode ? listLinks[0].length : 0;
		if (pageStates[currentIndex] == 0) {
			state = 2;
		}
		repaintNeeded = true;
	}

	/** Parts 5 + i hold page i; the other parts have nothing to load. */
	public static void loadPart(int part)
	{
		if (part >= 5 && part < 5 + pageCount) {
			pageStates[part - 5] = 1;
		}
	}

	public static void openArchive(String name, boolean keep)
	{
	}

	public static void finishLoad()
	{
	}

	public static void unload(boolean all)
	{
		for (int i = 0; i < pageStates.length; i++) {
			pageStates[i] = 0;
		}
	}
}
