/*
 * Shows the detail page for one purchasable extra: a single workout, a bundle, the personal
 * workout or the pro subscription. It then binds the buy button to the action that fits that
 * product. newInstance packs the product data into arguments. onCreateView styles the views, fills
 * six label/value rows through setUpBulletPoints, and calls doConnect, which takes the billing
 * client from mainActivity and posts setUpInterface to pick the button's click handler. A purchase
 * starts in initiatePurchase, and the public handleIapPurchase takes the billing result.
 * handlePurchases acknowledges the purchase, then inserts the bought workouts through
 * insertSkuWorkout or generates personal or bodyweight plans. Nearly every branch calls equals on
 * the "sku" argument, so it must be non-null.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lannera.point.body.BodyGenTask;
import com.lannera.point.util.GenTask;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.SubscriptionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.wasabeef.blurry.Blurry;

import org.onepf.oms.appstore.googleUtils.Security;

public class ExtraDetailView extends BaseFragment {
	
	/**
	 * icon and image are the header drawables, blur holds a blurred copy of the image, and arrow
	 * is hidden for bundles and the personal workout. icon1 to icon6 are the tinted icons of the
	 * six bullet rows.
	 */
	private ImageView icon, image, blur, arrow,
			icon1, icon2, icon3, icon4, icon5, icon6;
	/**
	 * title1..title6 and desc1..desc6 form six label/value rows. onCreateView fills them with gym
	 * defaults, and setUpBulletPoints overwrites the values for known product ids.
	 */
	private TextView title, desc, perc, note, tvOpenNotes,
	title1, desc1, title2, desc2, title3, desc3, title4, desc4, 
	title5, desc5, title6, desc6;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Local workout database, opened and closed around each cursor scan in insertSkuWorkout and in
	 * the restore click handler.
	 */
	private DBAdapter myAdapter;
	private ImageView openNotes;
	private Button buy;
	/**
	 * Index of this product in mainActivity.getExtrasItems(); that entry is marked purchased after
	 * a successful buy.
	 */
	private int position;
	/**
	 * Discount shown as "-N%" by setUpInterface; zero hides the label.
	 */
	private int percent;
	private ScrollView scroll;

	/**
	 * Inserts the workouts that a product id unlocks into the local database.
	 */
	private IAPInsertHelper mIAPHelper;
	/**
	 * onCreateView sets this to a subscription id. The purchase paths below read the product id
	 * from the arguments instead, and the pro click handler declares its own local sku.
	 */
	private String sku;
	
	/**
	 * Same text as the "personal_workout" literal compared elsewhere; onActivityResult and
	 * setUpInterface use the constant.
	 */
	static final String SKU_PERSONAL_WORKOUT = "personal_workout";

	/**
	 * These ids are final and initialised with literals, so they are constant expressions.
	 * setUpBulletPoints needs that for its case labels; dropping final would stop the switch from
	 * compiling. insertSkuWorkout maps the same ids to insert calls.
	 */
	private final String SKU_3daysSplitHome     = "three_daysplithomeextra";
	private final String SKU_3daysSplit         = "three_daysplitextra";
	private final String SKU_4daysSplitHome     = "four_daysplithomeextra";
	private final String SKU_4daysSplit         = "workout1extra";
	private final String SKU_UltimateFatBurner  = "weightlossextra";
	private final String SKU_ClassicHSTPlan     = "hstworkoutextra";
	private final String SKU_BeachBody          = "beachbodyextra";
	private final String SKU_SixPack            = "routine1extra";
	private final String SKU_PowerArms          = "routine2extra";
	private final String SKU_MuscleShoulders    = "routineshouldersextra";
	private final String SKU_MuscleChest        = "routinechestextra";
	private final String SKU_WideBack           = "routinebackextra";
	private final String SKU_StrongLegs         = "routinelegsextra";

	// PRO VERSION CODE ==> To handle the Pro-Version related stuff
	String encKey = "";
	/**
	 * Subscription helper singleton that supplies subscription status, the active subscription id
	 * ("none" when inactive), prices and months per id.
	 */
	SubscriptionHelper mSubHelper;
	/**
	 * Subscription purchases read in onCreateView, only for the pro product; the refresh handler
	 * iterates them.
	 */
	List<Purchase> proSubInventory;
	/**
	 * True when the inventory is non-null and an active subscription exists. It switches the pro
	 * button between refreshing stored dates and starting a purchase.
	 */
	boolean proSubActive;
	/**
	 * Formats the dates written to preferences. onCreateView sets it to UTC only for the pro
	 * product, which is the only path that formats with it.
	 */
	SimpleDateFormat syncDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Taken from mainActivity in doConnect, which onCreateView calls last. Every query, consume,
	 * acknowledge and launch below therefore depends on the view having been created.
	 */
	private BillingClient billingClient;
	
	/**
	 * Builds the fragment with all display and purchase data in its arguments bundle, so the
	 * values come back after the system recreates the fragment. hasPurchase selects the restore
	 * handler, and position must be a valid index into mainActivity.getExtrasItems().
	 */
	public static ExtraDetailView newInstance(String sku, String title, String desc, int icon, int image,
											  String price, boolean hasPurchase, int position, int percent, String category) {
		ExtraDetailView f = new ExtraDetailView();
		Bundle args = new Bundle();
		args.putString("sku", sku);
		args.putString("title", title);
		args.putString("desc", desc);
		args.putInt("icon", icon);
		args.putInt("image", image);
		args.putString("price", price);
		args.putBoolean("hasPurchase", hasPurchase);
		args.putInt("position", position);
		args.putInt("percent", percent);
		args.putString("category", category);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		Logging.debug("IAP_TEST", "Starting extraDetail onCreate");
		View rootView = inflater.inflate(R.layout.extradetailview, container,
				false);

		// Creates the database adapter on the host activity; it is opened only when a scan or
		// insert needs it.
		myAdapter = new DBAdapter(mainActivity);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		editor = prefs.edit();

		mIAPHelper = new IAPInsertHelper(getActivity());

		mSubHelper = SubscriptionHelper.getInstance(getActivity());
		sku = "std_pro_subscription3";

		icon = (ImageView) rootView.findViewById(R.id.ivextraDetailViewIcon);
		image = (ImageView) rootView.findViewById(R.id.ivExtraDetailViewImage);
		blur = (ImageView) rootView.findViewById(R.id.ivExtraDetailViewBlur);

		// Translucent overlay behind the header; it is hidden in the dark theme.
		View opacity = rootView.findViewById(R.id.workoutPickerPersonalOpacity2);
		
		// Shows the plain image first, then Blurry draws the blurred version into the same view
		// below.
		blur.setImageResource(getArguments().getInt("image"));

		// Decodes the full-size resource. radius 25 sets the blur strength, and sampling 3 shrinks
		// the bitmap to a third before blurring, which keeps the work small.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				getArguments().getInt("image"));

		Blurry.with(getActivity())
		.radius(25)
		.sampling(3)
		.from(bitmap).into(blur);
		
		// Bundles and the pro product show no blurred backdrop.
		if(getArguments().getString("sku").equals("fat_burner_package") ||
				getArguments().getString("sku").equals("gym_workout_package") ||
				getArguments().getString("sku").equals("home_workout_package") ||
				getArguments().getString("sku").equals("routine_package") ||
				getArguments().getString("sku").equals("SKU_PRO_VERSION")) {
			blur.setVisibility(View.GONE);
		}
		
		title = (TextView) rootView.findViewById(R.id.tvExtraDetailViewTitle);
		
		if(mStyleHelper.isDarkTheme()) {
			opacity.setVisibility(View.GONE);
			title.setTextColor(Color.WHITE);
		} else {
			title.setTextColor(Color.BLACK);
		}
		
		mStyleHelper.setTextViewStyle(title, 22, 3);
		
		buy = (Button) rootView.findViewById(R.id.bExtraDetailViewBuy);
		mStyleHelper.setButtonStyle(buy, 18, 3);
		// MULTIPLY keeps the button shape and darkens it toward the style's grey.
		buy.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
		
		arrow = (ImageView) rootView.findViewById(R.id.ivextraDetailViewArrow);
		
		desc = (TextView) rootView.findViewById(R.id.tvExtraDetailViewDesc);
		desc.setTextColor(mStyleHelper.getPrimaryTextColor());
		mStyleHelper.setTextViewStyle(desc, 17, 0);
		
		note = (TextView) rootView.findViewById(R.id.tvExtraDetailViewNote);
		note.setTextColor(mStyleHelper.getPrimaryTextColor());
		mStyleHelper.setTextViewStyle(note, 15, 0);
		
		perc = (TextView) rootView
				.findViewById(R.id.tvExtraDetailViewPercent);
		perc.setTextColor(mStyleHelper.getOrangeColor());
		mStyleHelper.setTextViewStyle(perc, 15, 0);
		
		// Cached in fields because click handlers and purchase callbacks read them long after
		// onCreateView returns.
		position = getArguments().getInt("position");
		percent = getArguments().getInt("percent");
		
		scroll = (ScrollView) rootView.findViewById(R.id.svExtraDetailScroll);
		
		openNotes = (ImageView) rootView.findViewById(R.id.ivExtraDetailOpenNotes);
		
		tvOpenNotes = (TextView) rootView.findViewById(R.id.tvExtraDetailOpenNotes);
		
		openNotes.setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.SRC_ATOP);
		
		LinearLayout points = (LinearLayout) rootView.findViewById(R.id.llExtraDetailPoints);
		
		// The pro page has no bullet rows and no notes section.
		if (getArguments().getString("sku").equals("SKU_PRO_VERSION")) {
			points.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			openNotes.setVisibility(View.GONE);
			tvOpenNotes.setVisibility(View.GONE);
		}
		
		// The personal workout and the bundles hide the arrow and the bullet rows but keep the
		// notes toggle.
		if (getArguments().getString("sku").equals("personal_workout") ||
				getArguments().getString("sku").equals("fat_burner_package") ||
				getArguments().getString("sku").equals("gym_workout_package") ||
				getArguments().getString("sku").equals("home_workout_package") ||
				getArguments().getString("sku").equals("routine_package")) {
			Logging.debug("TEST","Setting pw_all_answered");
			arrow.setVisibility(View.GONE);
			points.setVisibility(View.GONE);
		}
		
		// Toggles the notes text and swaps the arrow drawable to match. When the note opens, the
		// scroll is posted so it runs after layout has measured the newly visible note; scrolling
		// at once would stop at the old bottom.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (note.getVisibility() == View.VISIBLE) {
					openNotes.setImageResource(R.drawable.calendar_next_arrow);
					note.setVisibility(View.GONE);
				} else {
					openNotes.setImageResource(R.drawable.calendar_down_arrow);
					note.setVisibility(View.VISIBLE);

					scroll.post(new Runnable() {
						public void run() {
							scroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}

		};
		
		// The arrow icon and its label share one toggle, so either can open the notes.
		openNotes.setOnClickListener(listener);
		tvOpenNotes.setOnClickListener(listener);
		
		icon1 = (ImageView) rootView.findViewById(R.id.ivExtraDetailGoal);
		icon2 = (ImageView) rootView.findViewById(R.id.ivExtraDetailTarget);
		icon3 = (ImageView) rootView.findViewById(R.id.ivExtraDetailSkill);
		icon4 = (ImageView) rootView.findViewById(R.id.ivExtraDetailLoc);
		icon5 = (ImageView) rootView.findViewById(R.id.ivExtraDetailEquipment);
		icon6 = (ImageView) rootView.findViewById(R.id.ivExtraDetailType);
		
		icon1.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		icon2.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		icon3.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		icon4.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		icon5.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		icon6.setColorFilter(mStyleHelper.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		
		title1 = (TextView) rootView.findViewById(R.id.tvExtraDetailGoal);
		title2 = (TextView) rootView.findViewById(R.id.tvExtraDetailTarget);
		title3 = (TextView) rootView.findViewById(R.id.tvExtraDetailSkill);
		title4 = (TextView) rootView.findViewById(R.id.tvExtraDetailLoc);
		title5 = (TextView) rootView.findViewById(R.id.tvExtraDetailEquipment);
		title6 = (TextView) rootView.findViewById(R.id.tvExtraDetailType);
		
		desc1 = (TextView) rootView.findViewById(R.id.tvExtraDetailGoalDescr);
		desc2 = (TextView) rootView.findViewById(R.id.tvExtraDetailTargetDescr);
		desc3 = (TextView) rootView.findViewById(R.id.tvExtraDetailSkillDescr);
		desc4 = (TextView) rootView.findViewById(R.id.tvExtraDetailLocDescr);
		desc5 = (TextView) rootView.findViewById(R.id.tvExtraDetailEquipmentDescr);
		desc6 = (TextView) rootView.findViewById(R.id.tvExtraDetailTypeDescr);
		
		// Default row values describe a gym workout; any product id without a case in
		// setUpBulletPoints keeps them.
		title1.setText(getString(R.string.WBlockTarget));
		title2.setText(getString(R.string.WBlockTargetGroup));
		title3.setText(getString(R.string.WBlockLevel));
		title4.setText(getString(R.string.WBlockPlace));
		title5.setText(getString(R.string.WBlockFitnessMachines));
		title6.setText(getString(R.string.WBlockType));
		
		desc1.setText("N/A");
		desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
		desc3.setText(getString(R.string.Advanced) + ", "  + getString(R.string.Expert));
		desc4.setText(getString(R.string.WBlockGym));
		desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", " + getString(R.string.WBlockFitnessMachines));
		desc6.setText(getString(R.string.workout1ExtraGoal));
		
		mStyleHelper.setTextViewStyle(title1, 17, 0);
		mStyleHelper.setTextViewStyle(title2, 17, 0);
		mStyleHelper.setTextViewStyle(title3, 17, 0);
		mStyleHelper.setTextViewStyle(title4, 17, 0);
		mStyleHelper.setTextViewStyle(title5, 17, 0);
		mStyleHelper.setTextViewStyle(title6, 17, 0);
		
		mStyleHelper.setTextViewStyle(desc1, 17, 0);
		mStyleHelper.setTextViewStyle(desc2, 17, 0);
		mStyleHelper.setTextViewStyle(desc3, 17, 0);
		mStyleHelper.setTextViewStyle(desc4, 17, 0);
		mStyleHelper.setTextViewStyle(desc5, 17, 0);
		mStyleHelper.setTextViewStyle(desc6, 17, 0);
		
		title1.setTextColor(mStyleHelper.getPrimaryTextColor());
		title2.setTextColor(mStyleHelper.getPrimaryTextColor());
		title3.setTextColor(mStyleHelper.getPrimaryTextColor());
		title4.setTextColor(mStyleHelper.getPrimaryTextColor());
		title5.setTextColor(mStyleHelper.getPrimaryTextColor());
		title6.setTextColor(mStyleHelper.getPrimaryTextColor());
		
		desc1.setTextColor(mStyleHelper.getPrimaryTextColor());
		desc2.setTextColor(mStyleHelper.getPrimaryTextColor());
		desc3.setTextColor(mStyleHelper.getPrimaryTextColor());
		desc4.setTextColor(mStyleHelper.getPrimaryTextColor());
		desc5.setTextColor(mStyleHelper.getPrimaryTextColor());
		desc6.setTextColor(mStyleHelper.getPrimaryTextColor());

		// Setting up the Pro version
		if (getArguments().getString("sku").equals("SKU_PRO_VERSION")) {

            // Stored subscription dates are written in UTC so they do not depend on the device's
            // time zone.
            syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A non-null status alone is not enough; the helper must also report an active
			// subscription other than "none".
			proSubInventory = mSubHelper.getSubStatus();
			if (proSubInventory != null
					&& !mSubHelper.getActiveSubscription().equals("none")) {
				proSubActive = true;
				// An active subscriber gets a refresh button instead of a price.
				buy.setText(getString(R.string.Refresh));
			} else {
				// The label is the price of the subscription at index 2 in the helper.
				buy.setText(mSubHelper.getPriceForSub(2));
			}
		}


		// Must run after desc1..desc6 are found and given defaults, because it only overwrites
		// their text.
		setUpBulletPoints();

		// Called last because it posts setUpInterface, which reads the views and fields set up
		// above.
		doConnect();
		return rootView;

	}

	private void setUpBulletPoints() {
		// A switch on a null string throws, so this also relies on the "sku" argument being set.
		// The number passed to each format call is placed into the WBlockTypeWorkout or
		// WBlockTypeRoutine template; for example, the weight-loss extra shows its template with
		// "17". There is no default case, so bundles, the personal workout and the pro product
		// keep the defaults.
		String fromSku = getArguments().getString("sku");
		switch (fromSku) {
		case SKU_UltimateFatBurner:
			desc1.setText(getString(R.string.weightlossExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "17"));
			break;
		case SKU_3daysSplit:
			desc1.setText(getString(R.string.workout1ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "22"));
			break;
		case SKU_4daysSplit:
			desc1.setText(getString(R.string.workout1ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "25"));
			break;
		case SKU_3daysSplitHome:
			desc1.setText(getString(R.string.workout1ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "22"));
			break;
		case SKU_4daysSplitHome:
			desc1.setText(getString(R.string.workout1ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "20"));
			break;
		case SKU_ClassicHSTPlan:
			desc1.setText(getString(R.string.hstworkoutExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.WBlockFitnessMachines));
			desc6.setText(getString(R.string.hstworkoutExtraType));
			break;
		case SKU_BeachBody:
			desc1.setText(getString(R.string.beachbodyExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "20"));
			break;
		case SKU_SixPack:
			desc1.setText(getString(R.string.routine1ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "7"));
			break;
		case SKU_PowerArms:
			desc1.setText(getString(R.string.routine2ExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced) + ", "  + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "12"));
			break;
		case SKU_MuscleShoulders:
			desc1.setText(getString(R.string.RoutineShouldersExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", " + getString(R.string.Advanced) + ", "  + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "6"));
			break;
		case SKU_MuscleChest:
			desc1.setText(getString(R.string.RoutineChestExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.bench));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "6"));
			break;
		case SKU_WideBack:
			desc1.setText(getString(R.string.RoutineBackExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.dumbbell) + ", " + getString(R.string.barbell) + ", "  + getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "6"));
			break;
		case SKU_StrongLegs:
			desc1.setText(getString(R.string.RoutineLegsExtraGoal));
			desc2.setText(getString(R.string.WBlockMale) + ", " + getString(R.string.WBlockWomen));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced) + ", " + getString(R.string.Expert));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeRoutine), "5"));
			break;
		// These two ids are literals with no constant field; insertSkuWorkout also maps them to
		// their insert calls.
		case "fat_burner_fun":
			desc1.setText(getString(R.string.WBlockTargetFatBurn));
			desc2.setText(getString(R.string.WBlockMale));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced));
			desc4.setText(getString(R.string.WBlockGym));
			desc5.setText(getString(R.string.WBlockFitnessMachines));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout),"19"));
			break;
		case "bb_belly_fat":
			desc1.setText(getString(R.string.WBlockTargetFatBurn));
			desc2.setText(getString(R.string.WBlockMale));
			desc3.setText(getString(R.string.Beginner) + ", "  + getString(R.string.Advanced));
			desc4.setText(getString(R.string.WBlockHome));
			desc5.setText(getString(R.string.dumbbell));
			desc6.setText(String.format(getString(R.string.WBlockTypeWorkout), "24"));
			break;
		}
	}

	/**
	 * Clears the single-purchase flag first, so a repeated acknowledgement callback that checks it
	 * will not regenerate the plan. GenTask is started, and a background thread waits 400 ms
	 * before refreshing workouts and showing the thanks toast on the UI thread. Meanwhile the
	 * purchase is consumed and a sync starts.
	 */
	private void handlePersonalWorkout() {
		Logging.debug("IAP_TEST","Handling personal workout single purchase!");
		Preferences.putBoolean("PW_SINGLE_PURCHASE", false);
		GenTask task = new GenTask(getActivity(), false, true);
		task.execute();
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainActivity.refreshWorkouts(false);
						Toast.makeText(getActivity(),
								getString(R.string.PurchaseThank),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		thr.start();
		Logging.debug("IAP_TEST","Starting consume process");
		// Consuming the purchase lets the same product be bought again for the next generated
		// plan.
		getPurchaseTokenAndConsume();

		mainActivity.startSyncTask();
	}

	/**
	 * Same sequence as handlePersonalWorkout, but it clears the bodyweight flag and runs
	 * BodyGenTask.
	 */
	private void handleBodyWorkout() {
		Logging.debug("IAP_TEST","Handling bodyweight single purchase!");
		Preferences.putBoolean("BW_SINGLE_PURCHASE", false);
		BodyGenTask task = new BodyGenTask(getActivity(), false, true);
		task.execute();
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainActivity.refreshWorkouts(false);
						Toast.makeText(getActivity(),
								getString(R.string.PurchaseThank),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		thr.start();
		Logging.debug("IAP_TEST","Starting consume process");
		getPurchaseTokenAndConsume();

		mainActivity.startSyncTask();
	}

	@Override
	public void onResume() {
		// Rebinds the personal-workout button on each resume to open WorkoutPickerActivity. This
		// replaces any listener set since, including the ones from setUpInterface.
		if (getArguments().getString("sku").equals("personal_workout")){
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WorkoutPickerActivity.start(getActivity(), true);
				}
			});
		}
		super.onResume();
	}

	/*
	Finds the purchase token needed for acknowledge and consume and call the consume function.
	*/
	private void getPurchaseTokenAndConsume(){
		Logging.debug("TEST"," Getting purchase token");
		// Queries the owned one-time purchases, then consumes each one whose product list contains
		// this fragment's id. Several matches mean several consume calls. A non-OK result is only
		// logged, and a null list does nothing.
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener(){

			@Override
			public void onQueryPurchasesResponse(BillingResult br, List<Purchase> list) {
				List<Purchase> purchase = new ArrayList<>();
				if(br.getResponseCode() != BillingClient.BillingResponseCode.OK){
					Logging.debug("IAP_TEST","Problem getting purchases: " + br.getDebugMessage());
				}else{
					Logging.debug("IAP_TEST","Got the token, launching consume function");
					if(list != null) {
						for (Purchase p : list) {
							// The outer fragment is named explicitly because this code runs inside
							// the anonymous listener.
							if (p.getSkus().contains(ExtraDetailView.this.getArguments().getString("sku"))) {
								consumeItem(p.getPurchaseToken());
							}
						}
					}
				}
			}
		});
	}

	/*
	Consumes the purchase with the given token; an empty token is ignored.
	 */
	private void consumeItem(String purchaseToken){
		if(purchaseToken.equals("")){
			return;
		}
		Logging.debug("IAP_TEST","Calling consumeAsync");
		// The token identifies which purchase the billing library consumes.
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			// Only success is logged; a failed consume produces no message and nothing is retried.
			@Override public void onConsumeResponse(BillingResult br, String s) {
				if(br.getResponseCode() == BillingClient.BillingResponseCode.OK){
					Logging.debug("IAP_TEST","Consuming success");
				}
			}
		};

		this.billingClient.consumeAsync(consumeParams,listener);
	}


	/*
		Completes a purchase locally and shows the thank-you toast.
	 */
	private void handleHuaweiBuyResult() {
		// The personal workout skips the database insert below and generates its plan instead.
		if (getArguments().getString("sku").equals("personal_workout")) {
			handlePersonalWorkout();
		}
		else {
			// A non-cancelable spinner covers the insert, which runs on the UI thread through
			// runOnUiThread and dismisses the dialog there.
			final ProgressDialog mDialog;
			mDialog = new ProgressDialog(getActivity(),
					R.style.ThemeTransparentProgressDialog);
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(true);
			mDialog.show();
			Thread thr;
			thr = new Thread(new Runnable() {
				public void run() {
					try {
						// Just to call spinner before the DB work!
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							insertSkuWorkout(getArguments().getString(
									"sku"));
							mainActivity.refreshWorkouts(false);
							mDialog.dismiss();
						}
					});
				}
			});
			thr.start();
			// The list flag, toast and disabled PURCHASED button are set right away, before the
			// delayed insert has run.
			mainActivity.getExtrasItems().get(position).setHasPurchase(true);
			Toast.makeText(mainActivity, getString(R.string.PurchaseThank),
					Toast.LENGTH_LONG).show();
			myAdapter.close();
			buy.setEnabled(false);
			buy.setText("  "
					+ getString(R.string.PURCHASED)
					+ "  ");
		}
		// Reached on both branches, so the adapter is left open when this method returns.
		myAdapter.open();
	}

	// onActivityResult handler
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is passed to super only for the personal workout with RESULT_OK; every other
		// request or result code stops here.
		Logging.debug("HUAWEI_TEST", "Buy OAR request code: " + requestCode + "; result code: " + resultCode);
		// Compares with the constant, which has the same text as the "personal_workout" literal
		// used in other branches.
		if (getArguments().getString("sku").equals(SKU_PERSONAL_WORKOUT)) {
			if (resultCode == Activity.RESULT_OK) {
				Logging.debug("FP_BILLING", "mHelper passed the result to Activity");
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private void setUpInterface() {
		Logging.debug("IAP_TEST","Setting up UI");
		try {
			// An OutOfMemoryError while loading the drawable falls back to a reduced decode.
			icon.setImageResource(getArguments().getInt("icon"));
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			options.inScaled = true;
			options.inSampleSize = 2;
			image.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					getArguments().getInt("icon"), options));
		}

		try {
			image.setImageResource(getArguments().getInt("image"));
		} catch (OutOfMemoryError e) {
			// RGB_565 uses 2 bytes per pixel instead of 4, and inSampleSize 2 halves both sides.
			// Before density scaling, a 1000x800 image drops from 3.2 MB to 500x400x2 = 400 KB.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			options.inScaled = true;
			options.inSampleSize = 2;
			image.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					getArguments().getInt("image"), options));
		}

		// The personal workout uses a fixed short name from resources instead of the title
		// argument.
		if (getArguments().getString("sku").equals("personal_workout")) {
			title.setText(getString(R.string.personalworkoutExtraShortName));
		} else {
			title.setText(getArguments().getString("title"));
		}

		desc.setText(getArguments().getString("desc"));
		
		// For example, percent 30 shows "-30%"; zero hides the label instead of showing "-0%".
		if (percent != 0) {
			perc.setText("-" + percent + "%");
		} else {
			perc.setVisibility(View.GONE);
		}
		
		// The purchase is already owned, so the button restores the workout instead of buying it.
		// After a 150 ms spinner delay, the handler scans the database on the UI thread for a row
		// whose column 2 equals the title argument.
		if (getArguments().getBoolean("hasPurchase")) {
		buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ProgressDialog mDialog;
				mDialog = new ProgressDialog(getActivity(),
						R.style.ThemeTransparentProgressDialog);
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
				mDialog.show();
				Thread thr;
				thr = new Thread(new Runnable() {
					public void run() {
						try {
							// Just to call spinner before the DB work!
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								myAdapter.open();
								// Column 2 of getAllWorkouts() is compared against workout names
								// here and in insertSkuWorkout.
								Cursor allWorkouts = myAdapter
										.getAllWorkouts();
								allWorkouts.moveToFirst();
								while (!allWorkouts.isAfterLast()) {
									if (allWorkouts
											.getString(2)
											.equals(getArguments().getString(
													"title"))) {
										// A matching name shows the "already exists" dialog and
										// stops. The adapter stays open until OK closes it, and
										// nothing is inserted.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());
										builder.setMessage(
												getString(R.string.WorkoutExists))
												.setCancelable(true)
												.setPositiveButton(
														getString(R.string.Ok),
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialogInterface,
																	int which) {
																myAdapter
																		.close();
															}
														});
										AlertDialog alert = builder.create();
										alert.show();
										mStyleHelper.updateDialogUiTheme(alert);
										mDialog.dismiss();
										// Leaves the runnable, skipping the close, insert and
										// toast below.
										return;
									} else {
										allWorkouts.moveToNext();
									}
								}
								// No match was found, so the workout is inserted and the list
								// refreshed with the restore toast.
								myAdapter.close();
								insertSkuWorkout(getArguments().getString("sku"));
								mainActivity.refreshWorkouts(false);
								Toast.makeText(
										mainActivity,
										getString(R.string.ExtrasRestored),
										Toast.LENGTH_LONG).show();
								mDialog.dismiss();
							}
						});
					}
				});
				thr.start();
			}
		});
		} else {
			// Not owned yet: starts a purchase of the product id from the arguments.
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logging.debug("SUB_GEN_TEST", "User clicked the buy button");
					initiatePurchase( getArguments().getString("sku") );
				}
			});
		}

		// Set after the branches above, so this listener replaces whichever one they installed;
		// the last call to setOnClickListener wins.
		if (getArguments().getString("sku").equals(SKU_PERSONAL_WORKOUT)){
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WorkoutPickerActivity.start(getActivity(), true);
				}
			});
		}

		// PRO version: hide the notes and either refresh an active
		// subscription or start the subscription purchase
		if (getArguments().getString("sku").equals("SKU_PRO_VERSION")) {
			openNotes.setVisibility(View.GONE);
			note.setVisibility(View.GONE);
			// Replaces the earlier listener for the pro product.
			buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (proSubActive) {
						// A local variable that hides the field of the same name; it holds the
						// active subscription id from the helper.
						String sku = mSubHelper.getActiveSubscription();

						String ORIGINAL_JSON = "";
						long TOKEN_APPROVAL_DATE = 0;

						// Keeps the JSON and purchase time of the last purchase in the inventory;
						// an empty inventory leaves "" and 0.
						for (Purchase p : proSubInventory) {
							ORIGINAL_JSON = p.getOriginalJson();
							TOKEN_APPROVAL_DATE = p.getPurchaseTime();
						}
						// The receipt JSON is stored in encoded form through
						// mainActivity.encodePassword, like the dates below.
						Preferences.putString("ORIGINAL_JSON",
								mainActivity.encodePassword(ORIGINAL_JSON));

						// Advance from the purchase time one period at a time until past now
						Date activationDate = new Date();
						Date approvalDate = new Date(TOKEN_APPROVAL_DATE);

						Calendar cal = Calendar.getInstance();
						cal.setTime(approvalDate);
						// For example, with a purchase on 10 Jan, a one-month period and today 25
						// Mar, the calendar steps to 10 Feb, 10 Mar and stops at 10 Apr, the first
						// date after now. The loop ends only if getMonthsForSku returns a positive
						// count.
						while (activationDate.compareTo(cal.getTime()) >= 0) {
							cal.add(Calendar.MONTH,
									mSubHelper.getMonthsForSku(sku));
						}
						Logging.debug("FP_SUB_TEST","Valid until set to " + syncDateFormat.format(cal.getTime()));
						Preferences.putString("SUB_ORIGIN",
								"android");
						Preferences.putString("SUBSCRIPTION_VALID_UNTIL",
								mainActivity.encodePassword(syncDateFormat
										.format(cal.getTime())));

						// Set subscription token paid time
						cal.add(Calendar.MINUTE, -10);
						cal.add(Calendar.MONTH,
								-mSubHelper.getMonthsForSku(sku));
						Preferences.putString(
								"SUBSCRIPTION_PURCHASED_AT",
								mainActivity.encodePassword(syncDateFormat
										.format(cal.getTime())));

						// Runs the state calculation once for each purchase that contains the
						// listed subscription id; two matches run it twice.
						for (Purchase p : proSubInventory) {
							if (p.getSkus().contains("std_pro_subscription3")) {
								new GeneratorMath(getActivity())
										.calculateStateAndNextDate();
							}
						}


						// Finishes this activity and restarts at SplashActivity so the app reloads
						// with the stored subscription values. A failure is only printed.
						try {
							Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
							getActivity().finish();
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Without an active subscription, the helper starts its subscription
						// purchase flow with request code 11111.
						SubscriptionHelper mSubHelper = SubscriptionHelper.getInstance(getActivity());
						mSubHelper.launchPurchaseFlowForResult(11111);
					}
				}

			});

		}

	}

	private void doConnect() {
		// Picks the key used by verifyValidSignature from the app's version id; ids other than 0
		// and 1 leave encKey as initialised.
		if (mainActivity.getVersionId() == 0) {
			encKey = "YOUR_BASE64_PUBLIC_KEY_VERSION_0";
		} else if (mainActivity.getVersionId() == 1) {
			encKey = "YOUR_BASE64_PUBLIC_KEY_VERSION_1";
		}
		billingClient = mainActivity.getBillingClient();
		// The thread does nothing but post back to the UI thread, so setUpInterface runs after
		// onCreateView has returned the root view.
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setUpInterface();

						if (!getArguments().getString("sku").equals(
								"SKU_PRO_VERSION")) {
							// The price label replaces the button text for every product except
							// pro, whose label was set in onCreateView.
							buy.setText("  " + getArguments().getString("price")
									+ "  ");
						}
						// Set after the price, so owned products show the restore label.
						if (getArguments().getBoolean("hasPurchase")) {
							buy.setText(" "
									+ getString(R.string.RestoreExtras) + " ");
						}
					}
				});
			}
		});
		thr.start();
	}

	private void insertSkuWorkout(String sku) {
		// Each bundle scans the same cursor once per member workout, rewinding with moveToFirst,
		// and inserts only members whose name is not yet in column 2. It then marks fixed entries
		// of mainActivity.getExtrasItems() as purchased: 12, 6 and 7 for this bundle. Those
		// indexes must match the order of that list.
		if (sku.equals("fat_burner_package")) {
			myAdapter.open();
			Cursor allWorkouts = myAdapter.getAllWorkouts();
			allWorkouts.moveToFirst();
			boolean alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts.getString(2).equals(
						getResources().getString(R.string.weightlossExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertFatLossWorkout();
			}
			// The cursor is reused for the next member; alreadyExists is reset so one match cannot
			// carry over.
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.femaleFatBurnerGymExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertFatBurnerFunWorkout();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.weightlosshomeExtraShortName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertByeByeFatWorkout();
			}
			myAdapter.close();
			mainActivity.getExtrasItems().get(12).setHasPurchase(true);
			mainActivity.getExtrasItems().get(6).setHasPurchase(true);
			mainActivity.getExtrasItems().get(7).setHasPurchase(true);
		} else if (sku.equals("home_workout_package")) {
			myAdapter.open();
			Cursor allWorkouts = myAdapter.getAllWorkouts();
			allWorkouts.moveToFirst();
			boolean alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.three_daysplithomeExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insert3daysplithome();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.four_daysplithomeExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insert4DaySplitHome();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.weightlosshomeExtraShortName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertByeByeFatWorkout();
			}
			// Marks entries 8, 10 and 6 of the extras list as owned.
			mainActivity.getExtrasItems().get(8).setHasPurchase(true);
			mainActivity.getExtrasItems().get(10).setHasPurchase(true);
			mainActivity.getExtrasItems().get(6).setHasPurchase(true);
			myAdapter.close();
		} else if (sku.equals("gym_workout_package")) {
			myAdapter.open();
			Cursor allWorkouts = myAdapter.getAllWorkouts();
			allWorkouts.moveToFirst();
			boolean alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts.getString(2).equals(
						getResources().getString(R.string.three_daysplitExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insert3daysplitgym();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.workout1ExtraShortName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insert4DaySplitGym();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.beachbodyExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertBeachBodyWorkout();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.hstworkoutExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertHSTworkout();
			}
			myAdapter.close();
			// Marks entries 9, 11, 14 and 13 as owned.
			mainActivity.getExtrasItems().get(9).setHasPurchase(true);
			mainActivity.getExtrasItems().get(11).setHasPurchase(true);
			mainActivity.getExtrasItems().get(14).setHasPurchase(true);
			mainActivity.getExtrasItems().get(13).setHasPurchase(true);
		} else if (sku.equals("routine_package")) {
			myAdapter.open();
			Cursor allWorkouts = myAdapter.getAllWorkouts();
			allWorkouts.moveToFirst();
			boolean alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(R.string.routine1ExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertSixPackRoutine();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(R.string.routine2ExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertPowerArmsRoutine();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts
						.getString(2)
						.equals(getResources().getString(
								R.string.RoutineShouldersExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertRoutineShoulders();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts.getString(2).equals(
						getResources().getString(R.string.RoutineChestExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertRoutineChest();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts.getString(2).equals(
						getResources().getString(R.string.RoutineBackExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertRoutineBack();
			}
			allWorkouts.moveToFirst();
			alreadyExists = false;
			while (!allWorkouts.isAfterLast()) {
				if (allWorkouts.getString(2).equals(
						getResources().getString(R.string.RoutineLegsExtraName))) {
					alreadyExists = true;
				}
				allWorkouts.moveToNext();
			}
			if (!alreadyExists) {
				mIAPHelper.insertRoutineLegs();
			} 
			myAdapter.close();
			// Marks entries 15 to 20 as owned, one for each of the six routines.
			mainActivity.getExtrasItems().get(15).setHasPurchase(true);
			mainActivity.getExtrasItems().get(16).setHasPurchase(true);
			mainActivity.getExtrasItems().get(17).setHasPurchase(true);
			mainActivity.getExtrasItems().get(18).setHasPurchase(true);
			mainActivity.getExtrasItems().get(19).setHasPurchase(true);
			mainActivity.getExtrasItems().get(20).setHasPurchase(true);
		} else if (sku.equals("fat_burner_fun")) {
			mIAPHelper.insertFatBurnerFunWorkout();
		} else if (sku.equals("bb_belly_fat")) {
			mIAPHelper.insertByeByeFatWorkout();
		} else if (sku.equals(SKU_3daysSplitHome)) {
			mIAPHelper.insert3daysplithome();
		} else if (sku.equals(SKU_3daysSplit)) {
			mIAPHelper.insert3daysplitgym();
		} else if (sku.equals(SKU_4daysSplitHome)) {
			mIAPHelper.insert4DaySplitHome();
		} else if (sku.equals(SKU_4daysSplit)) {
			mIAPHelper.insert4DaySplitGym();
		} else if (sku.equals(SKU_UltimateFatBurner)) {
			mIAPHelper.insertFatLossWorkout();
		} else if (sku.equals(SKU_ClassicHSTPlan)) {
			mIAPHelper.insertHSTworkout();
		} else if (sku.equals(SKU_BeachBody)) {
			mIAPHelper.insertBeachBodyWorkout();
		} else if (sku.equals(SKU_SixPack)) {
			mIAPHelper.insertSixPackRoutine();
		} else if (sku.equals(SKU_PowerArms)) {
			mIAPHelper.insertPowerArmsRoutine();
		} else if (sku.equals(SKU_MuscleShoulders)
				|| sku.equals("routineshouldersextra1")) {
			mIAPHelper.insertRoutineShoulders();
		} else if (sku.equals(SKU_MuscleChest)) {
			mIAPHelper.insertRoutineChest();
		} else if (sku.equals(SKU_WideBack)) {
			mIAPHelper.insertRoutineBack();
		} else if (sku.equals(SKU_StrongLegs)) {
			mIAPHelper.insertRoutineLegs();
		}
	}

	@Override
	public void onDestroy() {

		// Clears the answered flag whenever this fragment is destroyed.
		Preferences.putBoolean("PW_ALL_ANSWERED", false);
		super.onDestroy();
	}

	/**
	 * Handles an IAB purchase event.
	 *
	 * @param billingResult The billing result.
	 * @param purchases The purchase information.
	 */
	public void handleIapPurchase(BillingResult billingResult, List<Purchase> purchases) {
		Logging.debug("IAP_TEST","Extra onPurchasesUpdated fired with result code " + billingResult.getResponseCode() + " and message: " + billingResult.getDebugMessage());
		// Only an OK result with a non-null list is handled. A cancel and every other result code
		// both clear the two single-purchase flags, which the personal-workout branch of
		// handlePurchases checks.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			handlePurchases(purchases);
		}else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
			Preferences.putBoolean("BW_SINGLE_PURCHASE", false);
			Preferences.putBoolean("PW_SINGLE_PURCHASE", false);
		} else {
			Preferences.putBoolean("BW_SINGLE_PURCHASE", false);
			Preferences.putBoolean("PW_SINGLE_PURCHASE", false);
		}
	}

	void handlePurchases(List<Purchase> purchases){
		Logging.debug("IAP_TEST","Handling purchases in extra detail");
		Logging.debug("TEST_PW","bw sub purchased in handle purchases: " + Preferences.getBoolean("BW_SUB_PURCHASED", false));

		// Pending and unspecified purchases are only logged. The first purchased one that is not
		// yet acknowledged is acknowledged, and the loop then stops at the break, so one call
		// handles at most one new purchase.
		for (final Purchase purchase : purchases) {
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// Reads the first product id of the pending purchase for the log.
					Logging.debug("SUB_TEST","Finishing sub purchase with pending result with sku: " + purchase.getSkus().get(0));

			} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				// Here we will handle the things to do when an user has successfully
				// buy an inapp.
				if (!purchase.isAcknowledged()) {
					Logging.debug("IAP_TEST","Starting acknowledging the purchase");
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							// After a successful acknowledge, the personal workout generates a
							// plan, and any other product inserts its workouts. Both run on the UI
							// thread.
							if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
								Logging.debug("IAP_TEST", "Purchase acknowledged");
								if ( getArguments().getString("sku").equals("personal_workout")){
									Logging.debug("IAP_TEST","Personal Workout IAP purchase acknowledged!");
									Logging.debug("TEST_PW","bw sub purchased in acknowledge: " + Preferences.getBoolean("BW_SUB_PURCHASED", false));
									Thread thr = new Thread(new Runnable() {
										@Override
										public void run() {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// The bodyweight flag is checked first; if both
													// flags are set, only the bodyweight plan is
													// generated.
													if(Preferences.getBoolean("BW_SINGLE_PURCHASE")){
														handleBodyWorkout();
													}else if(Preferences.getBoolean("PW_SINGLE_PURCHASE")){
														handlePersonalWorkout();
													}
												}
											});
										}
									});
									thr.start();

								}else {
									Thread thr = new Thread(new Runnable() {
										@Override
										public void run() {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Logging.debug("IAP_TEST", "Handling one-time IAP");
													// Same completion as the non-personal path of
													// handleHuaweiBuyResult, but the insert runs
													// immediately under the spinner, with no delay.
													final ProgressDialog mDialog;
													mDialog = new ProgressDialog(getActivity(),
															R.style.ThemeTransparentProgressDialog);
													mDialog.setCancelable(false);
													mDialog.setIndeterminate(true);
													mDialog.show();

													Logging.debug("IAP_TEST","Inserting IAP workout: " + getArguments().getString(
															"sku"));
													insertSkuWorkout(getArguments().getString(
															"sku"));
													mainActivity.refreshWorkouts(false);

													mDialog.dismiss();
													mainActivity.getExtrasItems().get(position).setHasPurchase(true);
													Toast.makeText(mainActivity, getString(R.string.PurchaseThank),
															Toast.LENGTH_LONG).show();
													myAdapter.close();
													buy.setEnabled(false);
													buy.setText("  "
															+ getString(R.string.PURCHASED)
															+ "  ");
												}
											});
										}
									});
									thr.start();
								}
								// Runs on the callback thread right after the runnable is posted,
								// for both product kinds.
								myAdapter.open();

							}else{
								// A failed acknowledge only logs, so no workout is inserted for
								// that purchase.
								Logging.debug("TEST", "Extra could not be acknowledged, with code: "+billingResult.getResponseCode());
							}

						}
					};
					// Purchases that are never acknowledged are refunded automatically by the
					// billing service, so this call also completes the sale.
					billingClient.acknowledgePurchase(acknowledgePurchaseParams,acknowledgePurchaseResponseListener);
					break;
				} else {
					Logging.debug("TEST","IAP already acknowledged!");
				}
			}else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
				Logging.debug("SUB_TEST","Finishing sub purchase with unspecified state result with sku: " + purchase.getSkus().get(0));
			}
		}
	}

	/**
	 * Verifies the signature against the BASE64 public key of app
	 */
	private boolean verifyValidSignature(String signedData, String signature) {
		try {
			// Any exception from the check counts as an invalid signature. The key comes from
			// doConnect.
			return Security.verifyPurchase(encKey, signedData, signature);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes an product id and initiates the purchase of it
	 * by starting the purchase flow of the google billing client.
	 * @param productId the id of the in-app product to buy
 	 */
	public void initiatePurchase(final String productId) {
		Logging.debug("TEST","Initiating purchase for product: " + productId);
		Logging.debug("TEST_PW","bw sub purchased: " + Preferences.getBoolean("BW_SUB_PURCHASED", false));
		// Wraps the single id in a list of one-time products, since the details query takes a
		// product list.
		List<String> skuList = new ArrayList<>();
		skuList.add(productId);
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		for(String product: skuList){
			productList.add(
					QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.INAPP).build()
			);
		}

		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
		// The details arrive asynchronously. An OK result with at least one entry launches the
		// purchase flow for the first entry, and an OK result with an empty list does nothing.
		// Other results only log the debug message.
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(
					BillingResult billingResult,
					List<ProductDetails> productDetailsList) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					if(productDetailsList!=null && productDetailsList.size()>0){
						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build());
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
						//launchs the purchase flow
						billingClient.launchBillingFlow(getActivity(), billingFlowParams);
					}
				}else{
					Logging.debug("SUB_TEST", " Error " + billingResult.getDebugMessage());
				}
			}

		});


	}

}
