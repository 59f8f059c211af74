/*
 * Shows saved web links as cells with a name and a favicon logo, resolving the logo through a URL
 * cached in SPUtils under "webplay-url-" plus the page URL. convert tags each image view with its
 * page URL and calls getBitmapFromURL. Offline, that method shows the cached logo or an error
 * image; online, it either rechecks a cached logo URL or fetches a new one through
 * ReliableFaviconFetcher. The fetch callbacks write the found URL back to the cache and touch the
 * image view only if its tag still matches, because the row may have been rebound to another link
 * in the meantime.
 */
package com.e3d.e3dplayer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.bean.E3DWebItemBean;
import com.e3d.e3dplayer.utils.NetworkUtils;
import com.e3d.e3dplayer.utils.ReliableFaviconFetcher;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class WebPlayListE3DAdapter extends BaseQuickAdapter<E3DWebItemBean, BaseViewHolder> {
    private int rowNum;

    public WebPlayListE3DAdapter(int rowNum) {
        super(R.layout.item_web_play_list);
        this.rowNum = rowNum;
        //设置子控件Id
        addChildClickViewIds(R.id.rl_delete);
        // rl_view reports both taps and long presses to the child listeners, while rl_delete
        // reports only taps.
        addChildClickViewIds(R.id.rl_view);
        addChildLongClickViewIds(R.id.rl_view);
    }

    @Override
    protected void convert(BaseViewHolder holder, E3DWebItemBean itemBean) {
        ImageView ivImg = holder.getView(R.id.iv_img);
        // 加载 favicon
        ivImg.setTag(itemBean.getUrl());
        // The tag must be set before the load starts, because the asynchronous callbacks compare
        // against it to drop results meant for a recycled view.
        getBitmapFromURL(itemBean.getUrl(), ivImg);

        holder.setText(R.id.tv_name, itemBean.getName());
    }

    public void getBitmapFromURL(String urlNet, ImageView ivImg) {
        // Offline, no fetch is attempted: a non-empty cached logo URL is loaded through Glide, and
        // an empty one shows the link error image.
        if (!NetworkUtils.isNetworkAvailable(AppE3D.getApp())) { // 设备处于离线状态时
            //只显示已经加载成功的logo,否则显示给定的默认异常图片
            Object obj = SPUtils.get(AppE3D.getApp(), "webplay-url-" + urlNet, "");//获取logo图标网址
            String logoUrl;
            if (!TextUtils.isEmpty((String) obj)) {
                logoUrl = (String) obj;
                loadRoundCircleImageLinkLogo(getContext(), logoUrl, ivImg, SizeUtils.dp2px(getContext(), 10));
            } else { // 显示默认的链接异常图Logo
                loadRoundCircleImageLinkLogo(getContext(), R.mipmap.link_error_url, ivImg, SizeUtils.dp2px(getContext(), 10));
            }
            return;
        }
        // Online, a cached logo URL is rechecked through threedCheckUrlAccessible; with no cache
        // entry, the favicon is fetched from the page itself.
        Object obj = SPUtils.get(AppE3D.getApp(), "webplay-url-" + urlNet, "");//获取logo图标网址
        String logoUrl;
        if (!TextUtils.isEmpty((String) obj)) {
            logoUrl = (String) obj;
            showHuanUrl(urlNet, logoUrl, ivImg);//检查缓存的logo网址(检测后并更新logo缓存)
        } else {
            webviewGetUrl(urlNet, ivImg);//获取页面logo网址
        }
    }

    /**
     * 获取页面logo网址
     *
     * @param self_url 当前页面网址
     */
    private void webviewGetUrl(String self_url, ImageView ivImg) {
        new ReliableFaviconFetcher(getContext(), new ReliableFaviconFetcher.FaviconCallback() {
            @Override
            public void onFaviconFound(String faviconUrl) {
                // The cache is written before the tag check, so a later bind of the same link can
                // reuse the URL even if this view has moved on.
                SPUtils.put(AppE3D.getApp(), "webplay-url-" + self_url, faviconUrl);
                // 视图可能已被复用到其他网址
                if (self_url.equals(ivImg.getTag())) {
                    loadRoundCircleImageLinkLogo(getContext(), faviconUrl, ivImg, SizeUtils.dp2px(getContext(), 10));
                }
            }

            @Override
            public void onFaviconNotFound() {
                // A not-found result only changes the view and leaves any earlier cache entry in
                // place.
                if (self_url.equals(ivImg.getTag())) {
                    ivImg.setImageResource(R.mipmap.link_error_url);
                }
            }
        }).fetchFavicon(self_url);  //获取页面logo网址，并更新缓存
    }

    /**
     * 检查缓存的logo网址，并更新logo缓存
     */
    private void showHuanUrl(String self_url, String logoUrl, ImageView ivImg) {
        // Uses the same callbacks as webviewGetUrl; only the fetcher call differs, checking the
        // cached logoUrl against the page.
        new ReliableFaviconFetcher(getContext(), new ReliableFaviconFetcher.FaviconCallback() {
            @Override
            public void onFaviconFound(String faviconUrl) {
                SPUtils.put(AppE3D.getApp(), "webplay-url-" + self_url, faviconUrl);
                // 视图可能已被复用到其他网址
                if (self_url.equals(ivImg.getTag())) {
                    loadRoundCircleImageLinkLogo(getContext(), faviconUrl, ivImg, SizeUtils.dp2px(getContext(), 10));

                }
            }

            @Override
            public void onFaviconNotFound() {
                if (self_url.equals(ivImg.getTag())) {
                    ivImg.setImageResource(R.mipmap.link_error_url);
                }
            }
        }).threedCheckUrlAccessible(self_url, logoUrl);
    }

    /**
     * 加载网络圆角图片
     */
    public static void loadRoundCircleImageLinkLogo(Context context, String url, ImageView imageView, float round) {
        // The radius is cast to int for RoundedCornersTransformation, and the URL itself serves as
        // the cache signature, so each distinct logo URL gets its own cached entry. Failed loads
        // fall back to the link error image.
        RequestOptions options = RequestOptions
                .bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation((int) round, 0, RoundedCornersTransformation.CornerType.ALL)))
                .placeholder(R.drawable.loading_pic) // 图片加载出来前，显示的图片
                .error(R.mipmap.link_error_url)  //图片加载失败后，显示的图片
                .signature(new ObjectKey(url)) //改变磁盘的缓存，强制使用最新网址的图片
                .diskCacheStrategy(DiskCacheStrategy.ALL);//全部缓存

        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * 加载本地资源圆角图片
     */
    public static void loadRoundCircleImageLinkLogo(Context context, int resId, ImageView imageView, float round) {
        // Applies the same transform, placeholder and error image as the URL overload, but sets no
        // explicit signature.
        RequestOptions options = RequestOptions
                .bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation((int) round, 0, RoundedCornersTransformation.CornerType.ALL)))
                .placeholder(R.drawable.loading_pic) // 图片加载出来前，显示的图片
                .error(R.mipmap.link_error_url)  //图片加载失败后，显示的图片
                .diskCacheStrategy(DiskCacheStrategy.ALL);//全部缓存

        Glide.with(context)
                .load(resId)
                .apply(options)
                .into(imageView);
    }

}
