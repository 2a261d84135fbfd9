// Stand-in for the Spotlight library's SpotlightView (not served): an intro overlay over the activity, shown once per usage id.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {
    // Usage ids already shown are kept here, so each intro shows once per install.
    private static final String PREFS_NAME = "spotlight_view_preferences";

    private String usageId;
    private View target;
    private boolean dismissOnTouch;
    private boolean dismissOnBackPress;
    private SpotlightListener listener;

    private SpotlightView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay takes every touch, so the views under it get none while it is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) {
            dismiss();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dismissOnBackPress && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes the view at once; the library's view plays its exit animation first when animations
     * are enabled.
     */
    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Typeface typeface;
        private int headingTvColor;
        private int headingTvSize;
        private String headingTvText;
        private int subHeadingTvColor;
        private int subHeadingTvSize;
        private String subHeadingTvText;
        private int maskColor;
        private View target;
        private boolean dismissOnTouch;
        private boolean dismissOnBackPress;
        private String usageId;
        private SpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        // Animation and target-click settings: the stand-in shows the overlay at once and
        // draws no line or arc, so these are taken and not used.
        public Builder introAnimationDuration(int duration) {
            return this;
        }

        public Builder enableRevealAnimation(boolean enable) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            return this;
        }

        public Builder fadeinTextDuration(int duration) {
            return this;
        }

        public Builder lineAnimDuration(int duration) {
            return this;
        }

        public Builder lineAndArcColor(int color) {
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder headingTvColor(int color) {
            headingTvColor = color;
            return this;
        }

        public Builder headingTvSize(int size) {
            headingTvSize = size;
            return this;
        }

        public Builder headingTvText(String text) {
            headingTvText = text;
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            subHeadingTvColor = color;
            return this;
        }

        public Builder subHeadingTvSize(int size) {
            subHeadingTvSize = size;
            return this;
        }

        public Builder subHeadingTvText(String text) {
            subHeadingTvText = text;
            return this;
        }

        public Builder maskColor(int color) {
            maskColor = color;
            return this;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismissOnBackPress) {
            this.dismissOnBackPress = dismissOnBackPress;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public Builder setListener(SpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Puts the overlay over the activity's content and returns it. For a usage id shown
         * before, the returned view is never attached and the listener is never called.
         */
        public SpotlightView show() {
            SpotlightView view = new SpotlightView(activity);
            view.usageId = usageId;
            view.target = target;
            view.dismissOnTouch = dismissOnTouch;
            view.dismissOnBackPress = dismissOnBackPress;
            view.listener = listener;

            SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences.getBoolean(usageId, false)) {
                return view;
            }
            preferences.edit().putBoolean(usageId, true).apply();

            // Covers the whole window with the mask colour; the library's view cuts a clear circle
            // around the target, which is kept here but not drawn.
            view.setBackgroundColor(maskColor);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(textView(headingTvText, headingTvColor, headingTvSize));
            texts.addView(textView(subHeadingTvText, subHeadingTvColor, subHeadingTvSize));
            // Texts sit centred; the library places them beside the target, joined to it by an
            // animated line.
            view.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            return view;
        }

        private TextView textView(String text, int color, int sizeSp) {
            TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
            return textView;
        }
    }
}
