// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifDrawable: every served version decodes only with
// native code built for Android, which cannot load here. Written from the app's calls (new GifDrawable(res, id) and
// setLoopCount). It shows the GIF's first frame through BitmapFactory and keeps the GIF's timing: the loop count
// (from the NETSCAPE2.0 extension, 1 without it; setLoopCount overrides it, 0 = endless) and the frame delays. Like
// the library it starts playing when made, and stops after duration x loop count (isRunning tells).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mDuration; // ms, one loop
    private int mLoopCount = 1;
    private boolean mRunning;
    private long mStartTime;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mRunning = false;
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] gif) throws IOException {
        super(res, firstFrame(gif));
        int duration = 0;
        // blocks after the header, the screen descriptor and the global colour table
        int i = 13 + ((gif[10] & 0x80) != 0 ? 3 << ((gif[10] & 7) + 1) : 0);
        while (i < gif.length && gif[i] != 0x3B) {
            if (gif[i] == 0x2C) { // image: descriptor, local colour table, LZW code size, then data sub-blocks
                i += 10 + ((gif[i + 9] & 0x80) != 0 ? 3 << ((gif[i + 9] & 7) + 1) : 0) + 1;
            } else { // extension: introducer, label, then sub-blocks
                if ((gif[i + 1] & 0xFF) == 0xF9) { // graphic control: frame delay in 1/100 s
                    duration += ((gif[i + 4] & 0xFF) | (gif[i + 5] & 0xFF) << 8) * 10;
                } else if ((gif[i + 1] & 0xFF) == 0xFF && new String(gif, i + 3, 11, "ISO-8859-1").equals("NETSCAPE2.0")) {
                    mLoopCount = (gif[i + 16] & 0xFF) | (gif[i + 17] & 0xFF) << 8;
                }
                i += 2;
            }
            while (i < gif.length && gif[i] != 0) { // skip the sub-blocks up to their terminator
                i += (gif[i] & 0xFF) + 1;
            }
            i++;
        }
        mDuration = duration;
        start();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap firstFrame(byte[] gif) throws IOException {
        if (gif.length < 13 || !new String(gif, 0, 4, "ISO-8859-1").equals("GIF8")) {
            throw new IOException("Wrong GIF format");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        if (bitmap == null) {
            throw new IOException("GIF cannot be decoded");
        }
        return bitmap;
    }

    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
        if (mRunning) {
            scheduleEnd();
        }
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mLoopCount > 0) {
            mHandler.postAtTime(mEnd, mStartTime + (long) mDuration * mLoopCount);
        }
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mEnd);
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
