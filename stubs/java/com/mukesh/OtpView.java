// Stand-in for the OtpView library's OtpView (not served): an EditText that reports the code once it has the layout's android:maxLength.
package com.mukesh;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class OtpView extends EditText {
    private OtpListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == otpLength()) {
                    listener.onOtpEntered(s.toString());
                }
            }
        });
    }

    /**
     * The code's length: the android:maxLength the layout gives, kept by TextView as a
     * LengthFilter; -1 when there is none.
     */
    private int otpLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return -1;
    }

    public void setListener(OtpListener listener) {
        this.listener = listener;
    }

    public String getOTP() {
        return getText().toString();
    }

    public void setOTP(String otp) {
        setText(otp);
    }
}
