/*
 * Fills a diagnostic screen once, when the data is loaded. It shows the stored landscape and
 * portrait calibration strings and the load flags kept in static AppE3D fields. It also shows the
 * parameter pair of the newest play record and the 2D to 3D engine state. It lists the play
 * records and the log files in two vertical lists, and sums up the conversion folder by file
 * count, total size and extension set. Nothing is refreshed after initData, so the screen stays a
 * snapshot until it is opened again.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.adapter.E3DCarchLogAdapter;
import com.e3d.e3dplayer.adapter.E3DPlayDataRecordAdapter;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.databinding.ActivityTestModeBinding;
import com.e3d.e3dplayer.params.E3DParamSPUtils;
import com.e3d.e3dplayer.player.PlayDataRecordUtils;
import com.e3d.e3dplayer.utils.FileTool;
import com.ixlavio.qas.Qas3DEngineManage;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Test mode (behind the test password): the loaded landscape/portrait parameters, their load
 * states and the ones of the last play, the 2D to 3D state, the converted files, the play records
 * and the log files.
 */
public class TestModeActivity extends BaseActivity<ActivityTestModeBinding> {

    @Override
    protected void initView() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.recyclerView0.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView1.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        binding.tvParamL.setText(E3DParamSPUtils.getCalibrationL(this));
        binding.tvParamP.setText(E3DParamSPUtils.getCalibrationP(this));
        // Each status line joins three static values, for example "qasc=… param=… load=true", so
        // all three can be compared at a glance for one orientation.
        binding.tvParamUseL.setText("qasc=" + AppE3D.qascStatusL + " param=" + AppE3D.paramStatusL + " load=" + AppE3D.isLoadQascL);
        binding.tvParamUseP.setText("qasc=" + AppE3D.qascStatusP + " param=" + AppE3D.paramStatusP + " load=" + AppE3D.isLoadQascP);

        List<PlayDataRecordBean> records = PlayDataRecordUtils.getPlayDataRecords();
        // A null answer is treated as an empty list, so the last-record check below and the
        // adapter never see null.
        if (records == null) {
            records = new ArrayList<>();
        }
        // The last element is taken as the newest play. Its param holds the landscape and portrait
        // values joined by "=": "a=b" shows a and b, while "a" alone leaves the portrait field
        // empty.
        if (!records.isEmpty() && records.get(records.size() - 1).getParam() != null) {
            String[] param = records.get(records.size() - 1).getParam().split("=");
            binding.tvParamPlayL.setText(param[0]);
            binding.tvParamPlayP.setText(param.length > 1 ? param[1] : "");
        }
        E3DPlayDataRecordAdapter recordAdapter = new E3DPlayDataRecordAdapter();
        binding.recyclerView0.setAdapter(recordAdapter);
        recordAdapter.setList(records);

        binding.tvConvertStatus.setText(AppE3D.init2to3Type + " " + AppE3D.init2to3Status);
        // Once the SDK is initialised, the engine itself is asked for its state and its 2D-3D
        // license state; before that, only the stored sdkStatus can be shown.
        binding.tvConvertShixiao.setText(AppE3D.qascSDKInit
                ? Qas3DEngineManage.getQasSDKStatus() + " 2D-3D=" + Qas3DEngineManage.get2to3_LicenseState()
                : String.valueOf(AppE3D.sdkStatus));

        // listFiles returns null when the folder is missing or unreadable. The filter keeps
        // regular files only, so subfolders are neither counted nor sized.
        File[] converted = new File(E3DConstant.CONVERT_FILE_PATH).listFiles(File::isFile);
        if (converted == null) {
            converted = new File[0];
        }
        long size = 0;
        // A TreeSet removes duplicates and sorts them, and extensions are lower-cased: "A.MP4",
        // "b.mp4" and "c" give "[?, mp4]", because "c" has no dot and '?' sorts before letters.
        TreeSet<String> types = new TreeSet<>();
        for (File f : converted) {
            // Sizes are summed in bytes here and formatted only once, after the loop.
            size += f.length();
            int dot = f.getName().lastIndexOf('.');
            types.add(dot >= 0 ? f.getName().substring(dot + 1).toLowerCase() : "?");
        }
        binding.tvDownloadNum.setText(String.valueOf(converted.length));
        binding.tvFileSize.setText(FileTool.getFormatSize(size));
        binding.tvFileType.setText(types.toString());

        File[] logs = new File(E3DConstant.LOG_PATH).listFiles(File::isFile);
        E3DCarchLogAdapter logAdapter = new E3DCarchLogAdapter();
        binding.recyclerView1.setAdapter(logAdapter);
        // A missing log folder gives an empty list rather than null.
        logAdapter.setList(logs == null ? new ArrayList<>() : Arrays.asList(logs));
    }

    @Override
    protected void onEventBus(EventModel event) {

    }
}
