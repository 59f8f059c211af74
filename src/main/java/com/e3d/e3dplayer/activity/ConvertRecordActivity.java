/*
 * Shows the server's conversion records as a paged list, lets the user delete records one at a
 * time or in batches, and downloads finished conversions into E3DConstant.CONVERT_FILE_PATH.
 * getDatas fills convertDatas, and the adapter displays that same list object, so each change to
 * it is followed by a notify call. Item clicks read rows by adapter position. A long press turns
 * on edit mode, which isEdit, the adapter's own edit flag and the delete bar's visibility follow
 * together. Download progress arrives through the watcher field, registered in onResume and
 * removed in onDestroy. The watcher updates visible rows and, when a download finishes, stores the
 * file in the local database.
 */
package com.e3d.e3dplayer.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.adapter.E3DConvertRecordAdapter;
import com.e3d.e3dplayer.bean.E3DConvertListBase;
import com.e3d.e3dplayer.bean.E3DConvertListV0;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityConvertRecordBinding;
import com.e3d.e3dplayer.dialog.E3DDeleteConvertDialog;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.storage.LocalFileUtils;
import com.e3d.e3dplayer.utils.FileTool;
import com.e3d.e3dplayer.utils.MediaScannerHelper;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.Divider;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SizeUtils;
import com.qw.download.DownloadInfo;
import com.qw.download.manager.DownloadManager;
import com.qw.download.manager.DownloadWatcher;
import com.qw.download.manager.FileDownload;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the header buttons (back, help popup, batch delete, exit edit) through its onClick; list
 * rows use the adapter's child listeners set up in initData.
 */
public class ConvertRecordActivity extends BaseActivity<ActivityConvertRecordBinding> implements View.OnClickListener {

    private E3DConvertRecordAdapter convertRecordAdapter;

    /**
     * The adapter's backing list, passed in through setNewInstance, so every position used by the
     * click callbacks indexes into it.
     */
    private List<E3DConvertListV0> convertDatas = new ArrayList<>();
    /**
     * One-based page number: it is reset to 1 on pull-to-refresh and after a batch delete, and
     * getDatas replaces the list only when it is 1.
     */
    private int page = 1;
    /**
     * Edit-mode flag: long press sets it, and the exit button or a confirmed batch delete clears
     * it, each time together with adapter.setEdit and the delete bar's visibility.
     */
    private boolean isEdit = false;

    private EasyPopup popupWindowYiwen;

    @Override
    protected void onEventBus(EventModel model) {

    }

    @Override
    protected void initView() {
        binding.llBack.setOnClickListener(this);
        binding.ivYiwen.setOnClickListener(this);
        binding.ivDelete.setOnClickListener(this);
        binding.ivExitEdit.setOnClickListener(this);
    }

    @Override
    protected void initData( Bundle savedInstanceState ) {
        convertRecordAdapter = new E3DConvertRecordAdapter(isEdit);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Leaves a 10dp gap between rows with no drawn divider (width 0, color 0).
        Divider divider = Divider.builder().height(SizeUtils.dp2px(this, 10)).width(0).color(0).build();
        binding.recyclerView.addItemDecoration(divider);
        binding.recyclerView.setAdapter(convertRecordAdapter);

        binding.refreshLayout.setEnableLoadMore(true);
        binding.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The refresh indicator closes after a fixed 2000 ms, whether or not the request
                // has returned yet.
                binding.refreshLayout.finishRefresh(2000);
                page = 1;
                getDatas();
            }
        });
        binding.refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                binding.refreshLayout.finishLoadMore(2000);
                // With page above 1, getDatas appends the next page instead of replacing the list.
                page++;
                getDatas();
            }
        });

        convertRecordAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick( BaseQuickAdapter adapter, View view, int position ) {
                // The cover image opens a preview only when the row has a non-empty cover URL;
                // otherwise the click does nothing.
                if (R.id.iv_img == view.getId()) {
                    String coverUrl = convertDatas.get(position).getCoverUrl();
                    if (coverUrl != null && !coverUrl.isEmpty()) {
                        ImagePreviewActivity.start(ConvertRecordActivity.this, coverUrl);
                    }
                } else {
                    // In edit mode any other child of the row toggles that row's selection, and
                    // the row is redrawn so its check state updates.
                    if (isEdit) {
                        //编辑模式下切换选中
                        E3DConvertListV0 convertDatum = convertDatas.get(position);
                        convertDatum.setSelect(!convertDatum.isSelect());
                        convertRecordAdapter.notifyItemChanged(position);
                    } else {
                        if (R.id.ll_content == view.getId()) {
                            if (isEdit) {
                                E3DConvertListV0 convertDatum = convertDatas.get(position);
                                convertDatum.setSelect(!convertDatum.isSelect());
                                convertRecordAdapter.notifyItemChanged(position);
                            }
                        }
                        // Outside edit mode the check icon also toggles selection, so the batch
                        // delete in onClick can see rows chosen this way.
                        if (R.id.iv_check == view.getId()) {
                            E3DConvertListV0 convertDatum = convertDatas.get(position);
                            convertDatum.setSelect(!convertDatum.isSelect());
                            convertRecordAdapter.notifyItemChanged(position);
                        }
                        if (R.id.iv_delete == view.getId()) {
                            if (isEdit) {
                                return;
                            }
                            // The position is captured now, so the confirm callback deletes the
                            // row that was at this index when the dialog opened.
                            E3DDeleteConvertDialog.CommonDialogClickListener clickListener = new E3DDeleteConvertDialog.CommonDialogClickListener() {
                                @Override
                                public void onOKClick( E3DDeleteConvertDialog dialog ) {
                                    // Passing the real position makes delete remove just this row
                                    // locally instead of reloading from page 1.
                                    delete(convertDatas.get(position).getId() + "", position);
                                }

                                @Override
                                public void onCancelClick( E3DDeleteConvertDialog dialog ) {

                                }
                            };
                            new E3DDeleteConvertDialog(ConvertRecordActivity.this, clickListener).show();
                        }
                        if (R.id.iv_download == view.getId()) {
                            if (isEdit) {
                                return;
                            }
                            // A download starts only when status is 3 and expiryDateStatus is 0;
                            // otherwise a toast shows which of the two checks failed.
                            Integer status = convertDatas.get(position).getStatus();
                            Integer expiryDateStatus = convertDatas.get(position).getExpiryDateStatus();
                            if (status == 3) {
                                if (expiryDateStatus == 0) {
                                    //可以下载
                                    String downloadUrl = convertDatas.get(position).getDownloadUrl();
                                    // The saved file name is the text after the last slash, e.g.
                                    // "a/b/clip.mp4" gives "clip.mp4"; a URL with no slash gives
                                    // index 0 and keeps the whole string.
                                    String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);

                                    // Download state is looked up by URL, so tapping again while
                                    // the same URL is in progress only shows a toast and does not
                                    // queue a second copy.
                                    DownloadInfo info = FileDownload.getInfo(downloadUrl);
                                    if (info != null && info.isDownloading()) {
                                        showErrorToast(  getResources().getString(R.string.download_ing));
                                    } else {
                                        String convertPath = E3DConstant.CONVERT_FILE_PATH;
                                        File file = new File(convertPath);
                                        // The target directory is created before the download is
                                        // queued.
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }

                                        // The download is keyed by its URL, and the watcher
                                        // matches that URL against each row's downloadUrl to show
                                        // progress.
                                        new FileDownload.Builder(downloadUrl)
                                                .setRange(false)
                                                .setName(fileName)
                                                .setUrl(downloadUrl)
                                                .setDir(E3DConstant.CONVERT_FILE_PATH)
                                                .add();
                                    }
                                } else {
                                    showErrorToast( getResources().getString(R.string.convert_file_guoqi));
                                }
                            } else {
                                showErrorToast( getResources().getString(R.string.un_convert_success));
                            }
                        }
                    }

                }
            }
        });
        convertRecordAdapter.setOnItemChildLongClickListener(new OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick( BaseQuickAdapter<?, ?> adapter, View view, int i ) {
                // A long press on any child of a row turns on edit mode and shows the delete bar;
                // returning true consumes the press, so no click follows it.
                isEdit = true;
                binding.llDeleteCmd.setVisibility(View.VISIBLE);
                convertRecordAdapter.setEdit(true);
                return true;
            }
        });
        // Hands the same list object to the adapter, so later clear and addAll calls plus
        // notifyDataSetChanged change what is shown.
        convertRecordAdapter.setNewInstance(convertDatas);
        getDatas();
    }

    @Override
    public void onClick( View v ) {
        if (v.getId() == R.id.iv_delete) {
            // Collects the ids of every selected row as strings for the batch request.
            List<String> deleteDatas = new ArrayList<>();
            for (E3DConvertListV0 convertListV0 : convertDatas) {
                if (convertListV0.isSelect()) {
                    deleteDatas.add(convertListV0.getId() + "");
                }
            }
            if (deleteDatas.size() == 0) {
                ToastUtil.showLongTimeMsg(getString(R.string.please_select_file));
            } else {
                new E3DDeleteConvertDialog(this, new E3DDeleteConvertDialog.CommonDialogClickListener() {
                    @Override
                    public void onOKClick( E3DDeleteConvertDialog dialog ) {
                        // Ids are joined with commas, e.g. rows 4 and 9 give "4,9". Position -1
                        // tells delete to reload page 1 rather than remove one index. Edit mode is
                        // left at once, before the server replies.
                        delete(String.join(",", deleteDatas), -1);
                        isEdit = false;
                        binding.llDeleteCmd.setVisibility(View.GONE);
                        convertRecordAdapter.setEdit(false);
                    }

                    @Override
                    public void onCancelClick( E3DDeleteConvertDialog dialog ) {

                    }
                }).show();
            }
        } else if (v.getId() == R.id.iv_exit_edit) {
            isEdit = false;
            binding.llDeleteCmd.setVisibility(View.GONE);
            convertRecordAdapter.setEdit(false);
        } else if (v.getId() == R.id.ll_Back) {
            finish();
        } else if (v.getId() == R.id.iv_yiwen) {
            showYiwen();
        }
    }


    /**
     * Builds a new 250dp popup on each call, dims the screen behind it with black at 0.4, and
     * shows it anchored to the root view; its OK button only dismisses it.
     */
    private void showYiwen() {
        popupWindowYiwen = EasyPopup.create()
                .setContentView(this, R.layout.pop_yiwen)
                .setWidth(SizeUtils.dp2px(this, 250)) //设置宽度
                .setAnimationStyle(R.style.TopPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .apply();

        popupWindowYiwen.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        TextView tvYiwen = popupWindowYiwen.findViewById(R.id.tv_yiwen);
        popupWindowYiwen.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                popupWindowYiwen.dismiss();
            }
        });
        // The help text is set after the popup is shown, through the view found in its content.
        tvYiwen.setText(getString(R.string.convert_record_yiwen));
    }

    /**
     * Posts page and a fixed limit of 13 as JSON. On code 0, page 1 replaces the list and later
     * pages are appended. Any other code, or a failed request, shows the error message as a toast.
     */
    private void getDatas() {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        map.put("limit", 13);
        EasyHttp.post(this).api(E3DConstantUrl.CONVERT_LIST_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<E3DConvertListBase>>() {
                    @Override
                    public void onHttpSuccess( HttpData<E3DConvertListBase> result ) {
                        if (result.getCode() == 0) {
                            List<E3DConvertListV0> list = result.getData().getList();
                            if (page == 1) {
                                convertDatas.clear();
                            }
                            convertDatas.addAll(list);
                            convertRecordAdapter.notifyDataSetChanged();
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail( Throwable throwable ) {
                        showErrorToast(throwable.getMessage());
                    }
                });
    }

    /**
     * Asks the server to delete one id or a comma-joined list of ids. postion is the row to drop
     * locally, or -1 for a batch.
     */
    private void delete( String ids, int postion ) {
        Map<String, Object> map = new HashMap<>();
        map.put("ids", ids);
        // The progress bar is hidden again in both the success and the failure callback.
        showProgressBar(true);
        EasyHttp.post(this).api(E3DConstantUrl.CONVERT_DELETEBYID)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<Boolean>>() {
                    @Override
                    public void onHttpSuccess( HttpData<Boolean> result ) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // After a batch delete, several rows may be gone, so the list is
                            // rebuilt from page 1; setting page to 1 makes getDatas clear it
                            // first.
                            if (postion == -1) {
                                page = 1;
                                getDatas();
                            } else {
                                // A single delete drops only that row and keeps the pages already
                                // loaded.
                                convertDatas.remove(postion);
                                convertRecordAdapter.notifyDataSetChanged();
                            }
                        } else {
                            showErrorToast(result.getMsg());
                        }

                    }

                    @Override
                    public void onHttpFail( Throwable throwable ) {
                        showProgressBar(false);
                        showErrorToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adding the same watcher again is a no-op. It stays registered until onDestroy, so a
        // download that finishes while the app is in the background is still stored.
        DownloadManager.addObserver(watcher);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Removes the watcher added in onResume, so it stops touching this activity's views after
        // it is destroyed.
        DownloadManager.removeObserver(watcher);
        super.onDestroy();
    }

    /**
     * Receives download updates and ignores any download whose path contains
     * E3DConstant.SAMPLE_FILE_PATH. It updates every row whose downloadUrl equals the download's
     * URL.
     */
    private DownloadWatcher watcher = new DownloadWatcher() {
        @Override
        protected void onChanged( DownloadInfo info ) {
            String url = info.getUrl();
            String path = info.getPath();
            if (path.contains(E3DConstant.SAMPLE_FILE_PATH)) {
                return;
            }
            if (info.isDownloading()) {
                for (int i = 0; i < convertDatas.size(); i++) {
                    if (url.equals(convertDatas.get(i).getDownloadUrl())) {
                        TextView tvDownloadProgress = (TextView) convertRecordAdapter.getViewByPosition(i, R.id.tv_download_progress);
                        // Rows scrolled off screen have no view to update.
                        if (tvDownloadProgress == null) {
                            continue;
                        }
                        tvDownloadProgress.setVisibility(View.VISIBLE);
                        long fileSize = info.getContentLength();
                        long loadedSize = info.getCurrentLength();
                        // Percent done, rounded to two places: 1,500,000 of 4,000,000 bytes gives
                        // 37.5, which becomes 37.50 and prints as "37.5%" because doubleValue
                        // drops the trailing zero. A length of 0 or less shows "0.0%".
                        BigDecimal bigPro = BigDecimal.valueOf(fileSize > 0 ? (double) loadedSize / fileSize * 100 : 0);
                        bigPro = bigPro.setScale(2, RoundingMode.HALF_UP);
                        double sucess = bigPro.doubleValue();
                        String val = sucess + "%";
                        tvDownloadProgress.setText(val);
                    }
                }
            } else if (info.isDone()) {
                // When the download finishes, each matching row shows the "downloaded" text if it
                // is on screen. The file is recorded even when the row's view is null.
                for (int i = 0; i < convertDatas.size(); i++) {
                    if (url.equals(convertDatas.get(i).getDownloadUrl())) {
                        TextView tvDownloadProgress = (TextView) convertRecordAdapter.getViewByPosition(i, R.id.tv_download_progress);
                        if (tvDownloadProgress != null) {
                            tvDownloadProgress.setVisibility(View.VISIBLE);
                            tvDownloadProgress.setText(getResources().getString(R.string.yet_download));
                        }
                        File file = new File(info.getPath());
                        //文件类型
                        int type = LocalFileUtils.getFileType(file.getName());
                        long duration = 0;
                        if (type == 2) {
                            duration = FileTool.getLocalVideoDuration(file.getPath());
                        }
                        // The new row gets a null id, uses the file name for both name fields, and
                        // takes its size from file.length() at this moment.
                        VideoFile videoFile = new VideoFile(null, file.getName(), file.getName(), type, file.getPath(), duration, false, true, file.length(), false, true);
                        // A file downloaded again replaces its earlier row.
                        DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteExistFilePath(type, true, file.getPath());
                        DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                        // Passes the new path to MediaScannerHelper.scanMediaFile.
                        MediaScannerHelper.scanMediaFile(ConvertRecordActivity.this, info.getPath());
                    }
                }
            }
        }
    };
}
