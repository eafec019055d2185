package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The in-dialog card page of channel 46. It runs the card payment of ChannelCardPage with the PIN
 * only, and sends the server's channel id as the card name.
 */
public class CardChannelHandler extends ChannelCardPage
{
    public CardChannelHandler(Activity activity, View rootView, Bundle params)
    {
        super(activity, rootView, params);
    }

    @Override
    protected void initView()
    {
        super.initView();
        inputEdit.setVisibility(View.GONE);
    }

    @Override
    protected String cardName()
    {
        return channel.getChannelId();
    }
}
