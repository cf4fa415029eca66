/*
 * Shows one step of the bodyweight fitness-test flow, chosen by the number given to newInstance: 0
 * keeps the layout's own texts, 1 shows the test instructions and 2 the finish screen. On steps 0
 * and 1 the continue button moves the hosting BodyTestActivity to its next fragment. On step 2 it
 * records a single purchase and closes, starts workout generation when hasSub allows it, or
 * otherwise opens the promo screen.
 */
package com.lannera.point.body;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannera.point.BodyTestActivity;
import com.lannera.point.MainActivity;
import com.lannera.point.NewPromoActivity;
import com.lannera.point.R;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BodyTestFragment1 extends Fragment {

    /**
     * Static, so it is shared by every instance and holds whatever the latest newInstance call
     * passed; only onClick3 reads it.
     */
    private static boolean singlePurchase;
    Button buttonContinue;
    TextView header, text;

    ImageView image;

    //this changes fragment with the correct one
    private int selectedFragment = 0;

    /**
     * The step number travels in the arguments bundle and is read back in onCreateView, while
     * singlePurchase goes to the static field.
     */
    public static BodyTestFragment1 newInstance(int number, boolean singlePurchase) {
        BodyTestFragment1 f = new BodyTestFragment1();

        Bundle args = new Bundle();
        args.putInt("number", number);
        BodyTestFragment1.singlePurchase = singlePurchase;
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.layout_fragment_body1, container, false);

        buttonContinue = (Button) rootView.findViewById(R.id.bBody1Continue);
        header = (TextView) rootView.findViewById(R.id.tvBody1Header);
        text = (TextView) rootView.findViewById(R.id.tvBody1Text);

        header.setTextColor(Color.BLACK);
        text.setTextColor(Color.BLACK);

        StyleHelper s = new StyleHelper(getActivity());
        s.setTextViewStyle(header, 28, 3);
        s.setTextViewStyle(text, 21, 0);

        image = (ImageView) rootView.findViewById(R.id.ivBodyTestFrag1Image);

        Bundle data = getArguments();

        // getArguments is read without a null check, so the fragment has to be created through
        // newInstance.
        selectedFragment = data.getInt("number");

        setUpInterface();
        setUpOnClick();
        return rootView;
    }

    private void setUpInterface() {
        switch (selectedFragment) {
            case 1:
                header.setText(getString(R.string.BWFitnessTestTestTitle));
                text.setText(getString(R.string.BWFitnessTestTestDescription));
                image.setImageResource(R.drawable.image_push_ups);
                break;
            case 2:
                header.setText(getString(R.string.introTitle6));
                text.setText(getString(R.string.BWFitnessTestFinishDescription));
                image.setImageResource(R.drawable.ic_cc_checkmark);
                break;
        }
    }

    private void setUpOnClick() {
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (selectedFragment) {
                    case 0:
                        onClick1();
                        break;
                    case 1:
                        onClick2();
                        break;
                    case 2:
                        onClick3();
                        break;
                }
            }
        });
    }

    /**
     * Steps 0 and 1 cast the host to BodyTestActivity; any other host activity throws
     * ClassCastException.
     */
    private void onClick1() {
        ((BodyTestActivity) getActivity()).nextFragment();
    }

    private void onClick2() {
        ((BodyTestActivity) getActivity()).nextFragment();
    }

    private void onClick3() {
        if (singlePurchase) {
            Preferences.putBoolean("BW_SINGLE_PURCHASE", true);
            Preferences.putBoolean("SINGLE_PURCHASE_OK", true);
            getActivity().finish();
        } else {
            //generate a workout if the subscription allows it, otherwise show the premium promo
            if (hasSub()) {
                //generate new workout
                Logging.debug("TEST", "Creating next generation date for free PW");
                // The state update and next-generation date are stored before the generation task
                // is started.
                final GeneratorMath m = new GeneratorMath(getActivity());
                m.upState(); //update state for new generation (to enable it)
                m.createNextGenDate("");
                new BodyGenTask(getActivity(), true, false).execute();
            } else {
                NewPromoActivity.start(getActivity(), "WORKOUT", 2, 0);
            }
        }
    }

    /**
     * Parses the decoded SUBSCRIPTION_VALID_UNTIL as UTC and compares it with the current time in
     * the same format; formatting and then parsing drops the milliseconds. Returns false when the
     * state is 0 and the subscription has expired, true when NEXT_PW_DATE is past, and false
     * otherwise or on any ParseException. For example, state 1 with a future NEXT_PW_DATE gives
     * false whatever the expiry date.
     */
    private boolean hasSub() {
        SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        GeneratorMath m = new GeneratorMath(getActivity());
        try {
            Date dateValidUntil = syncDateFormat.parse(MainActivity.decodePassword(Preferences.getString("SUBSCRIPTION_VALID_UNTIL")));
            Date dateno = syncDateFormat.parse(syncDateFormat.format(new Date()));
            if (m.getState() == 0 && dateValidUntil.compareTo(dateno) < 0) {
                //state is 0 (PW is not available) and the subscription expired
                return false;
            } else if (m.isNextDatePast(Preferences.getString("NEXT_PW_DATE"))) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
