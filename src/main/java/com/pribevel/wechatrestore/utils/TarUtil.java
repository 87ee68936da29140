/*
 * Turns a backup file into a tar, and pulls chosen files out of a tar. unpackBak2Tar scans for the
 * Android backup magic, reads the header lines after it and streams the body out, inflating it
 * when the header says so. unpackTar2Dir empties the target folder and extracts the matching
 * entries. I/O errors, a missing magic and an encrypted backup all surface as RuntimeException.
 */
package com.pribevel.wechatrestore.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class TarUtil {

    private static final byte[] ANDROID_BACKUP_MAGIC = "ANDROID BACKUP\n".getBytes(Charset.forName("US-ASCII"));

    /**
     * A MIUI .bak is MIUI's own header followed by an Android backup stream, whose body is the
     * (usually deflated) tar.
     */
    public static void unpackBak2Tar(String bak, String tar) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(bak))) {
            // A sliding window of the last bytes read, as long as the magic; each new byte shifts
            // it left by one.
            byte[] window = new byte[ANDROID_BACKUP_MAGIC.length];
            long count = 0;
            // The count check stops a window that is not yet full from being compared. If the
            // magic never appears, reading reaches the end and throws.
            while (count < window.length || !Arrays.equals(window, ANDROID_BACKUP_MAGIC)) {
                int b = in.read();
                if (b < 0) {
                    throw new RuntimeException("不是有效的备份文件");
                }
                System.arraycopy(window, 1, window, 0, window.length - 1);
                window[window.length - 1] = (byte) b;
                count++;
            }
            // The header after the magic is three lines: the format version, which is skipped,
            // then the compression flag, then the encryption name.
            readLine(in);
            boolean compressed = "1".equals(readLine(in));
            if (!"none".equals(readLine(in))) {
                throw new RuntimeException("不支持加密的备份文件");
            }
            File tarFile = new File(tar);
            tarFile.getParentFile().mkdirs();
            // The inflater reads on from where the header ended, because the same buffered stream
            // is passed along.
            try (InputStream body = compressed ? new InflaterInputStream(in) : in;
                 OutputStream out = new FileOutputStream(tarFile)) {
                copy(body, out);
            }
        } catch (IOException e) {
            throw new RuntimeException("解压备份文件失败", e);
        }
    }

    /**
     * Extracts the entries whose file name is in names, keeping their paths under dir. What an
     * earlier unpack left in dir is removed first.
     */
    public static void unpackTar2Dir(String tar, String dir, List<String> names) {
        // Only the folder's contents are removed; the folder itself stays.
        File[] old = new File(dir).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            delete(old[i]);
        }
        try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tar)))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextTarEntry()) != null) {
                // Matching is by the last path part, so an entry named x in any folder is taken
                // when names holds x.
                if (entry.isDirectory() || !names.contains(new File(entry.getName()).getName())) {
                    continue;
                }
                File outFile = new File(dir, entry.getName());
                outFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(outFile)) {
                    // The tar stream reports end of data at the end of the current entry, so this
                    // copies just that entry's bytes.
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("解压tar文件失败", e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, because a folder that still holds files cannot be deleted.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        // trim also drops a trailing carriage return. At the end of the stream, the bytes read so
        // far are returned.
        return line.toString("UTF-8").trim();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
