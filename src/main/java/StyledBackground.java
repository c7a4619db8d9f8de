import javax.microedition.lcdui.Graphics;

public class StyledBackground extends Widget {
    
    public void setBackgroundColor(String background) {
        this.backgroundColor = background;
    }
    
    public void setBorderColor(String border) {
        this.borderColor = border;
    }
    
    public void setTextColor(String text) {
        this.textColor = text;
    }
    
    private String backgroundColor = null;
    private String borderColor = null;
    private String textColor = null;
    
    public StyledBackground(Widget parent) {
        super(parent, 3);
    }
    
    public void paint(Graphics g) {
        g.setColor(getDepth());
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        super.paint(g);
        
    }
    
    public int getHighlightColor() {
        if (borderColor != null) {
            try {
                return parseColor(borderColor);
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
    
    public int getDepth() {
        if (backgroundColor != null) {
            try {
                return parseColor(backgroundColor);
            } catch (Exception e) {
                // ignore
            }
        }
        return super.getDepth();
    }
}
