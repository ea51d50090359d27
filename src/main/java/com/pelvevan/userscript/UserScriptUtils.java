/*
 * Two text helpers for userscripts: one extracts a display name from script source, the other
 * builds starter source for a page URL. The template's header has a @name line in the form
 * parseScriptName reads back, which the edit screen relies on when it seeds the name field.
 */
package com.pelvevan.userscript;

import android.webkit.URLUtil;

import com.pelvevan.file.TextCodec;

import timber.log.Timber;

import java.util.Scanner;

public class UserScriptUtils {
    //get current script name
    /*
      ==UserScript==
      @name
      ==/UserScript==
     */
    //falls back to the start of the script when no name is declared

    public static String parseScriptName(String script) {
        // Null and blank input both give an empty name.
        if (script == null) {
            return "";
        }
        String name = "";
        String content = script.trim();
        if (content.isEmpty()) {
            return name;
        }
        if (content.startsWith("/*")) {
            //block mode
            int end = content.indexOf("*/");
            if (end > 0) {
                content = content.substring(0, end + 2);
            }
            String[] matches = {"name:", "title:", "name ", "title "};
            int begin = -1;
            for (int pos = 0; begin < 0 && pos < matches.length; ++pos) {
                begin = content.indexOf(matches[pos]);
                if (begin >= 0) {
                    begin += matches[pos].length();
                }
            }
            begin = Math.max(2, begin);
            end = content.indexOf("\n", begin);
            if (end < 0) {
                end = content.length() - 2;
            }
            name = content.substring(begin, end);
        } else {
            boolean found = false;
            try {
                Scanner scanner = new Scanner(content);
                boolean started = false;
                try {
                    String endTag = "// ==/UserScript==";
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine().trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Only the leading run of // comment lines is scanned; the first code line
                        // ends the search.
                        if (!line.startsWith("//")) {
                            break;
                        }

                        if ("// ==UserScript==".equals(line)) {
                            started = true;
                        } else if (started) {
                            int pos = line.indexOf("@name");
                            // Lines with "@namespace" are passed over so only "@name" sets the
                            // name; the rest of the line, trimmed, becomes the name.
                            if (pos > 0 && !line.startsWith("@namespace", pos)) {
                                name = line.substring(pos + 5).trim();
                                found = true;
                                break;
                            }
                        }

                        if (endTag.equals(line)) {
                            break;
                        }
                    }
                } finally {
                    scanner.close();
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            if (!found) {
                // Fallback: the first 128 characters, with newlines turned into spaces.
                content = content.length() > 128 ? content.substring(0, 128) : content;
                name = content.replace("\n", " ");
            }
        }
        return name.trim();
    }

    public static String buildScriptTemplate(String url) {
        // Non-http(s) URLs, null included, give an empty string.
        if (!URLUtil.isNetworkUrl(url)) {
            return "";
        }
        String source = url;
        String name = "New Userscript";
        int dash = url.indexOf('-');
        int scripts = url.lastIndexOf("greasyfork.org/scripts/");
        // Only a script page's URL gives the name: the last segment minus ".user.js" where it
        // ends so, decoded: "123-My%20Tool.user.js" gives "123-My Tool".
        if (scripts >= 0 && dash > scripts) {
            // The source keeps the URL up to the first '-': ".../scripts/123-My%20Tool.user.js"
            // becomes ".../scripts/123".
            source = url.substring(0, dash);
            int begin = url.lastIndexOf('/') + 1;
            int end = url.endsWith(".user.js") ? url.length() - 8 : url.length();
            Timber.d(url.substring(begin, end));
            name = TextCodec.urlDecode(url.substring(begin, end));
        }
        StringBuilder builder = new StringBuilder();
        builder.append("// ==UserScript==").append("\n");
        builder.append("// @name         ").append(name).append("\n");
        builder.append("// @source       ").append(source).append("\n");
        builder.append("// ==/UserScript==").append("\n\n");


        // The body adds a script element whose src is the URL itself.
        builder.append("(function() {").append("\n");
        builder.append("    'use strict';").append("\n\n");

        builder.append("    var d=document;").append("\n");
        builder.append("    var s=d.createElement('script');").append("\n");
        builder.append("    s.setAttribute('src', '").append(url).append("');").append("\n");
        builder.append("    d.head.appendChild(s);").append("\n");
        builder.append("})();");
        return builder.toString();
    }
}
