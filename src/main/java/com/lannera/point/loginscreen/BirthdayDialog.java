/*
 * Builds a platform date dialog preset to today's date and passes the picked date to the listener
 * as a BirthdayModel with a 1-based month.
 */
package com.lannera.point.loginscreen;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;

import com.lannera.point.loginscreen.model.BirthdayModel;

import java.util.Calendar;

/**
 * Date picker for the birthday on the second registration step. It opens on today's date.
 */
public class BirthdayDialog {

    public interface OnDateSelectedListener {
        void onDateSelected(BirthdayModel birthdayModel);
    }

    public static Dialog create(Context context, final OnDateSelectedListener listener) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based like the picker's own month, so it goes in unchanged; picking
        // 7 April 1990 gives onDateSet(1990, 3, 7) and then BirthdayModel(1990, 4, 7).
        return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0
                listener.onDateSelected(new BirthdayModel(year, month + 1, dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
