/**
 * Widget of type 35 storing name, action and method strings given at construction; only action and
 * method have getters.
 */
public class ImageElement extends Widget {

	private String name, action, method;

	public String getAction() {
		return action;
	}

	public ImageElement(Widget parent, String name, String action, String method) {
		super(parent, 35);
		this.name = name;
		this.action = action;
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

}
