/*
 * Works out the app's distribution channel and saves it with a version code in an XML file,
 * from.cfg, in the app's private files directory. The singleton constructor runs loadChannel.
 * loadChannel prefers the saved file and refreshes its version code when the installed version is
 * newer; otherwise it seeds the file from the channel asset. getChannel then returns the cached
 * channel, falling back to the asset and finally to a fixed string when reading fails.
 */
package com.baidu.xiaozhi.config;

import android.content.Context;

import com.baidu.xiaozhi.util.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChannelManager {
    /**
     * Created lazily by getInstance; only the Context given on the first call is stored, and later
     * arguments are ignored.
     */
    private static ChannelManager instance;

    private Context context = null;
    /**
     * Null when loadChannel failed; getChannel then goes through readChannelFromAssets instead.
     */
    private ChannelInfo channelInfo = null;
    /**
     * Cache for the asset text; once set, readChannelFromAssets returns it without reopening the
     * asset.
     */
    private String channel = null;
    private boolean initialized = false;

    private ChannelManager(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        this.context = context;
        if (!initialized)
            loadChannel();
    }

    /**
     * Synchronized so concurrent first calls build a single instance and run loadChannel once
     * through the constructor.
     */
    public synchronized static ChannelManager getInstance(Context context) {
        if (instance == null)
            instance = new ChannelManager(context);
        return instance;
    }

    /**
     * Replaces from.cfg with a small XML document. For example, channel abc at version 12 becomes
     * <channel><from>abc</from><versionCode>12</versionCode></channel>. A null info, or a missing
     * files directory, writes nothing.
     */
    private void writeChannelFile(ChannelInfo info) throws IOException {
        if (info == null)
            return;
        StringBuilder buf = new StringBuilder(100);
        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append("<channel>");
        buf.append("<from>").append(info.channel).append("</from>");
        buf.append("<versionCode>").append(info.versionCode).append("</versionCode>");
        buf.append("</channel>");

        File filesDir = context.getFilesDir();
        if (filesDir.exists()) {
            File file = new File(filesDir, "from.cfg");
            if (file.exists()) {
                file.delete();
            }
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(buf.toString());
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Strips all whitespace, so a trailing newline in the asset does not become part of the
     * channel. A failed read leaves the cache null and rethrows, so the next call tries again.
     */
    private String readChannelFromAssets() throws IOException {
        if (channel == null) try {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open("channel");
                byte[] buf = new byte[inputStream.available()];
                inputStream.read(buf);
                channel = (new String(buf)).replaceAll("[\\s\n\r]", "");
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            throw e;
        }
        return channel;
    }

    /**
     * Returns null when the directory or file is missing or when the from or versionCode text was
     * not found. A non-numeric versionCode makes Integer.parseInt throw, which loadChannel
     * catches.
     */
    private ChannelInfo readChannelFile() throws IOException, XmlPullParserException {
        ChannelInfo info = null;
        File filesDir = context.getFilesDir();
        if (filesDir.exists()) {
            File file = new File(filesDir, "from.cfg");
            if (file.exists()) {
                RandomAccessFile reader = new RandomAccessFile(file, "r");
                if (reader != null) {
                    byte[] buf = new byte[(int) reader.length()];
                    // Closed once the bytes are read, so a parse error leaves no open file.
                    try {
                        reader.readFully(buf);
                    } finally {
                        reader.close();
                    }
                    StringReader s = new StringReader(new String(buf));
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xmlPullParser = factory.newPullParser();
                    xmlPullParser.setInput(s);

                    // Each flag marks that the last start tag was from or versionCode, so the next
                    // TEXT event is taken as its value and the flag is cleared.
                    boolean isFrom = false;
                    boolean isVersion = false;

                    int eventType = xmlPullParser.next();
                    String channel = null;
                    String version = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.TEXT:
                                if (isFrom) {
                                    channel = xmlPullParser.getText();
                                    isFrom = false;
                                } else if (isVersion) {
                                    version = xmlPullParser.getText();
                                    isVersion = false;
                                }
                                break;
                            case XmlPullParser.START_TAG:
                                String tagName = xmlPullParser.getName();
                                if ("from".equals(tagName)) {
                                    isFrom = true;
                                } else if ("versionCode".equals(tagName)) {
                                    isVersion = true;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                            default:
                                break;
                        }
                        eventType = xmlPullParser.next();
                    }
                    if ((channel != null) && (version != null)) {
                        info = new ChannelInfo(channel, Integer.parseInt(version));
                    }
                }
            }
        }
        return info;
    }

    /**
     * Never throws; if both the loaded channel and the asset read are unavailable, it returns a
     * fixed default channel.
     */
    public String getChannel() {
        String mChannel = null;
        if (channelInfo != null)
            mChannel = channelInfo.channel;
        else try {
            mChannel = readChannelFromAssets();
        } catch (IOException e) {
            mChannel = "1413c";
        }
        return mChannel;
    }

    /**
     * Example: the file holds version 10 and the installed version is 12, so the saved channel is
     * kept and rewritten with 12. At 10 or lower, the file is used unchanged. Without a usable
     * file, the asset channel is stored with the installed version. Any exception, including from
     * parsing or writing, leaves channelInfo null.
     */
    public void loadChannel() {
        try {
            ChannelInfo info = readChannelFile();
            if (info != null) {
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode > info.versionCode) {
                    ChannelInfo newInfo = new ChannelInfo(info.channel, versionCode);
                    writeChannelFile(newInfo);
                    channelInfo = newInfo;
                } else {
                    channelInfo = info;
                }
            } else {
                channelInfo = new ChannelInfo(readChannelFromAssets(), AppUtils.getVersionCode(context));
                writeChannelFile(channelInfo);
            }
        } catch (Exception e) {
            channelInfo = null;
        }
        initialized = true;
    }
}
