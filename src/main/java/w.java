public abstract class w extends Widget {

	public static final Class ownClass;

	static {
		try {
			ownClass = Class.forName("w");
        }
        catch (Exception e) {
			throw new Error(e.getMessage());
        }
    }

	public w(Widget parent, int type) {
		super(parent, type);
    }

	public abstract String getName();

	public abstract String getValue();

}
