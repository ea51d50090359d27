/*
 * Reads and writes a UTF-8 text file as a list of lines: read gives an empty list for a missing
 * file, write replaces the whole file and append adds one line. Writing creates missing parent
 * directories first. IO errors are logged and swallowed, so a failed read returns the lines read
 * before the error.
 */
package app.adblock.rule.filter.source;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A filter file in UTF-8, one filter a line: custom.txt, or a downloaded subscription.
 */
public class RulesSource {
    private final File file;

    public RulesSource(String path) {
        this.file = new File(path);
    }

    /**
     * Returns the lines of the file; none when it does not exist yet.
     */
    public List<String> read() {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        // readLine strips the line terminators, so the lines come back without '\n' or "\r\n".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return lines;
    }

    public void append(String line) {
        write(line + "\n", true);
    }

    public void write(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        // Every line, the last included, ends in '\n', so a later append starts on its own line;
        // an empty list leaves an empty file.
        write(builder.toString(), false);
    }

    private void write(String text, boolean append) {
        File parent = file.getParentFile();
        if (parent != null) {
            // If this fails, opening the stream throws and the error is only logged.
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public long lastModified() {
        // 0 when the file does not exist.
        return file.lastModified();
    }
}
