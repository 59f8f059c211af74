// Stand-in for the zlylib file selector's screen: lists the files under the target folder (and its
// sub-folders) whose extension is one of the requested types; a tap returns that file.
package com.zlylib.fileselectorlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zlylib.fileselectorlib.bean.EssFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileSelectorActivity extends Activity {
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(FileSelector.EXTRA_PATH);
        File root = path != null && new File(path).isDirectory() ? new File(path) : Environment.getExternalStorageDirectory();
        String[] types = in.getStringArrayExtra(FileSelector.EXTRA_TYPES);
        collect(root, types == null ? null : Arrays.asList(types), 0);
        int sort = in.getIntExtra(FileSelector.EXTRA_SORT, 0);
        Comparator<File> order = sort == 1 ? Comparator.comparingLong(File::lastModified).reversed()
                : sort == 2 ? Comparator.comparingLong(File::length) : Comparator.comparing(File::getName);
        files.sort(order);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(root.getAbsolutePath());
        title.setGravity(Gravity.CENTER);
        title.setPadding(24, 36, 24, 36);
        int bg = in.getIntExtra(FileSelector.EXTRA_TITLE_BG, 0);
        int color = in.getIntExtra(FileSelector.EXTRA_TITLE_COLOR, 0);
        if (bg != 0) {
            title.setBackgroundColor(getColor(bg));
        }
        if (color != 0) {
            title.setTextColor(getColor(color));
        }
        ListView list = new ListView(this);
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(root.toURI().relativize(f.toURI()).getPath());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<EssFile> result = new ArrayList<>();
            result.add(new EssFile(files.get(position)));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FileSelector.RESULT_SELECTION, result));
            finish();
        });
        layout.addView(title);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /**
     * This stub shows one flat list of every matching file down to nine folder levels below the
     * root, leaves out names starting with a dot, and always returns one file per tap even without
     * isSingle; the library's screen lets the user browse folder by folder instead.
     */
    private void collect(File dir, List<String> types, int depth) {
        File[] children = dir.listFiles();
        if (children == null || depth > 8) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collect(f, types, depth + 1);
            } else {
                String name = f.getName().toLowerCase(Locale.ROOT);
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
                if (types == null || types.contains(ext)) {
                    files.add(f);
                }
            }
        }
    }
}
