package com.prinevia.sdk;

/**
 * The Mopay payment dialog of channel 80. It takes the same arguments as the SMS order dialog of
 * channel 79 and runs the same order, SMS and polling steps against the channel's own URL.
 */
public class MopayDialogFragment extends PaymentDialogFragment {
}
