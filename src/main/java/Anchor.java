/**
 * Form control of type 36 that holds a name and a value, both null until their setters run.
 */
public class Anchor extends Control {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String v) {
		value = v;
	}

	public Anchor(Widget parent) {
		super(parent, 36);
	}

}
