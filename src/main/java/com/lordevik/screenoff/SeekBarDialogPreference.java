/*
 * A dialog preference that edits an integer from 0 up to a maximum of 100 with a seek bar. It
 * shows the value in the dialog message and in the summary when that text contains %s. The
 * constructor reads the message and the default from android: attributes, and onSetInitialValue
 * loads the persisted value. While the user drags, the seek bar listener keeps mValue and the
 * message in step, and onDialogClosed saves the value on a positive close and goes back to the
 * saved value on cancel. mValue is the current value that all of these read and write.
 */
package com.lordevik.screenoff;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import timber.log.Timber;

public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Namespace used to read android: attributes directly from the AttributeSet.
     */
    private static final String androidns="http://schemas.android.com/apk/res/android";

    private SeekBar mSeekBar;
    private TextView mDialogMessageText;
    private String mDialogMessage;

    /**
     * Follows the seek bar while the dialog is open, so it can hold a value that is not saved
     * until the dialog closes.
     */
    private int mValue = 0;
    private int mMax;
    private int mDefault;

    /**
     * Set once in the constructor when the matching text contains %s; only then is that text
     * formatted with the value.
     */
    private boolean formatDialogMessage = false;
    private boolean formatSummaryMessage = false;
    private String mSummaryFormat= null;


    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context,attrs);

        this.setDialogLayoutResource(R.layout.seekbar_dialog_preference);
        this.setPositiveButtonText(R.string.pref_button_pos_filter_perc);
        this.setNegativeButtonText(R.string.pref_button_neg_filter_perc);

        this.setDialogIcon(null);

        // set the dialog message
        int dialogMessageId = attrs.getAttributeResourceValue(androidns, "dialogMessage", 0);
        // Only a resource reference is read from this attribute, and its value is looked up as a
        // string resource.
        mDialogMessage = context.getString(dialogMessageId);
        if (mDialogMessage != null && mDialogMessage.contains("%s")) {
            formatDialogMessage = true;
        }

        // set the summary message
        if (this.getSummary() != null) {
            // The summary from XML is kept as a format; for example "Opacity %s" with value 40
            // becomes "Opacity 40".
            mSummaryFormat = this.getSummary().toString();
            if (mSummaryFormat.contains("%s")) {
                formatSummaryMessage = true;
            }
        }

        // set max value
        mMax = 100;

        // set default value
        int defaultValueResourceId = attrs.getAttributeResourceValue(
                androidns, "defaultValue", 0);
        // Like the message, the default is a string resource; text that is not a number becomes 0
        // through parseInt below.
        mDefault = parseInt(context.getString(defaultValueResourceId));
        // set current mValue
        mValue = mDefault;

        Timber.v("creating dialog preference with mValue = " + mValue);

        if (formatSummaryMessage) {
            updateSummaryMessage();
        }
    }


    /**
     * Falls back to 0 on any parse failure; for example "abc" or null gives 0.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }


    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        Timber.v("onBindDialogView, mValue = " + mValue + ", mDefault = " + mDefault);

        // Bound again each time the dialog opens, so the bar starts at mValue, which is the saved
        // value unless setProgress changed it.
        this.mSeekBar = v.findViewById(R.id.seekbar_dialog_seekbar);
        this.mSeekBar.setMax(this.mMax);
        this.mSeekBar.setProgress(mValue);
        this.mSeekBar.setOnSeekBarChangeListener(this);

        this.mDialogMessageText = v.findViewById(R.id.seekbar_dialog_summary);
        if (formatDialogMessage) {
            updateDialogMessage();
        } else {
            mDialogMessageText.setText(this.mDialogMessage);
        }
    }


    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);

        Timber.v("onSetInitialValue, mValue = " + mValue + ", mDefault = " + mDefault);

        // A restore reads the stored int and falls back to the XML default; with persistence off,
        // the value starts at 100. Otherwise defaultValue is unboxed as an Integer.
        if (restore)
            mValue = shouldPersist() ? getPersistedInt(this.mDefault) : 100;
        else
            // value comes from PreferenceActivity defaultValue set
            mValue = (Integer) defaultValue;

        Timber.v("onSetInitialValue after, mValue = " + mValue
                + ", defaultValue = " + defaultValue);

        if (formatSummaryMessage) {
            updateSummaryMessage();
        }
    }


    /**
     * Updates mValue on every move, including moves made through setProgress, but saves nothing;
     * only onDialogClosed persists the value.
     */
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        mValue = value;
        if (formatDialogMessage) {
            updateDialogMessage();
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seek) {}


    @Override
    public void onStopTrackingTouch(SeekBar seek) {}


    /**
     * Needs mDialogMessageText, which is set in onBindDialogView, so it runs only while the dialog
     * view is bound.
     */
    private void updateDialogMessage() {
        this.mDialogMessageText.setText(String.format(this.mDialogMessage,
                Integer.toString(mValue)));
    }


    private void updateSummaryMessage() {
        this.setSummary(String.format(mSummaryFormat, Integer.toString(mValue)));
    }


    /**
     * The bar picks up the new maximum the next time the dialog view is bound.
     */
    public void setMax(int max) { this.mMax = max; }


    public int getMax() { return this.mMax; }


    /**
     * The bar is updated too once the dialog view has been bound; otherwise the next
     * onBindDialogView reads the new mValue.
     */
    public void setProgress(int progress) {
        this.mValue = progress;
        if (this.mSeekBar != null)
            this.mSeekBar.setProgress(progress);
    }


    public int getProgress() { return this.mValue; }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Reads the bar instead of mValue and saves it, then refreshes the summary so it shows the
        // saved number. With persistence off, a positive close keeps mValue at the bar's last
        // position and saves nothing.
        if (positiveResult && shouldPersist()) {
            mValue = mSeekBar.getProgress();
            persistInt(mSeekBar.getProgress());
            if (this.formatSummaryMessage) {
                updateSummaryMessage();
            }
        } else if (!positiveResult) {
            // Cancel drops the thumb's moves, so the dialog opens again at the saved value.
            mValue = getPersistedInt(this.mDefault);
        }
    }
}
