/*
 * Stand-in for Walle's WalleChannelReader (not served by any registry): a small working reader of
 * the channel that a packaging tool wrote into the installed APK's signing block.
 *
 * APK layout read here (all numbers little-endian): the ZIP's End of Central Directory record
 * (signature 0x06054b50, at most 65535 comment bytes before the file's end) gives the central
 * directory's offset at +16. The APK Signing Block ends right before the central directory with
 * its size (uint64, not counting the first size field) and the 16-byte magic "APK Sig Block 42";
 * it starts with the same size, followed by pairs of uint64 length, uint32 id and (length - 4)
 * value bytes. The channel pair has id 0x71777777 and a UTF-8 JSON object value such as
 * {"channel":"xyz"}.
 */
package com.meituan.android.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int MAX_COMMENT_SIZE = 0xffff;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private WalleChannelReader() {
    }

    /**
     * The channel of the installed APK, or defaultChannel when the APK is missing, is not an APK
     * with a signing block, or carries no channel.
     */
    public static String getChannel(Context context, String defaultChannel) {
        String channel = null;
        try {
            File apk = apkOf(context);
            if (apk != null) channel = readChannel(apk);
        } catch (Exception e) {
            channel = null;
        }
        return channel == null || channel.isEmpty() ? defaultChannel : channel;
    }

    private static File apkOf(Context context) {
        if (context == null) return null;
        ApplicationInfo info = context.getApplicationInfo();
        String path = info != null ? info.sourceDir : null;
        if (path == null || path.isEmpty()) path = context.getPackageCodePath();
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    /**
     * The "channel" of the channel pair's JSON, or null.
     */
    private static String readChannel(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            byte[] value = findPair(file, CHANNEL_BLOCK_ID);
            if (value == null) return null;
            try {
                JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
                return json.optString("channel", null);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static byte[] findPair(RandomAccessFile file, int id) throws IOException {
        long centralDirectoryOffset = centralDirectoryOffset(file);
        if (centralDirectoryOffset < MAGIC.length + 8) return null;

        // Footer of the signing block: size (uint64) and magic, right before the central directory.
        ByteBuffer footer = read(file, centralDirectoryOffset - MAGIC.length - 8, MAGIC.length + 8);
        long blockSize = footer.getLong();
        byte[] magic = new byte[MAGIC.length];
        footer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) return null;

        // The block is its leading size field plus blockSize bytes.
        long blockStart = centralDirectoryOffset - blockSize - 8;
        if (blockSize < MAGIC.length + 8 || blockStart < 0 || blockSize > Integer.MAX_VALUE - 8) return null;
        ByteBuffer block = read(file, blockStart, (int) (blockSize + 8));
        if (block.getLong() != blockSize) return null;

        // Pairs run from after the leading size to the footer.
        int pairsEnd = block.capacity() - MAGIC.length - 8;
        while (block.position() + 12 <= pairsEnd) {
            long length = block.getLong();
            if (length < 4 || length > pairsEnd - block.position()) return null;
            int pairId = block.getInt();
            int valueLength = (int) (length - 4);
            if (pairId == id) {
                byte[] value = new byte[valueLength];
                block.get(value);
                return value;
            }
            block.position(block.position() + valueLength);
        }
        return null;
    }

    /**
     * Finds the End of Central Directory record from the end of the file: the last position with
     * its signature whose comment length reaches exactly to the file's end. -1 when there is none.
     */
    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long fileLength = file.length();
        if (fileLength < EOCD_MIN_SIZE) return -1;
        int tailLength = (int) Math.min(fileLength, EOCD_MIN_SIZE + MAX_COMMENT_SIZE);
        long tailStart = fileLength - tailLength;
        ByteBuffer tail = read(file, tailStart, tailLength);
        for (int pos = tailLength - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) != EOCD_SIGNATURE) continue;
            int commentLength = tail.getShort(pos + 20) & 0xffff;
            if (pos + EOCD_MIN_SIZE + commentLength != tailLength) continue;
            long offset = tail.getInt(pos + 16) & 0xffffffffL;
            // 0xffffffff marks a ZIP64 archive, which an APK is not.
            return offset < tailStart + pos ? offset : -1;
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
