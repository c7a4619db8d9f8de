public abstract class Control extends Widget {

	public static final Class ownClass;

	static {
		try {
			ownClass = Class.forName("Control");
        }
        catch (Exception e) {
			throw new Error(e.getMessage());
        }
    }

	public Control(Widget parent, int type) {
		super(parent, type);
    }

	public abstract String getName();

	public abstract String getValue();

}
