/**
 * Classifies a link by scheme: setUrl checks the trimmed text for tel:, emailto: or mailto:, and
 * javascript: (types 2, 1, 3, otherwise 0; -1 for null) and stores the untrimmed URL, from which
 * getAddress returns everything after the first colon, so "tel:123" gives "123".
 */
public class LinkItem extends Widget {
	private int linkType = -1;
	public int getLinkType() {return linkType;}

	private String url;
	public String getUrl() {return url;}
	
	private String target;
	public String getTarget() {return target;}
	
	public LinkItem(Widget parent) {
		super(parent, 28);
		
		forceBreak = true;
	}
	
	public void setUrl(String url) {
		if (url == null) {
			this.url = null;
			linkType = -1;
			return;
		}
		
		String trimmed = url.trim();
		
		if (trimmed.startsWith("tel:")) {
			linkType = 2;
		} else if (trimmed.startsWith("emailto:")) {
			linkType = 1;
		} else if (trimmed.startsWith("mailto:")) {
			linkType = 1;
		} else if (trimmed.startsWith("javascript:")) {
			linkType = 3;
		} else {
			linkType = 0;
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
	
	public void setTarget(String target) {
		this.target = target;
	}
}
