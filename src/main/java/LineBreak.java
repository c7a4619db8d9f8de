/**
 * Widget of type 8, which Widget.layout treats as a forced line break; its setHighlighted always
 * passes false.
 */
public class LineBreak extends Widget {

	public LineBreak(Widget parent) {
		super(parent, 8);
	}

	public void setHighlighted(boolean v) {
		super.setHighlighted(false);
	}

}
