/*
 * Replacement for the folder chooser library (not served here): shows a folder and its
 * sub-folders, steps into one or back up, and hands the folder shown (OK) or a cancel
 * (Cancel) to its host activity. Its views are built in code, so it needs no resources.
 */
package com.turhanoz.android.reactivedirectorychooser.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class DirectoryChooserFragment extends Fragment {
    private static final String ARG_DIRECTORY = "directory";
    private static final String UP = "..";

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> entries;

    public static DirectoryChooserFragment newInstance(File directory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DIRECTORY, directory.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        pathView = new TextView(getActivity());
        root.addView(pathView);

        ListView list = new ListView(getActivity());
        entries = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(entries);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.getItem(position);
                show(UP.equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(getActivity());
        root.addView(buttons);
        Button choose = new Button(getActivity());
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host().onEvent(new OnDirectoryChosenEvent(current));
            }
        });
        buttons.addView(choose);
        Button cancel = new Button(getActivity());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host().onEvent(new OnDirectoryCancelEvent());
            }
        });
        buttons.addView(cancel);

        show(new File(getArguments().getString(ARG_DIRECTORY)));
        return root;
    }

    private OnDirectoryChooserFragmentInteraction host() {
        return (OnDirectoryChooserFragmentInteraction) getActivity();
    }

    private void show(File directory) {
        current = directory;
        pathView.setText(directory.getAbsolutePath());
        entries.clear();
        if (directory.getParentFile() != null) {
            entries.add(UP);
        }
        File[] folders = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                entries.add(folder.getName());
            }
        }
    }
}
