/**
 * Element that can override text colour, font face and font size with string attributes. Each
 * getter parses its attribute and falls back to the inherited value when it is unset or
 * unparsable, e.g. size "large" gives Font.SIZE_LARGE while "2" falls back.
 */
public class StyledElement extends Widget {

	private String color, face, size;

	public StyledElement(Widget parent, int t) {
		super(parent, t);
	}

	public void setColor(String s) {
		color = s;
	}

	public void setFace(String s) {
		face = s;
	}

	public void setSize(String s) {
		size = s;
	}

	public int getTextColor() {
		if (color != null) try { return parseColor(color); } catch (Exception e) {}
		return super.getTextColor();
	}

	public int getFontFace() {
		if (face != null) try { return parseFontFace(face); } catch (Exception e) {}
		return super.getFontFace();
	}

	public int getFontSize() {
		if (size != null) try { return parseFontSize(size); } catch (Exception e) {}
		return super.getFontSize();
	}

}
