/*
 * A single word of text as a leaf widget of type -1. addWords splits a string on spaces into runs
 * under a parent. Each run fixes its size from its font when created and paints itself, using link
 * styling when any ancestor has type 28.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRun extends Widget {

	private final String text;
	private final LinkItem link;

	public final String getText() {
		return text;
	}

	/**
	 * Width and height are measured here, once, so the parent chain must already give the final
	 * style.
	 */
	private TextRun(Widget parent, String s) {
		super(parent, -1);
		text = s;
		// a text run inside a link (type 28) is styled by it
		link = (LinkItem) findAncestor(28);
		if (link != null) {
			// Inside a link the font is rebuilt from face, style and size instead of the cached
			// getFont, matching the font used when painting the link.
			int sz = getFontSize();
			int st = getFontStyle();
			Font f = Font.getFont(getFontFace(), st, sz);
			setWidth(f.stringWidth(s));
			setHeight(f.getHeight());
		}
		else {
			Font f = getFont();
			setWidth(f.stringWidth(s));
			setHeight(f.getHeight());
		}
	}

	/**
	 * Trims the text and emits one run per non-empty word; every word but the last keeps one
	 * trailing space, so "a  b c" yields "a ", "b " and "c". Null text or parent adds nothing.
	 */
	public static final void addWords(String txt, Widget parent) {
		if (txt == null || parent == null) return;
		txt = txt.trim();
		int start = 0, end = 0;
		Widget w;
		String s;
		do {
			end = txt.indexOf(" ", start);
			if (end < 0) {
				s = txt.substring(start).trim();
				if(s.length() > 0) {
					w = new TextRun(parent, s);
					parent.addChild(w);
				}
				break;
			}
			s = txt.substring(start, end).trim();
			if (s.length() > 0) {
				w = new TextRun(parent, s + ' ');
				parent.addChild(w);
			}
			start = end + 1;
		}
		while (true);
    }

	public final void paintChildren(Graphics g) {
		int x2 = getX();
		int y2 = getY();
		int wdt = getWidth();
		int hgt = getHeight();
		String s = text;
		if (s == null) return;
		if (!isInClip(g, x2, y2, wdt, hgt)) return;
		if (link == null) {
			g.setFont(getFont());
			g.setColor(getTextColor());
			// Text is drawn 2 pixels below the widget top, the same offset as in the link branch.
			g.drawString(s, x2, y2 + 2, 0);
		}
		else {
			int sz = getFontSize();
			int st = getFontStyle();
			int ff = getFontFace();
			// Link runs use the highlight colour as their text colour and, while the link is
			// highlighted, first fill their box with the background colour.
			int color = getHighlightColor();
			if (link.isHighlighted()) {
				g.setColor(getBackgroundColor());
				g.fillRect(x2, y2, wdt, hgt);
			}
			g.setFont(Font.getFont(ff, st, sz));
			g.setColor(color);
			g.drawString(s, x2, y2 + 2, 0);
		}
    }
}
