/*
 * Lets the user choose how long downloaded editions are kept before the auto cleaner purges them,
 * and optionally purge them at once. onCreateView binds the description and delay button, and
 * onActivityCreated makes the button open showForceClearOptions. That dialog lists radio options,
 * preselects the cleaner's current interval, and on OK stores the matching purge time. When
 * purging stays enabled, promptUserToClearNow may offer an immediate cleanup, unless a "don't show
 * again" flag is stored, and clearNow shows a progress dialog until the cleaner reports back.
 */
package com.sollario.reader_sdk.fragment.automation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.fragment.BaseFragment;

/**
 *
 * CLASS: Fragment_Setting_ForceDeleteEditions
 *
 * DETAILS: Fragment associated with force-clear/purge of editions download by
 * the SDK Automation feature
 *
 */
public class Fragment_Setting_ForceDeleteEditions extends BaseFragment {

    /**
     * Preferences file that holds the "don't show again" flag for the clear-now prompt.
     */
    protected static final String FILE_DONTSHOW = "dontShowPrompts";
    protected static final String PREFS_DONTSHOW_CLEARNOW = "dontShowClearNow";

    protected Button mDelayButton;
    protected TextView mDescription;
    protected ProgressDialog mProgressDialog;

    protected CheckBox mDontShowThisAgain;

    protected String[] delayOptions;
    /**
     * Index of the chosen delay option: 0, 1 and 2 map to 3, 7 and 30 days, and 3 turns purging
     * off. promptUserToClearNow also uses it to index forceClear_intValues, so that array must
     * follow the same order as forceClear_delayOptions.
     */
    protected int mForceClearOption;

    @Override
    public int getLayout() {
        return R.layout.fragment_setting_forcecleareditions;
    }

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A null view leaves both fields null, and onActivityCreated checks mDelayButton before
        // adding its listener.
        if (view != null) {
            try {
                mDescription = view.findViewById(R.id.settings_description);
                mDelayButton = view.findViewById(R.id.forceClear_delayButton);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Any failure, such as a detached fragment with no activity, reads as "not set", so the prompt
     * is still offered.
     */
    protected boolean hasDontShowBeenSet() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences(FILE_DONTSHOW, Activity.MODE_PRIVATE);
            return prefs.getBoolean(PREFS_DONTSHOW_CLEARNOW, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void setDontShow() {
        try {
            // The checkbox is bound only when promptUserToClearNow inflates its dialog, so this is
            // called from that dialog's buttons. An unticked box writes nothing, which means the
            // flag can be turned on but never cleared here.
            if (mDontShowThisAgain.isChecked()) {
                SharedPreferences prefs = getActivity().getSharedPreferences(FILE_DONTSHOW, Activity.MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before clearNow starts on the
                // OK path.
                prefs.edit().putBoolean(PREFS_DONTSHOW_CLEARNOW, true).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void promptUserToClearNow() {
        try {
            if (!hasDontShowBeenSet()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_donotshowagain, null, false);
                mDontShowThisAgain = view.findViewById(R.id.dontShowThisAgain);

                dialogBuilder.setView(view);
                dialogBuilder.setTitle(R.string.forceClear_clearNow_title);


                // Turns the selected option into a day count for the message. For example, with
                // option 1 selected, the second entry of forceClear_intValues replaces {DAYS}.
                int[] delaysAsIntegers = getResources().getIntArray(R.array.forceClear_intValues);
                int fromDays = delaysAsIntegers[mForceClearOption];
                String message = getString(R.string.forceClear_clearNow_message).replace("{DAYS}", Integer.toString(fromDays));

                dialogBuilder.setMessage(message);
                // Cancel also records the checkbox, so ticking it and cancelling still suppresses
                // later prompts.
                dialogBuilder.setNegativeButton(android.R.string.cancel, (di, which) -> {
                    try {
                        setDontShow();
                        di.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                dialogBuilder.setPositiveButton(android.R.string.ok, (di, which) -> {
                    try {
                        setDontShow();
                        // The flag is saved first, so a failure inside clearNow cannot lose the
                        // user's choice.
                        clearNow();
                        di.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                dialogBuilder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void clearNow() {
        try {
            // A fresh dialog is created on each call and replaces the field. It cannot be
            // dismissed by an outside touch, so it stays up until the cleaner's callback runs.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.forceClear_deletingEditions));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            // The callback does not inspect its argument, so any invocation closes the progress
            // dialog.
            mReaderManager.getAutoCleaner().cleanUp(finished -> {
                if (mProgressDialog != null) mProgressDialog.dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showForceClearOptions() {
        try {
            delayOptions = getResources().getStringArray(R.array.forceClear_delayOptions);
            // An empty option array shows no dialog at all.
            if (delayOptions.length > 0) {
                int buttonHeight = getResources().getDimensionPixelSize(R.dimen.options_height);

                LinearLayout layout = new LinearLayout(getActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                RadioGroup radioGroup = new RadioGroup(getActivity());
                radioGroup.setOrientation(RadioGroup.VERTICAL);

                layout.addView(radioGroup);

                int margin = getResources().getDimensionPixelSize(R.dimen.options_margin);
                int halfMargin = getResources().getDimensionPixelSize(R.dimen.options_halfMargin);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The group is inset by twice the margin, while each button below gets a single
                // margin and a fixed height.
                layoutParams.leftMargin = margin * 2;
                layoutParams.rightMargin = margin * 2;
                radioGroup.setLayoutParams(layoutParams);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setView(layout);
                dialogBuilder.setMessage(R.string.forceClear_dialog_message);
                dialogBuilder.setNegativeButton(android.R.string.cancel, (di, which) -> {
                    try {
                        di.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                dialogBuilder.setPositiveButton(android.R.string.ok, (di, which) -> {
                    try {
                        // Maps the chosen index back to days. Index 3, or any other value,
                        // disables purging with -1 days.
                        switch (mForceClearOption) {
                            case 0:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 3, false, null);
                                break;
                            case 1:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 7, false, null);
                                break;
                            case 2:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 30, false, null);
                                break;
                            default:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(false, -1, false, null);
                                break;
                        }

                        // The clear-now prompt is offered only while purging stays enabled. It
                        // reads the same mForceClearOption to pick its day count.
                        if (mForceClearOption != 3) promptUserToClearNow();
                        di.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight);
                newLayoutParams.leftMargin = margin;
                newLayoutParams.rightMargin = margin;

                // The tag set on each button is its array index, so the checked button's tag
                // becomes mForceClearOption. The listener is registered before the check() call
                // below, so the preselection also passes through it and sets the same value.
                radioGroup.setOnCheckedChangeListener((group, checked) -> {
                    try {
                        mForceClearOption = (Integer) group.findViewById(checked).getTag();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                for (int optionIndex = 0; optionIndex < delayOptions.length; optionIndex++) {
                    RadioButton radioButton = new RadioButton(getActivity());

                    // A null transformation method shows the option text exactly as written in the
                    // array.
                    radioButton.setTransformationMethod(null);
                    radioButton.setLayoutParams(newLayoutParams);
                    radioButton.setGravity(Gravity.CENTER_VERTICAL);

                    radioButton.setPadding(margin, halfMargin, margin, halfMargin);
                    // The tag stores the button's position, which both the listener and getChildAt
                    // rely on.
                    radioButton.setTag(optionIndex);
                    radioButton.setText(delayOptions[optionIndex]);

                    radioGroup.addView(radioButton);
                }

                //Init for: setting
                switch (mReaderManager.getAutoCleaner().getSelectedInterval()) {
                    case 3:
                        mForceClearOption = 0;
                        break;
                    case 7:
                        mForceClearOption = 1;
                        break;
                    case 30:
                        mForceClearOption = 2;
                        break;
                    default:
                        mForceClearOption = 3;
                        break;
                }
                // This needs at least four options. With fewer, getChildAt returns null, the
                // exception is caught below, and the dialog is never shown.
                radioGroup.check(radioGroup.getChildAt(mForceClearOption).getId());

                dialogBuilder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param savedInstanceState - Bundle containing the activity's previously frozen state, if there was one
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The listener is attached only if onCreateView found the delay button.
        super.onActivityCreated(savedInstanceState);

        try {
            //Notes: Settings will save/update on-click
            if (mDelayButton != null) mDelayButton.setOnClickListener(v -> {
                try {
                    showForceClearOptions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
