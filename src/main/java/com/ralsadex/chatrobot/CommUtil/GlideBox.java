/*
 * Loads images into ImageViews with Glide through a single shared instance. Each view-loading
 * method first returns quietly when the view is null or its context is a finishing Activity. It
 * then builds RequestOptions with placeholder and error images, a disk-cache strategy and
 * centerCrop, and starts an asynchronous Glide load into the view. The two GIF methods add a
 * listener that sets the loop count on GifDrawable results. downloadImage instead blocks its
 * thread until the fetch finishes, keeping only the cached file.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ralsadex.chatrobot.R;

public class GlideBox {
    /**
     * Reassigned on every GIF load and read only by the request built in that same call.
     */
    private RequestOptions mOptions;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private GlideBox(){
    }

    /**
     * The instance is created when this holder class is first initialized, which happens on the
     * first getInstance call; the JVM runs class initialization once, even with concurrent
     * callers.
     */
    private static class GlideBoxHolder {
        private static GlideBox instance = new GlideBox();
    }

    /**
     * 获取单例
     */
    public static GlideBox getInstance(){
        return GlideBoxHolder.instance;
    }

    /**
     * The same loading mipmap serves as placeholder and error image. RESOURCE caches only the
     * decoded, transformed result on disk.
     */
    public void loadImage(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        // Glide.with refuses destroyed activities, so loads aimed at one that is finishing are
        // skipped early.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.ic_loading_large)
                .error(R.mipmap.ic_loading_large)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();

        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /**
     * Works like loadImage, but the caller's drawable id serves as both placeholder and error
     * image.
     */
    public void loadHeadImage(String url, ImageView imageView,int droidIcon) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        RequestOptions options = new RequestOptions()
                .placeholder(droidIcon)
                .error(droidIcon)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();

        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /**
     * object may be any model Glide accepts. With null placeholder and error images, the view
     * shows nothing while loading or after a failure. ALL caches both the source data and the
     * transformed result.
     */
    public void loadGifImage(ImageView imageView, Object object, final int loopCount) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        mOptions = new RequestOptions()
                .placeholder(null)
                .error(null)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();
        Glide.with(context).load(object).apply(mOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its default handling, such as
                        // setting the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The loop count only affects animated results. For example, 1 plays once,
                        // GifDrawable.LOOP_FOREVER (-1) repeats endlessly, and LOOP_INTRINSIC (0)
                        // uses the GIF's own setting.
                        if(resource instanceof GifDrawable) {
                            ((GifDrawable) resource).setLoopCount(loopCount);
                        }
                        return false;
                    }
                }).into(imageView);
    }
    /**
     * get() blocks until the file is downloaded, and Glide rejects this call on the main thread.
     * Every failure, including that one, is caught and only printed. The returned file is
     * discarded, so the only effect is populating Glide's cache.
     */
    public void downloadImage(Context context, String uri) {
        try {
            Glide.with(context).downloadOnly().load(uri).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same flow as loadGifImage, but with a caller-supplied placeholder and error image, and with
     * AUTOMATIC, which lets Glide choose what to cache based on the data source.
     */
    public void loadNetWorkGifImage(ImageView imageView, Object object, final int loopCount, int loadingBmp) {
        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        mOptions = new RequestOptions()
                .placeholder(loadingBmp)
                .error(loadingBmp)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop();
        Glide.with(context).load(object).apply(mOptions).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if(resource instanceof GifDrawable) {
                    ((GifDrawable) resource).setLoopCount(loopCount);
                }
                return false;
            }
        }).into(imageView);
    }
}
