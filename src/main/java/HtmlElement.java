/*
 * Widget for every tag AdDocument has no dedicated widget for; it keeps the tag's attributes,
 * which parseEvents stores under lowercased names.
 */
import java.util.Hashtable;

public class HtmlElement extends Widget {

	private final Hashtable attributes;

	public HtmlElement(Widget parent, Hashtable attributes) {
		super(parent, 56);
		this.attributes = attributes;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

}
