/*
 * Keeps the title and progress in fields that outlive the views. The setters store the values,
 * with progress clamped, and call refresh, which copies them into the views only while those
 * exist. onCreateView applies whatever was stored, so updates made before the views exist, or
 * after they are torn down, show on the next view creation.
 */
package com.obrerix.hicamera.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrerix.hicamera.R;

import java.util.Locale;

/**
 * A dialog with a title and a progress bar from 0 to 100. The arguments "dialog_title" (String)
 * and "dialog_progress" (int) give the start; setProgressTitle and setCurrentProgress change
 * them, also before the dialog's views exist.
 */
public class ProgressDialog extends DialogFragment {

    private String title;
    private int progress;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView progressView;

    public ProgressDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        // Arguments fill only values the setters have not set yet. A progress still at 0 counts as
        // unset, so a setter call with 0 is replaced by the argument.
        if (args != null) {
            if (title == null) title = args.getString("dialog_title");
            if (progress == 0) progress = args.getInt("dialog_progress", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        titleView = (TextView) view.findViewById(R.id.progress_title);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressView = (TextView) view.findViewById(R.id.progress_value);
        // The bar's range matches the 0 to 100 clamp in setCurrentProgress, so its value reads
        // directly as a percentage.
        progressBar.setMax(100);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views makes refresh skip until onCreateView runs again, while the fields
        // keep the latest values.
        titleView = null;
        progressBar = null;
        progressView = null;
    }

    public void setCurrentProgress(int progress) {
        // Clamped to 0..100: 150 is stored as 100, -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        refresh();
    }

    public void setProgressTitle(String title) {
        this.title = title;
        refresh();
    }

    private void refresh() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        progressBar.setProgress(progress);
        // A fixed locale keeps the digits ASCII: 42 shows as "42%".
        progressView.setText(String.format(Locale.ENGLISH, "%d%%", progress));
    }
}
