/*
 * Shows the sleep timer choices as a list dialog, applies the picked one to the
 * SleepTimerCoordinator singleton and confirms it with a short toast. Indexes 0 to 5 set the timer
 * to 5, 10, 15, 30, 45 and 60, and index 6 clears it. The dialog closes by itself once a list item
 * is picked.
 */
package com.zalmenex.development.audiocite.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.SleepTimerCoordinator;

public class SleepTimerDialogFragment extends DialogFragment {
    /**
     * An empty public constructor is needed so the dialog can be recreated, for example after a
     * configuration change.
     */
    public SleepTimerDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sleep_timer_dialog_title)
                .setItems(R.array.sleep_timer_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in R.array.sleep_timer_options, so the order of
                        // the array entries must match these cases; the fourth entry, index 3,
                        // sets 30. Any index beyond 6 throws IllegalStateException.
                        switch(which) {
                            case 0:
                                SleepTimerCoordinator.getInstance().setSleepTime(5);
                                reportTimerSet();
                                break;
                            case 1:
                                SleepTimerCoordinator.getInstance().setSleepTime(10);
                                reportTimerSet();
                                break;
                            case 2:
                                SleepTimerCoordinator.getInstance().setSleepTime(15);
                                reportTimerSet();
                                break;
                            case 3:
                                SleepTimerCoordinator.getInstance().setSleepTime(30);
                                reportTimerSet();
                                break;
                            case 4:
                                SleepTimerCoordinator.getInstance().setSleepTime(45);
                                reportTimerSet();
                                break;
                            case 5:
                                SleepTimerCoordinator.getInstance().setSleepTime(60);
                                reportTimerSet();
                                break;
                            case 6:
                                SleepTimerCoordinator.getInstance().resetSleepTime();
                                reportTimerReset();
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Both toasts take getActivity() as their context, so the fragment must still be attached when
     * an item is picked.
     */
    private void reportTimerSet() {
        Toast.makeText(getActivity(), R.string.sleep_timer_set, Toast.LENGTH_SHORT).show();
    }

    private void reportTimerReset() {
        Toast.makeText(getActivity(), R.string.sleep_timer_reset, Toast.LENGTH_SHORT).show();
    }
}
