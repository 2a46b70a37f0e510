/*
 * Holds a channel string paired with the app version code it was recorded for.
 */
package com.baidu.xiaozhi.config;

class ChannelInfo {
    public String channel;
    public int versionCode;

    public ChannelInfo(String channel, int versionCode) {
        this.channel = channel;
        this.versionCode = versionCode;
    }
}
