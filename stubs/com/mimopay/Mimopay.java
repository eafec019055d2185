package com.mimopay;

/** Stand-in for the Mimopay SDK's main class: the payment code only checks that it loads (channels 12, 13, 15, 90, 91). */
public class Mimopay {
}
