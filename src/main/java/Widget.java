/*
 * Base node of a document tree: each widget knows its parent and an ordered, lazily created list
 * of children, and carries an integer type code that searches and layout use. Text colour, font
 * face, size and highlight colour are inherited by walking up the parent chain to root defaults,
 * while font style comes from ancestor type codes. Layout flows widgets left to right across an
 * AdDocument, keeping the current line's widgets in doc.items until flushLine gives them y
 * positions. Painting and highlighting recurse through the children in order.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	/**
	 * Null until the first addChild, so every traversal checks for null.
	 */
	private Vector children;
	private int height;
	/**
	 * Cache filled by getFont on first use; later changes to inherited face, size or style are not
	 * seen while it stays set.
	 */
	public Font font;
	/**
	 * When true, layout asks the document for a line break right after this widget.
	 */
	public boolean forceBreak;
	public boolean highlighted;
	private Widget parent;
	/**
	 * type is the code matched by findAllByType, findAncestor and layout; x is set by layout and y
	 * by flushLine.
	 */
	private int type, width, x, y;

	public static int parseColor(String s) throws Exception {
		if (s == null) throw new IllegalArgumentException();
		// An "0x" prefix and then a "#" prefix are stripped, and the rest is parsed as hex and
		// ORed with 0xff000000, e.g. "#FF8800" gives 0xFFFF8800.
		if (s.startsWith("0x")) {
			s = s.substring(2);
		}
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		try {
			return 0xff000000 | Integer.parseInt(s, 16);
        }
        catch (Exception e) {
			// Non-hex text is matched against colour names with AdDocument.sameText; an unknown
			// name throws IllegalArgumentException.
			if (AdDocument.sameText(s, "Black")) return 0xff000000;
			if (AdDocument.sameText(s, "Green")) return 0xff008000;
			if (AdDocument.sameText(s, "Silver")) return 0xffC0C0C0;
			if (AdDocument.sameText(s, "Lime")) return 0xff00FF00;
        	if (AdDocument.sameText(s, "Gray")) return 0xff808080;
        	if (AdDocument.sameText(s, "Olive")) return 0xff808000;
        	if (AdDocument.sameText(s, "White")) return 0xffFFFFFF;
        	if (AdDocument.sameText(s, "Maroon")) return 0xff800000;
			if (AdDocument.sameText(s, "Yellow")) return 0xffFFFF00;
        	if (AdDocument.sameText(s, "Navy")) return 0xff000080;
        	if (AdDocument.sameText(s, "Red")) return 0xFF0000;
        	if (AdDocument.sameText(s, "Blue")) return 0xff0000FF;
        	if (AdDocument.sameText(s, "Purple")) return 0xff800080;
        	if (AdDocument.sameText(s, "Teal")) return 0xff008080;
        	if (AdDocument.sameText(s, "Fuchsia")) return 0xffFF00FF;
        	if (AdDocument.sameText(s, "Aqua")) return 0xff00FFFF;
			throw new IllegalArgumentException();
        }
    }
	public static int parseFontFace(String s) throws Exception {
		// Null gives the system face; any name other than the two listed throws, which lets
		// callers fall back.
		if (s == null) return Font.FACE_SYSTEM;
		if (AdDocument.sameText(s, "MONOSPACE")) return Font.FACE_MONOSPACE;
		if (AdDocument.sameText(s, "PROPORTIONAL")) return Font.FACE_PROPORTIONAL;
		throw new Exception();
    }
	public static int parseFontSize(String s) throws Exception {
		// Null gives medium; "large" or "3" gives large, "small" or "1" gives small, and anything
		// else, including "medium", throws.
		if (s == null) return Font.SIZE_MEDIUM;
		if (AdDocument.sameText(s, "large")) return Font.SIZE_LARGE;
		if (AdDocument.sameText(s, "3")) return Font.SIZE_LARGE;
		if (AdDocument.sameText(s, "small")) return Font.SIZE_SMALL;
		if (AdDocument.sameText(s, "1")) return Font.SIZE_SMALL;
		throw new IllegalArgumentException();
    }

	public Widget(Widget parent, int type) {
		this.parent = parent;
		this.type = type;
	}
	/**
	 * Null widgets are ignored; a widget added twice appears twice.
	 */
	public void addChild(Widget w) {
		if (w == null) return;
		if (children == null) children = new Vector();
		children.addElement(w);
	}
	/**
	 * Tallest height in the vector, skipping nulls; 0 when the vector is null or empty.
	 */
	private final int maxHeight(Vector v) {
		if (v == null) return 0;
		int i, h, j = 0;
		Widget w;
		int size = v.size();
		for (i = 0; i < size; i++) {
			w = (Widget) v.elementAt(i);
			if (w == null) continue;
			h = w.getHeight();
			if (h > j) j = h;
		}
		return j;
	}
	/**
	 * The root answers -1 unless a subclass overrides this; other widgets ask their parent.
	 */
	public int getBackgroundColor() {
		if (parent == null) return -1;
		return parent.getBackgroundColor();
	}
	public Vector getChildren() {
		return children;
	}
	/**
	 * Collects matching descendants, not this widget itself, in depth-first pre-order.
	 */
	public final Vector findAllByClass(Class aClass) {
		Vector v = new Vector();
		collectByClass(aClass, v, true);
		return v;
	}
	private final void collectByClass(Class aClass, Vector aVector, boolean recursive) {
		if (children == null || aVector == null || aClass == null) return;
		int i, j = children.size();
		Object obj;
		for (i = 0; i < j; i++) {
			obj = children.elementAt(i);
			if (obj == null) continue;
			if (aClass.isInstance(obj)) aVector.addElement(obj);
			if (recursive && obj instanceof Widget) {
				((Widget) obj).collectByClass(aClass, aVector, recursive);
			}
		}
	}
	public final Vector findAllByType(int aType) {
		Vector v = new Vector();
		collectByType(aType, v, true);
		return v;
	}
	/**
	 * Matches on the type code; a matching widget's own descendants are still searched, and
	 * non-Widget entries are skipped.
	 */
	private final void collectByType(int aType, Vector aVector, boolean recursive) {
		if (children == null || aVector == null) return;
		int i, j = children.size();
		Object obj;
		Widget w;
		for (i = 0; i < j; i++) {
			obj = children.elementAt(i);
			if (obj == null || !(obj instanceof Widget)) continue;
			w = (Widget) obj;
			if (w.getType() == aType) aVector.addElement(w);
			if (recursive) w.collectByType(aType, aVector, recursive);
		}
	}
	public int getFontFace() {
		// The root returns 0 for face, and likewise for size, unless a subclass overrides it.
		if (parent == null) return 0;
		return parent.getFontFace();
	}
	public Font getFont() {
		if (font == null) {
        	try {
    			// Face, style and size are combined once; if font creation throws, the default
    			// font is cached instead.
    			font = Font.getFont(getFontFace(), getFontStyle(), getFontSize());
            }
            catch (Exception e) {
				font = Font.getDefaultFont();
            }
        }
        return font;
    }
	public int getHeight() {
		return height;
	}
	public int getHighlightColor() {
		// Root default highlight colour; a subclass further up the chain can override it.
		if (parent == null) return 0xff0000FF;
		return parent.getHighlightColor();
	}
	public Widget getParent() {
		return parent;
	}
	/**
	 * Searches ancestors only, nearest first, and returns null at the root; being private, it
	 * cannot be overridden the way findAncestor can.
	 */
	private final Widget findAncestorType(int needle) {
		if (parent != null) {
			if (parent.getType() == needle) {
				return parent;
			}
			return parent.findAncestorType(needle);
		}
		else return null;
	}
	public Widget findAncestor(int needle) {
		if (parent != null) {
			if (parent.getType() == needle) {
				return parent;
			}
			return parent.findAncestor(needle);
		}
		else return null;
	}
	public Widget getRoot() {
		if (parent == null) return this;
		return parent.getRoot();
	}
	public int getFontSize() {
		if (parent == null) return 0;
		return parent.getFontSize();
	}
	public int getFontStyle() {
		// Each style bit is set when any ancestor has the matching type (13 bold, 54 underlined,
		// 55 italic), so ancestors of types 13 and 55 give bold plus italic.
		int h = 0;

		if (findAncestorType(13) != null) h |= Font.STYLE_BOLD;
		if (findAncestorType(54) != null) h |= Font.STYLE_UNDERLINED;
		if (findAncestorType(55) != null) h |= Font.STYLE_ITALIC;
		return h;
	}
	/**
	 * Appends this widget's text if it is a TextRun, then the text of all descendants in order; a
	 * null buffer does nothing.
	 */
	public void appendText(StringBuffer sb) {
		int i;
		if (sb == null) return;
		if (this instanceof TextRun) {
			sb.append(((TextRun) this).getText());
		}
		if (children == null) return;
		for (i = 0; i < children.size(); i++) {
			Object obj = children.elementAt(i);
			if (obj == null || !(obj instanceof Widget)) continue;
			Widget w = (Widget) obj;
			w.appendText(sb);
		}
	}
	public int getTextColor() {
		if (parent == null) return 0xff000000;
		return parent.getTextColor();
	}
	public int getType() {
		return type;
	}
	public int getWidth() {
		return width;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public boolean isHighlighted() {
		return highlighted;
	}
	public void layout(AdDocument doc) {
		// A widget that would pass the right edge, or any type 8 widget, starts a new line first;
		// on a still-empty line, flushing advances y by a default font height.
		int max = getWidth(), myX = doc.x;
		// type 8 is a line break
		if (myX + max > doc.width() || type == 8) {
			flushLine(doc);
			myX = doc.x;
		}
		// The widget joins the current line's items so that flushLine can set its y later; its x
		// is fixed now.
		doc.items.addElement(this);
		setX(myX);
		doc.x = myX + getWidth();
		if (forceBreak) doc.breakAfter(this);
		// Children are laid out after their parent, so they follow it on the same line.
		layoutChildren(doc);
	}
	public void layoutChildren(AdDocument doc) {
		if (children == null) return;
		int i;
		int j = children.size();
		for (i = 0; i < j; i++) {
			// Every child must be a Widget, or this cast throws.
			Widget w = (Widget) children.elementAt(i);
			w.layout(doc);
		}
	}
	public void flushLine(AdDocument doc) {
		int y2 = doc.y;
		Vector items = doc.items;
		// Items are bottom-aligned to the tallest one: with the line top at 10 and heights 12 and
		// 8, the y values become 10 and 14, and the next line starts at 23.
		int h = maxHeight(items);
		int j = items.size();
		for (int i = 0; i < j; i++) {
			Widget w = ((Widget) items.elementAt(i));
			w.setY(y2 + h - w.getHeight());
		}
		items.removeAllElements();
		doc.x = doc.left();
		// An empty line still advances by the default font height plus one, so consecutive breaks
		// leave blank lines.
		if (h == 0) h = Font.getDefaultFont().getHeight();
		doc.y = y2 + h + 1;
	}
	/**
	 * Default painting only recurses; subclasses such as TextRun override it to draw.
	 */
	public void paintChildren(Graphics g) {
		if (children == null) return;
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			((Widget) e.nextElement()).paintChildren(g);
		}
	}
	public void paint(Graphics g) {
		// The highlight fills one pixel beyond each edge before the children paint over it.
		if (highlighted) {
			g.setColor(getHighlightColor());
			g.fillRect(getX() - 1, getY() - 1,
			getWidth() + 2, getHeight() + 2);
		}
		if (children == null) return;
		int i, j = children.size();
		for (i = 0; i < j; i++) {
    		((Widget) children.elementAt(i)).paint(g);
        }
	}
	public void setHeight(int v) {
		height = v;
	}
	/**
	 * Propagates the flag to every descendant unless a subclass overrides this, as SelectBox and
	 * LineBreak do.
	 */
	public void setHighlighted(boolean v) {
		highlighted = v;
		if (children == null) return;
		int i, j = children.size();
		for (i = 0; i < j; i++) {
    		((Widget) children.elementAt(i)).setHighlighted(v);
        }
	}
	public void setWidth(int v) {
		width = v;
	}
	public void setX(int v) {
		x = v;
	}
	public void setY(int v) {
		y = v;
	}
	/**
	 * Only vertical overlap is tested, and touching edges count as visible, e.g. a clip from y 100
	 * of height 50 rejects a widget at y 160 but keeps one at y 150.
	 */
	public boolean isInClip(Graphics g, int x2, int y2, int w, int h) {
		int cy = g.getClipY();
		int chgt = g.getClipHeight();
		boolean clip = false;
		if (y2 + h < cy) clip = true;
		else if(cy + chgt < y2) clip = true;
		return !clip;
	}
}
