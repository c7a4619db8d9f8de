import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget implements Runnable {

	private Image image;

	private final String source;

	public BrowserCanvas canvas;
	public AdDocument resolver;
	public Thread loaderThread;

	public ImageItem(Widget parent, String source) {
		super(parent, 46);

		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

		// Until an image arrives the placeholder is four monospace characters plus 50 wide and one
		// line plus 10 tall.
		setWidth(font.stringWidth("    ") + 50);
		setHeight(font.getHeight() + 10);

		this.source = source;
	}

	/**
	 * Falls back to the bundled /broken.png when the download or decoding fails, and to null if
	 * that also fails.
	 */
	private final Image loadImage(String url) {
		Widget w = getRoot();
		if (w != null && w instanceof AdDocument) {
			url = ((AdDocument)w).resolveUrl(url);
		}
		try {
			byte[] data = AdDocument.downloadImage(url);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return Image.createImage("/broken.png");
			} catch (Exception f) {
				return null;
			}
		}
	}

	public void run() {
		if (loaderThread != null) {
			try {
				loaderThread.join();
			} catch (InterruptedException e) {}
		}

		if (resolver == null && getRoot() instanceof AdDocument) {
			resolver = (AdDocument)getRoot();
		}
		// Loading happens only while no image is set; a later run() with an image already set does
		// nothing.
		if (image == null) {
			String src = source;
			if (resolver != null) {
				src = resolver.resolveUrl(source);
			}
			if (src == null) {
				return;
			}

			if (src.startsWith("http://")) {
				setImage(loadImage(src));
			} else {
				InputStream is = getClass().getResourceAsStream(src);
				if (is != null) {
					try {
						setImage(Image.createImage(is));
					} catch (IOException e) {
						setImage(loadImage(src));
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					setImage(loadImage(src));
				}
			}
			if (resolver != null) resolver.setBusy(false);
			if (canvas != null) canvas.repaint();
		}
	}

	public Font getFont() {
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public void paintChildren(Graphics graphics) {
		int x = getX(), y = getY(), width = getWidth(), height = getHeight();

		if (image == null) {
			graphics.setColor(0xFF000000);
			graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		} else {
			if (highlighted) {
				graphics.setColor(getBackgroundColor());
				graphics.fillRect(x, y, width, height);
			}

			x += 2;
			y += 2;

			graphics.drawImage(image, x, y, 0);
		}
	}

	public void setImage(Image image) {
		this.image = image;
		if (image != null) {
			// Example: a 20 by 10 image gives a 24 by 14 widget, and paintChildren draws the image
			// offset by 2 on each axis.
			setWidth(image.getWidth() + 4);
			setHeight(image.getHeight() + 4);
		}
	}

	public String getSource() {
		return source;
	}
}
