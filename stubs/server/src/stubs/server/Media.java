// Stand-in for the app's backend (not the real service): its object store (the OSS bucket that holds
// covers, page pictures, sound clips, resource tars, card pictures, head pictures and the upgrade APK).
// Pictures are plain solid-colour PNGs and sounds short silent WAVs, generated here at start
// (java.util.zip only, no AWT).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    static final String BUCKET = "ebook-bucket";
    private static final int[] PALETTE = {0xF4A261, 0x2A9D8F, 0xE9C46A, 0x8AB17D, 0x6D9DC5, 0xE76F51, 0xB388EB, 0x90BE6D};

    /** Object key to bytes. */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Makes the object for a key if it does not exist yet, by the key's extension; returns the key. */
    String make(String key) {
        objects.computeIfAbsent(key, k -> {
            if (k.endsWith(".wav")) return silentWav(0.5);
            if (k.endsWith(".png")) return png(k);
            return ("stand-in object " + k + "\n").getBytes(StandardCharsets.UTF_8);
        });
        return key;
    }

    /** A picture: one colour picked from the key, a lighter disc on it. Covers are portrait. */
    private static byte[] png(String key) {
        boolean portrait = key.contains("cover");
        int w = portrait ? 180 : 320, h = portrait ? 240 : 200, c = PALETTE[Math.floorMod(key.hashCode(), PALETTE.length)];
        int light = c + ((0xff - (c >> 16 & 0xff)) / 2 << 16) + ((0xff - (c >> 8 & 0xff)) / 2 << 8) + (0xff - (c & 0xff)) / 2;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                double dx = (x - w / 2.0) / (w / 4.0), dy = (y - h / 2.0) / (h / 4.0);
                int p = dx * dx + dy * dy <= 1 ? light : c;
                raw.write(p >> 16);
                raw.write(p >> 8);
                raw.write(p);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** 8 kHz, 8-bit mono PCM silence. */
    static byte[] silentWav(double seconds) {
        int n = (int) (8000 * seconds);
        byte[] b = new byte[44 + n];
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        Arrays.fill(b, 44, b.length, (byte) 0x80);
        return b;
    }

    /** A POSIX ustar archive of the given keys, each stored flat under the last segment of its key. */
    byte[] tar(List<String> keys, long mtimeSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : keys) {
            byte[] data = objects.get(key);
            byte[] h = new byte[512];
            field(h, 0, key.substring(key.lastIndexOf('/') + 1));
            field(h, 100, "0000644");
            field(h, 108, "0000000");
            field(h, 116, "0000000");
            field(h, 124, String.format("%011o", data.length));
            field(h, 136, String.format("%011o", mtimeSeconds));
            Arrays.fill(h, 148, 156, (byte) ' ');
            h[156] = '0';
            field(h, 257, "ustar");
            field(h, 263, "00");
            int sum = 0;
            for (byte x : h) sum += x & 0xff;
            field(h, 148, String.format("%06o", sum));
            h[154] = 0;
            out.writeBytes(h);
            out.writeBytes(data);
            out.writeBytes(new byte[(512 - data.length % 512) % 512]);
        }
        out.writeBytes(new byte[1024]);
        return out.toByteArray();
    }

    private static void field(byte[] h, int at, String v) {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
