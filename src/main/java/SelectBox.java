/*
 * Drop-down form control (type 39) whose options are descendant widgets of type 38, indexed in
 * depth-first order. The selected index picks an option. That option's text attribute is the
 * submitted value, while the text runs beneath it form the shown label. Layout sizes the box to
 * the widest label and places it inline without laying out its options. Painting draws a framed
 * box with an arrow and the selected label.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SelectBox extends Control {

	private String name;
	/**
	 * Index into the depth-first list of type-38 descendants; it is not range-checked when set, so
	 * readers return null when it is out of range.
	 */
	private int selectedIndex;
	/**
	 * Monospace font used only to measure option labels during layout.
	 */
	private Font labelFont;

	public String getName() {
		return name;
	}

	public String getValue() {
		return getSelectedText();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public SelectOption getSelectedOption() {
		// Options are collected again on every call, so nested options count in the same order as
		// in the tree.
		Vector v = findAllByType(38);
        int i = selectedIndex;
        if(i < 0 || i >= v.size()) return null;
        return (SelectOption) v.elementAt(i);
    }

	public String getSelectedText() {
		SelectOption o = getSelectedOption();
        if(o == null) return null;
		return o.getText();
    }

	/**
	 * The label is the text of all text runs under the option, e.g. runs "Red " and "apple" give
	 * "Red apple".
	 */
	public String getSelectedLabel() {
		Widget o = getSelectedOption();
        if(o == null) return null;
		StringBuffer sb = new StringBuffer();
		o.appendText(sb);
		return sb.toString();
    }

	public void setSelectedIndex(int v) {
		selectedIndex = v;
	}

	public SelectBox(Widget parent, String name) {
		super(parent, 39);
		this.labelFont = Font.getFont(Font.FACE_MONOSPACE, 0, 0);
		selectedIndex = 0;
		this.name = name;
		// Every select box asks the document to break the line after it.
		this.forceBreak = true;
    }

	/**
	 * Sets only this widget's flag, unlike Widget.setHighlighted, so options are never marked
	 * highlighted through the box.
	 */
	public void setHighlighted(boolean v) {
		highlighted = v;
	}

	public void layout(AdDocument doc) {
		Vector o = findAllByType(38);
        int i, j = o.size();
        int maxWdt = 0;
        for (i = 0; i < j; i++) {
    		Widget s = (Widget) o.elementAt(i);
            StringBuffer sb = new StringBuffer();
            s.appendText(sb);
            int k = labelFont.stringWidth(sb.toString());
            if(k > maxWdt) {
                maxWdt = k;
            }
        }
        // Adds 20 pixels to the widest label, e.g. 80 gives a width of 100, which also holds the
        // 15-pixel arrow box painted at the right edge.
        maxWdt += 20;
		setWidth(maxWdt);
        setHeight(labelFont.getHeight() + 2);
        int myX = doc.x;
        // Same wrapping rule as Widget.layout, but this method never lays out the options
        // themselves.
        if(myX + maxWdt > doc.width()) {
            flushLine(doc);
            myX = doc.x;
        }
        doc.items.addElement(this);
        setX(myX);
        doc.x = myX + getWidth();
        if(forceBreak) doc.breakAfter(this);
    }

	public void paintChildren(Graphics g) {
		int x2 = getX();
		int y2 = getY();
		int w = getWidth() - 2;
		int h = getHeight() - 1;

		// draw the background
		g.setColor(0xFFFF0000);
		g.fillRect(x2, y2, w, h);

		// Stops before drawing the frame when the box lies wholly above or below the clip.
		if (!isInClip(g, x2, y2, w, h)) return;

		// draw the down arrow
		int arWidth = 15;
		// The arrow box takes the rightmost 15 pixels, and the triangle is centred in it, 8 pixels
		// wide and 4 tall.
		int ax = x2 + w - arWidth;
		int ay = y2;
		int aw = arWidth;
		int ah = h;
		int ax2 = ax + (aw/2);
		int ay2 = ay + (ah/2);

		g.setColor(255, 255, 255);
        g.fillRect(x2, y2, w, h);

		g.setColor(160, 160, 160);
		// background window
		g.drawRect(x2, y2, w, h);
		// down arrow
		g.drawRect(ax, ay, aw, ah);

		g.setColor(224, 224, 224);
		g.fillRect(ax + 1, ay + 1, aw - 1, ah - 1);

		g.setColor(0, 0, 0);
		g.fillTriangle(ax2 - 4, ay2 - 2, ax2 + 4, ay2 - 2, ax2, ay2 + 2);

		// draw the selected text
		g.setColor(0, 0, 0);
		// The label is drawn in the widget's inherited font, not the monospace font used for
		// measuring.
		String s = getSelectedLabel();
		if (s != null) {
			g.setFont(getFont());
			g.setColor(0xFF000000);
			g.drawString(s, x2 + 5, y2 + 2, 0);
		}
	}

}
