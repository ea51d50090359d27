/*
 * Reads a channel string from the installed APK file, found through ApplicationInfo.sourceDir. It
 * tries ChannelReader's V2 reader first and falls back to V1. The result is kept in a static
 * field, so later calls skip the file read.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.BuildActivity;

import app.channel.reader.ChannelReader;

import java.io.File;

public class ChannelUtil {
    private static String cachedChannel;

    /**
     * Returns null when there is no ApplicationInfo or when any Throwable is raised while reading
     * it.
     */
    private static String getSourceDir(Context context) {
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo == null) {
                return null;
            }
            return appInfo.sourceDir;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getChannel(Context context) {
        // A null channel is stored as null, so both readers are tried again on every call until
        // one of them returns a value.
        if (cachedChannel == null) {
            String channel = getChannelByV2(context);
            if (channel == null) {
                channel = getChannelByV1(context);
            }
            cachedChannel = channel;
        }

        return cachedChannel;
    }

    public static String getChannelByV1(Context context) {
        String apkPath = getSourceDir(context);

        // Without a source directory, the reader receives a null File instead of a path.
        File apk = apkPath == null ? null : new File(apkPath);
        String channel = ChannelReader.readChannelV1(apk);
        String message = "getChannelByV1 , channel = " + channel;
        BuildActivity.a();

        return channel;
    }

    public static String getChannelByV2(Context context) {
        String apkPath = getSourceDir(context);
        File apk = apkPath == null ? null : new File(apkPath);
        String channel = ChannelReader.readChannelV2(apk);
        String message = "getChannelByV2 , channel = " + channel;
        BuildActivity.a();

        return channel;
    }
}
