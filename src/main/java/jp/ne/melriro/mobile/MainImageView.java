/*
 * Builds one tile as a FrameLayout stacking three children: an ImageView for the video frame, a
 * single-line name label over it, and a transparent View drawing a border via a GradientDrawable
 * stroke. The constructor creates all three, each with a string tag; every later method finds its
 * child by that tag before toggling visibility, recolouring the label or restyling the border.
 */
package jp.ne.melriro.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.melriro.core.LiveOn;

public class MainImageView extends FrameLayout {
    public static final String TAG_BITMAP = "bitmap";
    public static final String TAG_USER_NAME = "userName";
    public static final String TAG_FRAME = "frame";

    public MainImageView(Context context, String userName) {
        super(context);

        initLayout(context, userName);
    }

    private void initLayout(Context context, String userName) {
        if (LiveOn.isSupportSdk(Build.VERSION_CODES.M)) {
            this.setBackgroundColor(this.getResources().getColor(R.color.view_background, null));
        } else {
            this.setBackgroundColor(this.getResources().getColor(R.color.view_background));
        }

        ImageView bitmapFrame = new ImageView(context);
        bitmapFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        bitmapFrame.setTag(TAG_BITMAP);
        this.addView(bitmapFrame);

        TextView userNameText = new TextView(context);
        userNameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Left padding of five scaled units, e.g. 15 px at scaledDensity 3.0.
        userNameText.setPadding((int) (5 * this.getResources().getDisplayMetrics().scaledDensity), 0, 0, 0);
        userNameText.setSingleLine();
        userNameText.setTag(TAG_USER_NAME);
        userNameText.setText(userName);
        userNameText.setTextColor(Color.WHITE);
        // getDimension already returns pixels, so the px unit keeps the size from being scaled
        // twice.
        userNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.font_size_SS));
        userNameText.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        this.addView(userNameText);

        // Added last so the border draws above both the image and the label.
        View frame = new View(context);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        GradientDrawable gd = new GradientDrawable();
        // Two scaled units, the same width ImageScrollView uses for an unselected frame.
        gd.setStroke((int) (2 * this.getResources().getDisplayMetrics().scaledDensity),
                LiveOn.isSupportSdk(Build.VERSION_CODES.M) ? this.getResources().getColor(R.color.view_frame, null) : this.getResources().getColor(R.color.view_frame));
        frame.setBackground(gd);
        frame.setTag(TAG_FRAME);
        this.addView(frame);
    }

    public void drawBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ImageView view = this.findViewWithTag(TAG_BITMAP);
        view.setImageBitmap(bitmap);
    }

    public void setBitmapVisibility(boolean isVisible) {
        ImageView view = this.findViewWithTag(TAG_BITMAP);
        // INVISIBLE keeps the child's space, so the tile does not change size.
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNameColor(int textColor, int shadowColor) {
        TextView view = this.findViewWithTag(TAG_USER_NAME);
        view.setTextColor(textColor);
        view.setShadowLayer(1.0f, 1.0f, 1.0f, shadowColor);
    }

    public void setFrameVisibility(boolean isVisible) {
        View view = this.findViewWithTag(TAG_FRAME);
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFrameParam(int frameSize, int frameColor) {
        View frame = this.findViewWithTag(TAG_FRAME);
        // The cast holds because initLayout gave the frame a GradientDrawable; its stroke is
        // changed in place.
        GradientDrawable gd = (GradientDrawable) frame.getBackground();
        gd.setStroke(frameSize, frameColor);
        frame.setBackground(gd);
    }
}
