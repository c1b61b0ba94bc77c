package org.valbeto.mywell_beingindex;

/**
 * Listener for received OTP messages, errors and timeouts.
 */
interface OTPReceiveListener {
    void onOTPReceived(String otp);
    void onOTPTimeOut();
    void onOTPReceivedError(String error);
}
