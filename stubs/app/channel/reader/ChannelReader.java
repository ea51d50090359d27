package app.channel.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside reader of the install channel that the build writes into the APK:
 * V1 is the zip archive's comment, V2 an entry of the APK Signing Block. Each returns null when
 * the APK has no channel or cannot be read.
 */
public final class ChannelReader {

    private static final int CHANNEL_ID = 0x881155ff;

    public static String readChannelV1(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEndOfCentralDirectory(file);
            if (eocd < 0) return null;
            byte[] comment = new byte[readShort(file, eocd + 20)];
            file.seek(eocd + 22);
            file.readFully(comment);
            String channel = new String(comment, StandardCharsets.UTF_8).trim();
            return channel.isEmpty() ? null : channel;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static String readChannelV2(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEndOfCentralDirectory(file);
            if (eocd < 0) return null;
            long centralDirectory = readInt(file, eocd + 16) & 0xffffffffL;
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            long blockSize = footer.getLong();
            if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) return null;
            ByteBuffer pairs = read(file, centralDirectory - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                int length = (int) pairs.getLong();
                int id = pairs.getInt();
                if (id == CHANNEL_ID) {
                    return new String(pairs.array(), pairs.position(), length - 4, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + length - 4);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Offset of the end-of-central-directory record, -1 when the file is no zip. */
    private static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        int size = (int) Math.min(length, 22 + 0xffff);
        ByteBuffer tail = read(file, length - size, size);
        for (int at = size - 22; at >= 0; at--) {
            if (tail.getInt(at) == 0x06054b50 && at + 22 + (tail.getShort(at + 20) & 0xffff) == size) {
                return length - size + at;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int readInt(RandomAccessFile file, long offset) throws IOException {
        return read(file, offset, 4).getInt();
    }

    private static int readShort(RandomAccessFile file, long offset) throws IOException {
        return read(file, offset, 2).getShort() & 0xffff;
    }
}
