// Stand-in for androidx CardView: a FrameLayout with a rounded white background.
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context) { this(context, null); }

    public CardView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Card attributes in layout XML, such as a corner radius, are ignored here and the radius
        // starts at zero, unlike the library CardView.
        if (getBackground() == null) setRadius(0f);
    }

    public void setRadius(float r) {
        if (getBackground() instanceof GradientDrawable g) {
            ((GradientDrawable) g.mutate()).setCornerRadius(r);
            invalidate();
            return;
        }
        GradientDrawable g = new GradientDrawable();
        g.setColor(getBackground() instanceof ColorDrawable c ? c.getColor() : Color.WHITE);
        g.setCornerRadius(r);
        setBackground(g);
    }
}
