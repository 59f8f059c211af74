/*
 * Dialog that fetches a list of sample files from the server, filtered by the isSbs flag and
 * fileType, and lets the user toggle items; on confirm it hands the selected items to a
 * CommonDialogClickListener and closes. initAfter builds the adapter first and then starts the
 * request, so the response can be appended to lists, the same list object given to the adapter.
 * Item clicks flip each bean's select flag in place, and onClick later reads those flags to build
 * the result.
 */
package com.e3d.e3dplayer.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.adapter.DownloadListAdapter;
import com.e3d.e3dplayer.bean.BasePage;
import com.e3d.e3dplayer.bean.SampleFileBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.http.model.HttpData;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseDialogBuild;
import com.pelvevik.base.utitls.FastDoubleUtils;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DowloadSampleFileDialog extends BaseDialogBuild implements View.OnClickListener {


    private TextView tvCancel, tvConfirm;
    private CommonDialogClickListener listener = null;
    private RecyclerView recyclerView;
    /**
     * Loading and empty placeholders: getSampleFile shows the loading view while the request runs;
     * when it ends, loading is hidden and the empty view shows unless items arrived.
     */
    private View ll_loadview,ll_empty;
    private DownloadListAdapter downloadListAdapter;
    private List<SampleFileBean> lists = new ArrayList<>();
    private boolean isSbs;
    private int fileType;


    /**
     * width and height go only to the base constructor; isSbs and fileType are kept solely for the
     * request body.
     */
    public DowloadSampleFileDialog(Context context, boolean isSbs, int fileType, int width, int height, CommonDialogClickListener listener) {
        super(context, width, height);
        this.isSbs = isSbs;
        this.fileType = fileType;
        this.listener = listener;
    }

    public interface CommonDialogClickListener {
        void onOKClick(DowloadSampleFileDialog dialog, List<SampleFileBean> lists);

        void onCancelClick(DowloadSampleFileDialog dialog);

    }


    @Override
    public void bindView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        ll_loadview = view.findViewById(R.id.ll_loadview);
        ll_empty= view.findViewById(R.id.ll_empty);
        tvCancel = view.findViewById(R.id.tv_dialog_common_cancel);
        tvConfirm = (TextView) view.findViewById(R.id.tv_dialog_common_confirm);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

    }

    @Override
    public void initAfter() {
        super.initAfter();
        // The adapter must exist before getSampleFile runs, because the success callback appends
        // to lists and calls downloadListAdapter.notifyDataSetChanged.
        initAdapter();
        getSampleFile();
    }

    private void initAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        downloadListAdapter = new DownloadListAdapter();
        recyclerView.setAdapter(downloadListAdapter);
        downloadListAdapter.setNewInstance(lists);
        downloadListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // position indexes lists directly because lists is the adapter's data; flipping
                // the bean's flag and redrawing that row marks or unmarks it for the confirm
                // button.
                SampleFileBean sampleFileBean = lists.get(position);
                sampleFileBean.setSelect(!sampleFileBean.isSelect());
                lists.set(position,sampleFileBean);
                downloadListAdapter.notifyItemChanged(position);

            }
        });


    }


    private void getSampleFile() {
        LogUtil.e("tester =fileType==" + fileType);
        // The JSON body carries the two filters under the keys isSbs and type, e.g. {"isSbs":
        // true, "type": 2}.
        Map data = new HashMap();

        data.put("isSbs", isSbs);
        data.put("type", fileType);

        ll_loadview.setVisibility(View.VISIBLE);
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.SAMPLEVIDEO_GETPAGELIST_URL)
                .json(JsonUtil.obj2json(data))
                .request(new OnHttpListener<HttpData<BasePage<SampleFileBean>>>() {

                    @Override
                    public void onHttpSuccess(HttpData<BasePage<SampleFileBean>> result) {
                        ll_loadview.setVisibility(View.GONE);
                        ll_empty.setVisibility(View.GONE);
                        BasePage<SampleFileBean> deviceListBean = result.getData();
                        // Items are shown only when code is 0, data is non-null and its list is
                        // non-empty; every other response, like a request failure, shows the empty
                        // view.
                        if (result.getCode() == 0 && deviceListBean != null ) {
                            List<SampleFileBean> mlist = deviceListBean.getList();
                            if(mlist!=null && mlist.size()>0){
                                // addAll appends rather than replaces; lists starts empty and this
                                // request runs once from initAfter, so a response with 3 items
                                // gives exactly 3 rows.
                                lists.addAll(mlist);
                                downloadListAdapter.notifyDataSetChanged();

                            }else{
                                ll_empty.setVisibility(View.VISIBLE);
                            }
                        }else{
                            ll_empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        ll_loadview.setVisibility(View.GONE);
                        ll_empty.setVisibility(View.VISIBLE);
                    }
                });


    }


    @Override
    public void onClick(View v) {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        if (listener != null) {
            if (v.getId() == R.id.tv_dialog_common_confirm) {
                // Selected beans are copied in list order: with A and C selected out of A, B, C
                // the listener gets [A, C]. With none selected it still gets an empty list, and
                // the dialog still closes.
                List<SampleFileBean> sampleFileBeans = new ArrayList<>();
                for (SampleFileBean sampleBean : lists) {
                    if (sampleBean.isSelect()) {
                        sampleFileBeans.add(sampleBean);
                    }
                }
                listener.onOKClick(this, sampleFileBeans);
                dismiss();
            } else if (v.getId() == R.id.tv_dialog_common_cancel) {
                listener.onCancelClick(this);
                dismiss();
            }

        }
    }


    @Override
    public int getLayoutRes() {
        return R.layout.dialog_download_sample_file;
    }
}
