/*
 * Wraps Glide for the app's image loading. Each public load method picks a model (a URL, an
 * Integer drawable id or any other object) and may rewrite the URL through one of the
 * ImageSizeProvider singletons. It can then add a size override, a rounded-corner transform, a
 * placeholder or a 100 ms cross-fade, and hands the request either to a custom target from the
 * private create*Target helpers or straight to the ImageView. Every request goes through
 * buildRequest, which falls back to the application context when the caller's context is rejected.
 * Other helpers clear Glide's memory cache, delete files recursively, find a URL's file in Glide's
 * disk cache to copy it to the album, and download a URL with its s parameter set to 0.
 */
package com.torleto.client.tools.ImageLoader;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.EmptySignature;
import com.torleto.client.constant.UserSession;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.callback.DrawableLoadCallback;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.key.CompositeKey;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.DownloadTask;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

import java.io.File;
import java.io.IOException;

public class ImageLoaderUtil {
    /**
     * Glide allows clearing the memory cache only on the main thread, so calls from other threads
     * do nothing instead of throwing; any exception from Glide is logged and swallowed.
     */
    public static void clearMemory2(Context context) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context).clearMemory();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    /**
     * Deletes depth-first: every child is deleted with deleteSelf true before the directory itself
     * is checked, and a directory is removed only once it is empty. With deleteSelf false the
     * contents of the path are removed but the path itself is kept, so a folder is emptied but
     * stays. An empty path does nothing, and exceptions are printed, not rethrown.
     */
    public static void deleteRecursively(String url, boolean deleteSelf)
    {
        if (!TextUtils.isEmpty(url)) {
            try {
                File file = new File(url);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (File child : files) {
                        deleteRecursively(child.getAbsolutePath(), true);
                    }
                }

                if (deleteSelf) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                    else if (file.listFiles().length == 0) {
                        file.delete();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on a new thread because getCachedFile opens and reads the disk cache. If the URL has no
     * cached file, nothing is saved and the caller is not told.
     */
    public static void saveCachedImageToAlbum(String url) {
        new Thread() {
            @Override
            public void run() {
                //复制图片到本地目录
                File f = getCachedFile(PlatformContext.getApplication(), url);
                if (f != null) {
                    MediaManager.saveImageToAlbum(f.toString());
                }
            }
        }.start();
    }

    /**
     * Returns the file Glide stored for this URL's data, or null for an empty URL, a cache miss or
     * an IO error. The key is rebuilt as a CompositeKey of the GlideUrl and an empty signature,
     * and SafeKeyGenerator hashes it into the entry name that is looked up.
     */
    public static File getCachedFile(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            CompositeKey key = new CompositeKey(new GlideUrl(url), EmptySignature.obtain());
            String safeUrl = new SafeKeyGenerator().getSafeKey(key);
            // Opens the cache in Glide's default disk-cache folder with app version 1, one value
            // per entry and a limit of 250,000,000 bytes. Because there is only one value per
            // entry, index 0 is the only file an entry has.
            DiskLruCache diskLruCache = DiskLruCache.open(new File(context.getCacheDir(), "image_manager_disk_cache"), 1, 1, 250 * 1000 * 1000L);
            try {
                DiskLruCache.Value result = diskLruCache.get(safeUrl);
                if (result != null) {
                    return result.getFile(0);
                }
            } finally {
                // Closed in finally so the cache handle is released on a hit, a miss or an
                // exception from get alike.
                diskLruCache.close();
            }
        } catch (IOException e) {
            AppLogs.logException(e);
        }
        return null;
    }

    /**
     * Glide.with throws for a context it refuses, such as a destroyed activity. The load is then
     * tied to the application context instead, so it is not cancelled along with any screen.
     */
    private static RequestManager getRequestManager(Context context) {
        try {
            return Glide.with(context);
        } catch (Exception ex) {
            return Glide.with(PlatformContext.getApplication());
        }
    }

    /**
     * Common entry point for every load. The model can be a URL string, an Integer drawable id or
     * any other object Glide accepts, and the raw builder is returned so options can be chained
     * onto it.
     */
    private static RequestBuilder buildRequest(Context context, Object model) {
        RequestManager requestManager = getRequestManager(context);
        return requestManager.load(model);
    }

    /**
     * Fit-center target, used only by loadImageIntoTarget, with the same shapeType and scaleMode
     * as the default target.
     */
    private static FitCenterImageTarget createViewTarget(View view) {
        FitCenterImageTarget imageTarget = new FitCenterImageTarget(view);
        imageTarget.shapeType = 0;//设置图像形状。0-矩形；1-圆形
        imageTarget.scaleMode = 1;//设置图像填充模式。1-裁剪； 2-平铺（底部有空隙的填充）；3-自动拉伸适应
        return imageTarget;
    }

    /**
     * Center-crop target shared by most loaders, set to shapeType 0 and scaleMode 1.
     */
    private static CenterCropImageTarget createDefaultTarget(View view) {
        CenterCropImageTarget imageTarget = new CenterCropImageTarget(view);
        imageTarget.shapeType = 0;//设置图像形状。0-矩形；1-圆形
        imageTarget.scaleMode = 1;//设置图像填充模式。1-裁剪； 2-平铺（底部有空隙的填充）；3-自动拉伸适应
        return imageTarget;
    }

    /**
     * Same as createDefaultTarget except for shapeType 1, the circular shape.
     */
    private static CenterCropImageTarget createSecondaryTarget(View view) {
        CenterCropImageTarget imageTarget = new CenterCropImageTarget(view);
        imageTarget.shapeType = 1;//设置图像形状。0-矩形；1-圆形
        imageTarget.scaleMode = 1;//设置图像填充模式。1-裁剪； 2-平铺（底部有空隙的填充）；3-自动拉伸适应
        return imageTarget;
    }

    /**
     * Header target that carries the caller's imageType; loadUserAvatar always passes 1.
     */
    private static UserHeaderImageTarget createSizedTarget(int type, View view) {
        UserHeaderImageTarget imageTarget = new UserHeaderImageTarget(view);
        imageTarget.imageType = type;
        return imageTarget;
    }

    /*
     * URL + 固定大小
     */
    public static void loadUrlWithSize(Context context, ImageView imageView, String url, int width, int height) {
        // The URL is loaded unchanged. The override applies only when both sides are positive, so
        // a size such as 200x0 lets Glide size the image from the target instead.
        RequestBuilder requestBuilder = buildRequest(context, url);


        if (width > 0 && height > 0) {
            requestBuilder = requestBuilder.apply(new RequestOptions().override(width, height));
        }

        requestBuilder.into(createDefaultTarget(imageView));
    }

    /**
     * Same flow as loadUrlWithSize, but it takes any model, such as a File or a drawable id, and
     * never rewrites a URL.
     */
    public static void loadObjectWithSize(Context context, ImageView imageView, Object model, int width, int height) {
        RequestBuilder requestBuilder = buildRequest(context, model);


        if (width > 0 && height > 0) {
            requestBuilder = requestBuilder.apply(new RequestOptions().override(width, height));
        }

        requestBuilder.into(createDefaultTarget(imageView));
    }


    /*
     * 根据类型加载用户头像
     */
    public static void loadWithType(Context context, int imageType, ImageView imageView, Object model) {
        // A radius of 0 makes loadWithTypeAndRadius skip the rounded-corner step.
        loadWithTypeAndRadius(context, imageType, imageView, model, 0);
    }

    /*
     * 根据类型加载用户头像
     */
    public static void loadWithTypeAndRadius(Context context, int imageType, ImageView imageView, Object model, int radius) {
        // The branches are tried in order. Null loads the big default header drawable, an Integer
        // is treated as a drawable id and loaded as is, and imageType -1 loads the model
        // unchanged. Only otherwise is model.toString() rewritten by the user-header provider for
        // imageType.
        RequestBuilder requestBuilder;
        if (model == null) {
            requestBuilder = buildRequest(context, R.drawable.bg_user_default_header_big);
        }
        else if (model instanceof Integer) {
            requestBuilder = buildRequest(context, model);
        }
        else if (imageType == -1) {
            requestBuilder = buildRequest(context, model);
        }
        else {
            String url = ImageSizeProvider.getUserHeaderImageSize().buildUrl(imageType, model.toString());
            requestBuilder = buildRequest(context, url);
        }

        // Corners are rounded only for a positive radius; 0 or less leaves the image
        // untransformed.
        if (radius > 0) {
            RequestOptions options = new RequestOptions();
            options = options.transform(new RoundCornerTransformation(radius));
            requestBuilder = requestBuilder.apply(options);
        }

        // The target receives the caller's imageType, including -1, whichever branch chose the
        // model.
        requestBuilder.into(createSizedTarget(imageType, imageView));
    }

    /*
     * 加载URL
     */
    public static void loadUrl(Context context, ImageView imageView, String url) {
        // Loads the URL unchanged into the circular secondary target.
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.into(createSecondaryTarget(imageView));
    }

    public static void loadUrlByType(Context context, int imageType, ImageView imageView, String url) {
        RequestBuilder requestBuilder = buildRequest(context, url);
        // Only type 0 gets the rectangular default target; every other value, negatives included,
        // gets the circular one.
        if (imageType == 0) {
            requestBuilder.into(createDefaultTarget(imageView));
        }
        else {
            requestBuilder.into(createSecondaryTarget(imageView));
        }
    }

    /*
     * 加载推送
     */
    public static void loadFinePushImage(Context context, ImageView imageView, String url) {
        // The push-size provider rewrites the link with type 0, and the image then fades in over
        // 100 ms.
        url = ImageSizeProvider.getFinePushImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载云笺
     */
    public static void loadCoteriePaperImage(Context context, ImageView imageView, String url) {
        // Same steps as loadFinePushImage, but with the coterie-paper size provider.
        url = ImageSizeProvider.getCoteriePaperImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载评论
     */
    public static void loadCommentImage(Context context, ImageView imageView, String url) {
        // Rewritten by the comment provider with type 0, but shown without a cross-fade.
        url = ImageSizeProvider.getCommentImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载相册图片
     */
    public static void loadAlbumImage(Context context, ImageView imageView, String url) {
        // Album provider with type 0 and a 100 ms fade; loadAlbumImageFade takes the same steps.
        url = ImageSizeProvider.getAlbumPhotoImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载相册图片
     */
    public static void loadAlbumImageWithCallback(Context context, ImageView imageView, String url, DrawableLoadCallback callback) {
        // Uses album type 1 instead of the 0 used by loadAlbumImage, and has no fade. setCallback
        // returns the target, so the configured target goes straight into into().
        url = ImageSizeProvider.getAlbumPhotoImageSize().buildUrl(1, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.into(createDefaultTarget(imageView).setCallback(callback));
    }

    /*
     * 加载小图像 + 圆角边
     */
    public static void loadSmallRoundedImage(Context context, ImageView imageView, String url) {
        // Fixed radius of 2, passed on to loadRoundedImage.
        loadRoundedImage(context, imageView, url, 2);
    }

    /*
     * 加载大图像 + 圆角边
     */
    public static void loadRoundedImage(Context context, ImageView imageView, String url, int radius) {
        // The URL is loaded as given, and the rounded-corner transform is applied whatever the
        // radius value, with no positive check, before the image goes to the default target.
        RequestOptions options = new RequestOptions();
        options = options.transform(new RoundCornerTransformation(radius));

        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder = (RequestBuilder) requestBuilder.apply(options);
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载大图像 + 圆角边
     */
    public static void loadRoundedImageWithPlaceholder(Context context, ImageView imageView, String url, int radius, int placeholder) {
        // Unlike loadRoundedImage, this loads into the ImageView itself, so Glide's standard view
        // target is used and the placeholder drawable shows until the load finishes.
        RequestOptions options = new RequestOptions();
        options = options.transform(new RoundCornerTransformation(radius));
        options = options.placeholder(placeholder);

        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder = (RequestBuilder) requestBuilder.apply(options);
        requestBuilder.into(imageView);
    }

    /*
     * 从URL加载图片
     */
    public static void loadImageWithTarget(Context context, ImageView imageView, String url, View loadingView) {
        // Starts from the default target and sets placeholderType 1 and the loading view on it
        // before the request is built.
        CenterCropImageTarget target = createDefaultTarget(imageView);
        target.placeholderType = 1;
        target.setLoadingView(loadingView);

        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.into(target);
    }

    /*
     * 从URL加载动态
     */
    public static void loadDynamicPaperImage(Context context, ImageView imageView, String url, int type) {
        // The caller's type is passed unchanged to the dynamic-paper provider, and the image then
        // fades in over 100 ms.
        url = ImageSizeProvider.getDynamicPaperImageSize().buildUrl(type, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 将URL中的 s 参数置为 0 后下载到本地，返回本地路径；失败返回空串
     */
    public static String signUrl(String url) {
        if (url != null) {
            String hashUrl = "";

            String[] split = url.split("&");
            for (int i = 0; i < split.length; i++) {
                if (split[i].contains("s=")) {
                    // replace swaps every occurrence of the matched segment's text across the
                    // whole URL, not just the one at that position.
                    hashUrl = url.replace(split[i], "s=0");
                    break;
                }
            }

            if (hashUrl != null) {
                // Downloads to a new temp JPG path from MediaManager. That path is returned only
                // when download() reports success; otherwise the method falls through to "", as it
                // does for null input.
                DownloadTask task = new DownloadTask();
                task.setPath(MediaManager.getTempJpgPath());
                task.setUrl(hashUrl);
                if (task.download()) {
                    return task.getPath();
                }
            }
        }

        return "";
    }

    public static void loadObject(Context context, ImageView imageView, Object model) {
        RequestBuilder requestBuilder;
        // Same choice as loadWithTypeAndRadius without the -1 case. Null shows bg_image_default,
        // an Integer is a drawable id, and anything else goes through the user-header provider
        // with type 0; all three end in the circular target.
        if (model == null) {
            requestBuilder = buildRequest(context, R.drawable.bg_image_default);
        }
        else if (model instanceof Integer) {
            requestBuilder = buildRequest(context, model);
        }
        else {
            String url = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, model.toString());
            requestBuilder = buildRequest(context, url);
        }

        requestBuilder.into(createSecondaryTarget(imageView));
    }

    /*
     * 加载图片 + 占位图
     */
    public static void loadPlaceholderImage(Context context, ImageView imageView, String url, int placeholder) {
        RequestOptions options = new RequestOptions();
        // The transform is built with radius 0 and the placeholder is added, and the result goes
        // into the ImageView directly rather than into a custom target.
        int radius = 0;
        options = options.transform(new RoundCornerTransformation(radius));
        options = options.placeholder(placeholder);

        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder = (RequestBuilder) requestBuilder.apply(options);
        requestBuilder.into(imageView);
    }

    /*
     * 加载用户头像
     */
    public static void loadUserHeader(Context context, ImageView imageView, String url) {
        url = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载相册图片
     */
    public static void loadAlbumImageFade(Context context, ImageView imageView, String url) {
        url = ImageSizeProvider.getAlbumPhotoImageSize().buildUrl(0, url);
        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade(100));
        requestBuilder.into(createDefaultTarget(imageView));
    }

    /*
     * 加载用户头像
     */
    public static void loadUserAvatar(Context context, ImageView imageView, String url, int default_fan_url, int default_member_url) {
        RequestBuilder requestBuilder;
        // An empty URL picks a drawable by the current user's memberType, found in ChatCache by
        // UserSession.userId. Types 0 and 1 use default_fan_url and any other value uses
        // default_member_url; both parameters are drawable ids. A non-empty URL is rewritten by
        // the user-header provider with type 1.
        if (StringUtils.isEmptySafe(url)) {
            UserDetail userDetail = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
            if (userDetail.memberType == 0) {
                requestBuilder = buildRequest(context, default_fan_url);
            }
            else if (userDetail.memberType == 1) {
                requestBuilder = buildRequest(context, default_fan_url);
            }
            else {
                requestBuilder = buildRequest(context, default_member_url);
            }
        }
        else {
            url = ImageSizeProvider.getUserHeaderImageSize().buildUrl(1, url);
            requestBuilder = buildRequest(context, url);
        }

        // The header target always gets type 1 here, the same type used to rewrite the URL.
        requestBuilder.into(createSizedTarget(1, imageView));
    }

    /*
     * 加载特殊图标
     */
    public static void loadSpecialWithRadius(Context context, int imageType, ImageView imageView, Object model, int radius) {
        // Same branch order and radius rule as loadWithTypeAndRadius, but URLs are rewritten by
        // the special-image provider.
        RequestBuilder requestBuilder;
        if (model == null) {
            requestBuilder = buildRequest(context, R.drawable.bg_user_default_header_big);
        }
        else if (model instanceof Integer) {
            requestBuilder = buildRequest(context, model);
        }
        else if (imageType == -1) {
            requestBuilder = buildRequest(context, model);
        }
        else {
            String url = ImageSizeProvider.getSpecialImageSize().buildUrl(imageType, model.toString());
            requestBuilder = buildRequest(context, url);
        }

        if (radius > 0) {
            RequestOptions options = new RequestOptions();
            options = options.transform(new RoundCornerTransformation(radius));

            requestBuilder = requestBuilder.apply(options);
        }

        requestBuilder.into(createSizedTarget(imageType, imageView));
    }

    /*
     * 加载用户头像 + 固定大小
     */
    public static void loadUserHeaderWithSize(Context context, ImageView imageView, String url, int width, int height) {
        // The URL is not rewritten, and the override follows the both-positive rule of
        // loadUrlWithSize.
        RequestBuilder requestBuilder = buildRequest(context, url);
        if (width > 0 && height > 0) {
            requestBuilder = requestBuilder.apply(new RequestOptions().override(width, height));
        }

        requestBuilder.into(createNoAnimationTarget(imageView));
    }

    /**
     * The default rectangular target with setLoadingVisible(false) applied.
     */
    private static CenterCropImageTarget createNoAnimationTarget(View view) {
        CenterCropImageTarget imageTarget = new CenterCropImageTarget(view);
        imageTarget.shapeType = 0;//设置图像形状。0-矩形；1-圆形
        imageTarget.scaleMode = 1;//设置图像填充模式。1-裁剪； 2-平铺（底部有空隙的填充）；3-自动拉伸适应
        imageTarget.setLoadingVisible(false);
        return imageTarget;
    }

    public static void loadDefaultRounded(Context context, ImageView imageView, String url) {
        // Same as loadPlaceholderImage, with bg_image_default as the fixed placeholder.
        RequestOptions options = new RequestOptions();
        int radius = 0;
        options = options.transform(new RoundCornerTransformation(radius));
        options = options.placeholder(R.drawable.bg_image_default);

        RequestBuilder requestBuilder = buildRequest(context, url);
        requestBuilder = (RequestBuilder) requestBuilder.apply(options);
        requestBuilder.into(imageView);
    }

    /*
     * 图片加载到对象
     */
    public static void loadImageIntoTarget(Context context, ImageView imageView, String url) {
        // The URL is loaded unchanged into the fit-center target instead of the center-crop one.
        buildRequest(context, url).into(createViewTarget(imageView));
    }
}
