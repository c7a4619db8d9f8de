/*
 * One choice inside a SelectBox (type 38), holding a text attribute that is separate from the text
 * runs beneath it, which form its visible label.
 */
import javax.microedition.lcdui.Graphics;

public class SelectOption extends Widget {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public SelectOption(Widget parent) {
		super(parent, 38);
	}

	/**
	 * Draws nothing without children; otherwise, when its direct parent is a SelectBox and it lies
	 * vertically in the clip, it draws its collected label at its own position.
	 */
	public void paintChildren(Graphics g) {
		if(getChildren() == null) return;
		int x2 = getX();
		int y2 = getY();
		if (!isInClip(g, x2, y2, getWidth(), getHeight())) return;
		g.setColor(0, 0, 0);
		if (getParent() instanceof SelectBox) {
			StringBuffer sb = new StringBuffer();
			appendText(sb);
			g.drawString(sb.toString(), x2, y2, 0);
		}
	}

}
