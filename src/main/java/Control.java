/**
 * Widget base for form fields, each of which must report a name and a value.
 */
public abstract class Control extends Widget {

	public Control(Widget parent, int type) {
		super(parent, type);
    }

	public abstract String getName();

	public abstract String getValue();

}
