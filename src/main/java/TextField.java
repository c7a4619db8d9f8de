/*
 * Single-line text input (type 36) drawn as a bordered white box. Its size attribute is read as a
 * character count through getFontSize. That count sets both the box width in monospace spaces and
 * how many characters of the value are shown. The box always forces a line break after itself.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextField extends Control {

	private String name;
	private String value;
	private Font textFont;
	/**
	 * Raw size attribute; it is a character count, even though getFontSize returns it.
	 */
	private String size;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String s) {
		value = s;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TextField(Widget parent) {
		super(parent, 36);
		this.textFont = Font.getFont(Font.FACE_MONOSPACE, 0, 0);
		this.forceBreak = true;
    }

	/**
	 * Returns 15 when size is unset or not an integer.
	 */
	public int getFontSize() {
		if (size == null) return 15;
		try {
			return Integer.parseInt(size);
		}
		catch (NumberFormatException e) {
			return 15;
		}
	}

	public void layout(AdDocument doc) {
		// Width is size monospace characters plus 4 pixels, e.g. the default 15 gives 15 space
		// widths plus 4; height is the default font's height plus 4.
		setWidth(textFont.stringWidth(" ") * getFontSize() + 4);
		setHeight(Font.getDefaultFont().getHeight() + 4);
		// Widget.layout then places the box on the line and lays out any children.
		super.layout(doc);
	}

	public void paintChildren(Graphics g) {
		int x2 = getX();
		int y2 = getY();
		int w = getWidth();
		int h = getHeight();
		if (!isInClip(g, x2, y2, w, h)) return;
		// paint the background
		g.setColor(0xFFFFFFFF);
        g.fillRect(x2, y2, w - 1, h - 1);
		// paint the border
		g.setColor(0xFFCCCCCC);
        g.drawRect(x2, y2, w - 1, h - 1);
        // paint the text field's requested content
        String v = getValue();
		// A null value is shown as a single space, and a longer value is cut to size characters.
		if(v == null) v = " ";
		int maxLen = getFontSize();
		if(v.length() > maxLen) {
			v = v.substring(0, maxLen);
		}
		g.setColor(0xFF000000);
		g.setFont(textFont);

		// The current clip is saved, narrowed to the box so text cannot spill outside it, and
		// restored after drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

        g.setClip(x2, y2, w - 1, h - 1);
		g.drawString(v, x2 + 2, y2 + 2, 0);
		g.setClip(cx, cy, cw, ch);
		g.setColor(0, 0, 0);
	}

	public void setSize(String size) {
		this.size = size;
	}

}
