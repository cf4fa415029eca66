// Stand-in for TimePickerWithSeconds' MyTimePickerDialog: picks hours, minutes and seconds and reports them.
package com.ikovac.timepickerwithseconds.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

public class MyTimePickerDialog extends AlertDialog {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker timePicker;

    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int seconds,
                              boolean is24HourView) {
        this(context, 0, callBack, hourOfDay, minute, seconds, is24HourView);
    }

    // Only the 24-hour view is built: every caller asks for it.
    public MyTimePickerDialog(Context context, int theme, final OnTimeSetListener callBack, int hourOfDay, int minute,
                              int seconds, boolean is24HourView) {
        super(context, theme);
        timePicker = new TimePicker(getContext(), hourOfDay, minute, seconds);
        setView(timePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // clearing the focus commits a value typed into a picker
                timePicker.clearFocus();
                NumberPicker[] pickers = timePicker.getNumberPickers();
                callBack.onTimeSet(timePicker, pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public NumberPicker[] getNumberPickers() {
        return timePicker.getNumberPickers();
    }
}
