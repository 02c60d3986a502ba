/*
 * Stand-in for the storage chooser library, which no reachable registry serves: a dialog on the
 * given activity that browses the folders of external storage and hands the picked path on.
 */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {

    /** The entry that goes up to the parent folder. */
    private static final String UP = "..";

    public interface OnSelectListener {
        void onSelect(String path);
    }

    /**
     * A colour scheme of 16 colours: 0 is the title's background, 1 the title's text, 2 the
     * dialog's background and 3 the text of the entries; the others are not drawn here.
     */
    public static class Theme {

        private static final int[] DEFAULT_SCHEME = {
                0xFF455A64, Color.WHITE, Color.WHITE, 0xDE000000,
                0xFF757575, 0xFF455A64, 0xFF455A64, Color.WHITE,
                0xFF757575, 0xFF455A64, Color.WHITE, 0xFF455A64,
                Color.WHITE, 0xFF757575, 0xFF455A64, Color.WHITE};

        private static final int[] DEFAULT_DARK_SCHEME = {
                0xFF263238, Color.WHITE, 0xFF303030, Color.WHITE,
                0xFFBDBDBD, 0xFF80CBC4, 0xFF80CBC4, 0xFF303030,
                0xFFBDBDBD, 0xFF80CBC4, 0xFF303030, 0xFF80CBC4,
                0xFF303030, 0xFFBDBDBD, 0xFF263238, Color.WHITE};

        private int[] scheme = DEFAULT_SCHEME.clone();

        public Theme(Context context) {
        }

        public int[] getDefaultScheme() {
            return DEFAULT_SCHEME.clone();
        }

        public int[] getDefaultDarkScheme() {
            return DEFAULT_DARK_SCHEME.clone();
        }

        public void setScheme(int[] scheme) {
            this.scheme = scheme;
        }
    }

    public static class Builder {

        private final StorageChooser chooser = new StorageChooser();

        public Builder withActivity(Activity activity) {
            chooser.activity = activity;
            return this;
        }

        /**
         * This stub stores the fragment manager but never uses it and shows a plain dialog on the
         * activity, whereas the library shows its chooser as a dialog fragment through this
         * manager.
         */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            chooser.fragmentManager = fragmentManager;
            return this;
        }

        public Builder setTheme(Theme theme) {
            chooser.theme = theme;
            return this;
        }

        public Builder withMemoryBar(boolean memoryBar) {
            chooser.memoryBar = memoryBar;
            return this;
        }

        public Builder allowCustomPath(boolean customPath) {
            chooser.customPath = customPath;
            return this;
        }

        public Builder setType(String type) {
            chooser.type = type;
            return this;
        }

        public StorageChooser build() {
            return chooser;
        }
    }

    private Activity activity;
    private FragmentManager fragmentManager;
    private Theme theme;
    private boolean memoryBar;
    private boolean customPath;
    private String type = "dir";
    private OnSelectListener listener;

    private File current = Environment.getExternalStorageDirectory();
    private final List<String> entries = new ArrayList<>();

    private StorageChooser() {
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the dialog at external storage. A tap on a folder goes into it, ".." goes up, and
     * the select button hands the current folder to the listener.
     */
    public void show() {
        int[] scheme = (theme != null ? theme : new Theme(activity)).scheme;
        TextView title = new TextView(activity);
        title.setPadding(32, 32, 32, 32);
        title.setBackgroundColor(scheme[0]);
        title.setTextColor(scheme[1]);
        TextView memory = new TextView(activity);
        memory.setPadding(32, 16, 32, 16);
        memory.setTextColor(scheme[3]);
        memory.setVisibility(memoryBar ? View.VISIBLE : View.GONE);
        ListView list = new ListView(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(scheme[3]);
                return view;
            }
        };
        list.setAdapter(adapter);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(scheme[2]);
        content.addView(memory);
        content.addView(list);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onSelect(current.getAbsolutePath()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            String entry = entries.get(position);
            File picked = UP.equals(entry) ? current.getParentFile() : new File(current, entry);
            if (picked.isDirectory()) {
                current = picked;
                refresh(title, memory, adapter);
            } else {
                dialog.dismiss();
                listener.onSelect(picked.getAbsolutePath());
            }
        });
        refresh(title, memory, adapter);
        dialog.show();
    }

    private void refresh(TextView title, TextView memory, ArrayAdapter<String> adapter) {
        title.setText(current.getAbsolutePath());
        memory.setText(Formatter.formatFileSize(activity, current.getFreeSpace()) + " free of "
                + Formatter.formatFileSize(activity, current.getTotalSpace()));
        entries.clear();
        // With allowCustomPath(false) this stub lists no entries, so only the starting folder can
        // be confirmed. The library instead first lists the storage volumes to choose from.
        if (customPath) {
            if (current.getParentFile() != null) {
                entries.add(UP);
            }
            File[] children = current.listFiles(f -> f.isDirectory() || !"dir".equals(type));
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    entries.add(child.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
