/*
 * A form button whose width follows its label: the constructor and setLabel set it to the text
 * width plus 10, using getDisplayLabel, which substitutes "Submit" for a null or empty value, so a
 * new button starts at the width of "Submit". paintChildren draws a light fill, a grey rounded
 * border and the label, and adds a double blue border when highlighted.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SubmitButton extends Control {
	public String getName() {return name;}
	public String getValue() {return label;}
	
	private String name;
	private String label;
	
	public void setLabel(String label) {
		this.label = label;
		setWidth(Font.getDefaultFont().stringWidth(getDisplayLabel()) + 10);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public SubmitButton(Widget parent) {
		super(parent, 36);
		String label = getDisplayLabel();
		Font font = Font.getDefaultFont();
		setWidth(font.stringWidth(label) + 10);
		setHeight(font.getHeight());
		
		forceBreak = true;
	}
	
	public String getDisplayLabel() {
		String label = getValue();
		if (label == null || label.length() <= 0) {
			label = "Submit";
		}
		return label;
	}
	
	public void paintChildren(Graphics graphics) {
		int x = getX(), y = getY(), width = getWidth(), height = getHeight();
		// Skips all drawing when the button lies outside the clip.
		if (!isInClip(graphics, x, y, width, height)) return;

		graphics.setColor(0xf4, 0xf4, 0xf4);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0, 0, 0);

		graphics.setColor(0xa0, 0xa0, 0xa0);
		graphics.drawRoundRect(x, y, width, height, 4, 4);

		graphics.setColor(0, 0, 0);
		
		String label = getDisplayLabel();
		if (label != null) {
			graphics.setFont(Font.getDefaultFont());
			graphics.drawString(label, x + 3, y, 0);
		}
		
		if (highlighted) {
			graphics.setColor(0, 0, 0xff);
			graphics.drawRoundRect(x, y, width, height, 4, 4);
			graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
		}

		graphics.setColor(0, 0, 0);
	}
}
