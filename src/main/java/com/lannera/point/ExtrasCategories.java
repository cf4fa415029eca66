/*
 * Shows six category cards and builds the shared list of purchasable extras that the Extras
 * screens read. When a network is connected or connecting and the activity's extras list is still
 * empty, the code gets a billing client (the activity's, or a new connection), fills skuList with
 * lowercased in-app IDs and queries their product details. A successful details query refills
 * skuDetailsHashMap, clears purchaseHashMap and queries owned in-app purchases. Those purchases
 * fill purchaseHashMap, and setUpItems then runs on the UI thread to rebuild
 * mainActivity.getExtrasItems() from both maps. Card taps open an Extras fragment for a category
 * after a 100 ms delay, and on tablets a subs detail pane is pushed by default.
 */
package com.lannera.point;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Price;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SubscriptionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Uses mainActivity and mStyleHelper inherited from BaseFragment. The host activity has to be a
 * MainActivity, because reConnect casts getActivity() to it to get the purchases-updated listener.
 */
public class ExtrasCategories extends BaseFragment {

    /**
     * The six tappable category cards. card1 to card6 open the subs, personal, packs, gym, home
     * and routine categories, in that order.
     */
    private CardView card1, card2, card3, card4, card5, card6;
    /**
     * One overlay per card. In the light theme every card except the tapped one shows its overlay.
     * In the dark theme all six are hidden.
     */
    private View opacity1, opacity2, opacity3, opacity4, opacity5, opacity6;
    /**
     * A second overlay per card. In the dark theme all six stay visible. In the light theme only
     * the tapped card's overlay is shown.
     */
    private View dark1, dark2, dark3, dark4, dark5, dark6;
    /**
     * Title views of the cards. Their colours are reset in every light-theme click handler so that
     * only the tapped card has white text.
     */
    TextView card1Text, card2Text, card3Text, card4Text, card5Text, card6Text;
    /**
     * Bottom-line views of the cards. They follow the same colour switching as the titles in both
     * themes.
     */
    TextView card1BottomText, card2BottomText, card3BottomText, card4BottomText, card5BottomText, card6BottomText;

    /**
     * In-app product IDs for the details query, all lowercased with Locale.ENGLISH. doConnect and
     * reConnect clear and refill it, and querySkuDetails reads it. The list is created in
     * onCreateView, so it exists before either connect path runs.
     */
    private List<String> skuList;

    private final String SKU_TEST_DEFAULT = "android.test.purchased";
    private final String SKU_TEST01 = "test01";
    private final String SKU_TEST02 = "test02";

    /**
     * Product IDs as declared. Several contain capitals, so every skuList entry and every map
     * lookup lowercases them, and keys match in both places. For example, RoutineChestExtra
     * becomes routinechestextra. Locale.ENGLISH keeps that lowercasing independent of the device
     * language.
     */
    private final String SKU_FatBurnerPackage = "fat_burner_package";
    private final String SKU_GymWorkoutPackage = "gym_workout_package";
    private final String SKU_HomeWorkoutPackage = "home_workout_package";
    private final String SKU_RoutinePackage = "routine_package";
    private final String SKU_ByeByeBellyFat = "bb_belly_fat";
    private final String SKU_FatBurnerFun = "fat_burner_fun";
    private final String SKU_3daysSplitHome = "three_daysplithomeExtra";
    private final String SKU_3daysSplit = "three_daysplitExtra";
    private final String SKU_4daysSplitHome = "four_daysplithomeExtra";
    private final String SKU_4daysSplit = "workout1Extra";
    private final String SKU_UltimateFatBurner = "weightlossExtra";
    private final String SKU_ClassicHSTPlan = "hstworkoutExtra";
    private final String SKU_BeachBody = "beachbodyExtra";
    private final String SKU_SixPack = "routine1Extra";
    private final String SKU_PowerArms = "routine2Extra";
    private final String SKU_MuscleShoulders = "RoutineShouldersExtra";
    private final String SKU_MuscleChest = "RoutineChestExtra";
    private final String SKU_WideBack = "RoutineBackExtra";
    private final String SKU_StrongLegs = "RoutineLegsExtra";
    private final String SKU_PERSONAL_WORKOUT = "personal_workout";



    /**
     * Billing connection used by every query here. It is taken from mainActivity when the activity
     * has one; otherwise reConnect creates and starts it and then hands it to mainActivity.
     */
    private BillingClient billingClient;

    /**
     * Product details keyed by the product ID Play returns. The map is cleared and refilled on
     * each successful details query. setUpItems reads it for formatted prices and for price
     * micros. A missing key makes get return null, and the NullPointerException catches in
     * setUpItems turn that into a dropped row.
     */
    private HashMap<String, ProductDetails> skuDetailsHashMap = new HashMap<>();
    /**
     * Owned in-app purchases keyed by the first SKU of each purchase. setUpItems treats a non-null
     * entry for an ID as owned. The map is cleared just before getPurchaseStatus refills it.
     */
    private HashMap<String, Purchase> purchaseHashMap = new HashMap<>();

    /**
     * Set to the Extras fragment pushed as the default subs detail on tablets.
     */
    private BaseFragment currentDetails;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment
     * from saved state.
     */
    public ExtrasCategories() {}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching. The fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.layout_new_extras, container, false);

        // A fresh empty list on each view creation. The connect paths fill it before
        // querySkuDetails reads it.
        skuList = new ArrayList<>();

        // Views and click listeners are wired before any billing work starts. The cards therefore
        // work while prices are loading and also when offline.
        setUpInterface(rootView);

        // When offline, nothing is queried and the extras list is left as it was. The cards still
        // open Extras.
        if(isOnline()) {
            // A non-empty list means an earlier setUpItems already filled it. The billing round
            // trip is then skipped and the cached rows are reused.
            if(mainActivity.getExtrasItems().isEmpty()) {
                // Starts the chain doConnect, querySkuDetails, getPurchaseStatus, setUpItems. On
                // this path the tablet detail pane is pushed at the end of setUpItems instead of
                // here.
                doConnect();
            } else {
                // With cached rows on a tablet, the subs category goes straight into the detail
                // pane. These are the same steps setUpItems ends with after a fresh load.
                if (ScreenUtils.isTablet(getActivity())) {
                    Logging.debug("TEST", "Launching subs as default details");
                    Extras nextFrag = new Extras();
                    Bundle bundle = new Bundle();
                    bundle.putString("category", "subs");
                    currentDetails = nextFrag;
                    nextFrag.setArguments(bundle);
                    // Pushed with both flags false and an empty title, then the pane list is
                    // popped. goToExtrasList instead pops first and passes true as the third
                    // argument.
                    mainActivity.pushFragments("4",
                            nextFrag, false, false,
                            "ExtrasFragment", "");
                    mainActivity.popFragmentsForPaneList();
                }
            }
        }

        return rootView;
    }
    /**
     * Finds and styles the card views, then branches on the theme. The dark theme shows every card
     * in the highlighted look and installs listeners that only navigate. The light theme starts
     * with no card highlighted and installs listeners that move the highlight to the tapped card.
     */
    private void setUpInterface(View rootView) {
        LinearLayout ll = rootView.findViewById(R.id.llExtrasNewCompound);
        // The background colour comes from the style helper, so it follows the active theme.
        ll.setBackgroundColor(mStyleHelper.getMainBackgroundColor());

        card1 = rootView.findViewById(R.id.cvExtrasNewCard1);
        card2 = rootView.findViewById(R.id.cvExtrasNewCard2);
        card3 = rootView.findViewById(R.id.cvExtrasNewCard3);
        card4 = rootView.findViewById(R.id.cvExtrasNewCard4);
        card5 = rootView.findViewById(R.id.cvExtrasNewCard5);
        card6 = rootView.findViewById(R.id.cvExtrasNewCard6);

        card1Text = rootView.findViewById(R.id.tvExtrasNewCard1);
        card1BottomText = rootView.findViewById(R.id.tvExtrasNewCard1Bottom);

        card2Text = rootView.findViewById(R.id.tvExtrasNewCard2);
        card2BottomText = rootView.findViewById(R.id.tvExtrasNewCard2Bottom);

        card3Text = rootView.findViewById(R.id.tvExtrasNewCard3);
        card3BottomText = rootView.findViewById(R.id.tvExtrasNewCard3Bottom);
        // Card 3's bottom line is the only one filled in code: the packageExtraShort string
        // formatted with the range 3-5. The other bottom lines keep their layout text.
        card3BottomText.setText(String.format(getString(R.string.packageExtraShort), "3-5"));

        card4Text = rootView.findViewById(R.id.tvExtrasNewCard4);
        card4BottomText = rootView.findViewById(R.id.tvExtrasNewCard4Bottom);

        card5Text = rootView.findViewById(R.id.tvExtrasNewCard5);
        card5BottomText = rootView.findViewById(R.id.tvExtrasNewCard5Bottom);

        card6Text = rootView.findViewById(R.id.tvExtrasNewCard6);
        card6BottomText = rootView.findViewById(R.id.tvExtrasNewCard6Bottom);

        // titles use style 3, bottom lines style 0
        mStyleHelper.setTextViewStyle(card1Text, 22, 3);
        mStyleHelper.setTextViewStyle(card1BottomText, 16, 0);
        mStyleHelper.setTextViewStyle(card2Text, 22, 3);
        mStyleHelper.setTextViewStyle(card2BottomText, 16, 0);
        mStyleHelper.setTextViewStyle(card3Text, 22, 3);
        mStyleHelper.setTextViewStyle(card3BottomText, 16, 0);
        mStyleHelper.setTextViewStyle(card4Text, 22, 3);
        mStyleHelper.setTextViewStyle(card4BottomText, 16, 0);
        mStyleHelper.setTextViewStyle(card5Text, 22, 3);
        mStyleHelper.setTextViewStyle(card5BottomText, 16, 0);
        mStyleHelper.setTextViewStyle(card6Text, 22, 3);
        mStyleHelper.setTextViewStyle(card6BottomText, 16, 0);

        // Each opacityN/darkN pair belongs to cardN. The click handlers depend on that pairing
        // when they switch overlays.
        opacity1 = rootView.findViewById(R.id.workoutPickerPersonalOpacity);
        opacity2 = rootView.findViewById(R.id.workoutPickerPersonalOpacity2);
        opacity3 = rootView.findViewById(R.id.workoutPickerPersonalOpacity3);
        opacity4 = rootView.findViewById(R.id.workoutPickerPersonalOpacity4);
        opacity5 = rootView.findViewById(R.id.workoutPickerPersonalOpacity5);
        opacity6 = rootView.findViewById(R.id.workoutPickerPersonalOpacity6);

        dark1 = rootView.findViewById(R.id.Card1OpacityBlack);
        dark2 = rootView.findViewById(R.id.Card2OpacityBlack);
        dark3 = rootView.findViewById(R.id.Card3OpacityBlack);
        dark4 = rootView.findViewById(R.id.Card4OpacityBlack);
        dark5 = rootView.findViewById(R.id.Card5OpacityBlack);
        dark6 = rootView.findViewById(R.id.Card6OpacityBlack);

        // Light-theme defaults: all titles black and card 1's bottom line black. The dark branch
        // below overwrites every one of them with white.
        card1Text.setTextColor(Color.BLACK);
        card1BottomText.setTextColor(Color.BLACK);
        card2Text.setTextColor(Color.BLACK);
        card3Text.setTextColor(Color.BLACK);
        card4Text.setTextColor(Color.BLACK);
        card5Text.setTextColor(Color.BLACK);
        card6Text.setTextColor(Color.BLACK);

        // Dark theme: all cards are put in the same highlighted state at once, so taps need no
        // visual change and only navigate.
        if(mStyleHelper.isDarkTheme()) {
            setUpDarkOnClick();

            card1Text.setTextColor(Color.WHITE);
            card2Text.setTextColor(Color.WHITE);
            card3Text.setTextColor(Color.WHITE);
            card4Text.setTextColor(Color.WHITE);
            card5Text.setTextColor(Color.WHITE);
            card6Text.setTextColor(Color.WHITE);

            card1BottomText.setTextColor(Color.WHITE);
            card2BottomText.setTextColor(Color.WHITE);
            card3BottomText.setTextColor(Color.WHITE);
            card4BottomText.setTextColor(Color.WHITE);
            card5BottomText.setTextColor(Color.WHITE);
            card6BottomText.setTextColor(Color.WHITE);

            // Hiding every opacity overlay and showing every dark overlay gives all six cards the
            // state a light-theme tap gives to the tapped card alone.
            opacity1.setVisibility(View.GONE);
            opacity2.setVisibility(View.GONE);
            opacity3.setVisibility(View.GONE);
            opacity4.setVisibility(View.GONE);
            opacity5.setVisibility(View.GONE);
            opacity6.setVisibility(View.GONE);

            dark1.setVisibility(View.VISIBLE);
            dark2.setVisibility(View.VISIBLE);
            dark3.setVisibility(View.VISIBLE);
            dark4.setVisibility(View.VISIBLE);
            dark5.setVisibility(View.VISIBLE);
            dark6.setVisibility(View.VISIBLE);
        } else {
            // The light theme starts with no card highlighted; the first tap sets the highlight.
            setUpOnClick();
        }


    }
    /**
     * Dark-theme listeners. Each one maps its card to a category (card1 to card6 give subs,
     * personal, packs, gym, home and routine) and leaves the views untouched.
     */
    private void setUpDarkOnClick() {
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("subs");
            }
        });

        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("personal");
            }
        });

        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("packs");
            }
        });

        card4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("gym");
            }
        });

        card5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("home");
            }
        });

        card6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExtrasList("routine");

            }
        });

    }

    /**
     * Opens an Extras fragment and passes the chosen category string in its arguments under the
     * key category. The six values used in this class are subs, personal, packs, gym, home and
     * routine.
     */
    private void goToExtrasList(final String category) {
        // Runs the transaction 100 ms later, after the click handler has returned and the view
        // changes it made can be drawn. The Handler binds to the calling thread's looper, which is
        // the main thread for clicks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Extras nextFrag = new Extras();
                Bundle bundle = new Bundle();
                bundle.putString("category", category);
                nextFrag.setArguments(bundle);
                // Tablets pop the pane list before pushing. Phones push directly.
                if (ScreenUtils.isTablet(getActivity())) {
                    mainActivity.popFragmentsForPaneList();

                    // On tablets, subs and personal pass false as the fourth argument and an empty
                    // title. Every other category passes true and the Extras title.
                    if(category.equals("subs") || category.equals("personal")) {
                        mainActivity.pushFragments("4",
                                nextFrag, true, false,
                                "ExtrasFragment", "");
                    } else {
                        mainActivity.pushFragments("4",
                                nextFrag, true, true,
                                "ExtrasFragment", getString(R.string.Extras));
                    }
                } else {
                    // On phones every category gets the Extras title. Only the fourth argument
                    // differs: false for subs and personal, true for the rest.
                    if(category.equals("subs") || category.equals("personal")) {
                        mainActivity.pushFragments("4",
                                nextFrag, true, false,
                                "ExtrasFragment", getString(R.string.Extras));
                    } else {
                        mainActivity.pushFragments("4",
                                nextFrag, true, true,
                                "ExtrasFragment", getString(R.string.Extras));
                    }
                }

            }
        }, 100);
    }
    /**
     * Light-theme listeners. Each tap hides its own card's opacity overlay and shows its dark
     * overlay, reverses both for the other five cards, and makes the tapped card's texts white and
     * all others black. It then navigates. Adding a card means adding its views to all six
     * handlers.
     */
    private void setUpOnClick() {
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every view of the other five cards is reset as well, so a highlight left by an
                // earlier tap does not remain.
                opacity1.setVisibility(View.GONE);
                dark1.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);
                dark4.setVisibility(View.GONE);
                dark5.setVisibility(View.GONE);
                dark6.setVisibility(View.GONE);

                opacity2.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);
                opacity4.setVisibility(View.VISIBLE);
                opacity5.setVisibility(View.VISIBLE);
                opacity6.setVisibility(View.VISIBLE);

                // Only the tapped card gets white text. All others go back to black, matching
                // their restored opacity overlays.
                card1Text.setTextColor(Color.WHITE);
                card1BottomText.setTextColor(Color.WHITE);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.BLACK);
                card4Text.setTextColor(Color.BLACK);
                card5Text.setTextColor(Color.BLACK);
                card6Text.setTextColor(Color.BLACK);

                card2BottomText.setTextColor(Color.BLACK);
                card3BottomText.setTextColor(Color.BLACK);
                card4BottomText.setTextColor(Color.BLACK);
                card5BottomText.setTextColor(Color.BLACK);
                card6BottomText.setTextColor(Color.BLACK);

                // Card 1 opens the subs category.
                goToExtrasList("subs");
            }
        });

        // Card 2 follows the card 1 pattern with its own views highlighted, then opens the
        // personal category.
        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity2.setVisibility(View.GONE);
                dark2.setVisibility(View.VISIBLE);
                dark1.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);
                dark4.setVisibility(View.GONE);
                dark5.setVisibility(View.GONE);
                dark6.setVisibility(View.GONE);

                opacity1.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);
                opacity4.setVisibility(View.VISIBLE);
                opacity5.setVisibility(View.VISIBLE);
                opacity6.setVisibility(View.VISIBLE);

                card1Text.setTextColor(Color.BLACK);
                card1BottomText.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.WHITE);
                card3Text.setTextColor(Color.BLACK);
                card4Text.setTextColor(Color.BLACK);
                card5Text.setTextColor(Color.BLACK);
                card6Text.setTextColor(Color.BLACK);

                card2BottomText.setTextColor(Color.WHITE);
                card3BottomText.setTextColor(Color.BLACK);
                card4BottomText.setTextColor(Color.BLACK);
                card5BottomText.setTextColor(Color.BLACK);
                card6BottomText.setTextColor(Color.BLACK);

                goToExtrasList("personal");

            }
        });

        // Card 3 follows the same pattern and opens the packs category.
        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity3.setVisibility(View.GONE);
                dark3.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark4.setVisibility(View.GONE);
                dark5.setVisibility(View.GONE);
                dark6.setVisibility(View.GONE);

                opacity2.setVisibility(View.VISIBLE);
                opacity1.setVisibility(View.VISIBLE);
                opacity4.setVisibility(View.VISIBLE);
                opacity5.setVisibility(View.VISIBLE);
                opacity6.setVisibility(View.VISIBLE);

                card1Text.setTextColor(Color.BLACK);
                card1BottomText.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.WHITE);
                card4Text.setTextColor(Color.BLACK);
                card5Text.setTextColor(Color.BLACK);
                card6Text.setTextColor(Color.BLACK);

                card2BottomText.setTextColor(Color.BLACK);
                card3BottomText.setTextColor(Color.WHITE);
                card4BottomText.setTextColor(Color.BLACK);
                card5BottomText.setTextColor(Color.BLACK);
                card6BottomText.setTextColor(Color.BLACK);

                goToExtrasList("packs");

            }
        });

        // Card 4 follows the same pattern and opens the gym category.
        card4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity4.setVisibility(View.GONE);
                dark4.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);
                dark5.setVisibility(View.GONE);
                dark6.setVisibility(View.GONE);

                opacity2.setVisibility(View.VISIBLE);
                opacity1.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);
                opacity5.setVisibility(View.VISIBLE);
                opacity6.setVisibility(View.VISIBLE);

                card1Text.setTextColor(Color.BLACK);
                card1BottomText.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.BLACK);
                card4Text.setTextColor(Color.WHITE);
                card5Text.setTextColor(Color.BLACK);
                card6Text.setTextColor(Color.BLACK);

                card2BottomText.setTextColor(Color.BLACK);
                card3BottomText.setTextColor(Color.BLACK);
                card4BottomText.setTextColor(Color.WHITE);
                card5BottomText.setTextColor(Color.BLACK);
                card6BottomText.setTextColor(Color.BLACK);

                goToExtrasList("gym");
            }
        });

        // Card 5 follows the same pattern and opens the home category.
        card5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity5.setVisibility(View.GONE);
                dark5.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark4.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);
                dark6.setVisibility(View.GONE);

                opacity2.setVisibility(View.VISIBLE);
                opacity1.setVisibility(View.VISIBLE);
                opacity4.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);
                opacity6.setVisibility(View.VISIBLE);

                card1Text.setTextColor(Color.BLACK);
                card1BottomText.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.BLACK);
                card4Text.setTextColor(Color.BLACK);
                card5Text.setTextColor(Color.WHITE);
                card6Text.setTextColor(Color.BLACK);

                card2BottomText.setTextColor(Color.BLACK);
                card3BottomText.setTextColor(Color.BLACK);
                card4BottomText.setTextColor(Color.BLACK);
                card5BottomText.setTextColor(Color.WHITE);
                card6BottomText.setTextColor(Color.BLACK);

                goToExtrasList("home");
            }
        });

        // Card 6 follows the same pattern and opens the routine category.
        card6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opacity6.setVisibility(View.GONE);
                dark6.setVisibility(View.VISIBLE);
                dark2.setVisibility(View.GONE);
                dark1.setVisibility(View.GONE);
                dark4.setVisibility(View.GONE);
                dark5.setVisibility(View.GONE);
                dark3.setVisibility(View.GONE);

                opacity2.setVisibility(View.VISIBLE);
                opacity1.setVisibility(View.VISIBLE);
                opacity4.setVisibility(View.VISIBLE);
                opacity5.setVisibility(View.VISIBLE);
                opacity3.setVisibility(View.VISIBLE);

                card1Text.setTextColor(Color.BLACK);
                card1BottomText.setTextColor(Color.BLACK);
                card2Text.setTextColor(Color.BLACK);
                card3Text.setTextColor(Color.BLACK);
                card4Text.setTextColor(Color.BLACK);
                card5Text.setTextColor(Color.BLACK);
                card6Text.setTextColor(Color.WHITE);

                card2BottomText.setTextColor(Color.BLACK);
                card3BottomText.setTextColor(Color.BLACK);
                card4BottomText.setTextColor(Color.BLACK);
                card5BottomText.setTextColor(Color.BLACK);
                card6BottomText.setTextColor(Color.WHITE);

                goToExtrasList("routine");

            }
        });

    }

    /**
     * Returns true while the active network is connected or still connecting, so a connection that
     * is not yet usable also counts as online. Returns false when no network is active.
     */
    public boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null check below
        // handles.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
    /**
     * Queries owned subscriptions and collects those whose SKU list contains any of eight
     * subscription IDs. It then starts the in-app details query, whatever the subscription result
     * was.
     */
    private void getSubPurchases() {
        // This local list hides the skuList field. The subscription IDs are used only for the
        // matching below, and querySkuDetails still sends the field's in-app IDs.
        List<String> skuList = new ArrayList<>();
        skuList.add("std_pro_subscription");
        skuList.add("std_pro_subscription3");
        skuList.add("std_expert_subscription_new_3");
        skuList.add("std_expert_subscription_new_6");
        skuList.add("std_expert_subscription_new_12");

        skuList.add("std_trial_expert_subscription_new_3");
        skuList.add("std_trial_expert_subscription_new_6");
        skuList.add("std_trial_expert_subscription_new_12");

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        List<Purchase> foundPurchases = new ArrayList<>();
                        // A non-OK result is logged and nothing is collected. querySkuDetails
                        // below still runs.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Logging.debug("SUB_TEST", "Problem getting purchases: " + billingResult.getDebugMessage());

                        } else {
                            Logging.debug("SUB_TEST", "Sub purchases query success with count:" + purchases.size());
                            if(purchases != null) {
                                // A purchase is added once per matching ID. One purchase that
                                // covers two listed IDs therefore appears twice in foundPurchases.
                                for(Purchase p: purchases) {
                                    for(String skuId : skuList) {
                                        // getSkus lists the product IDs in the purchase, and
                                        // contains needs an exact string match.
                                        if(p.getSkus().contains(skuId)) {
                                            Logging.debug("SUB_TEST", "Getting purchase " + skuId + "with order id " + p.getOrderId());
                                            foundPurchases.add(p);
                                        }
                                    }
                                }

                            }
                        }
                        // Placed outside the if, so the in-app details query follows both success
                        // and failure of the subscription query.
                        querySkuDetails();
                    }
                });
    }
    /**
     * Builds a new billing client and starts its connection. Once set-up succeeds, it does the
     * same SKU preparation and details query as doConnect. A failed set-up only produces a log
     * line.
     */
    private void reConnect() {
        // Routes purchase updates to the activity's listener instead of this fragment and enables
        // pending purchases on the new client.
        billingClient = BillingClient.newBuilder(getActivity()).setListener(((MainActivity)getActivity()).getPurchasesUpdatedListener()).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK set-up result is only logged. No details query is made, and the extras
                // list keeps its current content.
                if(billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                    Logging.debug("SUB_TEST", "Sub Helper in-app billing failed:" + billingResult);
                } else {
                    // The new client is stored in mainActivity, so later visits to this screen
                    // reuse it through doConnect.
                    mainActivity.setBillingClient(billingClient);
                    Logging.debug("TEST", "starting doConnect");
                    try {
                        // Reads the client back from mainActivity. Each null result leads to
                        // another reConnect, which builds another client.
                        billingClient = mainActivity.getBillingClient();
                        if(billingClient == null) {
                            reConnect();
                        } else {
                            Logging.debug("FP_TEST: ","starting billing setup");
                            // Clearing first keeps the list from holding every ID twice if this
                            // path runs again for the same list.
                            if(!skuList.isEmpty()) {
                                skuList.clear();
                            }
                            // Twenty IDs in total, the same set and order as in doConnect. A
                            // product added here must also be added there and given a row in
                            // setUpItems.
                            skuList.add(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_3daysSplit.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_4daysSplit.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_BeachBody.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_SixPack.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_PowerArms.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_MuscleChest.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_WideBack.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_StrongLegs.toLowerCase(Locale.ENGLISH));
                            skuList.add(SKU_PERSONAL_WORKOUT.toLowerCase(Locale.ENGLISH));
                            // Called from the set-up callback. Its own result arrives later in the
                            // product details listener.
                            querySkuDetails();

                        }

                    } catch (SecurityException e) {
                        // A SecurityException raised in this set-up block is printed, and loading
                        // stops there.
                        e.printStackTrace();
                    }
                }
            }

            // Disconnection is not handled here, so this fragment does not re-establish a lost
            // connection.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }
    /**
     * Starts the load. It uses the activity's billing client when there is one; otherwise it hands
     * over to reConnect, which repeats the steps below after connecting.
     */
    private void doConnect() {
        Logging.debug("TEST", "starting doConnect");
        try {
            // The client from mainActivity is used as it is. Its connection state is not checked
            // here.
            billingClient = mainActivity.getBillingClient();
            if(billingClient == null) {
                reConnect();
            } else {
                Logging.debug("FP_TEST: ","starting billing setup");
                // Clearing first keeps a second call on the same list from adding every ID twice.
                if(!skuList.isEmpty()) {
                    skuList.clear();
                }
                // The same twenty lowercased IDs as in reConnect. Order only shapes the query
                // list, because results are looked up by ID.
                skuList.add(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_3daysSplit.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_4daysSplit.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_BeachBody.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_SixPack.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_PowerArms.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_MuscleChest.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_WideBack.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_StrongLegs.toLowerCase(Locale.ENGLISH));
                skuList.add(SKU_PERSONAL_WORKOUT.toLowerCase(Locale.ENGLISH));
                // Asynchronous: this method returns before any details arrive.
                querySkuDetails();

            }

        } catch (SecurityException e) {
            // A SecurityException from the billing calls is printed, and loading stops with the
            // extras list unchanged.
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds mainActivity's extras list from skuDetailsHashMap and purchaseHashMap, then pushes
     * the default subs detail pane on tablets. Row order is the subscription offer, a bundle
     * header, up to four bundles, an item header, the personal workout, then single workouts. Most
     * rows sit in their own try, so a missing product detail (a null from the map) drops only that
     * row.
     */
    private void setUpItems() {
        Logging.debug("TEST", "Setting up items");
        // Clearing before filling keeps repeated loads from duplicating rows.
        if(!mainActivity.getExtrasItems().isEmpty()) {
            mainActivity.getExtrasItems().clear();
        }
        // getString and getResources need an attached fragment, so rows are built only while it is
        // added. Otherwise the list is left empty.
        if(isAdded()) {
            Logging.debug("TEST", "Extras frag added, populating list wit data");
            try {
                // A NullPointerException anywhere in this block leaves out the subscription row
                // only; the rest of the list is still built.
                SubscriptionHelper helper = SubscriptionHelper.getInstance(getActivity());
                // Both values start at 1. When neither price can be read, the saving is 100 -
                // 1*100/1 = 0, shown as 0 %.
                double subPrice = 1;
                double man2 = 1;
                try {
                    // The helper's subscription price for index 2, parsed from its formatted
                    // string. The description below labels it as the three-month price.
                    subPrice = Price.parsePrice(helper.getPriceForSub(2)).getValue();
                    // Reference cost is three times the formatted personal workout price. For
                    // example, 4.99 gives 14.97.
                    man2 = Price.parsePrice(skuDetailsHashMap.get(SKU_PERSONAL_WORKOUT.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice()).getValue() * 3;
                } catch (Exception e) {
                    // prices that could not be read keep their defaults
                }
                Logging.debug("TEST", "Sub price is " + subPrice);
                Logging.debug("TEST", "PW price is " + man2);
                Logging.debug("TEST", "man. test is 49.983316649983315");
                String premExtrasDesc = getString(R.string.premium1ExtraDescription1);
                // Builds the offer text: the intro, the three-month price, two more lines, and the
                // saving percent. Example: subPrice 9.99 and man2 14.97 give 9.99*100/14.97 =
                // 66.73, and 100 - 66.73 = 33.27, which the int cast makes 33, shown as 33 %.
                premExtrasDesc = premExtrasDesc + "\n\n" + "- " + getString(R.string.threeMonth) +
                        ": " + helper.getPriceForSub(2) + "\n" + "- " +
                        getString(R.string.premium1ExtraDescription2) + "\n" + "- " +
                        getString(R.string.premium1ExtraDescription3) + "\n" + "- " +
                        String.format(getString(R.string.premium1ExtraDescription4),  (int)(100 - subPrice*100/man2)+" %");
                // Appends the feature list under its title, one dash-prefixed line per string
                // resource.
                premExtrasDesc = premExtrasDesc + "\n\n" + getString(R.string.ExtraFeaturesTitle) + "\n\n" +
                        "- " + getString(R.string.ProVersionFeatureExercises) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert02) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert03) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert04) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert05) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert06) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert08) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert10) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert12) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert13) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert15) + "\n" +
                        "- " + getString(R.string.subscriptionPromoString6) + "\n" +
                        "- " + getString(R.string.GetProVersionAlert16);

                // Subscription row with the fixed id SKU_PRO_VERSION. It receives the same
                // truncated saving as its description shows.
                mainActivity.getExtrasItems().add(new ListViewItem("SKU_PRO_VERSION", getString(R.string.expert1ExtraShortName),
                        premExtrasDesc, R.drawable.icon_expert, R.drawable.image_expert, "5555", false, (int)(100 - subPrice*100/man2), false));

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Section header row: empty id and description, and true as the last argument, where
            // product rows pass false.
            mainActivity.getExtrasItems().add(new ListViewItem("", getString(R.string.ExtraWorkoutsPackageTitle), "", R.drawable.icon_pro_extra, R.drawable.splash_pro, "5555", false, 0, true));

            // Prices start at 0, so any price that cannot be read stays 0 in the discount maths.
            float fatBurnerPackagePrice = 0;
            float gymWorkoutPackagePrice = 0;
            float homeWorkoutPackagePrice = 0;
            float routinePackagePrice = 0;

            float bb_belly_fat_price = 0;
            float three_daysplithomePrice = 0;
            float four_daysplithomePrice = 0;
            float three_daysplitPrice = 0;
            float workout1Price = 0;
            float weightlossPrice = 0;
            float hstworkoutPrice = 0;
            float beachbodyPrice = 0;

            float fat_burner_fun_price = 0;
            float routine1Price = 0;
            float routine2Price = 0;
            float RoutineShoulderPrice = 0;
            float RoutineChestPrice = 0;
            float RoutineBackPrice = 0;
            float RoutineLegsPrice = 0;

            //bundle packages
            try {
                JSONObject obj = new JSONObject();
                // Converts price micros to currency units. Long division by 10000 keeps whole
                // hundredths and drops the rest, then /100f gives a float; 4,990,000 micros
                // becomes 499 and then 4.99. The first null lookup in this try ends it, leaving
                // that price and every later one at 0.
                fatBurnerPackagePrice = skuDetailsHashMap.get(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                homeWorkoutPackagePrice = skuDetailsHashMap.get(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                gymWorkoutPackagePrice = skuDetailsHashMap.get(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                routinePackagePrice = skuDetailsHashMap.get(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                //fat burner package
                obj = new JSONObject();
                weightlossPrice = skuDetailsHashMap.get(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                fat_burner_fun_price = skuDetailsHashMap.get(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                bb_belly_fat_price = skuDetailsHashMap.get(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                //home workouts package
                obj = new JSONObject();
                three_daysplithomePrice = skuDetailsHashMap.get(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                four_daysplithomePrice = skuDetailsHashMap.get(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                //gym workout package
                obj = new JSONObject();
                three_daysplitPrice = skuDetailsHashMap.get(SKU_3daysSplit.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                workout1Price = skuDetailsHashMap.get(SKU_4daysSplit.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                beachbodyPrice = skuDetailsHashMap.get(SKU_BeachBody.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                hstworkoutPrice = skuDetailsHashMap.get(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                //routine package
                obj = new JSONObject();
                routine1Price = skuDetailsHashMap.get(SKU_SixPack.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                routine2Price = skuDetailsHashMap.get(SKU_PowerArms.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                RoutineShoulderPrice = skuDetailsHashMap.get(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                RoutineChestPrice = skuDetailsHashMap.get(SKU_MuscleChest.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                RoutineBackPrice = skuDetailsHashMap.get(SKU_WideBack.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

                obj = new JSONObject();
                RoutineLegsPrice = skuDetailsHashMap.get(SKU_StrongLegs.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getPriceAmountMicros()/10000/100f;

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Discounts default to 0 and keep that value if the block below throws.
            int fatBurnerDiscount = 0;
            int homeWorkoutDiscount = 0;
            int gymWorkoutDiscount = 0;
            int routineDiscount = 0;

            try {
                // With shop id 1, only the four bundle prices are divided by 100 once more, so
                // 9.99 becomes 0.0999. Single-item prices are left unchanged.
                if(MainActivity.getShopId() == 1) {
                    fatBurnerPackagePrice = fatBurnerPackagePrice/100f;
                    homeWorkoutPackagePrice = homeWorkoutPackagePrice/100f;
                    gymWorkoutPackagePrice = gymWorkoutPackagePrice/100f;
                    routinePackagePrice = routinePackagePrice/100f;
                }
                // Discount is the percent saved against buying the three items separately,
                // truncated. Example: bundle 9.99 with parts of 4.99 each gives 9.99/14.97 =
                // 0.6673, times 100 is 66.73, cast to 66, so 34. Float division by a zero total
                // gives NaN or infinity rather than throwing, and with all prices 0 the NaN casts
                // to 0, giving 100.
                fatBurnerDiscount = 100 - (int)(fatBurnerPackagePrice/(weightlossPrice+fat_burner_fun_price+bb_belly_fat_price)*100);
                // The home bundle is compared with the two home splits plus the bb_belly_fat item,
                // the three entries its description lists.
                homeWorkoutDiscount = 100 - (int)(homeWorkoutPackagePrice/(three_daysplithomePrice+four_daysplithomePrice+bb_belly_fat_price)*100);
                // The gym bundle is compared with the sum of its four single workouts.
                gymWorkoutDiscount = 100 - (int)(gymWorkoutPackagePrice/(three_daysplitPrice + workout1Price + beachbodyPrice + hstworkoutPrice)*100);
                // The routine bundle is compared with its six items. Multiplying by 100 before the
                // cast gives the same truncation as the other three.
                routineDiscount = 100 - (int)(100*(routinePackagePrice/(routine1Price + routine2Price + RoutineShoulderPrice + RoutineChestPrice + RoutineBackPrice + RoutineLegsPrice)));

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            //Fat burner pack
            boolean belly_fun_owned = false;
            boolean fat_burner_fun_owned = false;
            boolean weightloss_owned = false;
            // Bundle rows are added only when the passed package name differs from one fixed
            // value. The same test guards most single rows below.
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {

                    String fat_burner_desc = "";
                    fat_burner_desc = fat_burner_desc + "- " + getString(R.string.weightlossExtraName) +
                            "\n" + "- " + getString(R.string.femaleFatBurnerGymExtraName)
                            + "\n" + "- " + getString(R.string.weightlosshomeExtraShortName);
                    // packageExtraDescription is formatted with the item count, the discount text
                    // (for example 34%) and the dash list of included items.
                    fat_burner_desc = String.format(getResources().getString(R.string.packageExtraDescription), 3, fatBurnerDiscount +"%", fat_burner_desc);
                    // Owning the bundle marks its three items as owned, so their single rows below
                    // show as owned without a purchase of their own.
                    if(purchaseHashMap.get(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH)) != null) {
                        belly_fun_owned = true;
                        fat_burner_fun_owned = true;
                        weightloss_owned = true;
                    }
                    // The row shows Play's formatted price string, not the float used for the
                    // discount, so the shop-id division above does not change it.
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.packagefatExtraShortName),
                            fat_burner_desc, R.drawable.icon_sale, R.drawable.image_sale,
                            skuDetailsHashMap.get(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            purchaseHashMap.get(SKU_FatBurnerPackage.toLowerCase(Locale.ENGLISH)) != null, fatBurnerDiscount, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            //Gym Routine pack
            boolean three_daysgym_owned = false;
            boolean workout1_owned = false;
            boolean beachbodyownedpack = false;
            boolean hstoffered = false;
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {

                    String gym_routine_desc = "";
                    gym_routine_desc = gym_routine_desc + "- " + getString(R.string.three_daysplitExtraName) +
                            "\n" + "- " + getString(R.string.workout1ExtraShortName) + "\n" + "- " + getString(R.string.beachbodyExtraShortName) +
                            "\n" + "- " + getString(R.string.hstworkoutExtraShortName);
                    gym_routine_desc = String.format(getResources().getString(R.string.packageExtraDescription), 4, gymWorkoutDiscount +"%", gym_routine_desc);
                    // Owning the gym bundle marks the 3-day split, 4-day split, beach body and HST
                    // items as owned.
                    if(purchaseHashMap.get(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH)) != null) {
                        three_daysgym_owned = true;
                        workout1_owned = true;
                        beachbodyownedpack = true;
                        hstoffered = true;
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.packagegymExtraShortName),
                            gym_routine_desc, R.drawable.icon_sale, R.drawable.image_sale,
                            skuDetailsHashMap.get(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            purchaseHashMap.get(SKU_GymWorkoutPackage.toLowerCase(Locale.ENGLISH)) != null, gymWorkoutDiscount, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            //Home Routine pack
            boolean three_daysplithome_owned = false;
            boolean four_daysplithome_owned = false;
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {

                    String home_routine_desc = "";
                    home_routine_desc = home_routine_desc + "- " + getString(R.string.three_daysplithomeExtraShortName) +
                            "\n" + "- " + getString(R.string.four_daysplithomeExtraShortName)
                            + "\n" + "- " + getString(R.string.weightlosshomeExtraShortName);
                    home_routine_desc = String.format(getResources().getString(R.string.packageExtraDescription), 3, homeWorkoutDiscount +"%", home_routine_desc);
                    // Owning the home bundle marks both home splits as owned.
                    if(purchaseHashMap.get(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH)) != null) {
                        four_daysplithome_owned = true;
                        three_daysplithome_owned = true;
                        // This also sets belly_fun_owned, the flag the fat burner bundle sets, so
                        // either bundle makes the bb_belly_fat row show as owned.
                        belly_fun_owned = true;
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.packagehomeExtraShortName),
                            home_routine_desc, R.drawable.icon_sale, R.drawable.image_sale,
                            skuDetailsHashMap.get(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            purchaseHashMap.get(SKU_HomeWorkoutPackage.toLowerCase(Locale.ENGLISH)) != null, homeWorkoutDiscount, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            //Routine Routine pack
            boolean routine1_owned = false;
            boolean routine2_owned = false;
            boolean RoutineLegs_owned = false;
            boolean RoutineBack_owned = false;
            boolean RoutineChest_owned = false;
            boolean RoutineShoulders_owned = false;
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {

                    String routine_routine_desc = "";
                    routine_routine_desc = routine_routine_desc + "- " + getString(R.string.routine1ExtraName) +
                            "\n" + "- " + getString(R.string.routine2ExtraName)
                            + "\n" + "- " + getString(R.string.RoutineShouldersExtraName)
                            + "\n" + "- " + getString(R.string.RoutineChestExtraName)
                            + "\n" + "- " + getString(R.string.RoutineBackExtraName)
                            + "\n" + "- " + getString(R.string.RoutineLegsExtraName);
                    routine_routine_desc = String.format(getResources().getString(R.string.packageExtraDescription), 6, routineDiscount +"%", routine_routine_desc);
                    // Owning the routine bundle marks all six routine rows as owned.
                    if(purchaseHashMap.get(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH)) != null) {
                        routine1_owned = true;
                        routine2_owned = true;
                        RoutineShoulders_owned = true;
                        RoutineChest_owned = true;
                        RoutineBack_owned = true;
                        RoutineLegs_owned = true;
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.packageroutineExtraShortName),
                            routine_routine_desc, R.drawable.icon_sale, R.drawable.image_sale,
                            skuDetailsHashMap.get(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            purchaseHashMap.get(SKU_RoutinePackage.toLowerCase(Locale.ENGLISH)) != null, routineDiscount, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }



            // Second section header, placed before the single workouts.
            mainActivity.getExtrasItems().add(new ListViewItem("", getString(R.string.ExtraWorkoutsTitle), "", R.drawable.icon_pro_extra, R.drawable.splash_pro, "5555", false, 0, true));
            // The personal workout row is built outside any try and is always passed as not owned
            // with no discount. It needs skuDetailsHashMap to hold personal_workout.
            mainActivity.getExtrasItems().add(new ListViewItem(SKU_PERSONAL_WORKOUT, getString(R.string.personalworkoutExtraShortName),
                    getString(R.string.personalworkoutExtraDescription), R.drawable.icon_personal_trainer, R.drawable.image_personal_trainer,
                    skuDetailsHashMap.get(SKU_PERSONAL_WORKOUT.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                    false, 0, false));

            //fat burner
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {
                    String weightlosshome_desc = getResources().getString(R.string.weightlosshomeExtraDescription);
                    getResources().getString(R.string.WBlockTarget);
                    getResources().getString(R.string.WBlockTargetFatBurn);
                    getResources().getString(R.string.WBlockTargetGroup);
                    getResources().getString(R.string.WBlockMale);
                    getResources().getString(R.string.WBlockLevel);
                    getResources().getString(R.string.Beginner);
                    getResources().getString(R.string.Advanced);
                    getResources().getString(R.string.WBlockPlace);
                    getResources().getString(R.string.WBlockHome);
                    getResources().getString(R.string.fitnessMachines);
                    getResources().getString(R.string.dumbbell);
                    getResources().getString(R.string.WBlockType);
                    String.format(getResources().getString(R.string.WBlockTypeWorkout), 24);

                    // A flag already true from a bundle is kept; otherwise ownership comes from
                    // this item's own purchase entry. Example: owning only the home bundle makes
                    // this row owned even with no bb_belly_fat purchase.
                    if(!belly_fun_owned) {
                        if(purchaseHashMap.get(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH)) != null) {
                            belly_fun_owned = true;
                        } else {
                            belly_fun_owned = false;
                        }
                    }

                    // The row id is the lowercased product ID, matching the keys of both maps.
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.weightlosshomeExtraShortName),
                            weightlosshome_desc, R.drawable.icon_weightlosshome, R.drawable.image_weightlosshome, skuDetailsHashMap.get(SKU_ByeByeBellyFat.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            belly_fun_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {
                    String weightlossgym_desc = getResources().getString(R.string.weightlossgymExtraDescription);
                    getResources().getString(R.string.WBlockTarget);
                    getResources().getString(R.string.WBlockTargetFatBurn);
                    getResources().getString(R.string.WBlockTargetGroup);
                    getResources().getString(R.string.WBlockMale);
                    getResources().getString(R.string.WBlockLevel);
                    getResources().getString(R.string.Beginner);
                    getResources().getString(R.string.Advanced);
                    getResources().getString(R.string.WBlockPlace);
                    getResources().getString(R.string.WBlockGym);
                    getResources().getString(R.string.fitnessMachines);
                    getResources().getString(R.string.WBlockFitnessMachines);
                    getResources().getString(R.string.WBlockType);
                    String.format(getResources().getString(R.string.WBlockTypeWorkout), 19);

                    // Same rule for fat_burner_fun: the fat burner bundle or a direct purchase
                    // marks it as owned.
                    if(!fat_burner_fun_owned) {
                        if(purchaseHashMap.get(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH)) != null) {
                            fat_burner_fun_owned = true;
                        } else {
                            fat_burner_fun_owned = false;
                        }
                    }

                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH), getResources().getString(R.string.femaleFatBurnerGymExtraName),
                            weightlossgym_desc, R.drawable.icon_weightlossgym, R.drawable.image_weightlossgym, skuDetailsHashMap.get(SKU_FatBurnerFun.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            fat_burner_fun_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            //home workouts
            if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                try {
                    // The 3-day home split is owned through the home bundle or through its own
                    // purchase.
                    if(!three_daysplithome_owned) {
                        if(purchaseHashMap.get(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH)) != null) {
                            three_daysplithome_owned = true;
                        } else {
                            three_daysplithome_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("three_daysplithomeExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("three_daysplithomeExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_three_daysplithome, R.drawable.image_three_daysplithomeextra,
                            skuDetailsHashMap.get(SKU_3daysSplitHome.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            three_daysplithome_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // The 3-day gym split and 4-day home split rows have no package-name test. They are
            // added whenever the fragment is added and their product details exist.
            try {
                // Owned through the gym bundle or through its own purchase.
                if(!three_daysgym_owned) {
                    if(purchaseHashMap.get(SKU_3daysSplit.toLowerCase(Locale.ENGLISH)) != null) {
                        three_daysgym_owned = true;
                    } else {
                        three_daysgym_owned = false;
                    }
                }
                mainActivity.getExtrasItems().add(new ListViewItem(SKU_3daysSplit.toLowerCase(Locale.ENGLISH),
                        getResources().getString(getResources().getIdentifier("three_daysplitExtraName", "string", mainActivity.getPackageName())),
                        getResources().getString(getResources().getIdentifier("three_daysplitExtraDescription", "string", mainActivity.getPackageName())),
                        R.drawable.icon_three_daysplitextra, R.drawable.image_three_daysplitextra,
                        skuDetailsHashMap.get(SKU_3daysSplit.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        three_daysgym_owned, 0, false));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                // Owned through the home bundle or through its own purchase.
                if(!four_daysplithome_owned) {
                    if(purchaseHashMap.get(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH)) != null) {
                        four_daysplithome_owned = true;
                    } else {
                        four_daysplithome_owned = false;
                    }
                }
                mainActivity.getExtrasItems().add(new ListViewItem(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH),
                        getResources().getString(getResources().getIdentifier("four_daysplithomeExtraName", "string", mainActivity.getPackageName())),
                        getResources().getString(getResources().getIdentifier("four_daysplithomeExtraDescription", "string", mainActivity.getPackageName())),
                        R.drawable.icon_four_daysplithomeextra, R.drawable.image_four_daysplithomeextra,
                        skuDetailsHashMap.get(SKU_4daysSplitHome.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        four_daysplithome_owned, 0, false));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            //gym workouts

            if((!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) || MainActivity.getVersionId() != 0 || MainActivity.getShopId() != 1) {

                // The enclosing test skips this block only when the package name equals the fixed
                // value, the version id is 0 and the shop id is 1. If it runs only because the
                // version or shop id differs, the 4-day split and the four muscle-group rows are
                // added. Rows that repeat the package-name test are not.
                try {
                    // The 4-day gym split is owned through the gym bundle or through its own
                    // purchase.
                    if(!workout1_owned) {
                        if(purchaseHashMap.get(SKU_4daysSplit.toLowerCase(Locale.ENGLISH)) != null) {
                            workout1_owned = true;
                        } else {
                            workout1_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_4daysSplit.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("workout1ExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("workout1ExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_workout1extra, R.drawable.image_workout1extra, skuDetailsHashMap.get(SKU_4daysSplit.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            workout1_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    try {
                        // The ultimate fat burner is owned through the fat burner bundle or
                        // through its own purchase.
                        if(!weightloss_owned) {
                            if(purchaseHashMap.get(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH)) != null) {
                                weightloss_owned = true;
                            } else {
                                weightloss_owned = false;
                            }
                        }
                        mainActivity.getExtrasItems().add(new ListViewItem(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH),
                                getResources().getString(getResources().getIdentifier("weightlossExtraName", "string", mainActivity.getPackageName())),
                                getResources().getString(getResources().getIdentifier("weightlossExtraDescription", "string", mainActivity.getPackageName())),
                                R.drawable.icon_weightlossextra, R.drawable.image_weightlossextra, skuDetailsHashMap.get(SKU_UltimateFatBurner.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                weightloss_owned,0, false));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    try {
                        // The HST plan is owned through the gym bundle or through its own
                        // purchase.
                        if(!hstoffered) {
                            if(purchaseHashMap.get(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH)) != null) {
                                hstoffered = true;
                            } else {
                                hstoffered = false;
                            }
                        }
                        mainActivity.getExtrasItems().add(new ListViewItem(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH),
                                getResources().getString(getResources().getIdentifier("hstworkoutExtraName", "string", mainActivity.getPackageName())),
                                getResources().getString(getResources().getIdentifier("hstworkoutExtraDescription", "string", mainActivity.getPackageName())),
                                R.drawable.icon_hstworkoutextra, R.drawable.image_hstworkoutextra, skuDetailsHashMap.get(SKU_ClassicHSTPlan.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                hstoffered, 0, false));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    try {
                        // The beach body item is owned through the gym bundle or through its own
                        // purchase.
                        if(!beachbodyownedpack) {
                            if(purchaseHashMap.get(SKU_BeachBody.toLowerCase(Locale.ENGLISH)) != null) {
                                beachbodyownedpack = true;
                            } else {
                                beachbodyownedpack = false;
                            }
                        }
                        mainActivity.getExtrasItems().add(new ListViewItem(SKU_BeachBody.toLowerCase(Locale.ENGLISH),
                                getResources().getString(getResources().getIdentifier("beachbodyExtraName", "string", mainActivity.getPackageName())),
                                getResources().getString(getResources().getIdentifier("beachbodyExtraDescription", "string", mainActivity.getPackageName())),
                                R.drawable.icon_beachbodyextra, R.drawable.image_beachbodyextra, skuDetailsHashMap.get(SKU_BeachBody.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                beachbodyownedpack, 0, false));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                //routines
                if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    try {
                        // The first routine is owned through the routine bundle or through its own
                        // purchase.
                        if(!routine1_owned) {
                            if(purchaseHashMap.get(SKU_SixPack.toLowerCase(Locale.ENGLISH)) != null) {
                                routine1_owned = true;
                            } else {
                                routine1_owned = false;
                            }
                        }
                        mainActivity.getExtrasItems().add(new ListViewItem(SKU_SixPack.toLowerCase(Locale.ENGLISH),
                                getResources().getString(getResources().getIdentifier("routine1ExtraName", "string", mainActivity.getPackageName())),
                                getResources().getString(getResources().getIdentifier("routine1ExtraDescription", "string", mainActivity.getPackageName())),
                                R.drawable.icon_routine1extra, R.drawable.image_routine1extra, skuDetailsHashMap.get(SKU_SixPack.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                routine1_owned,0, false));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if(!mainActivity.getPassedPackageName().equals("com.underground.fitness.point")) {
                    try {
                        // The second routine is owned through the routine bundle or through its
                        // own purchase.
                        if(!routine2_owned) {
                            if(purchaseHashMap.get(SKU_PowerArms.toLowerCase(Locale.ENGLISH)) != null) {
                                routine2_owned = true;
                            } else {
                                routine2_owned = false;
                            }
                        }
                        mainActivity.getExtrasItems().add(new ListViewItem(SKU_PowerArms.toLowerCase(Locale.ENGLISH),
                                getResources().getString(getResources().getIdentifier("routine2ExtraName", "string", mainActivity.getPackageName())),
                                getResources().getString(getResources().getIdentifier("routine2ExtraDescription", "string", mainActivity.getPackageName())),
                                R.drawable.icon_routine2extra, R.drawable.image_routine2extra, skuDetailsHashMap.get(SKU_PowerArms.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                routine2_owned, 0, false));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // The shoulders, chest, back and legs rows have no inner package-name test, so
                // only the enclosing condition decides whether they appear.
                try {
                    if(!RoutineShoulders_owned) {
                        if(purchaseHashMap.get(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH)) != null) {
                            RoutineShoulders_owned = true;
                        } else {
                            RoutineShoulders_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("RoutineShouldersExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("RoutineShouldersExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_routineshouldersextra, R.drawable.image_routineshouldersextra,
                            skuDetailsHashMap.get(SKU_MuscleShoulders.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            RoutineShoulders_owned,0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    if(!RoutineChest_owned) {
                        if(purchaseHashMap.get(SKU_MuscleChest.toLowerCase(Locale.ENGLISH)) != null) {
                            RoutineChest_owned = true;
                        } else {
                            RoutineChest_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_MuscleChest.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("RoutineChestExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("RoutineChestExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_routinechestextra, R.drawable.image_routinechestextra,
                            skuDetailsHashMap.get(SKU_MuscleChest.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            RoutineChest_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    if(!RoutineBack_owned) {
                        if(purchaseHashMap.get(SKU_WideBack.toLowerCase(Locale.ENGLISH)) != null) {
                            RoutineBack_owned = true;
                        } else {
                            RoutineBack_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_WideBack.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("RoutineBackExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("RoutineBackExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_routinebackextra, R.drawable.image_routinebackextra,
                            skuDetailsHashMap.get(SKU_WideBack.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            RoutineBack_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    if(!RoutineLegs_owned) {
                        if(purchaseHashMap.get(SKU_StrongLegs.toLowerCase(Locale.ENGLISH)) != null) {
                            RoutineLegs_owned = true;
                        } else {
                            RoutineLegs_owned = false;
                        }
                    }
                    mainActivity.getExtrasItems().add(new ListViewItem(SKU_StrongLegs.toLowerCase(Locale.ENGLISH),
                            getResources().getString(getResources().getIdentifier("RoutineLegsExtraName", "string", mainActivity.getPackageName())),
                            getResources().getString(getResources().getIdentifier("RoutineLegsExtraDescription", "string", mainActivity.getPackageName())),
                            R.drawable.icon_routinelegsextra, R.drawable.image_routinelegsextra,
                            skuDetailsHashMap.get(SKU_StrongLegs.toLowerCase(Locale.ENGLISH)).getOneTimePurchaseOfferDetails().getFormattedPrice(),
                            RoutineLegs_owned, 0, false));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Logged after the last row attempt, even when a catch has dropped some rows.
                Logging.debug("TEST", "All items intact, updating UI");
            }


        }
        // Outside the isAdded block. On tablets it pushes Extras for subs into the detail pane,
        // the same steps onCreateView takes when it finds cached rows.
        if (ScreenUtils.isTablet(getActivity())) {
            Logging.debug("TEST", "Launching subs as default details");
            Extras nextFrag = new Extras();
            Bundle bundle = new Bundle();
            bundle.putString("category", "subs");
            currentDetails = nextFrag;
            nextFrag.setArguments(bundle);
            mainActivity.pushFragments("4",
                    nextFrag, false, false,
                    "ExtrasFragment", "");
            mainActivity.popFragmentsForPaneList();
        }
    }
    /**
     * Requests details for every ID in skuList as in-app products. On success the listener refills
     * skuDetailsHashMap and chains to getPurchaseStatus. Every other response code is only logged,
     * so setUpItems does not run and the extras list keeps its current content.
     */
    public void querySkuDetails() {
        Logging.debug("SUB_TEST", "start querySkuDetails");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Each ID becomes one product entry of type INAPP. The subscription IDs are not part of
        // this query.
        for (String product : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // A null result is logged and ignored.
                if (billingResult == null) {
                    Logging.debug("SUB_TEST", "onSkuDetailsResponse: null BillingResult");
                    return;
                }
                Logging.debug("TEST", "SkuDetails query success");
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // Old details are dropped before refilling. A product missing from this
                        // response then has no entry, and setUpItems leaves its row out.
                        skuDetailsHashMap.clear();
                        for (ProductDetails skuDetails : list) {
                            Logging.debug("TEST", "SkuDetails for IAP:" + skuDetails.getProductId());
                            skuDetailsHashMap.put(skuDetails.getProductId(), skuDetails);
                        }
                        // Emptied right before the purchase query that refills it. If that query
                        // fails, setUpItems runs with nothing marked as owned.
                        purchaseHashMap.clear();
                        // Purchases are read only after the details have arrived, so setUpItems
                        // sees both maps filled.
                        getPurchaseStatus();
                        break;
                    // These error codes, USER_CANCELED and every other code are only logged. None
                    // of them retries or reconnects.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        Logging.debug("SUB_TEST", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Logging.debug("SUB_TEST", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    default:
                        Logging.debug("SUB_TEST", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                }
            }
        };

        // Asynchronous. billingClient must already be set by doConnect or reConnect.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                productDetailsResponseListener);
    }
    /**
     * Queries owned in-app purchases and stores each one in purchaseHashMap under its first SKU.
     * It then rebuilds the list on the UI thread. setUpItems runs after both success and failure.
     */
    private void getPurchaseStatus() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Logging.debug("SUB_TEST", "Problem getting purchases: " + billingResult.getDebugMessage());
                        } else {
                            Logging.debug("SUB_TEST", "Got purchase list");
                            if(list != null) {
                                for(Purchase p: list) {
                                    Logging.debug("TEST", "Has purchase for IAP:" + p.getSkus().get(0));
                                    // Only the first SKU of a purchase serves as its key. A later
                                    // purchase with the same first SKU replaces the earlier entry.
                                    purchaseHashMap.put(p.getSkus().get(0), p);
                                }
                            }
                        }
                        // setUpItems touches views, resources and the shared list, so it is posted
                        // to the main thread with runOnUiThread. The extra thread only does that
                        // posting.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setUpItems();
                                    }
                                });
                            }
                        }).start();


                    }
                });
    }

    /**
     * Consumes a purchase by token so the product can be bought again. An empty token returns at
     * once. The listener reads the response code but acts on no result.
     */
    private void consumeItem(String token) {
        if(token.equals("")) {
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                billingResult.getResponseCode();
            }
        };
        // The consume call is asynchronous and uses the current billingClient, which must already
        // be connected.
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

}
