// Stand-in for the OtpView library's OtpListener (not served): told when every digit is entered.
package com.mukesh;

public interface OtpListener {
    void onOtpEntered(String otp);
}
