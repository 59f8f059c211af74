/*
 * Loads saved web-play entries into two lists, lets the user type, scan or add addresses, and
 * opens the player activities after an authorization check. Entries come from WebPlaySpUtils into
 * webList and youxiList; the click handlers read these lists by the adapter position. Web entries
 * and typed addresses go through a chain of checks: device-id first, then permit, then the
 * diaphragm status, where status 2 waits for a SelectDiaphragmDialog before launching. VideoFile
 * playback first checks SDK readiness and a stored boolean, then runs the same chain, then a
 * resolution check before opening PlayVideo3DActivity. Configuration changes rebuild the lists, so
 * the grid span count is recomputed from the current orientation.
 */
package com.e3d.e3dplayer.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.QRCodeScanActivity;
import com.e3d.e3dplayer.activity.UnAuthDeviceActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.adapter.WebPlayListE3DAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.E3DWebItemBean;
import com.e3d.e3dplayer.databinding.FragmentOnlinevideoBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.DeleteWebPlayUrlDialog;
import com.e3d.e3dplayer.dialog.E3DShowAddWebUrlDialog;
import com.e3d.e3dplayer.dialog.ParamErrorDialog;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.QasSDkInitDialog;
import com.e3d.e3dplayer.dialog.SelectDiaphragmDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.player.PlayVideo3DActivity;
import com.e3d.e3dplayer.player.PlayWeb3DActivity;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.utils.WebPlaySpUtils;
import com.e3d.e3dplayer.widget.Divider;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.ixlavio.qas.Qas3DEngineManage;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment bound to FragmentOnlinevideoBinding that is also the click listener for its header
 * buttons, dispatched by view id in onClick.
 */
public class E3DOnlineVideoFragment extends BaseFragment<FragmentOnlinevideoBinding> implements View.OnClickListener {
    /**
     * Adapter over webList, laid out as a vertical list; entries added through the dialog are
     * inserted at index 0.
     */
    private WebPlayListE3DAdapter webPlayListAdapter;
    /**
     * Adapter over youxiList, laid out as a grid; entries added through the dialog are appended at
     * the end.
     */
    private WebPlayListE3DAdapter webPlayYouxiListAdapter;
    /**
     * Holds the most recent delete dialog so its OK and cancel callbacks can dismiss it; the grid
     * and the web list share this one field.
     */
    private DeleteWebPlayUrlDialog deleteWebPlayUrlDialog;
    /**
     * Kept so that a second request while it is still showing returns early instead of opening
     * another one.
     */
    private ParamErrorDialog paramErrorDialog;//校准错误弹出框
    /**
     * Reset to null after either button, so the showing check in startPlay creates a fresh dialog
     * next time.
     */
    private QasSDkInitDialog qasSDkInitDialog;//sdk没准备好弹出框:密钥未设置或未校准
    private List<VideoFile> danmuList = new ArrayList<>();
    private List<VideoFile> sbsList = new ArrayList<>();
    private Divider dividerDanmu;
    private Divider dividerSbs;

    /**
     * Refilled from WebPlaySpUtils on every initWebRecyclerview call and read by position in the
     * web list click handlers.
     */
    private List<E3DWebItemBean> webList = new ArrayList<>();
    /**
     * Refilled from WebPlaySpUtils on every initYouXiRecyclerview call and read by position in the
     * grid click and delete handlers.
     */
    private List<E3DWebItemBean> youxiList = new ArrayList<>();
    /**
     * One dialog field shared by both add buttons, so neither button opens a new dialog while one
     * from either button is showing.
     */
    private E3DShowAddWebUrlDialog showAddWebUrlDialog;//添加网络地址的dialog
    /**
     * Only ever set to null here, after an add is confirmed or cancelled.
     */
    private File webIconFile;

    /**
     * Wires the five header buttons to onClick, then hides the youxi, sbs and danmu sections with
     * their lists; the youxi grid is still filled in initData but stays hidden.
     */
    @Override
    protected void initView(View rootView) {
        binding.goPlay.setOnClickListener(this);
        binding.ivScan.setOnClickListener(this);
        binding.ivAddWebUrl.setOnClickListener(this);
        binding.tvAddYouxi.setOnClickListener(this);
        binding.ivWebYiwen.setOnClickListener(this);

        // Section header and list are hidden together, so neither shows on its own.
        binding.llYouxiplay.setVisibility(View.GONE);
        binding.recyclerViewYouxi.setVisibility(View.GONE);

        binding.llSbsplay.setVisibility(View.GONE);
        binding.recyclerView2.setVisibility(View.GONE);

        binding.llDanmuplay.setVisibility(View.GONE);
        binding.recyclerView.setVisibility(View.GONE);
    }


    /**
     * Builds the lists once the view exists; onConfigurationChanged repeats the same four calls in
     * the same order.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        initYouXiRecyclerview();
        initWebRecyclerview();
        initSbsRecyclerview();
        initDanmuRecyclerview();
    }

    /**
     * Spacing decoration for the grid, replaced on each rebuild.
     */
    private Divider dividerYouxi;

    /**
     * Rebuilds the grid's adapter, layout manager, decoration and data, so repeated calls replace
     * the previous setup instead of adding to it. The base span count is 6 in landscape and 4 in
     * portrait before SizeUtils adapts it to the screen.
     */
    private void initYouXiRecyclerview() {
        //1.初始化RecyclerView
        int bySpanCount = 4;
        boolean isLandscape = ScreenUtils.isLandscapeOrientation(myActivity);
        if (isLandscape) {
            bySpanCount = 6;
        } else {
            bySpanCount = 4;
        }
        // The same adapted count goes to both the adapter and the GridLayoutManager.
        int spanCount = SizeUtils.getAdaptiveSpanCount(myActivity, bySpanCount);
        webPlayYouxiListAdapter = new WebPlayListE3DAdapter(spanCount);
        GridLayoutManager layoutManager = new GridLayoutManager(myActivity, spanCount);
        binding.recyclerViewYouxi.setLayoutManager(layoutManager);
        binding.recyclerViewYouxi.setAdapter(webPlayYouxiListAdapter);

        // Removes the last decoration before adding the new one, so repeated rebuilds do not stack
        // spacing; with a count of 0 nothing is removed.
        int decorationCount = binding.recyclerViewYouxi.getItemDecorationCount();
        if (decorationCount > 0) {
            binding.recyclerViewYouxi.removeItemDecorationAt(decorationCount - 1);
        }
        dividerYouxi = Divider.builder()
                .height(SizeUtils.dp2px(myActivity, 10))
                .width(SizeUtils.dp2px(myActivity, 10))
                .color(0)
                .build();
        binding.recyclerViewYouxi.addItemDecoration(dividerYouxi);

        // Cleared before refilling so a rebuild does not duplicate entries; a null from storage
        // leaves the grid empty.
        youxiList.clear();
        List<E3DWebItemBean> youxiPlay = WebPlaySpUtils.getYouxiPlayy();
        if (youxiPlay != null) {
            youxiList.addAll(youxiPlay);
        }
        webPlayYouxiListAdapter.setNewInstance(youxiList);

        webPlayYouxiListAdapter.notifyDataSetChanged();

        //列表的itemClick事件
        webPlayYouxiListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The position indexes youxiList directly, so it assumes the adapter shows that
                // list in the same order.
                E3DWebItemBean e3DWebItemBean = youxiList.get(position);
                playAuthHandler(e3DWebItemBean);
            }
        });
        webPlayYouxiListAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Position is captured when the row is long-pressed. On OK the stored entry is
                // looked up and deleted before removeAt, while the position still points at the
                // pressed row, and only then is the dialog dismissed.
                deleteWebPlayUrlDialog = new DeleteWebPlayUrlDialog(myActivity, new DeleteWebPlayUrlDialog.CommonDialogClickListener() {
                    @Override
                    public void onOKClick(DeleteWebPlayUrlDialog dialog) {
                        WebPlaySpUtils.delYouxiPlay(youxiList.get(position));
                        ToastUtil.showShortTimeMsg(getString(R.string.delete_success));
                        webPlayYouxiListAdapter.removeAt(position);
                        webPlayYouxiListAdapter.notifyDataSetChanged();
                        deleteWebPlayUrlDialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(DeleteWebPlayUrlDialog dialog) {
                        deleteWebPlayUrlDialog.dismiss();
                    }
                });
                deleteWebPlayUrlDialog.show();
                // Returning true consumes the long press so it is not handled as a normal click as
                // well.
                return true;
            }
        });
    }

    /**
     * Thin separator line drawn between rows of the web list.
     */
    private Divider dividerWebPlay;

    /**
     * Rebuilds the web list the same way as the grid, but with a vertical LinearLayoutManager, so
     * the computed span count reaches only the adapter; the GridLayoutManager built here is never
     * attached.
     */
    private void initWebRecyclerview() {
        //1.初始化RecyclerView
        int bySpanCount = 4;
        boolean isLandscape = ScreenUtils.isLandscapeOrientation(myActivity);
        if (isLandscape) {
            bySpanCount = 6;
        } else {
            bySpanCount = 4;
        }
        int spanCount = SizeUtils.getAdaptiveSpanCount(myActivity, bySpanCount);
        webPlayListAdapter = new WebPlayListE3DAdapter(spanCount);
        // A cache size of 0 sends rows that scroll off screen straight to the recycled pool, so
        // they are rebound when they return.
        binding.recyclerView0.setItemViewCacheSize(0);
        GridLayoutManager layoutManager = new GridLayoutManager(myActivity, spanCount);
        binding.recyclerView0.setLayoutManager(new LinearLayoutManager(myActivity));
        binding.recyclerView0.setAdapter(webPlayListAdapter);

        int decorationCount = binding.recyclerView0.getItemDecorationCount();
        if (decorationCount > 0) {
            binding.recyclerView0.removeItemDecorationAt(decorationCount - 1);
        }
        // A 1dp high, 0dp wide line in line_color.
        dividerWebPlay = Divider.builder()
                .height(SizeUtils.dp2px(myActivity, 1))
                .width(SizeUtils.dp2px(myActivity, 0))
                .color(myActivity.getColor(R.color.line_color))
                .build();
        binding.recyclerView0.addItemDecoration(dividerWebPlay);

        // Cleared before refilling so a rebuild does not duplicate rows; a null from storage
        // leaves the list empty.
        webList.clear();
        List<E3DWebItemBean> webPlay = WebPlaySpUtils.getWebPlay();
        if (webPlay != null) {
            webList.addAll(webPlay);
        }
        webPlayListAdapter.setNewInstance(webList);

        webPlayListAdapter.notifyDataSetChanged();

        //列表的itemClick事件
        webPlayListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                E3DWebItemBean e3DWebItemBean = webList.get(position);
                playAuthHandler(e3DWebItemBean);
            }
        });

        // rl_view plays the row and rl_delete asks to delete it; these are two separate ifs, so a
        // child with neither id does nothing.
        webPlayListAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                int id = view.getId();
                if (id == R.id.rl_view) {
                    E3DWebItemBean e3DWebItemBean = webList.get(position);
                    playAuthHandler(e3DWebItemBean);
                }
                if (id == R.id.rl_delete) {
                    deleteWebUrl(position);
                }
            }
        });
        // A long press on any child opens the delete dialog, whichever child it was.
        webPlayListAdapter.setOnItemChildLongClickListener(new OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                deleteWebUrl(position);
                return true;
            }
        });
    }

    /**
     * Asks for confirmation, then removes the entry at position from storage and from the adapter.
     * The stored entry is read from webList before removeAt, so the lookup still hits the pressed
     * row.
     */
    private void deleteWebUrl(int position) {
        deleteWebPlayUrlDialog = new DeleteWebPlayUrlDialog(myActivity, new DeleteWebPlayUrlDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(DeleteWebPlayUrlDialog dialog) {
                WebPlaySpUtils.delWebPlay(webList.get(position));
                ToastUtil.showShortTimeMsg(getString(R.string.delete_success));
                webPlayListAdapter.removeAt(position);
                webPlayListAdapter.notifyDataSetChanged();
                deleteWebPlayUrlDialog.dismiss();
            }

            @Override
            public void onCancelClick(DeleteWebPlayUrlDialog dialog) {
                deleteWebPlayUrlDialog.dismiss();
            }
        });
        deleteWebPlayUrlDialog.show();
    }

    /**
     * Empty, so calling it has no effect; the sbs section also stays hidden by initView.
     */
    private void initSbsRecyclerview() {
    }

    /**
     * Empty, so calling it has no effect; the danmu section also stays hidden by initView.
     */
    private void initDanmuRecyclerview() {
    }


    /**
     * Authorization check for web entries. Device-id auth comes first and opens
     * UnAuthDeviceActivity. A permit plays at once. Otherwise status 0 opens
     * UnAuthDiaphragmActivity, status 2 waits for the SelectDiaphragmDialog OK, and any other
     * status plays directly. Example: not permitted with status 1 ends in startPlay.
     */
    private void playAuthHandler(E3DWebItemBean item) {
        if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
            startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
            return;
        }
        if (AuthDeviceUtils.isPermit()) {
            startPlay(item);
            return;
        } else {
            int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
            if (authDiaphragmStatus == 0) {
                startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                return;
            } else if (authDiaphragmStatus == 2) {
                // The lambda gets the fragment back from the weak reference instead of capturing
                // this, so the dialog does not keep the fragment reachable; it does capture the
                // item.
                SelectDiaphragmDialog dialog = new SelectDiaphragmDialog(myActivity, new WeakClickListener(this, fragment -> ((E3DOnlineVideoFragment) fragment).startPlay(item)));
                dialog.show();
                return;
            } else {
                startPlay(item);
                return;
            }
        }
    }

    /**
     * 使用弱引用，避免内存泄漏
     */
    private static class WeakClickListener implements SelectDiaphragmDialog.ClickListener {

        /**
         * Weak so a dialog that outlives the fragment does not keep it reachable; get() returns
         * null once it has been collected.
         */
        private final WeakReference<E3DOnlineVideoFragment> ref;
        /**
         * Receives the fragment as its argument, so the action can work on it without holding it.
         */
        private final Action action;

        interface Action {
            void run(E3DOnlineVideoFragment f);
        }

        WeakClickListener(E3DOnlineVideoFragment f, Action action) {
            this.ref = new WeakReference<>(f);
            this.action = action;
        }

        /**
         * Runs the action only while the fragment still exists and is attached. Otherwise the OK
         * click does nothing, which avoids calling startActivity on a detached fragment; that call
         * would throw.
         */
        @Override
        public void onOKClick() {
            E3DOnlineVideoFragment f = ref.get();
            if (f == null || !f.isAdded()) return;
            action.run(f);
        }
    }

    /**
     * Opens PlayWeb3DActivity with the entry's url and name as extras; every caller runs
     * playAuthHandler's checks first.
     */
    private void startPlay(E3DWebItemBean item) {
        Intent intent = new Intent(myActivity, PlayWeb3DActivity.class);
        intent.putExtra("url", item.url);
        intent.putExtra("name", item.name);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds every list so the span count follows the new orientation; this also replaces the
     * adapters and their click listeners.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initYouXiRecyclerview();
        initWebRecyclerview();
        initSbsRecyclerview();
        initDanmuRecyclerview();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.go_play) {
            // The typed address decides the path. Empty shows a toast and stops; otherwise the
            // address host decides between the HLS path and the web player.
            String address = binding.etAddress.getText().toString();

            if (TextUtils.isEmpty(address)) {
                ToastUtil.showLongTimeMsg(getResources().getString(R.string.address_not_empty));
                return;
            }
            // Addresses containing this host are treated as an HLS root: a trailing slash is added
            // if missing, then hls/index.m3u8 is appended. Example: …/abc becomes
            // …/abc/hls/index.m3u8, and the slashed address becomes the name.
            if (address.contains("videohost.example")) {
                if (address.endsWith("/")) {

                } else {
                    address = address + "/";
                }
                String url = address + "hls/index.m3u8";
                E3DWebItemBean e3DWebItemBean = new E3DWebItemBean(address, url, "", true);
                play_m3u8(e3DWebItemBean);
            } else {
                // Any other address is used as both the name and the url and goes through the
                // web-player checks.
                E3DWebItemBean e3DWebItemBean = new E3DWebItemBean(address, address, "", true);
                playAuthHandler(e3DWebItemBean);
            }
        } else if (id == R.id.iv_add_web_url) {
            //添加网络视频地址
            if (showAddWebUrlDialog != null && showAddWebUrlDialog.isShow()) {
                return;
            }
            // On OK, an empty name or url shows a toast and leaves the dialog open. Otherwise the
            // entry is stored, inserted first in the web list, and the dialog dismissed. Both
            // buttons clear webIconFile.
            showAddWebUrlDialog = new E3DShowAddWebUrlDialog(myActivity, new E3DShowAddWebUrlDialog.CommonDialogClickListener() {
                @Override
                public void onOKClick(E3DShowAddWebUrlDialog dialog, String name, String url) {
                    if (TextUtils.isEmpty(name)) {
                        showToast(getString(R.string.name_unempty));
                        return;
                    }
                    if (TextUtils.isEmpty(url)) {
                        showToast(getString(R.string.address_unempty));
                        return;
                    }

                    E3DWebItemBean item = new E3DWebItemBean(name, url, "icon", true);
                    WebPlaySpUtils.addWebPlay(item);
                    showToast(getString(R.string.save_success));
                    webIconFile = null;
                    webPlayListAdapter.addData(0, item);
                    webPlayListAdapter.notifyDataSetChanged();
                    showAddWebUrlDialog.dismiss();
                }

                @Override
                public void onCancelClick(E3DShowAddWebUrlDialog dialog) {
                    webIconFile = null;
                }
            });
            showAddWebUrlDialog.setTitleName(getResources().getString(R.string.add_web_play_url_shouc));
            showAddWebUrlDialog.show();
        } else if (id == R.id.iv_scan) {
            // With camera permission already granted, the scanner opens directly; otherwise an
            // explanation dialog comes before the system request.
            if (XXPermissions.isGranted(myActivity, Manifest.permission.CAMERA)) {
                Intent intent = new Intent(myActivity, QRCodeScanActivity.class);
                // Request code 109 must match the check in onActivityResult that copies the scan
                // result into the address field.
                startActivityForResult(intent, 109);
            } else {
                // 动态申请权限
                String permHint = getResources().getString(R.string.scan_camera_permission_hint);
                new PermissionApplyHintDialog(myActivity, permHint, new PermissionApplyHintDialog.ClickListener() {
                    @Override
                    public void onOKClick(PermissionApplyHintDialog dialog) {
                        XXPermissions.with(myActivity)
                                .permission(Manifest.permission.CAMERA)
                                .request(new OnPermissionCallback() {

                                    @Override
                                    public void onGranted(List<String> permissions, boolean all) {
                                        // Opens the scanner only when every requested permission
                                        // was granted.
                                        if (all) {
                                            Intent intent = new Intent(myActivity, QRCodeScanActivity.class);
                                            startActivityForResult(intent, 109);
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions, boolean never) {
                                        // On any denial, whatever the never flag says, offers to
                                        // open the app's permission settings through
                                        // XXPermissions.
                                        String permHint = getResources().getString(R.string.please_auth_camera_permission);
                                        new PermissionCloseHintDialog(myActivity, permHint, new PermissionCloseHintDialog.ClickListener() {
                                            @Override
                                            public void onOKClick(PermissionCloseHintDialog dialog) {
                                                XXPermissions.startPermissionActivity(myActivity);
                                            }
                                        }).show();
                                    }
                                });
                    }
                }).show();
            }
        } else if (id == R.id.iv_web_yiwen) {
            showYiwen();
        } else if (id == R.id.tv_add_youxi) {
            //添加网络视频地址
            if (showAddWebUrlDialog != null && showAddWebUrlDialog.isShow()) {
                return;
            }
            // Same flow as the web add dialog, but it stores through addYouxiPlay and appends to
            // the end of the grid.
            showAddWebUrlDialog = new E3DShowAddWebUrlDialog(myActivity, new E3DShowAddWebUrlDialog.CommonDialogClickListener() {
                @Override
                public void onOKClick(E3DShowAddWebUrlDialog dialog, String name, String url) {
                    if (TextUtils.isEmpty(name)) {
                        showToast(getString(R.string.name_unempty));
                        return;
                    }
                    if (TextUtils.isEmpty(url)) {
                        showToast(getString(R.string.address_unempty));
                        return;
                    }

                    E3DWebItemBean item = new E3DWebItemBean(name, url, "icon", true);
                    WebPlaySpUtils.addYouxiPlay(item);
                    showToast(getString(R.string.save_success));
                    webIconFile = null;
                    webPlayYouxiListAdapter.addData(item);
                    webPlayYouxiListAdapter.notifyDataSetChanged();
                    showAddWebUrlDialog.dismiss();
                }

                @Override
                public void onCancelClick(E3DShowAddWebUrlDialog dialog) {
                    webIconFile = null;
                }
            });
            showAddWebUrlDialog.setTitleName(getResources().getString(R.string.add_youxi_play_url));
            showAddWebUrlDialog.show();
        }
    }

    private EasyPopup popupWindowYiwen;

    /**
     * Builds a new popup on every call and overwrites the field, so the OK button dismisses
     * whichever popup was shown last. The popup is 250dp wide with a 0.4 black dim behind it.
     */
    private void showYiwen() {
        popupWindowYiwen = EasyPopup.create().setContentView(myActivity, R.layout.pop_yiwen).setWidth(SizeUtils.dp2px(myActivity, 250)).setAnimationStyle(R.style.BottomPopAnim).setFocusAndOutsideEnable(true).setBackgroundDimEnable(true).setDimValue(0.4f).setDimColor(Color.BLACK).apply();

        popupWindowYiwen.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        TextView tvYiwen = popupWindowYiwen.findViewById(R.id.tv_yiwen);
        TextView tvOK = popupWindowYiwen.findViewById(R.id.tv_ok);
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowYiwen.dismiss();
            }
        });
        tvYiwen.setText(getString(R.string.play_web_url_yiwen_hint));
    }


    /**
     * Camera permission check before the VideoFile startPlay. It uses the same explanation,
     * request and settings-hint dialogs as the scanner flow, with its own hint text.
     */
    private void playLineContent(VideoFile videoFile) {
        if (XXPermissions.isGranted(myActivity, Manifest.permission.CAMERA)) {
            startPlay(videoFile);
        } else {
            String permHint = myActivity.getResources().getString(R.string.paly_camera_permission_hint);
            new PermissionApplyHintDialog(myActivity, permHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity)
                            .permission(Manifest.permission.CAMERA)
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    if (all) {
                                        startPlay(videoFile);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    String permHint = getResources().getString(R.string.please_auth_camera_permission);
                                    new PermissionCloseHintDialog(myActivity, permHint, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                        }
                                    }).show();
                                }
                            });
                }
            }).show();
        }
    }

    /**
     * If the 3D SDK flag is off, starts SDK init, shows a wait toast and returns without playing.
     * A status other than OK shows QasSDkInitDialog: its OK plays anyway, and its cancel reruns
     * license init. With status OK, the stored boolean decides between playing and
     * ParamErrorDialog.
     */
    private void startPlay(VideoFile videoFile) {
        if (!AppE3D.qascSDKInit) {
            AppE3D.init3DSDk();
            ToastUtil.showLongTimeMsg(getResources().getString(R.string.play_3d_init_ing));
            return;
        }
        String qasSDKStatus = Qas3DEngineManage.getQasSDKStatus();
        if (!"OK".equals(qasSDKStatus)) {
            // Returns while the dialog is showing, so repeated taps do not stack dialogs.
            if (qasSDkInitDialog != null && qasSDkInitDialog.isShow()) {
                return;
            }
            qasSDkInitDialog = new QasSDkInitDialog(getActivity(), new QasSDkInitDialog.ClickListener() {
                @Override
                public void onOKClick(QasSDkInitDialog dialog) {
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;
                    playOnlineFile(videoFile);
                }

                @Override
                public void onCancelClick(QasSDkInitDialog dialog) {
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;
                    showProgressBar(true);
                    // The progress bar stays up until the license callback reports a status; only
                    // OK counts as success, and no playback follows either result.
                    Qas3DEngineManage.init(getContext(), new LicenseManager.OnReceivedLicenseDataChangedListener() {

                        @Override
                        public void onReceivedLicenceData(String licensingStatus) {
                            showProgressBar(false);
                            LogUtil.e("demo==3d===333licensingStatus=" + licensingStatus);
                            if ("OK".equals(licensingStatus)) {
                                showToast(R.string.sdk_3D_init_success);
                            } else {
                                showToast(R.string.sdk_3D_init_fail);
                            }
                        }
                    });
                }
            });
            qasSDkInitDialog.show();
        } else {
            //已经初始化
            //判断是否已经校准
            boolean bool = (Boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);
            if (bool) {
                playOnlineFile(videoFile);
            } else {
                //弹出错误弹出框
                if (paramErrorDialog != null && paramErrorDialog.isShow()) {
                    return;
                }
                paramErrorDialog = new ParamErrorDialog(myActivity, new ParamErrorDialog.ClickListener() {
                    @Override
                    public void onOKClick(ParamErrorDialog dialog) {
                        //确定
                        paramErrorDialog.dismiss();
                        playOnlineFile(videoFile);
                    }

                    @Override
                    public void onCancelClick(ParamErrorDialog dialog) {
                        paramErrorDialog.dismiss();
                    }
                });
                paramErrorDialog.show();
            }
        }
    }

    /**
     * Copies the scanner's content extra into the address field. A null data intent leaves the
     * field unchanged; resultCode is not consulted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 109) {
            //处理扫描结果（在界面上显示）
            if (null != data) {
                String result = data.getStringExtra("content");
                binding.etAddress.setText(result);
            }
        }
    }

    /**
     * Writes nothing to outState; the lists are reloaded from storage by initData.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    /**
     * No event bus events are handled.
     */
    @Override
    protected void onEventBus(EventModel event) {

    }

    /**
     * Same checks as playAuthHandler, but the passing cases lead to checkS24S24Resolution instead
     * of the web player.
     */
    private void playOnlineFile(VideoFile videoFile) {
        if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
            startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
            return;
        }
        if (AuthDeviceUtils.isPermit()) {
            checkS24S24Resolution(videoFile);
            return;
        } else {
            int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
            if (authDiaphragmStatus == 0) {
                startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                return;
            } else if (authDiaphragmStatus == 2) {
                SelectDiaphragmDialog dialog = new SelectDiaphragmDialog(myActivity, new WeakClickListener(this, fragment -> ((E3DOnlineVideoFragment) fragment).checkS24S24Resolution(videoFile)));
                dialog.show();
                return;
            } else {
                checkS24S24Resolution(videoFile);
                return;
            }
        }
    }

    /**
     * 判断是否要跳转到分辨率设置界面
     */
    private void checkS24S24Resolution(VideoFile videoFile) {
        // When the check is true, playback stops here. The dialog's OK offers display settings and
        // cancel does nothing, so neither button plays the video.
        boolean isS24S24 = E3DDeviceUtils.checkS24S24Resolution();
        if (isS24S24) {
            ShowCheckS24s24ResoluDialog dialog = new ShowCheckS24s24ResoluDialog(myActivity, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog dialog) {
                    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    // resolveActivity skips the launch when no activity handles display settings,
                    // where startActivity would throw ActivityNotFoundException.
                    if (intent.resolveActivity(myActivity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog dialog) {

                }
            });
            dialog.show();
            return;
        }
        startPlayLine(videoFile);
    }

    /**
     * 播放线下片源
     */
    private void startPlayLine(VideoFile videoFile) {
        //判断是2D片源或者3D
        if (videoFile.isSbs()) {
            //3D片源
            List<VideoFile> list = new ArrayList<>();
            // The file is wrapped in a one-element list opened at position 0 with autoplay off;
            // the non-sbs branch differs only by also setting is2To3 to true.
            list.add(videoFile);
            Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
            intent.putExtra("list", (Serializable) list);
            intent.putExtra("position", 0);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        } else {
            List<VideoFile> list = new ArrayList<>();
            list.add(videoFile);
            Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
            intent.putExtra("is2To3", true);
            intent.putExtra("list", (Serializable) list);
            intent.putExtra("position", 0);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        }
    }

    /**
     * Same checks as playAuthHandler, but the passing cases lead to startPlay_m3u8.
     */
    private void play_m3u8(E3DWebItemBean item) {
        if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
            startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
            return;
        }
        if (AuthDeviceUtils.isPermit()) {
            startPlay_m3u8(item);
            return;
        } else {
            int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
            if (authDiaphragmStatus == 0) {
                startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                return;
            } else if (authDiaphragmStatus == 2) {
                SelectDiaphragmDialog dialog = new SelectDiaphragmDialog(myActivity, new WeakClickListener(this, fragment -> ((E3DOnlineVideoFragment) fragment).startPlay_m3u8(item)));
                dialog.show();
                return;
            } else {
                startPlay_m3u8(item);
                return;
            }
        }
    }

    /**
     * Unlike the web startPlay, this opens PlayVideo3DActivity and adds m3u8=true alongside the
     * url and name.
     */
    private void startPlay_m3u8(E3DWebItemBean item) {
        Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
        intent.putExtra("url", item.url);
        intent.putExtra("name", item.name);
        intent.putExtra("m3u8", true);
        startActivity(intent);
    }
}
