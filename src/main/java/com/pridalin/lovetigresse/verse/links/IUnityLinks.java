package com.pridalin.lovetigresse.verse.links;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * Android and Unity connected behavior interface
 */
@Keep
public interface IUnityLinks {

    /**
     * get Activity
     */
    Context getContext();

    /**
     * when UnitySendMessage
     * no out param
     */
    void onVoidCall(LinksInfo callPart);

    /**
     * when UnitySendMessage
     * has return data
     */
    String onReturnStringCall(LinksInfo call);
}
