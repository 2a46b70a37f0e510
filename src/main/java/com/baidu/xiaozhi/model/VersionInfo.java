/*
 * Describes an app version parsed from a JSON update response. Versions are ordered by version
 * code and count as equal when both code and name match.
 */
package com.baidu.xiaozhi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo implements Comparable {
    public String versionName;
    public int versionCode = 0;
    public int updateType = -1;
    public String location;
    public String commentUrl = "";
    public String lastVersion = "";
    public String publishTime = "";
    public String title = "";
    public String content = "";
    private String serverIp = "";

    /**
     * Accepts errNo 0 or 1 and reads the data object. versionName, versionCode and location are
     * required and throw JSONException if missing; the other fields fall back through the opt
     * getters. Any other errNo throws.
     */
    public static VersionInfo parse(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);
        int errno = jobj.getInt("errNo");
        if (errno == 0 || errno == 1) {
            VersionInfo vinfo = new VersionInfo();
            jobj = jobj.getJSONObject("data");
            vinfo.versionName = jobj.getString("versionName");
            vinfo.versionCode = jobj.getInt("versionCode");
            vinfo.lastVersion = jobj.optString("last_version");
            vinfo.publishTime = jobj.optString("publish_time");
            // optInt gives 0 when update_type is absent, replacing the -1 default.
            vinfo.updateType = jobj.optInt("update_type");
            vinfo.title = jobj.optString("title");
            vinfo.content = jobj.optString("content");
            // Turns each ### marker into a line break, so a###b becomes two lines.
            vinfo.content = vinfo.content.replace("###", "\n");
            vinfo.location = jobj.getString("location");
            vinfo.commentUrl = jobj.optString("comment_url");
            vinfo.serverIp = jobj.optString("ip");
            return vinfo;
        }
        throw new JSONException("Parse VersionInfo Error!");
    }

    @Override
    public int compareTo(Object another) {
        int rv = 0;
        try {
            if (another instanceof VersionInfo) {
                VersionInfo other = (VersionInfo) another;
                if (this.versionCode > other.versionCode)
                    rv = 1;
                else if (this.versionCode < other.versionCode) {
                    rv = -1;
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return rv;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VersionInfo) {
            VersionInfo info = (VersionInfo) o;
            if ((info.versionCode == this.versionCode)
                    && (info.versionName.equals(this.versionName))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "VersionName:" + versionName + " VersionCode:" + versionCode
                + " UpdateType:" + updateType;

    }
}
