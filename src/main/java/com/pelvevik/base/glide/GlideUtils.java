/*
 * Static helpers that each build a Glide RequestOptions and start a request bound to the given
 * context, usually decoding into an ImageView. Most of them share placeholderImage and errorImage,
 * which are public mutable statics, so changing them affects every later request. The transform
 * variants chain a CenterCrop with a wasabeef transformation through MultiTransformation, which
 * applies them in list order. The video-frame variant gets its frame time and cache key from
 * getOptions. loadGif and downloadImage are instance methods and need a GlideUtils object.
 */
package com.pelvevik.base.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelvevik.base.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GlideUtils {

    /**
     * Changing either field changes the placeholder or error image used by every later call that
     * reads it; requests already started keep their options.
     */
    public static int placeholderImage = R.drawable.pic_loading;//自定义loading图片
    public static int errorImage = R.drawable.pic_error;//自定义error图片

    /**
     * 加载图片url
     */
    public static void loadImage(Context context, String url, ImageView imageView) {
        // The string is passed to Glide unchanged. Glide decides whether it is a network address,
        // a file path or a content URI.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage);
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * 加载图片 drawable
     */
    public static void loadImage(Context context, final int resource, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage);
        // The resource is resolved to a Drawable through the context before Glide sees it. The
        // resId overload of loadBlurImage, by contrast, passes the id straight to Glide.
        Glide.with(context).load(context.getDrawable(resource)).apply(options).into(imageView);
    }

    /**
     * 加载图片展示模式，此处图片展示会完全填充ImageView，图片多余部分会被裁剪掉
     */
    public static void loadImageCenterCrop(Context context, String url, ImageView imageView) {
        // centerCrop scales the image to fill both dimensions of the view, and whatever overflows
        // is cut off.
        RequestOptions requestOptions = new RequestOptions().placeholder(placeholderImage)
                .error(errorImage)
                .centerCrop();
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * 加载图片大小
     */
    public static void loadImageSize(Context context, String url, ImageView imageView, int width, int height) {
        // override decodes at the given pixel size instead of the view's measured size; for
        // example, 200×100 yields a 200×100-bounded bitmap. HIGH priority moves the request ahead
        // of normal ones in Glide's queue.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage)
                .override(width, height)
                .priority(Priority.HIGH);
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * 加载图片 不使用内存缓存
     */
    public static void loadImageSizeKipMemoryCache(Context context, String url, ImageView imageView) {
        // Only the in-memory cache is bypassed. Disk caching keeps its default behaviour, so
        // repeat loads can still be served from disk.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage)
                .skipMemoryCache(true);

        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * 预加载下图片
     */
    public static void preloadImage(Context context, String url) {
        // Fetches and decodes without a target, so a later load of the same URL can reuse the
        // cached data instead of fetching it again.
        Glide.with(context)
                .load(url)
                .preload();
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircleImageUser(Context context, String url, ImageView imageView) {
        // These options are identical to those in loadCircleImage.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(placeholderImage)
                .error(errorImage)
                .priority(Priority.HIGH);

        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircleImage(Context context, String url, ImageView imageView) {

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(placeholderImage)
                .error(errorImage)
                .priority(Priority.HIGH);

        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Glide 加载圆形图并自定义加边框
     */
    public static void loadCircleWithBorderImage(Context context, String url, ImageView imageView, float borderWidth, int borderColor) {

        // Transformations run in list order. The center crop first fills the view's aspect, then
        // the circle and border are cut from that result. The border width is used as given, in
        // pixels.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new CropCircleWithBorderTransformation((int) borderWidth, borderColor)
                )).placeholder(placeholderImage).error(errorImage);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * Glide加载圆角图片
     */
    public static void loadRoundCircleImage(Context context, String url, ImageView imageView, float radius) {
        // The radius is truncated to whole pixels (for example 8.7 becomes 8) with a margin of 0,
        // and all four corners are rounded. DiskCacheStrategy.ALL stores both the source data and
        // the transformed result on disk.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCornersTransformation((int) radius, 0,
                                RoundedCornersTransformation.CornerType.ALL)
                )).placeholder(placeholderImage).error(errorImage).diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * Glide加载圆角图片 drawable 资源图片
     */
    public static void loadRoundCircleImage(Context context, final int resource,
                                            ImageView imageView, float radius) {
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCornersTransformation((int) radius, 0,
                                RoundedCornersTransformation.CornerType.ALL)
                )).placeholder(placeholderImage).error(errorImage).diskCacheStrategy(DiskCacheStrategy.ALL);
        // Same transform chain as the URL variant, but the drawable is resolved through the
        // context before loading.
        Glide.with(context).load(context.getDrawable(resource)).apply(options2).into(imageView);
    }

    /**
     * 加载指定圆角图片
     *
     * @param corner    圆角像素
     * @param type      类型
     */
    public static void loadRoundCircleImage(Context context, String url, ImageView imageView, float corner, RoundedCornersTransformation.CornerType type) {

        // The type selects which corners are rounded. No disk cache strategy is set, so Glide's
        // default applies, unlike the all-corners variant.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCornersTransformation((int) corner, 0, type)
                )).placeholder(placeholderImage).error(errorImage);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * Glide 加载圆角 高斯模糊图片
     *
     * @param context       context
     * @param url           url
     * @param imageView     imageView
     * @param radius        图片圆角
     * @param blurRadius    模糊半径
     */
    public static void loadBlurImage(Context context, String url, ImageView imageView, float radius, int blurRadius) {
        // Rounding happens before the blur, so the blur is applied to the already-rounded bitmap
        // and can soften the corner edges.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCornersTransformation((int) radius, 0,
                                RoundedCornersTransformation.CornerType.ALL),
                        new BlurTransformation(blurRadius)
                )).placeholder(placeholderImage).error(errorImage);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * Glide 加载高斯模糊图片
     *
     * @param context       context
     * @param url           url
     * @param imageView     imageView
     * @param blurRadius    模糊半径
     */
    public static void loadBlurImage(Context context, String url, ImageView imageView, int blurRadius) {
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new BlurTransformation(blurRadius)
                )).placeholder(placeholderImage).error(errorImage);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * Glide 加载高斯模糊图片
     *
     * @param context       context
     * @param resId         图片资源ID
     * @param imageView     imageView
     * @param blurRadius    模糊半径
     */
    public static void loadBlurImage(Context context, int resId, ImageView imageView, int blurRadius) {
        // Unlike the other variants, no placeholder or error image is set, so the view shows
        // neither while loading or after a failure.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new BlurTransformation(blurRadius)
                ));

        Glide.with(context)
                .load(resId)
                .apply(options2)
                .into(imageView);
    }


    /**
     * Glide 加载高斯模糊图片
     *
     * @param context       context
     * @param url           url
     * @param imageView     imageView
     * @param blurRadius    模糊半径
     * @param sampling      采样率
     */
    public static void loadBlurImage(Context context, String url, ImageView imageView,
                                     int blurRadius, int sampling) {
        // sampling downsizes the bitmap before blurring, which makes the blur cheaper and
        // stronger; for example, a sampling of 4 blurs a quarter-width image. Both source and
        // result are cached on disk.
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new BlurTransformation(blurRadius, sampling)
                )).placeholder(placeholderImage).error(errorImage).diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }


    /**
     * Glide加载黑白图片
     */
    public static void loadBlackImage(Context context, String url, ImageView imageView) {
        RequestOptions options2 = RequestOptions.bitmapTransform(
                new MultiTransformation<>(
                        new CenterCrop(),
                        new GrayscaleTransformation()
                )).placeholder(placeholderImage).error(errorImage);
        Glide.with(context)
                .load(url)
                .apply(options2)
                .into(imageView);
    }

    /**
     * 加载视频预览图
     */
    public static void loadVideo(Context context, String uri, ImageView imageView) {
        // getOptions(context, 0) requests the frame at time zero; the placeholder and error images
        // are added on top.
        RequestOptions options = getOptions(context, 0).centerCrop().placeholder(placeholderImage).error(errorImage);
        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);
    }

    // 取视频第 second 秒的帧，磁盘缓存键中加入包名
    private static RequestOptions getOptions(Context context,int second) {
        // frameOf takes microseconds, hence the factor of one million; for example, second = 3
        // gives 3,000,000. The product is computed in int arithmetic, so any second above 2147
        // overflows before it is widened.
        RequestOptions options = RequestOptions.frameOf(1000000 * second);
        // OPTION_CLOSEST asks for the frame nearest the requested time, not just the nearest sync
        // frame.
        options.set(VideoDecoder.FRAME_OPTION, MediaMetadataRetriever.OPTION_CLOSEST);
        // This transformation returns the bitmap unchanged. Its only effect is to add the package
        // name to the disk cache key, so cached frames are keyed per application.
        options.transform(new BitmapTransformation() {
            @Override
            public void updateDiskCacheKey(MessageDigest messageDigest) {
                try {
                    // The package name is hashed as UTF-8 bytes. Any exception is printed and the
                    // key is left without it.
                    messageDigest.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                return toTransform;
            }
        });
        return options;
    }




    /**
     * 加载Gif图片，listener请求状态监听
     */
    private void loadGif(Context context, String url, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage);
        Glide.with(context)
                .load(url)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false from both callbacks lets Glide continue with its default
                        // handling, showing the error image or the loaded drawable in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageView);
    }

    /**
     * Glide 加载图片不显示到ImageView上面
     */
    public void downloadImage(final Context context, String url, RequestListener<File> requestListener) {
        // downloadOnly fetches the original data into the disk cache and hands the resulting File
        // to the listener. preload starts the request without any view.
        Glide.with(context)
                .downloadOnly()
                .load(url)
                .addListener(requestListener)
                .preload();
    }
}
