/*
 * Paints a widget area with a configurable background and lets background, link and text colors
 * set as strings override the inherited ones, falling back to the parent class when a color is
 * unset or parseColor throws.
 */
import javax.microedition.lcdui.Graphics;

public class StyledBackground extends Widget {
    
    public void setBackgroundColor(String background) {
        this.backgroundColor = background;
    }
    
    public void setLinkColor(String link) {
        this.linkColor = link;
    }
    
    public void setTextColor(String text) {
        this.textColor = text;
    }
    
    private String backgroundColor = null;
    private String linkColor = null;
    private String textColor = null;
    
    public StyledBackground(Widget parent) {
        super(parent, 3);
    }
    
    /**
     * Fills the whole clip rectangle before the parent paints, so the parent's drawing lands on
     * top of the background.
     */
    public void paint(Graphics g) {
        g.setColor(getBackgroundColor());
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        super.paint(g);
        
    }
    
    /**
     * The link color is reported as the highlight color, using the same fallback as the other two
     * getters.
     */
    public int getHighlightColor() {
        if (linkColor != null) {
            try {
                return parseColor(linkColor);
            } catch (Exception e) {
                // ignore
            }
        }
        return super.getHighlightColor();
    }
    
    public int getTextColor() {
        if (textColor != null) {
            try {
                return parseColor(textColor);
            } catch (Exception e) {
                // ignore
            }
        }
        return super.getTextColor();
    }
    
    public int getBackgroundColor() {
        if (backgroundColor != null) {
            try {
                return parseColor(backgroundColor);
            } catch (Exception e) {
                // ignore
            }
        }
        return super.getBackgroundColor();
    }
}
