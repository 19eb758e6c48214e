// Stand-in for DrawableToolbox's DrawableBuilder (top.defaults.drawabletoolbox, not served
// here): the calls TagsAdapter makes, building a real GradientDrawable.
package top.defaults.drawabletoolbox;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableBuilder {
    private int shape = GradientDrawable.RECTANGLE;
    private Integer solidColor;
    private int cornerRadius;

    public DrawableBuilder rectangle() {
        shape = GradientDrawable.RECTANGLE;
        return this;
    }

    /** Fill colour as an ARGB int. */
    public DrawableBuilder solidColor(int color) {
        solidColor = color;
        return this;
    }

    /** Radius of all four corners, in pixels. */
    public DrawableBuilder cornerRadius(int radius) {
        cornerRadius = radius;
        return this;
    }

    public Drawable build() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        if (solidColor != null) {
            drawable.setColor(solidColor);
        }
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
