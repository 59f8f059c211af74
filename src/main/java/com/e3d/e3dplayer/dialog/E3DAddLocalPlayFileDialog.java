/*
 * Dialog that lets the user browse local storage, a USB drive, or a flat list of all local media,
 * tick files or whole folders, and save them as VideoFile rows. Three mode buttons pick the
 * source; folder-style browsing goes through getDdatas or loadUsbFiles, which refill the shared
 * playStrogeFiles list that the adapter displays. A breadcrumb trail is kept in step across
 * pathFolders, titlePath and the child views of pathContent. Confirm runs insertDatabase on a
 * database thread, then returns to the main thread to close the dialog, call the BackListener and
 * report duplicates.
 */
package com.e3d.e3dplayer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.adapter.PlayFileDiloagE3DAdapter;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.storage.LocalFileUtils;
import com.e3d.e3dplayer.storage.StorageBean;
import com.e3d.e3dplayer.storage.StorageFolderFileBean;
import com.e3d.e3dplayer.utils.FileTool;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.ThreadTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Describ:添加文件的Dialog
 */
public class E3DAddLocalPlayFileDialog extends BaseDialogBuild implements View.OnClickListener {
    private TextView tv_title, tv_cancel, tvConfirm, tv_select, tv_folder, tv_all_file, tv_usb, tv_empty_refresh;
    private RecyclerView recyclerView;
    /**
     * Rows currently shown; the adapter is handed this same list instance, so loaders clear and
     * refill it in place rather than replacing it.
     */
    private List<StorageFolderFileBean> playStrogeFiles = new ArrayList<>();
    private PlayFileDiloagE3DAdapter addStorageAdapter;
    private View ll_select, loadview, ll_path, emptyView;
    private LinearLayout pathContent;
    private ImageView iv_select;
    private BackListener listener;
    /**
     * Tracks the select-all toggle; every reload resets it to false so the button label matches a
     * fresh, unselected list.
     */
    private boolean isAllSelect;
    /**
     * File type filter passed to LocalFileUtils and stored on rows built in all-files mode;
     * setDatas overrides the default of 1.
     */
    private int type = 1;
    /**
     * Breadcrumb entries in order from root to current folder; an entry's index equals the tag on
     * its crumb view and its child position in pathContent.
     */
    private List<StorageFolderFileBean> pathFolders;

    /**
     * Paths already in the breadcrumb trail, used to stop a path from being appended twice.
     */
    private Set<String> titlePath;

    private TextView tv_empty_text;

    /**
     * True for folder browsing (local or USB), false for the flat all-files list; getDdatas
     * branches on it.
     */
    private boolean isFolderFile = true;

    /**
     * True only while the USB button is active, so the refresh button reloads the drive instead of
     * local storage.
     */
    private boolean isUsbMode = false;

    /**
     * Passed into every VideoFile and into the duplicate check, so the same path can exist once
     * per isSBS value and file type.
     */
    private boolean isSBS;

    public interface BackListener {
        void back(Dialog dialog);
    }

    @Override
    public void bindView(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        pathContent = view.findViewById(R.id.pathContent);
        tvConfirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        recyclerView = view.findViewById(R.id.recyclerView);
        loadview = view.findViewById(R.id.ll_loadview);
        emptyView = view.findViewById(R.id.ll_empty_view);
        tv_empty_text = view.findViewById(R.id.tv_empty_text);
        tv_empty_refresh = view.findViewById(R.id.tv_empty_refresh);
        ll_select = view.findViewById(R.id.ll_select);
        iv_select = view.findViewById(R.id.iv_select);
        tv_select = view.findViewById(R.id.tv_select);

        tv_folder = view.findViewById(R.id.tv_folder);
        tv_all_file = view.findViewById(R.id.tv_all_file);
        tv_usb = view.findViewById(R.id.tv_usb);
        ll_path = view.findViewById(R.id.ll_path);

        ll_select.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_folder.setOnClickListener(this);
        tv_all_file.setOnClickListener(this);
        tv_usb.setOnClickListener(this);
        tv_empty_refresh.setOnClickListener(this);

        // The collections are created here rather than relying only on field initialisers, and
        // before initStorageAdapter, so the adapter receives this fresh list instance.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        playStrogeFiles = new ArrayList<>();
        pathFolders = new ArrayList<>();
        titlePath = new HashSet<>();
        initStorageAdapter();

    }

    public E3DAddLocalPlayFileDialog(Context context, boolean isSBS, int style, int gravity, BackListener listener) {
        super(context, style, gravity);
        this.isSBS = isSBS;
        this.listener = listener;
    }

    /**
     * Needs bindView to have run, since it touches the adapter and views; lists BASE_PATH as a
     * root, which clears and restarts the breadcrumb trail.
     */
    public void setDatas(int type) {
        this.type = type;
        playStrogeFiles.clear();
        LogUtil.e("trace=====type====" + type);
        getDdatas(E3DConstant.BASE_PATH,"本地",true);
    }


    @Override
    public void onClick(View v) {
        // When the dialog was built without a listener, every click, including cancel, is ignored.
        if (listener != null) {
            if (v.getId() == R.id.tv_confirm) {
                insertDatabase();
            } else if (v.getId() == R.id.tv_cancel) {
                dismiss();
            } else if (v.getId() == R.id.ll_select) {
                // Marks every visible row, folders included; selected folders are expanded into
                // all their files when confirmed.
                if (isAllSelect) {
                    isAllSelect = false;
                    tv_select.setText(LanguageUtils.getString(mContext, R.string.all_select));

                } else {
                    isAllSelect = true;
                    tv_select.setText(LanguageUtils.getString(mContext, R.string.dialog_cancel));
                }
                iv_select.setSelected(isAllSelect);
                for (StorageFolderFileBean storageFolderFileBean : playStrogeFiles) {
                    storageFolderFileBean.setSelect(isAllSelect);
                }

                addStorageAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.tv_folder) {
                tv_all_file.setBackgroundResource(R.drawable.shape_un_btn_bg);
                tv_folder.setBackgroundResource(R.drawable.shape_ok_btn_bg);
                tv_usb.setBackgroundResource(R.drawable.shape_un_btn_bg);
                isFolderFile = true;
                isUsbMode = false;
                getDdatas(E3DConstant.BASE_PATH,"本地",true);
            } else if (v.getId() == R.id.tv_all_file) {
                tv_all_file.setBackgroundResource(R.drawable.shape_ok_btn_bg);
                tv_folder.setBackgroundResource(R.drawable.shape_un_btn_bg);
                tv_usb.setBackgroundResource(R.drawable.shape_un_btn_bg);
                isFolderFile = false;
                isUsbMode = false;
                getDdatas(E3DConstant.BASE_PATH,"本地",true);
            } else if (v.getId() == R.id.tv_usb) {
                tv_all_file.setBackgroundResource(R.drawable.shape_un_btn_bg);
                tv_folder.setBackgroundResource(R.drawable.shape_un_btn_bg);
                tv_usb.setBackgroundResource(R.drawable.shape_ok_btn_bg);
                isFolderFile = true;
                isUsbMode = true;
                loadUsbFiles();
            } else if (v.getId() == R.id.tv_empty_refresh) {
                if (isUsbMode) {
                    loadUsbFiles();
                } else {
                    if (isFolderFile) {
                        getDdatas(E3DConstant.BASE_PATH,"本地",true);
                    } else {
                        getDdatas(E3DConstant.BASE_PATH,"本地",true);
                    }
                }

            }
        }
    }

    public void initStorageAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        addStorageAdapter = new PlayFileDiloagE3DAdapter();
        recyclerView.setAdapter(addStorageAdapter);
        addStorageAdapter.setNewInstance(playStrogeFiles);
        addStorageAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                // Row taps on a folder navigate into it, passing the folder's own root flag; taps
                // on a file only toggle its selection.
                StorageFolderFileBean storageFolderFileBean = playStrogeFiles.get(i);
                if (storageFolderFileBean.isFolder()) {
                    getDdatas(storageFolderFileBean.getPath(),storageFolderFileBean.getName(),storageFolderFileBean.isRoot());
                } else {
                    storageFolderFileBean.setSelect(!storageFolderFileBean.isSelect());
                    addStorageAdapter.notifyDataSetChanged();
                }
            }
        });

        addStorageAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The child view toggles selection for any row, which is the only way to select a
                // single folder without opening it.
                StorageFolderFileBean storageFolderFileBean = playStrogeFiles.get(i);
                storageFolderFileBean.setSelect(!storageFolderFileBean.isSelect());
                addStorageAdapter.notifyItemChanged(i);
            }

        });
    }

    /**
     * In folder mode the listing is fetched directly, the select-all state is reset, and a crumb
     * is added unless the path is already in titlePath. Re-entering a path that is already on the
     * trail, such as after a crumb tap, therefore only reloads the list. A root call wipes the
     * trail first, so it always ends with one crumb labelled with the root_path string, and the
     * name argument is unused.
     */
    private void getDdatas(String path, String name,boolean isRoot) {
        if (isFolderFile) {
            ll_path.setVisibility(View.VISIBLE);

            showLoadingView();
            List<StorageFolderFileBean> folderList = LocalFileUtils.getFolderList(path, true, type);
            playStrogeFiles.clear();
            playStrogeFiles.addAll(folderList);
            addStorageAdapter.setList(playStrogeFiles);
            if (folderList.isEmpty()) {
                showEmptyView("该目录下暂无视频或图片文件");
            } else {
                showContentView();
            }
            isAllSelect = false;
            iv_select.setSelected(false);
            tv_select.setText(mContext.getString(R.string.all_select));
            if (isRoot) {
                titlePath.clear();
                pathFolders.clear();
                pathContent.removeAllViews();
            }
            // The crumb must be added to pathFolders before addTitleView, because addTitleView
            // tags the view with pathFolders.size() - 1.
            if (titlePath.add(path)) {
                if (isRoot){
                    StorageFolderFileBean addFolder = new StorageFolderFileBean(path, mContext.getString(R.string.root_path), "", "", 0, 0, true, false,true);
                    pathFolders.add(addFolder);
                    addTitleView(addFolder);
                }else {
                    StorageFolderFileBean addFolder = new StorageFolderFileBean(path, name, "", "", 0, 0, true, false,false);
                    pathFolders.add(addFolder);
                    addTitleView(addFolder);
                }

            }
        } else {
            ll_path.setVisibility(View.GONE);
            showLoadingView();
            // All-files mode hides the breadcrumb and shows one flat list built from the VideoFile
            // results; each row takes the current type and is never a folder, so it can only be
            // toggled, not opened.
            LocalFileUtils.getLocalFileByComm(E3DConstant.BASE_PATH, type).subscribe(localVideoFiles -> {
                isAllSelect = false;
                iv_select.setSelected(false);
                tv_select.setText(mContext.getString(R.string.all_select));
                List<StorageFolderFileBean> datas = new ArrayList<>();
                for (VideoFile localVideoFile : localVideoFiles) {
                    StorageFolderFileBean storageFolderFileBean = new StorageFolderFileBean(localVideoFile.getPath(), localVideoFile.getName(), localVideoFile.getDisplayName(), "", localVideoFile.getSize(), type, false, false,false);
                    datas.add(storageFolderFileBean);
                }
                playStrogeFiles.clear();
                playStrogeFiles.addAll(datas);
                addStorageAdapter.setList(playStrogeFiles);
                if (datas.isEmpty()) {
                    showEmptyView("暂无视频或图片文件");
                } else {
                    showContentView();
                }
            });
        }
    }

    /**
     * Inflates one crumb, hides its back icon for a root entry, and appends it to pathContent; the
     * tag records its position in pathFolders at the time it is added.
     */
    private void addTitleView(StorageFolderFileBean folderFileBean) {
        View titleView = LayoutInflater.from(mContext).inflate(R.layout.add_storge_file_title, null);
        ImageView tvBack = titleView.findViewById(R.id.tv_back);
        if (folderFileBean.isRoot()) {
            tvBack.setVisibility(View.GONE);
        }else {
            tvBack.setVisibility(View.VISIBLE);
        }
        TextView tvName = titleView.findViewById(R.id.tv_name);
        tvName.setText(folderFileBean.getName());
        titleView.setTag(pathFolders.size() - 1);
        pathContent.addView(titleView);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                // Tapping the last crumb, which is the folder already shown, does nothing.
                if (index == pathFolders.size() - 1) {
                    return;
                }
                // Example: with four crumbs and index 1 clicked, removeCount is 2 and secendIndex is 1.
                // The loop removes positions 3 then 2 from the views, the trail and titlePath,
                // leaving crumb 1 last.
                int removeCount = pathFolders.size() - 1 - index;
                if (index < pathFolders.size() - 1) {
                    int secendIndex = pathFolders.size() - 1 - removeCount;
                    // Removing from the highest index down keeps the lower positions valid in both
                    // pathContent and pathFolders while the loop runs; tags on the remaining
                    // crumbs stay correct because only entries after the tapped one are removed.
                    for (int i = removeCount; i >= 1; i--) {
                        View view = pathContent.getChildAt(secendIndex + i);
                        pathContent.removeView(view);
                        StorageFolderFileBean folderFileBean = pathFolders.get(i + secendIndex);
                        titlePath.remove(folderFileBean.getPath());
                        pathFolders.remove(i + secendIndex);
                    }
                }
                // After trimming, the tapped crumb is last; reloading its path adds no crumb
                // because its path is still in titlePath, but a root crumb rebuilds the trail.
                StorageFolderFileBean folderFileBean=pathFolders.get(index);
                getDdatas(folderFileBean.getPath(),folderFileBean.getName(),folderFileBean.isRoot());
            }
        });
    }

    /**
     * mContext must be a BaseActivity, or the cast throws. The scan runs off the main thread over
     * playStrogeFiles, and every UI step is posted back to the main thread.
     */
    private void insertDatabase() {
        ((BaseActivity) mContext).showProgressBar(true);
        ThreadTask.getInstance().executorDBThread(new Runnable() {
            @Override
            public void run() {
                List<String> existFilePathList = new ArrayList<>();
                for (StorageFolderFileBean storageFolderFileBean : playStrogeFiles) {
                    if (storageFolderFileBean.isSelect() && !storageFolderFileBean.isFolder()) {
                        long duration=0;
                        // 类型2为视频，需要读取时长
                        if (storageFolderFileBean.getType()==2){
                             duration = FileTool.getLocalVideoDuration(storageFolderFileBean
                                    .getPath());
                        }
                        VideoFile videoFile = new VideoFile(null, storageFolderFileBean.getName(), storageFolderFileBean.getDisplayName(), storageFolderFileBean.getType()
                                , storageFolderFileBean.getPath() ,duration, false, true
                                , storageFolderFileBean.getSize(),false,isSBS);

                        // A row is inserted only if no entry with the same file type, isSBS value
                        // and path exists; otherwise its path is counted as already added.
                        if (!DaoUtilsStore.getInstance().getPlayFileDaoUtils().existFilePath(videoFile.getFileType(),isSBS ,videoFile.getPath())) {
                            DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                        } else {
                            existFilePathList.add(videoFile.getPath());
                        }
                    } else if (storageFolderFileBean.isSelect() && storageFolderFileBean.isFolder()) {
                        // A selected folder is expanded with getFolderAllFile and each file goes
                        // through the same duplicate check as a single selected file.
                        List<StorageFolderFileBean> folderAllFile = LocalFileUtils.getFolderAllFile(storageFolderFileBean.getPath(), type);
                        LogUtil.e("trace ===========folderAllFile======path==" + storageFolderFileBean.getPath());
                        LogUtil.e("trace ===========folderAllFile======size==" + folderAllFile.size());
                        for (StorageFolderFileBean storageFolderFileBean2 : folderAllFile) {
                            long duration=0;
                            if (storageFolderFileBean2.getType()==2){
                                duration = FileTool.getLocalVideoDuration(storageFolderFileBean2.getPath());
                            }
                            VideoFile videoFile = new VideoFile(null, storageFolderFileBean2.getName(), storageFolderFileBean2.getDisplayName()
                                    , storageFolderFileBean2.getType(), storageFolderFileBean2.getPath(), duration, false, true
                                    , storageFolderFileBean2.getSize(),false,isSBS);
                            if (!DaoUtilsStore.getInstance().getPlayFileDaoUtils().existFilePath(videoFile.getFileType(), isSBS,videoFile.getPath())) {
                                DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                            } else {
                                existFilePathList.add(storageFolderFileBean2.getPath());

                            }
                            // Posted for every file found in a selected folder, whether it was
                            // inserted or already present.
                            EventBus.getDefault().post(new HomeDatasRefrshEvent(videoFile));
                        }
                    }
                }
                // Runs after all inserts. It closes the dialog, hides the progress bar, calls the
                // listener, and shows a toast only when at least one selection was already stored.
                AppE3D.mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        ((BaseActivity) mContext).showProgressBar(false);
                        if (listener != null) {
                            listener.back(getDialog());
                        }
                        if (existFilePathList.size() > 0) {
                            String hava = mContext.getResources().getString(R.string.hava);
                            String hint = mContext.getResources().getString(R.string.ge_file_yet_add_hint);
                            SpannableString spannableString = new SpannableString(hava+existFilePathList.size() + hint);
                            // Only the count digits are styled. For example, with 12 duplicates
                            // and a hava string of length h, the red colour and 1.5x size cover
                            // characters h up to h + 2.
                            spannableString.setSpan( new ForegroundColorSpan(mContext.getResources().getColor(R.color.red_color)), hava.length(), hava.length() + String.valueOf(existFilePathList.size()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            spannableString.setSpan(new RelativeSizeSpan(1.5f)
                                    , hava.length(),hava.length() + String.valueOf(existFilePathList.size()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ToastUtil.showLongTimeMsg(spannableString);
                        }

                    }
                });
            }
        }, 100);
    }

    /**
     * Clears the list first so stale local rows never show while the drive is probed.
     */
    private void loadUsbFiles() {
        ll_path.setVisibility(View.VISIBLE);
        showLoadingView();
        playStrogeFiles.clear();
        addStorageAdapter.notifyDataSetChanged();
        // 尝试获取USB路径
        List<StorageBean> storagePaths = LocalFileUtils.getStoragePath(mContext);
        // Falls back to external SD paths only when the first lookup returns null or an empty
        // list.
        if (storagePaths==null || storagePaths.isEmpty()){
            storagePaths=LocalFileUtils.getExternalSDPath(mContext);
        }
        String usbPath = null;
        
        if (storagePaths != null && !storagePaths.isEmpty()) {
            // 优先选择包含"usb"的可移动存储
            StorageBean usbStorage = null;
            // Example: for storages internal (not removable), sdcard1 (removable) and usbotg
            // (removable), this pass picks usbotg; without a name containing usb, the second pass
            // picks sdcard1.
            for (StorageBean storage : storagePaths) {
                if (storage.isRemovable() && storage.getName().toLowerCase().contains("usb")) {
                    usbStorage = storage;
                    break;
                }
            }
            
            // 如果没有包含"usb"的可移动存储，选择第一个可移动存储
            if (usbStorage == null && !storagePaths.isEmpty()) {
                for (StorageBean storage : storagePaths) {
                    if (storage.isRemovable()) {
                        usbStorage = storage;
                        break;
                    }
                }
            }
            
            if (usbStorage != null) {
                usbPath = usbStorage.getRootPath();
            }
        }
        
        // With no removable storage found, the list stays empty, the empty view invites a refresh,
        // and the breadcrumb is left unchanged.
        if (usbPath == null) {
            showEmptyView("未检测到U盘\n请插入U盘后点击刷新");
            return;
        }
        
        LogUtil.e("trace=====USB Path=====" + usbPath);
        List<StorageFolderFileBean> folderList = LocalFileUtils.getFolderList(usbPath, true, type);
        playStrogeFiles.clear();
        playStrogeFiles.addAll(folderList);
        addStorageAdapter.setList(playStrogeFiles);
        if (folderList.isEmpty()) {
            showEmptyView("U盘中暂无视频或图片文件");
        } else {
            showContentView();
        }
        isAllSelect = false;
        iv_select.setSelected(false);
        tv_select.setText(mContext.getString(R.string.all_select));
        // The trail is reset so the drive root is the only crumb; because titlePath was just
        // cleared, the add below always succeeds.
        titlePath.clear();
        pathFolders.clear();
        pathContent.removeAllViews();
        if (titlePath.add(usbPath)) {
            StorageFolderFileBean usbRoot = new StorageFolderFileBean(usbPath, "U盘", "", "", 0, 0, true, false, true);
            pathFolders.add(usbRoot);
            addTitleView(usbRoot);
        }
    }


    /**
     * The loading, empty and content views are mutually exclusive; each of these three helpers
     * shows one and hides the other two.
     */
    private void showLoadingView() {
        loadview.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showEmptyView(String hint) {
        loadview.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tv_empty_text.setText(hint);
    }

    private void showContentView() {
        loadview.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_add_local_file_play_file;
    }

}
