/*
 * Shows a list of body measurements: height, weight, body fat and girth values. The values are
 * read from DBAdapter, and separator rows group them. A tap on the height row opens an inline
 * dialog, and a tap on any other row opens a BodyTrackerDetail fragment. onCreateView builds the
 * list once, and populateMyListViewItems fills the shared myListViewItems list in a fixed order
 * that must match the position constants. MyListViewAdapter renders that same list instance, and
 * saving a height inserts a database row and updates the height item in place. On tablets a detail
 * pane opens beside the list, and menu and save actions go to the detail opened most recently.
 */
package com.lannera.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;

import java.util.ArrayList;

public class BodyTracker extends BaseFragment 
{
	private ListView bodyTracker;	    
    /**
     * The adapter is built over this exact list, so refills must clear and re-add into it rather
     * than assign a new list.
     */
    private ArrayList<ListViewItem> myListViewItems;
    private ArrayAdapter<ListViewItem> adapter;
    private FrameLayout details;
    private BaseFragment currentDetails;
    private SlidingPaneLayout pane;
    /**
     * These constants are list positions counting up from 0: GENERAL 0, HEIGHT 1, WEIGHT 2,
     * BODYFAT 3, HEADER_1 4, then NECK 5 through HIPS 8, then the group headers BICEPS 9, THIGHS
     * 12 and CALVES 15, each followed by a left and right row, ending at CALVE_RIGHT 17. Click and
     * render positions are compared with them, so adding a row in populateMyListViewItems without
     * shifting these breaks the mapping.
     */
    private final int GENERAL=0, HEIGHT = GENERAL + 1, WEIGHT= HEIGHT + 1
    				, BODYFAT = WEIGHT + 1, HEADER_1 = BODYFAT + 1, NECK = HEADER_1 + 1
    				, CHEST = NECK + 1, WAIST = CHEST + 1, HIPS = WAIST + 1
    				, BICEPS = HIPS + 1, BICEPS_LEFT = BICEPS + 1
    				, BICEPS_RIGHT = BICEPS_LEFT + 1, THIGHS = BICEPS_RIGHT + 1
    				,THIGH_LEFT = THIGHS + 1, THIGHT_RIGHT = THIGH_LEFT + 1
    				,CALVES = THIGHT_RIGHT + 1, CALVE_LEFT = CALVES + 1
    				,CALVE_RIGHT = CALVE_LEFT + 1;
    /**
     * One past the last position, 18, which equals the number of rows populateMyListViewItems
     * adds.
     */
    private int index = CALVE_RIGHT + 1;
    private DBAdapter myDBAdapter;
    private SharedPreferences prefs;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View bodyTrackerView = inflater.inflate(R.layout.bodytracker, container, false);
		bodyTracker  = (ListView) bodyTrackerView.findViewById(R.id.lvBodyTracker);
		
        myListViewItems = new ArrayList<ListViewItem>();
        myDBAdapter=new DBAdapter(mainActivity);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        details = (FrameLayout) bodyTrackerView.findViewById(R.id.flTrackerDetailContainer);
        pane = (SlidingPaneLayout) bodyTrackerView.findViewById(R.id.splTracker);
        // Locked so the user cannot drag the sliding pane open or closed.
        pane.setLockMode(SlidingPaneLayout.LOCK_MODE_LOCKED);
        // populate MyListData
        populateMyListViewItems();
        // The items must exist before the adapter is created, and the click listener reads them,
        // so this order is kept.
        populateMyListView();
        registerClickCallback();

        // On tablets the detail pane is filled at once with position WEIGHT (2) and its label.
        // That fragment becomes currentDetails, so performSaveClick has a target from the start.
        if(ScreenUtils.isTablet(getActivity()))
        {
        	currentDetails = BodyTrackerDetail.newInstance(WEIGHT, myListViewItems.get(WEIGHT).getText());
	        mainActivity.pushFragments("3", currentDetails, true, true,"BodyTrackerDetail", myListViewItems.get(WEIGHT).getText());
        }

		return bodyTrackerView;
	}
	
	/**
	 * Re-queries the database into the same list and tells the adapter to redraw;
	 * populateMyListViewItems clears the list first, so rows are not duplicated.
	 */
	public void refreshList()
	{
		populateMyListViewItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public int getOptionsMenuRes() {
		// Only on tablets, and only when the detail in tab "3" is a BodyTrackerDetail, does the
		// detail's menu replace the base menu.
		if(ScreenUtils.isTablet(getActivity()))
		{
			if(mainActivity.getCurrentDetails(3) instanceof BodyTrackerDetail)
			{
				return R.menu.menu_bodytrackerdetail;
			}
			else
			{
				return super.getOptionsMenuRes();
			}
		}
		else
		{
			return super.getOptionsMenuRes();
		}
	}

	@Override
	public void performSaveClick() {
		// On tablets, save goes to currentDetails, which is the detail opened most
		// recently.
		if(ScreenUtils.isTablet(getActivity()))
		{
			currentDetails.performSaveClick();
		}
		else 
		{
			super.performSaveClick();
		}
	}

	/**
	 * Height is edited inline through a dialog, and every other enabled row opens a
	 * BodyTrackerDetail. Separator rows never reach this listener because the adapter's isEnabled
	 * returns false for them.
	 */
	private void registerClickCallback() {
        bodyTracker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, 
                                    View viewClicked, 
                                    int position, 
                                    long id) {
                
            	if(position == HEIGHT)
            	{
            		LinearLayout actualLayout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params;
            		// The EditText sits inside a padded vertical LinearLayout so the dialog shows
            		// it with side margins from calculatePixels.
            		final EditText value = new EditText(getActivity());
                    actualLayout.setPadding(mainActivity.calculatePixels(50), mainActivity.calculatePixels(10), mainActivity.calculatePixels(50), mainActivity.calculatePixels(10));
                    actualLayout.setOrientation(LinearLayout.VERTICAL);
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    		ViewGroup.LayoutParams.WRAP_CONTENT);
                    value.setLayoutParams(params);
					value.setTextColor(mStyleHelper.getPrimaryTextColor());
					Logging.debug("BODY_TEST", "Calculated height in pixels: "+mainActivity.calculatePixels(40));
					Logging.debug("BODY_TEST", "Edit actal height in pixels: "+value.getHeight());
                    // The hint shows the unit chosen by UNITS_HEIGHT_CM, which counts as
                    // centimetres when the preference is unset.
                    value.setHint(prefs.getBoolean("UNITS_HEIGHT_CM", true) ? getString(R.string.Centimeter) : getString(R.string.Inch));
                    value.setHintTextColor(Color.parseColor("#d3d3d3"));
                    // Prefilled with the current height text, which is stored as a bare number
                    // without a unit.
                    value.setText(myListViewItems.get(HEIGHT).getInfo());
                    value.setInputType(InputType.TYPE_CLASS_NUMBER);
                    value.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
					// Set last, this decides which characters are accepted: digits and a decimal
					// point, with no sign.
					value.setKeyListener(DigitsKeyListener.getInstance(false,true));
                    actualLayout.addView(value);
                	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(getString(R.string.Height))
                    .setView(actualLayout)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) 
                        {   
                        	// The keyboard is hidden only while the field holds focus, and a
                        	// NullPointerException from the service or window token is swallowed
                        	// so cancelling cannot crash.
                        	if (value.hasFocus())
							{
								try 
								{									
									InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				                	imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
								}
								catch (NullPointerException e)
								{}
							}
                        }
                    })
                    .setPositiveButton(getString(R.string.Ok),
                    		new DialogInterface.OnClickListener() 
                        	{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Validation trace: "1,75" becomes "1.75", passes the dot
									// checks and is saved as 1.75, while ".5", "5." and "1.7.5"
									// are rejected. An empty string passes the dot checks, because
									// indexOf and lastIndexOf are both -1, and is stopped by the
									// empty test below. Rejected input closes the dialog without
									// saving.
									String neu = value.getText().toString();
									if(neu.contains(","))
										neu = neu.replaceAll(",", ".");
									
									if(!(neu.startsWith(".") || neu.endsWith(".")))
									{
										if(countDots(neu))
										{
											if (!neu.contains(","))
											{
												if(!(neu.equals("")))
												{
													float tempHeight = Float.valueOf(neu);							
													
													// The entered number goes through mUnitConverter.to
													// with "cm" before storing. This matches
													// populateMyListViewItems, which reads column 4 back
													// through mUnitConverter.from with "cm".
													float height = mUnitConverter.to(tempHeight, "cm");
													
													myDBAdapter.open();
													DateFormat dfm = new DateFormat();
													// The inserted row carries only the height, and the
													// other measurement fields are passed as 0.
													String timeStamp = "" + dfm.format("yyyy-MM-dd-hh:mm:ss.sss", new java.util.Date());
													myDBAdapter.insertTrackerRow(null, timeStamp, "", height, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true);
													myDBAdapter.close();

													// The list item gets the raw typed text, so a comma
													// entry stays as typed until refreshList rebuilds
													// the items from the database.
													myListViewItems.get(HEIGHT).setInfor(value.getText().toString());
													adapter.notifyDataSetChanged();
													
													if (value.hasFocus())
													{
														try 
														{									
															InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
										                	imm.hideSoftInputFromWindow(value.getWindowToken(), 0);
														}
														catch (NullPointerException e)
														{}
													}
												}												
											}
										}
									}
								}
							});

			        AlertDialog alertDialog = alert.create();
			        alertDialog.show();
		        	mStyleHelper.updateDialogUiTheme(alertDialog);

			        // Requesting focus and toggling with SHOW_FORCED opens the soft keyboard as
			        // soon as the dialog appears.
			        value.requestFocus();
			        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                	
                	adapter.notifyDataSetChanged();
            	}
            	else
            	{
                	// The clicked position and its label identify the measurement for the detail.
                	// It is pushed onto tab "3" and kept as currentDetails so later tablet save
                	// clicks reach it.
                	BodyTrackerDetail newFragment = BodyTrackerDetail.newInstance(position, myListViewItems.get(position).getText());
                	currentDetails = newFragment;
        	        mainActivity.pushFragments("3", newFragment, true,true, "BodyTrackerDetail", myListViewItems.get(position).getText());


                	if(ScreenUtils.isTablet(getActivity()))
                	{
        				mainActivity.popFragmentsForPaneList();
                	}
            	}
            }
        });
	}
	
	/**
	 * Returns true when the string holds at most one dot, because the first and last index match
	 * (both -1 when there is none). For "1.7.5" they are 1 and 3, so the result is false.
	 */
	private boolean countDots(String input)
	{
		return input.indexOf(".") == input.lastIndexOf(".");
	}


    /**
     * Rebuilds myListViewItems in position order. Each measurement runs one query, reads a fixed
     * column from the first row, converts lengths and weight with mUnitConverter.from and formats
     * the result to one decimal; with no row it shows "-" plus the unit. Separator items, marked
     * by a last argument of true, are added at GENERAL, HEADER_1, BICEPS, THIGHS and CALVES. The
     * database stays open for all queries and is closed at the end.
     */
    private void populateMyListViewItems()
    {
    	myDBAdapter.open();
    	if(!myListViewItems.isEmpty())
    	{
    		myListViewItems.clear();
    	}
    	
    	String selectedDimension;
    	// This unit label is appended to each girth value here, while the height unit is added
    	// later in getView.
    	if(prefs.getBoolean("UNITS_HEIGHT_CM", true))
    	{
    		selectedDimension =  getString(R.string.Centimeter);
    	}
    	else
    	{
    		selectedDimension =  getString(R.string.Inch);
    	}
    	
    	myListViewItems.add(new ListViewItem(R.drawable.abc_ic_clear_search_api_holo_light, 
    											getString(R.string.GeneralInformation),
    											"",true));
    	Cursor cursor;
    	cursor = myDBAdapter.getTrackerUserHeight();
        if (cursor.moveToFirst()) 
        {
        	// The height item keeps only the number so the height dialog can prefill it.
        	float modHeight = mUnitConverter.from(cursor.getFloat(4), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tab_body_tracker, 
    											getString(R.string.Height),
    											"" + mainActivity.formatToSingleDecimal(modHeight), false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tab_body_tracker, 
					getString(R.string.Height), "",false));
        }
        
    	cursor.close();
    	cursor = myDBAdapter.getTrackerUserWeight("1");
    	String selectedWeight;
    	// The weight label comes from the first of kg, stone and lb whose preference is true, and
    	// each defaults to true when unset. For example, UNITS_WEIGHT_KG stored false with no
    	// stone key gives stone. The label is empty only when all three are stored false.
    	if(prefs.getBoolean("UNITS_WEIGHT_KG", true))
    	{
    		selectedWeight = getString(R.string.Kg);
    	}
    	else if(prefs.getBoolean("UNITS_WEIGHT_ST", true))
    	{
    		selectedWeight = getString(R.string.stone);
    	}
    	else if(prefs.getBoolean("UNITS_WEIGHT_LB", true))
    	{
    		selectedWeight = getString(R.string.Lb);
    	}
    	else
    	{
    		selectedWeight = "";
    	}
    	if (cursor.moveToFirst()) 
        {
    		float modWeight = mUnitConverter.from(cursor.getFloat(5), "kg");
    		myListViewItems.add(new ListViewItem(R.drawable.icon_weight, 
					getString(R.string.Weight), mainActivity.formatToSingleDecimal(modWeight) + " " + selectedWeight, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.icon_weight, 
			getString(R.string.Weight), "- " + selectedWeight, false));
        }
        
        cursor.close();
        cursor = myDBAdapter.getTrackerUserBodyFat("1");
        if (cursor.moveToFirst()) 
        {
        	// Body fat is read from column 17 and shown as a percentage without unit conversion.
        	float modBodyFat = cursor.getFloat(17);
        	myListViewItems.add(new ListViewItem(R.drawable.icon_body_fat, 
					getString(R.string.BodyFat), mainActivity.formatToSingleDecimal(modBodyFat) + " %", false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.icon_body_fat, 
					getString(R.string.BodyFat), "- %", false));
        }

        // A separator with an empty label at HEADER_1 (4) splits the general values from the girth
        // measurements.
        myListViewItems.add(new ListViewItem(R.drawable.abc_ic_clear_search_api_holo_light, "",
				"",true));
        cursor.close();
        // Girth values are read by fixed column: neck 6, chest 7, waist 8, hips 15, biceps 9 and
        // 10, thighs 11 and 12, calves 13 and 14.
        cursor = myDBAdapter.getTrackerUserNeck("1");
        if (cursor.moveToFirst()) 
        {
        	float modNeck = mUnitConverter.from(cursor.getFloat(6), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_neck, 
					getString(R.string.Neck), mainActivity.formatToSingleDecimal(modNeck) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_neck, 
					getString(R.string.Neck), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerUsercChest("1");
        if (cursor.moveToFirst()) 
        {
        	float modChest = mUnitConverter.from(cursor.getFloat(7), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.chest_icon_2x, 
					getString(R.string.Chest), mainActivity.formatToSingleDecimal(modChest) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.chest_icon_2x, 
					getString(R.string.Chest), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerUserWaist("1");
        if (cursor.moveToFirst()) 
        {
        	float modWaist = mUnitConverter.from(cursor.getFloat(8), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_waist, 
					getString(R.string.Waist), mainActivity.formatToSingleDecimal(modWaist) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_waist, 
					getString(R.string.Waist), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerUserHips("1");
        if (cursor.moveToFirst()) 
        {
        	float modHips = mUnitConverter.from(cursor.getFloat(15), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_hips, 
					getString(R.string.Hips), mainActivity.formatToSingleDecimal(modHips) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_hips, 
					getString(R.string.Hips), "- " + selectedDimension, false));
        }

        // A separator at BICEPS (9) is followed by left and right rows, and the thigh and calf
        // groups below use the same header, left, right pattern.
        myListViewItems.add(new ListViewItem(R.drawable.abc_ic_clear_search_api_holo_light, 
        												getString(R.string.Biceps)
						,"",true));
        cursor.close();
        cursor = myDBAdapter.getTrackerUserBicepsLeft("1");
        if (cursor.moveToFirst()) 
        {
        	float modBicepsLeft = mUnitConverter.from(cursor.getFloat(9), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_biceps_left, 
					getString(R.string.Left), mainActivity.formatToSingleDecimal(modBicepsLeft) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_biceps_left, 
					getString(R.string.Left), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerUserBicepsRight("1");
        if (cursor.moveToFirst()) 
        {
        	float modBicepsRight = mUnitConverter.from(cursor.getFloat(10), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_biceps_right, 
					getString(R.string.Right), mainActivity.formatToSingleDecimal(modBicepsRight) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_biceps_right, 
					getString(R.string.Right), "- " + selectedDimension, false));
        }

        myListViewItems.add(new ListViewItem(R.drawable.abc_ic_clear_search_api_holo_light, 
        												getString(R.string.Thighs)
        												,"",true));
        cursor.close();
        cursor = myDBAdapter.getTrackerUserThighleft("1");
        if (cursor.moveToFirst()) 
        {
        	float modThighLeft = mUnitConverter.from(cursor.getFloat(11), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_thighs_left, 
					getString(R.string.Left), mainActivity.formatToSingleDecimal(modThighLeft) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_thighs_left, 
					getString(R.string.Left), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerUserThighRight("1");
        if (cursor.moveToFirst()) 
        {
        	float modThighRight = mUnitConverter.from(cursor.getFloat(12), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_thighs_right, 
					getString(R.string.Right), mainActivity.formatToSingleDecimal(modThighRight) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_thighs_right, 
					getString(R.string.Right), "- " + selectedDimension, false));
        }

        myListViewItems.add(new ListViewItem(R.drawable.abc_ic_clear_search_api_holo_light, 
        												getString(R.string.Calves)
        												,"",true));
        cursor.close();
        cursor = myDBAdapter.getTrackerCalveLeft("1");
        if (cursor.moveToFirst()) 
        {
        	float modCalvesLeft = mUnitConverter.from(cursor.getFloat(13), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_calves_left, 
					getString(R.string.Left), mainActivity.formatToSingleDecimal(modCalvesLeft) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_calves_left, 
					getString(R.string.Left), "- " + selectedDimension, false));
        }

        cursor.close();
        cursor = myDBAdapter.getTrackerCalveRight("1");
        if (cursor.moveToFirst()) 
        {
        	float modCalvesRight = mUnitConverter.from(cursor.getFloat(14), "cm");
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_calves_right, 
					getString(R.string.Right), mainActivity.formatToSingleDecimal(modCalvesRight) + " " + selectedDimension, false));
        }
        else
        {
        	myListViewItems.add(new ListViewItem(R.drawable.tracker_calves_right, 
					getString(R.string.Right), "- " + selectedDimension, false));
        }
        
        // The cursor variable is reused for every query; each earlier cursor is closed before
        // reuse, and the last one is closed here.
        if (cursor != null) {
            cursor.close();
        }
        
        myDBAdapter.close();
    }
    
    
    private void populateMyListView() 
    {
    	// The adapter wraps myListViewItems directly, so calling notifyDataSetChanged after
    	// refilling that list is enough to redraw.
    	adapter = new MyListViewAdapter(mainActivity);
        bodyTracker.setAdapter(adapter);
    }
    
    
    /**
     * Renders two kinds of row from myListViewItems: separators with the subheader layout, and
     * measurement rows with an icon, a name and a value. A new view is inflated on each call.
     */
    public class MyListViewAdapter extends ArrayAdapter<ListViewItem>
    {
    	public MyListViewAdapter(Context context)
    	{
    		super(getActivity(), R.layout.bodytrackermainlistitem, myListViewItems);
    	}
    	        
        // Make view for a row
    	@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListViewItem currentListViewItem = myListViewItems.get(position);

            if(currentListViewItem.getisBoolSep())
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View mView = inflater.inflate(R.layout.subheader_list_item, parent, false);
                TextView listItemText = (TextView) mView.findViewById(R.id.text);
                listItemText.setText(currentListViewItem.getText());
                mStyleHelper.setTextViewStyle(listItemText, 16, Typeface.NORMAL);
                return mView;
            }
            else {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View mView = inflater.inflate(R.layout.bodytrackermainlistitem, parent, false);
                mView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
                final View divider = mView.findViewById(R.id.divider_tracker);

                // In dark theme the divider is tinted with the primary text color using SRC_ATOP.
                if (mStyleHelper.isDarkTheme()) {
                    divider.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                }

                ImageView imageView = (ImageView) mView.findViewById(R.id.ivBodyTrackerMainIcon);
                imageView.setImageResource(currentListViewItem.getIconId1());
                // The first three rows (HEIGHT 1, WEIGHT 2, BODYFAT 3) get side margins and are
                // tinted in dark theme, with the filter cleared otherwise. All other icons are
                // sized to calculatePixels(40) in both directions.
                if (position == HEIGHT || position == WEIGHT || position == BODYFAT) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                    lp.setMargins(mainActivity.calculatePixels(13), 0, mainActivity.calculatePixels(13), 0);
                    if(mStyleHelper.isDarkTheme())
                    {
                        imageView.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    else
                    {
                        imageView.getDrawable().clearColorFilter();
                    }
                } else {
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    lp.height = mainActivity.calculatePixels(40);
                    lp.width = mainActivity.calculatePixels(40);
                }

                TextView itemName = (TextView) mView.findViewById(R.id.tvBodyTrackerMainText);
                mStyleHelper.setTextViewStyle(itemName, 16, Typeface.NORMAL);
                itemName.setTextColor(mStyleHelper.getPrimaryTextColor());

                TextView edItem = (TextView) mView.findViewById(R.id.tvBodyTrackerMainInfoText);
                mStyleHelper.setTextViewStyle(edItem, 16, Typeface.NORMAL);
                edItem.setTextColor(mStyleHelper.getPrimaryTextColor());

                itemName.setText(currentListViewItem.getText());
                edItem.setText(currentListViewItem.getInfo());
                // Height info holds a bare number, so its unit is added here. Empty info shows "-
                // " before the unit; otherwise the number, two spaces and the unit are shown, so
                // "180" with centimetres becomes "180", two spaces, then the Centimeter string.
                if (position == BodyTracker.this.HEIGHT) {

                    String selectedDimension;
                    if (BodyTracker.this.prefs.getBoolean("UNITS_HEIGHT_CM", true)) {
                        selectedDimension = BodyTracker.this.getString(R.string.Centimeter);
                    } else {
                        selectedDimension = BodyTracker.this.getString(R.string.Inch);
                    }

                    if (currentListViewItem.getInfo().equals("")) {
                        edItem.setText("- " + selectedDimension);
                    } else {
                        edItem.setText(currentListViewItem.getInfo() + "  " + selectedDimension);
                    }
                }

                return mView;
            }
        }

		@Override
		public boolean isEnabled(int position)
		{
			// Separators report disabled, which keeps them from being clicked and from reaching
			// onItemClick.
			return !myListViewItems.get(position).getisBoolSep();
        }

	}
}
