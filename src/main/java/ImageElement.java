public class ImageElement extends Widget {

	private String source, alternate, title;

	public String getAlternate() {
		return alternate;
	}

	public ImageElement(Widget parent, String source, String alternate, String title) {
		super(parent, 35);
		this.source = source;
		this.alternate = alternate;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

}
