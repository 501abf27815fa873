/*
 * Builds two number pickers in code, one for the month that shows the names from a string array
 * and one for the year, with an OK button under them. Both pickers start from the month and year
 * passed to the constructor. The values are read from the pickers at the moment OK is pressed, so
 * the listener gets whatever the user scrolled to.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.velrero.R;
import com.velrero.ui.twidgets.TButton;

import java.util.Calendar;

/**
 * Picks a month (0-11, as Calendar.MONTH) and a year. Only OK reports the choice.
 */
public class DateDialog extends Dialog {

    public interface DateDialogListener {
        void onNewDate(int month, int year);
    }

    private int mMonth;
    private int mYear;
    private DateDialogListener mListener;

    public DateDialog(Context context, int month, int year, DateDialogListener listener) {
        super(context);
        this.mMonth = month;
        this.mYear = year;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final NumberPicker monthPicker = new NumberPicker(getContext());
        String[] months = getContext().getResources().getStringArray(R.array.month_array);
        monthPicker.setMinValue(0);
        // The month range follows the array's length, and the picker displays the name at each
        // index, so index 0 shows the array's first name.
        monthPicker.setMaxValue(months.length - 1);
        monthPicker.setDisplayedValues(months);
        monthPicker.setValue(mMonth);

        final NumberPicker yearPicker = new NumberPicker(getContext());
        // The year range always includes the starting year: it runs from 2000, or from the given
        // year if that is earlier, up to the current year C, or the given year if that is later.
        // Example: a start year of 1995 gives 1995..C.
        yearPicker.setMinValue(Math.min(mYear, 2000));
        yearPicker.setMaxValue(Math.max(mYear, Calendar.getInstance().get(Calendar.YEAR)));
        yearPicker.setValue(mYear);

        LinearLayout pickers = new LinearLayout(getContext());
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        TButton buttonOk = new TButton(getContext());
        buttonOk.setText(R.string.ok);
        buttonOk.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) mListener.onNewDate(monthPicker.getValue(), yearPicker.getValue());
        });

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(pickers);
        content.addView(buttonOk);
        setContentView(content);
    }
}
