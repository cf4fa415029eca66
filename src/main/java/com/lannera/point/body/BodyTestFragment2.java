/*
 * Collects a name, age, height and weight through tappable rows, each of which opens a one-field
 * input dialog, and a gender from a gender picker view. onCreateView inflates the layout, hides
 * the continue button and wires the row clicks. Each click calls showInputDialog with a row code
 * of 1, 3, 4 or 5. The dialog's OK handler parses the text into the matching field, updates that
 * row's label, and reveals the continue button once allFieldsSet passes. Continue writes every
 * value to Preferences under BW_ keys and asks the host BodyTestActivity to move to its next
 * fragment.
 */
package com.lannera.point.body;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.lannera.point.BodyTestActivity;
import com.lannera.point.R;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.view.GenderSelectView;

public class BodyTestFragment2 extends Fragment {

    Button buttonContinue;
    ConstraintLayout mainLayout;

    TextView row1, row3, row4, row5;

    RelativeLayout relative1, relative2, relative3, relative4, relative5;

    TextView header, text;

    StyleHelper mStyleHelper;

    /**
     * Holds the "number" argument supplied through newInstance and read in onCreateView.
     */
    private int selectedFragment = 0;

    /**
     * These are filled only by the dialog OK handler. Until then they stay null or zero, which
     * allFieldsSet treats as not entered. The gender field is not written here; the gender is read
     * from genderView instead.
     */
    private String name, gender;
    private  int age;
    private float height, weight;

    GenderSelectView genderView;

    public BodyTestFragment2() {}

    /**
     * The number goes into the arguments bundle, where onCreateView reads it back under the same
     * "number" key.
     */
    public static BodyTestFragment2 newInstance(int number) {
        BodyTestFragment2 fragment = new BodyTestFragment2();
        Bundle args = new Bundle();
        args.putInt("number", number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_body2, container, false);

        mainLayout = root.findViewById(R.id.clFragmentType2);
        buttonContinue = root.findViewById(R.id.bBody2Continue);
        // Stays hidden until the dialog OK handler finds that allFieldsSet holds.
        buttonContinue.setVisibility(View.GONE);

        header = root.findViewById(R.id.tvBody2Header);
        text = root.findViewById(R.id.tvBody2Text);
        header.setTextColor(Color.BLACK);
        text.setTextColor(Color.BLACK);

        mStyleHelper = new StyleHelper(getActivity());
        mStyleHelper.setTextViewStyle(header, 28, 3);
        mStyleHelper.setTextViewStyle(text, 21, 0);

        // getArguments is only filled when the fragment is built through newInstance. A fragment
        // made with the bare constructor would fail here.
        selectedFragment = getArguments().getInt("number");

        relative1 = root.findViewById(R.id.rlFragment2Row1);
        relative2 = root.findViewById(R.id.rlFragment2Row2);
        relative3 = root.findViewById(R.id.rlFragment2Row3);
        relative4 = root.findViewById(R.id.rlFragment2Row4);
        relative5 = root.findViewById(R.id.rlFragment2Row5);

        row1 = root.findViewById(R.id.tvRow1);
        row3 = root.findViewById(R.id.tvRow3);
        row4 = root.findViewById(R.id.tvRow4);
        row5 = root.findViewById(R.id.tvRow5);

        genderView = root.findViewById(R.id.gsvBodyTest);
        genderView.setTextSize(13);

        setUpOnClick();

        return root;
    }

    private void setUpOnClick() {
        setFragment2Onclick();
    }

    /**
     * The row code passed to showInputDialog selects which field and label the OK handler updates.
     * relative2 gets no listener in this method.
     */
    private void setFragment2Onclick() {
        relative1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(getString(R.string.ProfileName), 1);
            }
        });

        relative3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(getString(R.string.Age), 3);
            }
        });

        relative4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(getString(R.string.Height), 4);
            }
        });

        relative5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(getString(R.string.Weight), 5);
            }
        });



        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gender is taken from genderView when Continue is clicked, not from any
                // stored field.
                Preferences.putString("BW_NAME", name);
                Preferences.putString("BW_GENDER", genderView.getCurrentGender().gender);
                Preferences.putInt("BW_AGE", age);
                Preferences.putFloat("BW_HEIGHT", height);
                Preferences.putFloat("BW_WEIGHT", weight);
                ((BodyTestActivity)getActivity()).nextFragment();
            }
        });
    }

    /**
     * Builds a padded vertical container holding one EditText, shows it in an AlertDialog titled
     * with message, and on OK stores the parsed text according to row.
     */
    private void showInputDialog(String message, int row) {
        LinearLayout container = new LinearLayout(getActivity());
        container.setPadding(mStyleHelper.calculatePixels(50), mStyleHelper.calculatePixels(10), mStyleHelper.calculatePixels(50), mStyleHelper.calculatePixels(10));
        container.setOrientation(LinearLayout.VERTICAL);

        final EditText value = new EditText(getActivity());
        value.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        value.setTextColor(mStyleHelper.getPrimaryTextColor());
        // Each setInputType call replaces the whole input type, so the second call's value is what
        // remains. The DigitsKeyListener then limits typing to digits and a decimal point, with no
        // sign, for the age, height and weight rows.
        if (row != 1) {
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
            value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            value.setKeyListener(DigitsKeyListener.getInstance(false, true));
        }
        container.addView(value);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setView(container)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard only while the EditText still holds focus. A
                        // NullPointerException from the activity or the input service is
                        // swallowed.
                        if (value.hasFocus()) {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                            } catch (NullPointerException ex) {
                                //InputMethodmanager => nullpointerexe
                            }
                        }
                    }
                })
                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String set = value.getText().toString();
                        // For a numeric row, a parse failure returns at once, leaving the field,
                        // the label, the keyboard and the continue button as they were. For
                        // example, an empty entry fails Integer.valueOf, and so does age "12.5",
                        // which the key listener permits. The name row accepts any text, including
                        // "".
                        switch (row) {
                            case 1:
                                row1.setText(set);
                                name = set;
                                break;
                            case 3:
                                try {
                                    age = Integer.valueOf(set);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                row3.setText(set);
                                break;
                            case 4:
                                try {
                                    height = Float.valueOf(set);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // The label shows the raw text plus a unit, e.g. "180.5" becomes
                                // "180.5" followed by a space and the Centimeter string, while
                                // height holds 180.5f.
                                row4.setText(set + " " + getString(R.string.Centimeter));
                                break;
                            case 5:
                                try {
                                    weight = Float.valueOf(set);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                row5.setText(set + " " + getString(R.string.Kg));
                                break;
                        }
                        // This runs only after a successful store, because every parse failure has
                        // already returned above.
                        if (value.hasFocus()) {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
                            } catch (NullPointerException ex) {
                                //InputMethodmanager => nullpointerexe
                            }
                        }

                        // show button when all necessary information is set
                        if (allFieldsSet()) {
                            // Nothing in this handler hides the button again. It can therefore
                            // stay visible even if a later entry sets a field back to zero.
                            buttonContinue.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // The dialog is shown before updateDialogUiTheme is applied, so the call receives a dialog
        // that is already on screen.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        mStyleHelper.updateDialogUiTheme(alertDialog);

        // Focuses the field and forces the soft keyboard open, so the user can type without
        // tapping the field first.
        value.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0); //make keyboard pop up without entering textbox
    }

    private boolean allFieldsSet() {
        // Zero counts as missing. For example, age "0" parses to 0 and shows as "0" in the label,
        // yet the button stays hidden. A name of "" is also rejected.
        return name != null && !name.equals("") && age != 0 && weight != 0 && height != 0;
    }
}
