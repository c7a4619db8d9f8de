public class LinkItem extends Widget {
	private int type2 = -1;
	public int getType2() {return type2;}

	private String url;
	public String getUrl() {return url;}
	
	private String label;
	public String getLabel() {return label;}
	
	public LinkItem(Widget parent) {
		super(parent, 28);
		
		forceBreak = true;
	}
	
	public void setUrl(String url) {
		if (url == null) {
			this.url = null;
			type2 = -1;
			return;
		}
		
		String url2 = url.trim();
		
		if (url2.startsWith("tel:")) {
			type2 = 2;
		} else if (url2.startsWith("emailto:")) {
			type2 = 1;
		} else if (url2.startsWith("mailto:")) {
			type2 = 1;
		} else if (url2.startsWith("javascript:")) {
			type2 = 3;
		} else {
			type2 = 0;
		}
		this.url = url;
	}
	
	public String getAddress() {
		if (url == null) {
			return null;
		}
		int index = url.indexOf(':');
		if (index == -1) {
			return null;
		}
		return url.substring(index + 1);
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
