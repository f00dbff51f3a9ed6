/*
 * Extracts regular files and directories from a tar archive, reading it as 512-byte blocks: a
 * header, then the entry's data padded to whole blocks. Header fields are read at fixed offsets,
 * and the name is joined with the ustar prefix. Each path is checked against the target directory
 * before anything is written, and other entry types are skipped along with their data.
 */
package com.ralsadex.chatrobot.CommUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 解压 tar 包（POSIX ustar 格式）
 */
public class TarUtils {
    private static final int BLOCK_SIZE = 512;

    /**
     * 把 tar 包解压到 destDir（不存在则创建）
     * @param deleteTar 为 true 时解压完成后删除 tar 包
     */
    public static void decompressTar(File tar, String destDir, boolean deleteTar) throws Exception {
        File dest = new File(destDir);
        dest.mkdirs();
        // The canonical path with a trailing separator means a sibling such as /data/out2 cannot
        // pass a prefix check against /data/out.
        String destPath = dest.getCanonicalPath() + File.separator;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tar)));
        try {
            byte[] header = new byte[BLOCK_SIZE];
            byte[] buf = new byte[BLOCK_SIZE];
            while (true) {
                try {
                    // Reading stops at the end of the file or at the first all-zero block; a
                    // truncated data section instead throws EOFException to the caller.
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                if (isZeroBlock(header)) {
                    break;
                }
                String name = getString(header, 0, 100);
                // POSIX ustar 的 prefix 字段（GNU 格式在此处存放其他内容）
                String prefix = getString(header, 257, 6).equals("ustar") ? getString(header, 345, 155) : "";
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }
                long size = parseOctal(header, 124, 12);
                byte type = header[156];
                File entry = new File(dest, name);
                // 防止条目路径跳出目标目录
                if (!(entry.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    throw new IOException("tar entry outside target dir: " + name);
                }
                // Rounds up to whole blocks: size 1000 gives 1024, so 24 padding bytes are skipped
                // after the data, and size 0 gives 0.
                long padded = (size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
                // Type '0' or NUL is a regular file and '5' is a directory; links and all other
                // types are not created.
                if (type == '0' || type == 0) {
                    entry.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(entry);
                    try {
                        long left = size;
                        while (left > 0) {
                            int n = (int) Math.min(buf.length, left);
                            in.readFully(buf, 0, n);
                            out.write(buf, 0, n);
                            left -= n;
                        }
                    } finally {
                        out.close();
                    }
                    skipFully(in, padded - size);
                } else {
                    if (type == '5') {
                        entry.mkdirs();
                    }
                    skipFully(in, padded);
                }
            }
        } finally {
            in.close();
        }
        // The archive is deleted only after extraction finishes; any exception leaves it in place.
        if (deleteTar) {
            tar.delete();
        }
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String getString(byte[] header, int offset, int length) {
        int end = offset;
        // Stops at the first NUL or at the field's end, since full-width fields have no
        // terminator.
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Ignores leading spaces and other non-digits, and stops at a NUL or at a space after digits:
     * "00000001750 " gives 1000.
     */
    private static long parseOctal(byte[] header, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = header[i];
            if (b >= '0' && b <= '7') {
                value = value * 8 + (b - '0');
            } else if (b == 0 || (b == ' ' && value > 0)) {
                break;
            }
        }
        return value;
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 before the end; reading one byte forces progress and throws
            // EOFException at a real end.
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
