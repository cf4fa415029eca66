/*
 * Offers three cards as a single-choice goal picker. Tapping a card hides that card's opacity
 * overlay, shows its dark overlay and turns its text white, while resetting the other two cards to
 * the opposite state. The tap also records the card's index (0 to 2) in selection and reveals the
 * continue button. Continue stores selection in Preferences under BW_GOAL, then asks the host
 * BodyTestActivity to move to its next fragment.
 */
package com.lannera.point.body;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.lannera.point.BodyTestActivity;
import com.lannera.point.R;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;

public class BodyTestFragment3 extends Fragment {

    Button buttonContinue;

    TextView header, text, card1Text, card2Text, card3Text;

    private CardView card1, card2, card3;
    private View opacity1, opacity2, opacity3, dark1, dark2, dark3;

    StyleHelper mStyleHelper;

    /**
     * -1 means no card has been chosen. Continue stays hidden until a card tap sets 0, 1 or 2, so
     * -1 is never stored through these listeners.
     */
    int selection = -1;

    public BodyTestFragment3() {}

    public static BodyTestFragment3 newInstance() {
        BodyTestFragment3 fragment = new BodyTestFragment3();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_body3, container, false);

        buttonContinue = root.findViewById(R.id.bBody2Continue);
        // Hidden until a card is tapped, so the goal cannot be saved without a choice.
        buttonContinue.setVisibility(View.GONE);

        header = root.findViewById(R.id.tvBody2Header);
        text = root.findViewById(R.id.tvBody2Text);
        header.setTextColor(Color.BLACK);
        text.setTextColor(Color.BLACK);

        mStyleHelper = new StyleHelper(getActivity());
        mStyleHelper.setTextViewStyle(header, 28, 3);
        mStyleHelper.setTextViewStyle(text, 21, 0);

        card1 = root.findViewById(R.id.cvFrag3Card1);
        card2 = root.findViewById(R.id.cvFrag3Card2);
        card3 = root.findViewById(R.id.cvFrag3Card3);
        card1Text = root.findViewById(R.id.tvFrag3Card1);
        card2Text = root.findViewById(R.id.tvFrag3Card2);
        card3Text = root.findViewById(R.id.tvFrag3Card3);
        mStyleHelper.setTextViewStyle(card1Text, 22, 3);
        mStyleHelper.setTextViewStyle(card2Text, 22, 3);
        mStyleHelper.setTextViewStyle(card3Text, 22, 3);

        // Each card has a pair of overlays: opacity views are visible on unselected cards, and
        // dark views are visible on the selected one.
        opacity1 = root.findViewById(R.id.workoutPickerPersonalOpacity);
        opacity2 = root.findViewById(R.id.workoutPickerPersonalOpacity2);
        opacity3 = root.findViewById(R.id.workoutPickerPersonalOpacity3);
        dark1 = root.findViewById(R.id.Card1OpacityBlack);
        dark2 = root.findViewById(R.id.Card2OpacityBlack);
        dark3 = root.findViewById(R.id.Card3OpacityBlack);

        setUpInterface();

        setUpOnClick();

        return root;
    }

    private void setUpInterface() {

    }


    private void setUpOnClick() {
        // Every card listener sets all six overlays and all three text colours. The display
        // therefore depends only on the last tap, whatever order the cards were tapped in, and
        // tapping the same card twice leaves the state unchanged.
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity1.setVisibility(View.GONE);
                dark1.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);
                opacity2.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);
                card1Text.setTextColor(Color.WHITE);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.BLACK);
                selection = 0;
                buttonContinue.setVisibility(View.VISIBLE);
            }
        });
        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity1.setVisibility(View.VISIBLE);
                opacity2.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark2.setVisibility(View.VISIBLE);
                dark3.setVisibility(View.GONE);
                opacity3.setVisibility(View.VISIBLE);
                card1Text.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.WHITE);
                card3Text.setTextColor(Color.BLACK);
                selection = 1;
                buttonContinue.setVisibility(View.VISIBLE);
            }
        });
        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity1.setVisibility(View.VISIBLE);
                opacity2.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark2.setVisibility(View.GONE);
                dark3.setVisibility(View.VISIBLE);
                card1Text.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.WHITE);
                selection = 2;
                buttonContinue.setVisibility(View.VISIBLE);
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 0, 1 or 2 for card1, card2 or card3. The cast requires the host activity
                // to be a BodyTestActivity.
                Preferences.putInt("BW_GOAL", selection);
                ((BodyTestActivity)getActivity()).nextFragment();
            }
        });
    }
}
