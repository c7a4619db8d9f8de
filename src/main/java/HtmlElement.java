import java.util.Hashtable;

public class HtmlElement extends Widget {

	private final String tag;
	private final Hashtable attributes;

	public HtmlElement(Widget parent, String tag, Hashtable attributes) {
		super(parent, 56);
		this.tag = tag;
		this.attributes = attributes;
	}

	public String getTag() {
		return tag;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

}
