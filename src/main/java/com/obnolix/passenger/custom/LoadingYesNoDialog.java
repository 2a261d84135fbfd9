package com.obnolix.passenger.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obnolix.passenger.R;

/**
 * A YesNoDialog for a question answered by a request: OK calls the listener and leaves the dialog
 * open, so the caller can show the progress bar, disable the buttons and dismiss it when the reply
 * comes. Cancel still dismisses. The progress bar is added to ask_prompt below the buttons, hidden
 * at first.
 */
public class LoadingYesNoDialog extends YesNoDialog {
    ProgressBar progressBar;

    public LoadingYesNoDialog(Context context, String title) {
        super(context, title);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        parentLinear.addView(progressBar, layoutParams);
    }

    public void enableButtons(boolean enable) {
        okBtn.setEnabled(enable);
        cancelBtn.setEnabled(enable);
    }

    // View.VISIBLE, View.INVISIBLE or View.GONE.
    public void showProgressbar(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.agreeBtn) {
            if (onClickListenerOfButtons != null)
                onClickListenerOfButtons.okClicked();
        } else
            super.onClick(view);
    }
}
