/*
 * Wraps a list of strings in a themed AlertDialog: newInstance keeps the context and items,
 * createDialog builds a styled ListView, shows the dialog and returns it, and
 * setOnItemClickListener attaches to that ListView.
 */
package com.lannera.point.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A themed dialog listing choices. createDialog shows it; the caller then sets the click
 * listener and dismisses the dialog itself.
 */
public class ContextMenuDialog {

    private final Context context;
    private final ArrayList<String> items;
    /**
     * Null until createDialog runs, so setOnItemClickListener must come after it.
     */
    private ListView listView;

    private ContextMenuDialog(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public static ContextMenuDialog newInstance(Context context, ArrayList<String> items) {
        return new ContextMenuDialog(context, items);
    }

    public AlertDialog createDialog(String title) {
        final StyleHelper styleHelper = new StyleHelper(context);
        listView = new ListView(context);
        // The adapter uses the caller's list, so row n shows items.get(n) in simple_list_item_1's
        // single TextView.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every row is restyled, recycled convertView ones too, so a reused row never
                // keeps another row's look.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(styleHelper.getPrimaryTextColor());
                styleHelper.setTextViewStyle(row, 17, Typeface.NORMAL);
                return row;
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(listView).create();
        dialog.show();
        // Applied after show, once the dialog's own views exist.
        styleHelper.updateDialogUiTheme(dialog);
        return dialog;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
