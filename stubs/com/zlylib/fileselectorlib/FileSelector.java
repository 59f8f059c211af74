// Stand-in for the zlylib file selector (com.zlylib.fileselectorlib), which no registry serves: a builder
// that opens FileSelectorActivity for a result; the chosen files come back as an ArrayList<EssFile> under
// "extra_result_selection".
package com.zlylib.fileselectorlib;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class FileSelector {
    static final String EXTRA_TYPES = "file_types";
    static final String EXTRA_PATH = "target_path";
    static final String EXTRA_SINGLE = "single";
    static final String EXTRA_SORT = "sort_type";
    static final String EXTRA_TITLE_BG = "title_bg";
    static final String EXTRA_TITLE_COLOR = "title_color";
    public static final String RESULT_SELECTION = "extra_result_selection";

    private final Fragment fragment;
    private final Intent intent;
    private int requestCode;

    private FileSelector(Fragment fragment) {
        this.fragment = fragment;
        intent = new Intent(fragment.requireContext(), FileSelectorActivity.class);
    }

    public static FileSelector from(Fragment fragment) {
        return new FileSelector(fragment);
    }

    public FileSelector setTilteBg(int colorRes) {
        intent.putExtra(EXTRA_TITLE_BG, colorRes);
        return this;
    }

    public FileSelector setTitleColor(int colorRes) {
        intent.putExtra(EXTRA_TITLE_COLOR, colorRes);
        return this;
    }

    /**
     * This stub drops the colour, and setTitleRightColor below does the same, whereas the library
     * passes both colours on to its title bar.
     */
    public FileSelector setTitleLiftColor(int colorRes) {
        return this;
    }

    public FileSelector setTitleRightColor(int colorRes) {
        return this;
    }

    public FileSelector isSingle() {
        intent.putExtra(EXTRA_SINGLE, true);
        return this;
    }

    public FileSelector setFileTypes(String... types) {
        intent.putExtra(EXTRA_TYPES, types);
        return this;
    }

    /** 0 按名称，1 按修改时间（新的在前），2 按大小。 */
    public FileSelector setSortType(int sortType) {
        intent.putExtra(EXTRA_SORT, sortType);
        return this;
    }

    public FileSelector requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public FileSelector setTargetPath(String path) {
        intent.putExtra(EXTRA_PATH, path);
        return this;
    }

    public void start() {
        fragment.startActivityForResult(intent, requestCode);
    }
}
