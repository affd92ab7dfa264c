/*
 * Busy spinner widget that draws twelve dots on a circle, shaded from the theme's text color
 * toward its border color according to activeIndex. The first paint starts a Timer that schedules
 * a RepaintTask every 31 ms. Losing focus cancels the timer, so the animation runs from a paint
 * until the next unfocus. computeSize reserves most of the offered width and two font lines of
 * height.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class ActivityIndicator extends Widget {
    /**
     * Number of dots. It is also the divisor for the angle step (30 degrees) and for the per-dot
     * color step.
     */
    static final int DOT_COUNT = 12;
    private double scale = 0.9D;
    private double offset = 0D;
    
    /**
     * Index of the dot drawn in the unblended text color; each dot further clockwise is shaded one
     * color step closer to the border color.
     */
    protected int activeIndex;
    private Timer animationTimer;
    public ActivityIndicator() {
    	this.setAlignment(Graphics.HCENTER);
   }

    protected final void paintItem(final Graphics g,final Theme theme, int width, int height, boolean hasFocus) {
        // The timer is created on paint rather than in the constructor. After onUnfocused clears
        // it, the next paint starts a new one.
        if (this.animationTimer == null) {
            this.animationTimer = new Timer();
            this.animationTimer.schedule(new RepaintTask(
                    this), 0, 31);
        }
        
        this.drawDots(g, theme, 0,0, width, height);
    }    

    private void drawDots(Graphics g, Theme theme, int x, int y, int width, int height) {
        final int diameter = Math.min(width, height);
        final int dotWidth = diameter / 6;
        final int dotHeight = dotWidth;
        final int radius = diameter / 2;
        // Dot centers sit on a circle whose radius is one third of the diameter. The division is
        // done in integers before the result is widened to double.
        final double halfRadius = diameter / 3;
        
        // offset coordinates from 0,0 to center + x,y
        int xi = radius - dotWidth / 2 + x;
        int yi = radius - dotHeight / 2 + y;

        // check horizontal alignment
        final int align = this.getAlignment();
        // LEFT, and any other alignment value, leaves the circle flush with the left edge.
        if (align == Graphics.HCENTER) 
            xi += (width - diameter)/2;
        else if (align == Graphics.RIGHT) 
            xi += width - diameter;
        
        // calculate base color and color increment
        final int c1 = theme.getTextColor();
        final int c2 = theme.getBorderColor();
        int r1 = ((c1 >> 16) & 0xFF);
        int r2 = ((c2 >> 16) & 0xFF); 
        int g1 = ((c1 >> 8) & 0xFF);
        int g2 = ((c2 >> 8) & 0xFF); 
        int b1 = (c1 & 0xFF);
        int b2 = (c2 & 0xFF);
        
        // Integer division by 12 truncates the step. For example, text red 0 and border red 240
        // give rInc 20, so the farthest dot (distance 11) gets red 220, not the full border value.
        final int rInc = (r2 - r1) / (DOT_COUNT);  
        final int gInc = (g2 - g1) / (DOT_COUNT);   
        final int bInc = (b2 - b1) / (DOT_COUNT);  
        
        for (int i = 1; i <= DOT_COUNT; ++i) {
            // place dot i at the i o'clock position
            int degrees = (((i - 3) * -(360 / DOT_COUNT)) + 360) % 360; 
            double dAngle = Math.toRadians(degrees);

            int xx = (int) TextPair.roundToLong(Math.cos(dAngle) * halfRadius); 
            // Y axis is reversed, subtract to get clockwise in coordinate space
            int yy = -(int) TextPair.roundToLong(Math.sin(dAngle) * halfRadius);

            final int colorDistFromFull = (i - this.activeIndex + DOT_COUNT) % DOT_COUNT;
            
            g.setColor(r1 + colorDistFromFull * rInc, g1 + colorDistFromFull * gInc, b1 + colorDistFromFull * bInc);
            g.fillRoundRect(xi + xx, yi + yy, dotWidth, dotHeight, dotWidth, dotHeight);
        }
    }

    protected final int[] computeSize(Theme theme, int width, int s) {
        final int uwidth = (int)(width * scale);
        final int minContentHeight = theme.getFont().getHeight();
        final int nominalHeight = minContentHeight * 2;
        // Example: a 13 pixel font gives a nominal height of 26, plus 26 % 6 = 2, so the height is
        // 28. An offered width of 240 gives 216 at scale 0.9.
        final int uHeight = nominalHeight + nominalHeight % 6;
        return new int[]{uwidth, uHeight};
    }

    protected final void onFocused() {
    	super.onFocused();
    }

    protected final void onUnfocused() {
        if (this.animationTimer != null) {
            this.animationTimer.cancel();
            this.animationTimer = null;
        }
    	super.onUnfocused();
    }
    
    public final boolean isAnimated() {
    	return true;
    }
}
