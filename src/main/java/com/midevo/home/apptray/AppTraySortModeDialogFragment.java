/*
 * Shows a single-choice dialog of app tray sort options and reports the tapped row index to the
 * host fragment. newInstance turns the current SortMode into a row index by finding its localized
 * label in the options array, and stores that index in the arguments. A tap sends the raw index
 * with the SET_SORT_MODE action code, and convertIndexToSortMode maps an index back by comparing
 * the same labels. Both directions rely on the options array holding exactly the strings of the
 * individual sort mode resources.
 */
package com.midevo.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.midevo.home.DialogFactory;
import com.midevo.home.HomeDialogFragment;
import com.midevo.home.R;
import com.midevo.home.apptray.AppTrayPreferenceManager.SortMode;

public class AppTraySortModeDialogFragment extends HomeDialogFragment {

    public static AppTraySortModeDialogFragment newInstance(SortMode sortMode, Context context) {
        AppTraySortModeDialogFragment frag = new AppTraySortModeDialogFragment();
        // Throws IllegalArgumentException for WORK, or for any mode whose label is missing from
        // the array, so no fragment is built for those.
        int currentSelectedRadioButtonIndex = convertSortModeToIndex(sortMode, context);
        Bundle args = new Bundle();
        args.putInt("selectedRadioButtonIndex", currentSelectedRadioButtonIndex);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This index is the row shown as checked when the dialog opens.
        int currentSelectedRadioButtonIndex = getArguments().getInt("selectedRadioButtonIndex");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_apptray_sorting_title)
                .setSingleChoiceItems(R.array.home_apptray_sorting_options,
                        currentSelectedRadioButtonIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                int action = DialogFactory.Action.SET_SORT_MODE.getActionCode();
                                // The index, not a SortMode, is handed on; convertIndexToSortMode
                                // can turn it back into a mode.
                                bundle.putInt("selectedRadioButtonIndex", whichButton);
                                notifyDialogButtonClicked(action, bundle);
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private static int convertSortModeToIndex(SortMode sortMode, Context context)
            throws IllegalArgumentException {
        Resources resources = context.getResources();
        String[] sortModeStrArray = resources.getStringArray(R.array.home_apptray_sorting_options);
        int sortModeIndex = -1;
        switch (sortMode) {
            case MOST_USED:
                sortModeIndex = findIndex(sortModeStrArray,
                        resources.getString(R.string.home_apptray_sorting_mode_most_used));
                break;
            case ALPHABETICAL:
                sortModeIndex = findIndex(sortModeStrArray,
                        resources.getString(R.string.home_apptray_sorting_mode_alphabetical));
                break;
            case RECENTLY_INSTALLED:
                sortModeIndex = findIndex(sortModeStrArray,
                        resources.getString(R.string.home_apptray_sorting_mode_recently_installed));
                break;
            case OWN_ORDER:
                sortModeIndex = findIndex(sortModeStrArray,
                        resources.getString(R.string.home_apptray_sorting_mode_my_own_order));
                break;
            // WORK has no label, so the index stays -1 and the check below throws.
            case WORK:
                break;
            default:
                break;
        }

        if (sortModeIndex == -1) {
            throw new IllegalArgumentException("Illegal sort mode.");
        }

        return sortModeIndex;
    }

    public static SortMode convertIndexToSortMode(int sortModeIndex, Context context)
            throws IllegalArgumentException {
        SortMode sortMode;
        Resources resources = context.getResources();
        String[] sortModeStrArray = resources.getStringArray(R.array.home_apptray_sorting_options);

        // Rejects indexes outside the array before any label lookup.
        if (sortModeIndex < 0 || sortModeIndex >= sortModeStrArray.length) {
            throw new IllegalArgumentException("Illegal sort mode index.");
        }

        if (sortModeStrArray[sortModeIndex].equals(
                resources.getString(R.string.home_apptray_sorting_mode_most_used))) {
            sortMode = SortMode.MOST_USED;
        } else if (sortModeStrArray[sortModeIndex].equals(
                resources.getString(R.string.home_apptray_sorting_mode_alphabetical))) {
            sortMode = SortMode.ALPHABETICAL;
        } else if (sortModeStrArray[sortModeIndex].equals(
                resources.getString(R.string.home_apptray_sorting_mode_recently_installed))) {
            sortMode = SortMode.RECENTLY_INSTALLED;
        } else {
            sortMode = SortMode.OWN_ORDER;
        }

        return sortMode;
    }

    /**
     * Linear search by equals that returns the first matching position, or -1 when nothing matches
     * or the array is empty.
     */
    private static int findIndex(String[] stringArray, String string) {
        int sortModeIndex;
        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equals(string)) {
                return i;
            }
        }
        sortModeIndex = -1;
        return sortModeIndex;
    }
}
