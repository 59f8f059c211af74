/*
 * Base for pages whose view holds a media surface. The final override turns rebuilding off, so
 * subclasses only get onWindowSizeChanged, and the baseline follows each new size class.
 */
package com.bellemex.im.ui;

/**
 * 视图树里有 SurfaceView/TextureView 的页面专用基类。档位变化时不重建视图,
 * 分档适配走 {@link ImResponsiveFragment#onWindowSizeChanged},手动重摆布局。
 */
public abstract class ImResponsiveMediaFragment extends ImResponsiveFragment {

    @Override
    protected final boolean rebuildOnSizeClassChange() {
        return false;
    }
}
