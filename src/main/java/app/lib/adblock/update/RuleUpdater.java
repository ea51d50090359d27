package app.lib.adblock.update;

import app.adblock.rule.Rule;
import app.adblock.rule.filter.source.RulesSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads a subscription's filter list and reads its title and rule count.
 */
public final class RuleUpdater {
    private RuleUpdater() {
    }

    /**
     * Fetches the URL into a temporary file that then replaces the file at path, so a failed
     * download keeps the old list. Returns true on success.
     */
    public static boolean download(String url, String path) {
        File target = new File(path);
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            Timber.e(e);
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Counts the filters in the rule's file and takes the title from its "! Title:" line.
     */
    public static void update(Rule rule) {
        int count = 0;
        String title = null;
        for (String line : new RulesSource(rule.getPath()).read()) {
            line = line.trim();
            if (line.startsWith("!")) {
                String comment = line.substring(1).trim();
                if (title == null && comment.regionMatches(true, 0, "Title:", 0, 6)) {
                    title = comment.substring(6).trim();
                }
            } else if (!line.isEmpty() && !line.startsWith("[")) {
                count++;
            }
        }
        rule.setRuleCount(count);
        if (title != null) {
            rule.setTitle(title);
        }
    }
}
