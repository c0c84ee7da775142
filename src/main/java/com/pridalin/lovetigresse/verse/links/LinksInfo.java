/*
 * Holds one Android-to-Unity message (target, method, parameters, and whether parameters are
 * passed) and delivers it through UnityPlayer.UnitySendMessage. An instance is built either from a
 * Builder's public fields or by parsing a JSON string. The setters return this so they can be
 * chained, and toString turns the message back into JSON.
 */
package com.pridalin.lovetigresse.verse.links;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.json.JsonUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.unity3d.player.UnityPlayer;

import java.util.Objects;

/***
 * android and unity messages structure
 */
@Keep
public class LinksInfo implements ILinksInfo {

    /**
     * unity Model name
     */
    private String modelName;
    
    /**
     * unity Method name
     */
    private String methodName;

    /**
     * unity Has parameters
     */
    private boolean needCallMethodParams = true;

    /**
     * unity Parameters
     */
    private String methodParams;

    public static class Builder {

        public String modelName;
        public String methodName;
        public String methodParams;
        public boolean needCallMethodParams = true;

        /**
         * A null or empty string, or JSON that fails to parse, falls back to the builder's fields.
         * If parsing succeeds, the builder's values are ignored entirely.
         */
        public LinksInfo parse(String json) {
            LinksInfo info;
            if (TextUtils.isEmpty(json)) {
                info = new LinksInfo(this);
            } else {
                try {
                    info = JsonUtils.fromJsonClass(json, LinksInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    info = new LinksInfo(this);
                }
            }
            return info;

        }
    }


    public LinksInfo(Builder builder) {
        this();
        // With a null builder the fields keep their defaults: needCallMethodParams is true and the
        // strings are null.
        if (builder != null) {
            setNeedCallMethodParams(builder.needCallMethodParams)
                    .setModelName(builder.modelName)
                    .setMethodName(builder.methodName)
                    .setMethodParams(builder.methodParams);
        }
    }


    private LinksInfo() {

    }


    public void send() {
        // Throws NullPointerException when LinksUnity has no instance, so nothing reaches Unity
        // before that instance is set.
        Objects.requireNonNull(LinksUnity.Companion.getInstance());
        IKLog.d("GamesActivity_LOG", "sendMessage2unity  linksInfo=" + this);
        // When the flag is false, an empty string is sent in place of the stored parameters. For
        // example, with methodParams "{a:1}" and the flag false, Unity receives "".
        UnityPlayer.UnitySendMessage(getModelName(), getMethodName(), isNeedMethodParams() ? getMethodParams() : "");
    }


    public String getModelName() {
        return modelName;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isNeedMethodParams() {
        return needCallMethodParams;
    }

    public String getMethodParams() {
        return methodParams;
    }

    public LinksInfo setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public LinksInfo setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public LinksInfo setNeedCallMethodParams(boolean needCallMethodParams) {
        this.needCallMethodParams = needCallMethodParams;
        return this;
    }

    public LinksInfo setMethodParams(String methodParams) {
        this.methodParams = methodParams;
        return this;
    }

    @Override
    public String toString() {
        // The log line in send prints the message in this JSON form.
        return JsonUtils.toJson(this);
    }
}
