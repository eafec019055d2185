package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The in-dialog page of the wallet channels 12, 13, 15, 90 and 91. Like the card page of channel
 * 46, it sends the code the user enters with the server's channel id, then polls the order.
 */
public class WalletChannelHandler extends CardChannelHandler
{
    public WalletChannelHandler(Activity activity, View rootView, Bundle params)
    {
        super(activity, rootView, params);
    }
}
