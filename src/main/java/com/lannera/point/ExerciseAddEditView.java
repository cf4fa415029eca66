/*
 * Edits one stored exercise: it loads the database row chosen by id into the name, description and
 * muscle-group views and shows either a frame animation of bundled drawables or a Base64-encoded
 * photo, then writes edits back. onCreateView reads the arguments, wires views, fills them via
 * setUpInterface and registers click, muscle and activity-result handlers. New pictures pass from
 * camera or gallery through an image cropper into takenPicPath. Muscle dialogs only record labels;
 * performSaveClick calls grabVars to map form state into fields, validates, encodes any new photo
 * and updates the row and its logs. PREVENT_SYNC is set while editing and cleared on save and in
 * onDestroyView.
 */
package com.lannera.point;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.lannera.point.util.ContextMenuDialog;
import com.lannera.point.util.ImageHelper;
import com.lannera.point.util.ImageOverlayHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.google.android.material.tabs.TabLayout;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment screen whose fields hold both the widgets and the working copy of the row; the row is
 * read once in setUpInterface and written once in performSaveClick, so every edit in between lives
 * only in these fields.
 */
public class ExerciseAddEditView extends BaseFragment {


	/**
	 * Row id from the arguments; setUpInterface and performSaveClick both fetch the row with it,
	 * and it is passed unchanged as the id to update.
	 */
	private long id;

	private EditText exerciseName;
	private Button pickMuscle1;
	private Button pickMuscle2;
	private Button pickMuscle3;
	private EditText description;
	private TextView muscleText;
	private ImageView animation1;

	/**
	 * Working copy of the row. imagePath is "" for a bundled animation, "camera" for the
	 * placeholder picture, or otherwise the stored Base64 photo text, and several handlers branch
	 * on exactly these three cases.
	 */
	private String name, muscleGroup, primaryMuscleName, secondaryMuscleName, descriptionText, imagePath;
	/**
	 * Name as loaded; the duplicate check lets the exercise keep this name, and the log update
	 * renames entries from it to the new name.
	 */
	private String initName;	
	/**
	 * Drawable id of the first bundled animation frame, 0 when the exercise has none; on save its
	 * entry name minus the six-character "image_" prefix becomes the image path.
	 */
	private int image1;
	private RelativeLayout muscleContainer;
	private ViewGroup descriptionContainer;
	private Resources resources;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * Built in setUpInterface only when imagePath is "", so every start or stop call is guarded by
	 * that same check.
	 */
	private AnimationDrawable  animation;
	/**
	 * Drawable id found for "icon_" plus the lowercased icon column, or 0; when it is 0 the raw
	 * column text is kept in iconString so a save writes it back unchanged.
	 */
	private int icon;
	private String iconString;
	private String[] exerciseNames;
	/**
	 * Display labels picked in the muscle dialogs, empty until a choice is made; grabVars maps
	 * them to muscle resource names only at save time.
	 */
	private String primMuscleTemp = "", secMuscleTemp = "";
	/**
	 * Package name used for every getIdentifier lookup of drawables and strings.
	 */
	private String currentPackage;
	private String oldName = "";

	/**
	 * Opened and closed around each block of queries rather than held open for the fragment's
	 * lifetime.
	 */
	DBAdapter myAdapter;
	
	/**
	 * Request codes for the startActivityForResult path; onActivityResult switches on them.
	 */
	public static final int REQUEST_CAPTURE_IMAGE =1;
	public static final int REQUEST_PICK_IMAGE = 2;
	
	/**
	 * Codes matched in onRequestPermissionsResult; they share values with the capture codes but
	 * arrive through a different callback, so they do not clash.
	 */
	private static final int REQUEST_PERMISSIONS_PHOTO = 1;
	private static final int REQUEST_PERMISSIONS_GALLERY = 2;

	/**
	 * Only MEDIA_TYPE_IMAGE produces a file in getOutputMediaFile; any other type returns null.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	private Uri fileUri;

	/**
	 * Checked through its first entry only, and only when mainActivity.is31OrLess() returns true.
	 */
	private static final String[] PERMISSIONS_PHOTO = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	private static final String[] PERMISSIONS_GALLERY = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	/**
	 * Assigned only on phones; on tablets every pane is shown at once and no tab listener exists.
	 */
	private TabLayout tabs;

	
	/**
	 * Its selection drives the texts of the three pick buttons in setupFancyListener.
	 */
	private FancyCoverFlow fancy;
	/**
	 * Set by MyFancyAdapter to the index of the most recently built item.
	 */
	private int currentItem;

	boolean shouldContinue = true;
	
	/**
	 * File path of the latest cropped picture; empty means no new picture, and a non-empty value
	 * makes the save encode that file.
	 */
	private String takenPicPath = "";
	private String takenPicName = "";
	/**
	 * Source handed to the cropper; set by getOutputMediaFileUri before a camera capture and by
	 * the gallery result.
	 */
	private Uri currentUri;

	/**
	 * Flips between the front and back muscle views; helper draws highlighted muscle overlays onto
	 * them.
	 */
	EasyFlipView flip;
	ImageOverlayHelper helper;
	private ImageView frontMuscle;
	private ImageView backMuscle;
	private ImageView rotateFront;
	private ImageView rotateBack;

	private LinearLayout front;
	private LinearLayout back;
	private boolean frontSelected;

	private int image2;
	private int image3;
	/**
	 * Drawable ids returned by helper.selectSide for the current selection, split by body side;
	 * cleared before each selection because selectSide appends.
	 */
	List<Integer> frontId = new ArrayList<>();
	List<Integer> backId = new ArrayList<>();

	/**
	 * Index i of buttons pairs with index i of frontMuscleStrings, and likewise for buttonsBack
	 * and backMuscleStrings, so the add order of the two lists must match.
	 */
	List<Button> buttons = new ArrayList<>();
	List<Button> buttonsBack = new ArrayList<>();

	List<String> frontMuscleStrings = new ArrayList<>();
	List<String> backMuscleStrings = new ArrayList<>();

	/**
	 * Resource name of the last tapped muscle button, or "" when none; tapping the same button a
	 * second time opens the primary/secondary dialog.
	 */
	String selectedMuscle ="";


	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;

	Button buttonBack1;
	Button buttonBack2;
	Button buttonBack3;
	Button buttonBack4;
	Button buttonBack5;
	Button buttonBack6;
	Button buttonBack7;


	/**
	 * Launchers are registered in registerActivityResults from onCreateView, because
	 * registerForActivityResult has to be called before the fragment is started.
	 */
	ActivityResultLauncher<String> cameraPermissionResultLauncher;
	ActivityResultLauncher<String> galleryPermissionResultLauncher;

	/**
	 * Capture and gallery results both feed photoCropActivityResultLauncher, whose success ends in
	 * handleCropResultData.
	 */
	ActivityResultLauncher<Intent> photoActivityResultLauncher;
	ActivityResultLauncher<CropImageContractOptions> photoCropActivityResultLauncher;

	ActivityResultLauncher<Intent> galleryActivityResultLauncher ;


	/**
	 * Arguments are stored under "id" and "exerciseNames", the same keys onCreateView reads back.
	 */
	public static ExerciseAddEditView newInstance(long id, String[] exerciseNames) {
		ExerciseAddEditView currentFragment = new ExerciseAddEditView();
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putStringArray("exerciseNames", exerciseNames);

		currentFragment.setArguments(args);
		return currentFragment;
	}

	
	/**
	 * Public no-argument constructor lets the framework recreate the fragment; state travels
	 * through the arguments bundle instead.
	 */
	public ExerciseAddEditView() {
	}


	
	/**
	 * Runs after onCreateView, so setUpInterface has already set imagePath and built the
	 * animation; a Base64 photo was already put on the view there and needs nothing here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Starting the animation here, after the view exists, lets it run on the first screen
		// shown.
		if (imagePath.equals("")){
		    animation1.setImageDrawable(animation);
			animation.start();
		} else if (imagePath.equals("camera")){
			animation1.setImageResource(R.drawable.image_camera);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		

		// Inflated without attaching to the container; the framework attaches the returned view.
		final View view  = inflater.inflate(R.layout.exerciseaddeditview, container, false);

		
		// edit is committed right after PREVENT_SYNC is set below.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		edit = prefs.edit();
		
	    resources = getResources();
	    
	    // Must be read before setUpInterface, which queries the row by this id.
	    id = getArguments().getLong("id");
	    
	    exerciseName = (EditText) view.findViewById(R.id.etExerciseAddEditViewName);
		exerciseName.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		mStyleHelper.setTextViewStyle(exerciseName, 17, 0);
	    
	    descriptionContainer = (ViewGroup) view.findViewById(R.id.svExerciseAddEditDescriptionContainer);
	    
	    description = (EditText) view.findViewById(R.id.etExerciseAddEditViewDescription);
	    description.setTextColor(mStyleHelper.getPrimaryTextColor());
	    description.setHintTextColor(mStyleHelper.getSecondaryTextColor());
		mStyleHelper.setTextViewStyle(description, 17, 0);

	    muscleText = (TextView) view.findViewById(R.id.tvExerciseAddEditViewMuscle);
		muscleText.setTextColor(mStyleHelper.getPrimaryTextColor());
		mStyleHelper.setTextViewStyle(muscleText, 17, 0);
		
		// Paired with setIsEditing(false) in onBackPressed and after a successful save.
		setIsEditing(true);

	    // Held true for as long as the edit screen exists; it is reset in onDestroyView and after
	    // saving.
	    Preferences.putBoolean("PREVENT_SYNC",true);
		edit.commit();

	    // Shows the Save action; each validation dialog in performSaveClick shows it again when
	    // dismissed.
	    mainActivity.startActionMode(R.string.Save);
	    
		getResources().getDisplayMetrics();
	    
	    pickMuscle1 = (Button) view.findViewById(R.id.bMusclePick1);
		pickMuscle1.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
		mStyleHelper.setButtonStyle(pickMuscle1, 16, 0);

	    pickMuscle2 = (Button) view.findViewById(R.id.bMusclePick2);
		pickMuscle2.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
		mStyleHelper.setButtonStyle(pickMuscle2, 16, 0);
	    pickMuscle3 = (Button) view.findViewById(R.id.bMusclePick3);
		pickMuscle3.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
		mStyleHelper.setButtonStyle(pickMuscle3, 16, 0);

	    animation1 = (ImageView) view.findViewById(R.id.ivExerciseAddEditViewAnimation1);

		muscleContainer = (RelativeLayout) view.findViewById(R.id.llExerciseDetailViewMuscleContainer);

	    currentPackage = getActivity().getPackageName();
	    // Created before setUpInterface, which opens it.
	    myAdapter = new DBAdapter(getActivity());

	    exerciseNames = getArguments().getStringArray("exerciseNames");

	    mainActivity.getWindowManager().getDefaultDisplay();

	    setHasOptionsMenu(true);


		// If loading runs out of memory, a garbage collection is requested and setUpInterface runs
		// once more; a second OutOfMemoryError propagates.
		try {
			
			setUpInterface();
		} catch (OutOfMemoryError e) {			
			e.printStackTrace();
			System.gc();
			setUpInterface();
		} 
		// Tabs exist only on phones; setUpInterface hides the muscle and description panes under
		// the same check, so the first tab's picture is what shows first.
		if(!ScreenUtils.isTablet(getActivity())){
			tabs = (TabLayout) view.findViewById(R.id.tabsEditExerciseDetails);
			tabs.setTabTextColors(mStyleHelper.getSecondaryTextColor(), mStyleHelper.getPrimaryTextColor());
			setupRadioListener();
		}
		
		// Needs pickMuscle1 to pickMuscle3, animation1 and muscleText, all assigned above.
		registerButtonListener();

		frontSelected = true;
		selectedMuscle = "";

		// Overlay helper for the muscle images; it resolves drawables by name within the app
		// package.
		helper = new ImageOverlayHelper(getActivity(), getActivity().getPackageName());
		front = (LinearLayout) view.findViewById(R.id.llMuscleSelectFront);
		back = (LinearLayout) view.findViewById(R.id.llMuscleSelectBack);
		rotateFront = (ImageView) view.findViewById(R.id.ivMuscleSelectRotate1);
		rotateBack = (ImageView) view.findViewById(R.id.ivMuscleSelectRotate2);

		rotateFront.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
		rotateBack.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);

		frontMuscle = (ImageView) view.findViewById(R.id.ivMuscleImage);
		backMuscle = (ImageView) view.findViewById(R.id.ivMuscleImageBack);

		flip = (EasyFlipView) view.findViewById(R.id.FlipViewMuscleSelect);

		button1 = (Button) view.findViewById(R.id.bMuscleSelectButton1);
		button2 = (Button) view.findViewById(R.id.bMuscleSelectButton2);
		button3 = (Button) view.findViewById(R.id.bMuscleSelectButton3);
		button4 = (Button) view.findViewById(R.id.bMuscleSelectButton4);
		button5 = (Button) view.findViewById(R.id.bMuscleSelectButton5);
		button6 = (Button) view.findViewById(R.id.bMuscleSelectButton6);
		button7 = (Button) view.findViewById(R.id.bMuscleSelectButton7);
		button8 = (Button) view.findViewById(R.id.bMuscleSelectButton8);
		button9 = (Button) view.findViewById(R.id.bMuscleSelectButton9);

		buttonBack1 = (Button) view.findViewById(R.id.bMuscleSelectButton1Back);
		buttonBack2 = (Button) view.findViewById(R.id.bMuscleSelectButton2Back);
		buttonBack3 = (Button) view.findViewById(R.id.bMuscleSelectButton3Back);
		buttonBack4 = (Button) view.findViewById(R.id.bMuscleSelectButton4Back);
		buttonBack5 = (Button) view.findViewById(R.id.bMuscleSelectButton5Back);
		buttonBack6 = (Button) view.findViewById(R.id.bMuscleSelectButton6Back);
		buttonBack7 = (Button) view.findViewById(R.id.bMuscleSelectButton7Back);


		// Buttons are added in on-screen order so that index i matches the muscle resource name at
		// index i below.
		buttons.add(button1);
		buttons.add(button2);
		buttons.add(button3);
		buttons.add(button4);
		buttons.add(button5);
		buttons.add(button6);
		buttons.add(button7);
		buttons.add(button8);
		buttons.add(button9);

		buttonsBack.add(buttonBack1);
		buttonsBack.add(buttonBack2);
		buttonsBack.add(buttonBack3);
		buttonsBack.add(buttonBack4);
		buttonsBack.add(buttonBack5);
		buttonsBack.add(buttonBack6);
		buttonsBack.add(buttonBack7);

		// Resource names serve two roles: each is a string resource used as the button label, and
		// each is the key passed to helper.selectSide.
		frontMuscleStrings.add("muscle_deltoid");
		frontMuscleStrings.add("muscle_biceps_brachii");
		frontMuscleStrings.add("muscle_pectoralis_major");
		frontMuscleStrings.add("muscle_brachioradialis");
		frontMuscleStrings.add("muscle_flexor_carpi_ulnaris");
		frontMuscleStrings.add("muscle_rectus_abdominis");
		frontMuscleStrings.add("muscle_external_oblique");
		frontMuscleStrings.add("muscle_adductor");
		frontMuscleStrings.add("muscle_quadriceps_femoris");

		// Seven back muscles, matching the seven back buttons.
		backMuscleStrings.add("muscle_trapezius");
		backMuscleStrings.add("muscle_infraspinatus");
		backMuscleStrings.add("muscle_triceps_brachii");
		backMuscleStrings.add("muscle_latissimus_dorsi");
		backMuscleStrings.add("muscle_gluteus_maximus");
		backMuscleStrings.add("muscle_biceps_femoris");
		backMuscleStrings.add("muscle_gastrocnemius");


		// Must follow the list filling above, because it iterates the button lists to attach
		// listeners and reads the name lists by index.
		setUpMuscleUI();

		// Registered last; the launchers are used only from click handlers set up earlier, which
		// cannot fire until the view is shown.
		registerActivityResults();
				
		return view;
	}

	/**
	 * Receives the cropper's output, records its path in takenPicPath for the save, and previews
	 * it scaled to the image view.
	 */
	private void handleCropResultData(Uri cropUri) {
		Logging.debug("TEST", "Crop uri in handle result: " + cropUri.toString());
		// takenPicPath is what performSaveClick later reads and encodes, so a crop result that
		// never arrives leaves any previous path in place.
		takenPicPath = cropUri.getPath();
		Logging.debug("TEST", "Path in handle result: " + takenPicPath);
		try {
			// Decoded to the view's measured size; for a 4000x3000 crop shown in a 1000x750 view
			// calculateInSampleSize returns 2, giving a 2000x1500 bitmap.
			Bitmap bitmap = ExerciseAddEditView.decodeFile(takenPicPath, animation1.getWidth(), animation1.getHeight());
			Logging.debug("TEST", "Decoded cropped pic is null: " + (bitmap == null));
			Logging.debug("TEST", "Decoded cropped pic size: " + bitmap.getByteCount() / 1000 + " MB");
			animation1.setImageBitmap(decodeFile(takenPicPath, animation1.getWidth(), animation1.getHeight()));
		} catch (java.lang.OutOfMemoryError outOfMemoryError) {
			// Retry with a downsampled RGB_565 decode
			try {
				// Sample size 4 keeps one pixel in sixteen and RGB_565 uses two bytes per pixel,
				// so a 4000x3000 file becomes a 1000x750 bitmap of about 1.5 MB.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;   
				options.inDither = true;
				options.inScaled = true;
				options.inSampleSize = 4;
				animation1.setImageBitmap(BitmapFactory.decodeFile(takenPicPath,options));
			} catch (java.lang.OutOfMemoryError secondError) {
				// A second OutOfMemoryError repeats the same reduced decode once; a third
				// propagates.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;   
				options.inDither = true;
				options.inScaled = true;
				options.inSampleSize = 4;
				animation1.setImageBitmap(BitmapFactory.decodeFile(takenPicPath,options));
			}
		}
	}

	/**
	 * Registers the permission, capture, gallery and crop launchers; every picture path converges
	 * on photoCropActivityResultLauncher, which writes to image.jpg in the external cache
	 * directory, so each crop overwrites the previous one.
	 */
	private void registerActivityResults() {

// The granted flag is not read; permission is checked again, and on devices where is31OrLess() is
// false no check is needed at all.
cameraPermissionResultLauncher = registerForActivityResult(
		new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
			@Override
			public void onActivityResult(Boolean isGranted) {
				if (!mainActivity.is31OrLess() ||
						getActivity().checkSelfPermission(PERMISSIONS_PHOTO[0]) == PackageManager.PERMISSION_GRANTED) {
					// Capture goes to a FileProvider file; currentUri keeps its address so the
					// capture result can pass it to the cropper.
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri outputUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
					currentUri = outputUri;
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
					photoActivityResultLauncher.launch(cameraIntent);
				}
			}
		}
);
		galleryPermissionResultLauncher =registerForActivityResult(
				new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean isGranted) {
						Intent galleryIntent = new Intent(Intent.ACTION_PICK);
						galleryIntent.setType("image/png,image/jpeg");
					}
				}
		);
		// Only RESULT_OK continues to cropping; any other result code drops the capture silently.
		photoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							CropImageOptions options = new CropImageOptions();
							options.cropShape = CropImageView.CropShape.RECTANGLE;
							options.fixAspectRatio = true;
							options.showCropOverlay = true;
							// The cropper writes its result to a fixed file in the external cache
							// directory.
							options.customOutputUri = Uri.fromFile(new File(requireActivity().getExternalCacheDir(),"image.jpg"));
							photoCropActivityResultLauncher.launch(new CropImageContractOptions(currentUri, options));
						}
					}
				});
		// The picked image's address comes from the returned intent's data and becomes the
		// cropper's source.
		galleryActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent imageReturnedIntent = result.getData();
					currentUri = imageReturnedIntent.getData();
					Uri cropUri = Uri.fromFile(new File(requireActivity().getExternalCacheDir(),"image.jpg"));
					CropImageOptions options = new CropImageOptions();
					options.cropShape = CropImageView.CropShape.RECTANGLE;
					options.fixAspectRatio = true;
					options.showCropOverlay = true;
					options.customOutputUri = cropUri;
					CropImageContractOptions cropConfig = new CropImageContractOptions(currentUri, options);
					photoCropActivityResultLauncher.launch(cropConfig);
				}
			}
		});

		// This contract instance is the one the crop launcher is registered with below.
		CropImageContract imageCropContract = new CropImageContract();
		CropImageOptions cropImageOptions = new CropImageOptions();
		cropImageOptions.cropShape = CropImageView.CropShape.RECTANGLE;
		cropImageOptions.fixAspectRatio = true;
		cropImageOptions.showCropOverlay = true;
		imageCropContract.createIntent(getActivity(),
						new CropImageContractOptions(Uri.fromFile(new File(requireActivity().getExternalCacheDir(), "image.jpg")),
								cropImageOptions));

		// A successful crop delivers a content address to handleCropResultData; a failure is only
		// logged and leaves takenPicPath unchanged.
		photoCropActivityResultLauncher = registerForActivityResult(
				imageCropContract,
				new ActivityResultCallback<CropImageView.CropResult>() {
					@Override
					public void onActivityResult(CropImageView.CropResult result) {
						if (result.isSuccessful()) {
							// use the cropped image
							handleCropResultData(result.getUriContent());
						} else {
							// an error occurred
							Logging.debug("TEST", "onActivityResult...Error CropImage: " + result.getError());
						}
					}
				}
		);
	}


	/**
	 * Shows a primary/secondary choice for a muscle; each button stores the label into its own
	 * temp field and dismisses, and grabVars later turns the temp into a resource name.
	 */
	private void showMuscleDialog(String muscle) {
		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_muscle_select,null);

		final Button buttonPM = (Button) promptsView.findViewById(R.id.bMuscleSelectPM);
		final Button buttonSM = (Button) promptsView.findViewById(R.id.bMuscleSelectSM);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setCancelable(true).setView(promptsView);


		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();

		// Listeners are attached after show() on the same thread, so no click can be handled
		// before they are in place.
		buttonPM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				primMuscleTemp = muscle;
				alert.dismiss();
			}});
		buttonSM.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				secMuscleTemp = muscle;
				alert.dismiss();
			}});
		mStyleHelper.updateDialogUiTheme(alert);


	}

	/**
	 * Resets every front and back button to its unhighlighted look and resource label, clears the
	 * overlays and the selection, then flips; the reset comes first so no highlight carries to the
	 * other side.
	 */
	public void rotate() {

		// Removes drawn overlays from both body images before the new side is shown.
		helper.clearImages(frontMuscle, backMuscle);
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).getBackground().clearColorFilter();
			buttons.get(i).setTextColor(mStyleHelper.getPrimaryTextColor());
			// The label is looked up by name: "muscle_deltoid" resolves to the string resource
			// muscle_deltoid; a name with no resource yields id 0 and getString throws
			// Resources.NotFoundException.
			buttons.get(i).setText(
					getResources().getString(
							getResources().getIdentifier(frontMuscleStrings.get(i), "string", getActivity().getPackageName())));
		}

		for (int i = 0; i < buttonsBack.size(); i++) {
			buttonsBack.get(i).getBackground().clearColorFilter();
			buttonsBack.get(i).setTextColor(mStyleHelper.getPrimaryTextColor());
			buttonsBack.get(i).setText(
					getResources().getString(
							getResources().getIdentifier(backMuscleStrings.get(i), "string", getActivity().getPackageName())));
		}


		// Clearing the selection means the first tap after a flip only highlights and never opens
		// the dialog.
		selectedMuscle = "";
		flip.flipTheView();
	}



	/**
	 * Any tap on either body image or either rotate icon flips the view; muscle buttons work in
	 * two taps: the first highlights and draws the muscle, the second on the same button opens the
	 * primary/secondary dialog.
	 */
	public void setUpMuscleUI() {

		frontMuscle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate();

			}
		});

		backMuscle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate();

			}
		});

		rotateFront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate();
			}
		});

		rotateBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate();
			}
		});

		// Styles each front button and attaches its handler.
		for (int i = 0; i < buttons.size(); i++) {
			Button b = buttons.get(i);
			mStyleHelper.setButtonStyle(b, 13, 0);
			b.setTextColor(mStyleHelper.getPrimaryTextColor());
			mStyleHelper.styleMuscleButton(b);
			// Copies the loop index into a final local so the anonymous listener can capture it.
			final int finalI = i;
			buttons.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restores every front button's style and label so only the tapped one ends up
					// highlighted.
					for (int j = 0; j < buttons.size(); j++) {
						mStyleHelper.styleMuscleButton(buttons.get(j));

						buttons.get(j).setText(
								getResources().getString(
										getResources().getIdentifier(frontMuscleStrings.get(j), "string", getActivity().getPackageName())));
					}

					// Trace: tapping deltoid with nothing selected skips this and selects it;
					// tapping deltoid again matches, opening the dialog with the label just
					// restored above.
					if (!selectedMuscle.equals("") && selectedMuscle.equals(frontMuscleStrings.get(finalI))) {
						showMuscleDialog(b.getText().toString());
					}

					// The tapped button is then shown orange with the Select label and white text
					// until another button is tapped or the view flips.
					selectedMuscle = frontMuscleStrings.get(finalI);
					b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
					b.setText(getString(R.string.Select));
					b.setTextColor(Color.WHITE);

					// selectSide appends into these lists, so they are emptied first; a side with
					// no ids keeps its previous overlay because its merge is skipped.
					frontId.clear();
					backId.clear();
					// Passes the muscle name and the same name with "_pm" appended, and receives
					// the drawable ids to draw per side.
					helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);

					if(frontId.size() > 0) {
						helper.mergeImagesFront(frontMuscle, frontId);
					}
					if(backId.size() > 0) {
						helper.mergeImagesBack(backMuscle, backId);
					}
				}
			});

		}
		// Same two-tap handling for the back buttons, indexed into backMuscleStrings; only the
		// back buttons are reset here, the front ones were reset by rotate before the flip.
		for (int i = 0; i < buttonsBack.size(); i++) {
			Button b = buttonsBack.get(i);
			mStyleHelper.setButtonStyle(b, 13, 0);
			b.setTextColor(mStyleHelper.getPrimaryTextColor());
			mStyleHelper.styleMuscleButton(b);
			final int finalI = i;
			buttonsBack.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restores every back button's style and label before highlighting the tapped
					// one.
					for (int j = 0; j < buttonsBack.size(); j++) {
						mStyleHelper.styleMuscleButton(buttonsBack.get(j));

						buttonsBack.get(j).setText(
								getResources().getString(
										getResources().getIdentifier(backMuscleStrings.get(j), "string", getActivity().getPackageName())));
					}

					// A second tap on the same back button opens the primary/secondary dialog with
					// its label.
					if (!selectedMuscle.equals("") && selectedMuscle.equals(backMuscleStrings.get(finalI))) {
						showMuscleDialog(b.getText().toString());
					}

					selectedMuscle = backMuscleStrings.get(finalI);
					b.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
					b.setText(getString(R.string.Select));
					b.setTextColor(Color.WHITE);

					frontId.clear();
					backId.clear();
					helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);

					if(frontId.size() > 0) {
						helper.mergeImagesFront(frontMuscle, frontId);
					}
					if(backId.size() > 0) {
						helper.mergeImagesBack(backMuscle, backId);
					}
				}
			});

		}
	}


	/**
	 * Clears the sync flag even when the screen is left without saving.
	 */
	@Override
	public void onDestroyView() {
		Preferences.putBoolean("PREVENT_SYNC",false);
		
		// animation is null when the exercise has no bundled frames.
		if (animation != null) {
			animation.stop();
			
			for (int i = 0; i > animation .getNumberOfFrames(); i++){
				 Drawable frame = animation.getFrame(i);
		
				if (frame instanceof BitmapDrawable){
					((BitmapDrawable)frame).getBitmap().recycle();	
				}
				frame.setCallback(null);
			}
			// Detaches the animation from the view it animated.
			animation.setCallback(null);
		}
			// The view reference is dropped with the view hierarchy it belongs to.
			animation1 = null;
		
		// Requests a collection so the frame bitmaps can be reclaimed.
		System.gc();
		super.onDestroyView();
	}


	/**
	 * Hides the keyboard, copies the form into fields, checks the name against every stored
	 * exercise, and either shows one validation dialog or encodes any new photo, updates the row
	 * and the logs, and leaves the screen.
	 */
	@Override
	public void  performSaveClick() {
		// getCurrentFocus() can return null when no view has focus; the resulting
		// NullPointerException is swallowed so saving continues.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm.isAcceptingText()) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		} catch (NullPointerException e) {
		}
		// Must run before the duplicate check, which reads the freshly copied name.
		grabVars();
		// Check if we are updating a duplicate exercise name
		boolean nameExits = false;
		Cursor cursor;
		
		// Scans every exercise row; a match in column 2 counts as a duplicate only when the name
		// differs from the one loaded, so saving under the unchanged name is allowed.
		myAdapter.open();
		cursor = this.myAdapter.getAllExerciseRows();
		cursor.moveToFirst();
		// On an empty table isAfterLast() is already true, so the loop body never runs.
		while (!cursor.isAfterLast() ){
			if (name.equals(cursor.getString(2))){
				if (!name.equals(initName)){
					nameExits = true;
				}
			}
			cursor.moveToNext();
		}
		
		if (cursor != null){
			cursor.close();
		}
		
		myAdapter.close();
		
		// Checks run in order: empty name, then duplicate, then the placeholder muscle group; the
		// first failing one shows its dialog and nothing is written. The name is not trimmed, so a
		// name of spaces passes the empty check.
		if(name.equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.ExerciseEmpty)).setCancelable(true)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							mainActivity.startActionMode(R.string.Save);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			mStyleHelper.updateDialogUiTheme(dialog);
		} else if (nameExits == true){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.ExerciseNotSaved)).setCancelable(true)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							mainActivity.startActionMode(R.string.Save);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			mStyleHelper.updateDialogUiTheme(dialog);
		} else if (muscleText.getText().equals(getString(R.string.Mplaceholder))){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.MusclegroupEmpty)).setCancelable(true)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							mainActivity.startActionMode(R.string.Save);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			mStyleHelper.updateDialogUiTheme(dialog);
			
		} else {
		
		// Locals start from the loaded values and are overridden below by any bundled resource or
		// new photo.
		int newIcon = icon;			
		long newId = id;
		int img1 = image1;
		String newIconString = iconString;
		String newImagePath = imagePath;
		
		// Save new image
		if (newIcon > 0){
			// Entry name minus the five-character "icon_" prefix: icon_squat gives "squat", the
			// same key setUpInterface lowercases and prefixes when loading.
			String entryName = getResources().getResourceEntryName(newIcon);
			newIconString = entryName.substring(5);
		} 
		// Bundled frames win over the stored image string: image_squat gives "squat" after
		// dropping the six-character "image_" prefix.
		if (img1 != 0){
			String entryName = getResources().getResourceEntryName(img1);
			newImagePath = entryName.substring(6);	
		} 
		
		// A new picture overrides both: the cropped file becomes a full JPEG image and a small
		// JPEG thumbnail, each stored as Base64 text.
		if (!takenPicPath.equals("")) {	
			if(new File(takenPicPath).exists()){
			
				DisplayMetrics metrics =mainActivity.getResources().getDisplayMetrics();	
				// Screen dpi values serve as target width and height: with xdpi and ydpi of 420, a
				// 4000x3000 file gets sample size 4 and decodes to 1000x750.
				Bitmap bmp = decodeFile(takenPicPath, (int)metrics.xdpi, Math.round(metrics.ydpi));
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
				
				// The full picture is compressed at quality 100 and its Base64 text becomes the
				// stored image path, which setUpInterface decodes on the next load.
				newImagePath = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
				try {
					byteArrayOutputStream.flush();
				} catch (IOException e) {
				}

				// The thumbnail is resized to 120x120 and compressed at quality 40; its Base64
				// text replaces the icon string.
				ByteArrayOutputStream byteArrayOutputStreamThumb = new ByteArrayOutputStream();
				Bitmap resizedBitmap = ImageHelper.getResizedBitmap(bmp, 120, 120);
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStreamThumb);
				newIconString = Base64.encodeToString(byteArrayOutputStreamThumb.toByteArray(), Base64.DEFAULT);
				
	
			} else {
				// The recorded file no longer exists, so the camera placeholder is stored instead.
				newImagePath = "camera";
			}
		} 

		
		// The row is read again to carry its uuid (column 14) and column 10 value, the
		// bundled-image marker setUpInterface tests, through the update.
		myAdapter.open();
		cursor = myAdapter.getExerciseRow(id);	
		String uuid = cursor.getString(14);	
		int updateId = cursor.getInt(10);
		
		// Convert old muscleman entry
		if(primaryMuscleName.equals("muscle_muscleman_pm_pm")){
			// Runs after grabVars, so it only rewrites a loaded value that no dialog choice
			// replaced.
			primaryMuscleName = "muscle_muscleman";
		}
		if(secondaryMuscleName.equals("muscle_muscleman_sm_sm")){
			secondaryMuscleName = "muscle_muscleman";
		}
		
		// Arguments follow the order the adapter method takes; newId equals id.
		myAdapter.updateExerciseRow(newId, uuid, name,
				muscleGroup, primaryMuscleName, secondaryMuscleName, newIconString,
				newImagePath, "no", descriptionText, updateId, null, null, true);
		
		// Carries a rename and the new muscle group from initName over to the logged entries.
		myAdapter.updateLogsExerciseData(initName, name, muscleGroup);
		cursor.close();
	
		myAdapter.close();	
		
		// Leave editing mode before going back
		Preferences.putBoolean("PREVENT_SYNC",false);
		// Editing mode ends before going back, so the back handling sees a finished edit.
		setIsEditing(false);
		getActivity().onBackPressed();
		
		}
	}
		


	
	/**
	 * Fills the form from the row: column 2 name, 3 group string name, 4 and 5 muscles, 6 icon
	 * key, 7 image key or data, 9 description, 10 bundled-image marker. It also sets imagePath,
	 * which later code branches on.
	 */
	private void setUpInterface(){
		myAdapter.open();
		Cursor cursor = myAdapter.getExerciseRow(id);	
		cursor.moveToFirst();	
		
		// Collects the drawable ids of bundled animation frames in order.
		ArrayList<Integer> imagebag = new ArrayList<Integer>();	
		
		// The icon key is lowercased with an English locale so the resource name matches
		// regardless of device language.
		icon = resources.getIdentifier("icon_"+cursor.getString(6).toLowerCase(Locale.ENGLISH), "drawable", currentPackage);
		// No bundled icon exists, so the column text is kept to be written back as is.
		if (icon == 0){
			iconString = cursor.getString(6);
		} 
		
		primaryMuscleName = cursor.getString(4);
		secondaryMuscleName = cursor.getString(5);

		String imageString = cursor.getString(7);
		// The stored value "camera" selects the placeholder picture.
		if (imageString.equals("camera")){
				animation1.setImageResource(R.drawable.image_camera);
				imagePath = "camera";
		} else {
			// A positive column 10 marks bundled frames, found by name until the first gap.
			if (cursor.getInt(10) > 0 || imageString.equals("camera")) {
				imagePath = "";
				String number = "";
				int counter = 1;
				// Frame names are image_key, then image2_key, image3_key and so on up to
				// image99_key; with key "Squat" and no image4_squat, three frames are found.
				while (counter < 100) {
					if (counter > 1) {
						number = "" + counter;
					}
					int image = resources.getIdentifier("image" + number + "_" + cursor.getString(7).toLowerCase(Locale.ENGLISH), "drawable",
							currentPackage);
					// If next image is not found stop search and break loop
					if (image == 0) {
						// The first missing name ends the search, so frames must be numbered
						// without gaps.
						break;
					}
					// Save first image as reference and add all animation frames to the imagebag
					if (counter == 1) {
						image1 = image;
					}
					imagebag.add(image);
					counter++;
				}
			} else{
				imagePath = cursor.getString(7);
			}	
		

		// Builds the frame animation for bundled exercises or decodes a stored photo; the
		// placeholder case was handled above.
		if (!imagePath.equals("camera")){
			if (imagePath.equals("")){
				
				animation = new AnimationDrawable();
				for (int i = 0; i < imagebag.size(); i++) {
					try {
						// Each frame shows for 800 ms; a frame that runs out of memory is reloaded
						// at a quarter of its width and height in RGB_565.
						animation.addFrame(getResources().getDrawable(imagebag.get(i)), 800);
					} catch (java.lang.OutOfMemoryError outOfMemoryError) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inPreferredConfig = Bitmap.Config.RGB_565;   
						options.inDither = true;
						options.inScaled = true;
						options.inSampleSize = 4;
						BitmapDrawable image = new BitmapDrawable(resources, BitmapFactory.decodeResource(getResources(), imagebag.get(i), options));
						animation.addFrame(image, 800);
					} catch (Resources.NotFoundException e){
						animation1.setImageResource(R.drawable.image_camera);
					}
				}
			} else {
				
				// Any other text is the Base64 photo written by performSaveClick.
				final byte[] bytes = Base64.decode(imagePath,Base64.DEFAULT);
				
				Bitmap bitmap = null;
				try{
					bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				 catch (java.lang.OutOfMemoryError outOfMemoryError) {
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inJustDecodeBounds = false;
                     options.inPreferredConfig = Bitmap.Config.RGB_565;
                     options.inDither = true;
                     options.inScaled = true;
                     options.inSampleSize = 4;
                     // Retries scaled to the image view's current size; if the view has not been
                     // laid out yet both sizes are 0, which drives calculateInSampleSize to a very
                     // large sample.
                     bitmap = decodeByteArray(bytes, animation1.getWidth(), animation1.getHeight());
                     outOfMemoryError.printStackTrace();
             } catch (Exception exception) {
                     exception.printStackTrace();
             }
				
				try{
					// Setting the bitmap can itself run out of memory, in which case the bytes are
					// decoded again reduced.
					animation1.setImageBitmap(bitmap);
				}
				catch (java.lang.OutOfMemoryError outOfMemoryError) {
                     // Retry with a downsampled RGB_565 decode
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inJustDecodeBounds = false;
                     options.inPreferredConfig = Bitmap.Config.RGB_565;
                     options.inDither = true;
                     options.inScaled = true;
                     options.inSampleSize = 4;
                     animation1.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
             }
			}}}
		
		
		// name and initName start equal; initName stays fixed as the reference for the duplicate
		// check and the log rename.
		exerciseName.setText(cursor.getString(2));
		name = cursor.getString(2);
		initName = cursor.getString(2);

		// The column holds a string resource name; looking it up and asking back for its entry
		// name yields the same name, for example "Chest" gives R.string.Chest and back "Chest". An
		// unknown name gives id 0, and getResourceEntryName(0) throws.
		muscleGroup = resources.getResourceEntryName(resources.getIdentifier(cursor.getString(3), "string", currentPackage));
		muscleText.setText(getString(resources.getIdentifier(cursor.getString(3), "string", currentPackage)));

		// descriptionText keeps the "(TimeBased)" marker while the field shows the text without
		// it.
		descriptionText = cursor.getString(9);
		// A long press on the muscle label opens the group context menu.
		registerForContextMenu(muscleText);
		// Example: "Hold 30s(TimeBased)" shows as "Hold 30s"; grabVars appends the marker again
		// when saving.
		description.setText(descriptionText.replace("(TimeBased)", ""));
		cursor.close();

		// Phones start on the picture tab, so only the picture is visible until another tab is
		// chosen.
		if(!ScreenUtils.isTablet(getActivity())) {
		muscleContainer.setVisibility(View.GONE);
		descriptionContainer.setVisibility(View.GONE);
		animation1.setVisibility(View.VISIBLE);
		}	
		myAdapter.close();
	}
	
	/**
	 * The menu is cleared first so only the group items are shown, and they appear only for the
	 * muscle label.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.clear();
	  MenuInflater inflater = getActivity().getMenuInflater();
	  if (v.getId() == R.id.tvExerciseAddEditViewMuscle) {
		  inflater.inflate(R.menu.contextmenu_addeditview, menu);
		  mStyleHelper.updateMenuItemsColor(menu);
	  }
	}
	
	/**
	 * Sets both the localized label and the English group key; the key has the same form
	 * setUpInterface derives from resource entry names.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		if (item.getItemId() == R.id.cmiAbs){
			muscleText.setText(getActivity().getResources().getString(R.string.Abdominals));
			muscleGroup = "Abdominals";		
		} else if(item.getItemId() == R.id.cmiArms){
			muscleText.setText(getActivity().getResources().getString(R.string.Arms));
			muscleGroup = "Arms";
	    } else if(item.getItemId() == R.id.cmiBack){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Back));
	    	muscleGroup = "Back";
	    } else if(item.getItemId() == R.id.cmiChest){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Chest));
	    	muscleGroup = "Chest";
	    } else if(item.getItemId() == R.id.cmiShoulders){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Shoulders));
	    	muscleGroup = "Shoulders";
	    } else if(item.getItemId() == R.id.cmiLegs){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Legs));
	    	muscleGroup = "Legs";
	    } else if(item.getItemId() == R.id.cmiCardio){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Cardio));
	    	muscleGroup = "Cardio";
	    } else if(item.getItemId() == R.id.cmiStretch){
	    	muscleText.setText(getActivity().getResources().getString(R.string.Stretch));
	    	muscleGroup = "Stretch";
	    } else {
	    	// Items not handled here go to the default handling, which reports whether the item
	    	// was consumed.
	    	return super.onContextItemSelected(item);
	    }
	return true;
	}
	
	/**
	 * Shows one pane per tab: 0 the picture, 1 the muscle selector, 2 the description; only the
	 * picture tab runs the animation.
	 */
	private void setupRadioListener(){

		tabs.setOnTabSelectedListener(new SimpleOnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// getCurrentFocus() can be null when no field has focus; the resulting exception
				// is ignored.
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
				} catch (NullPointerException e) {
				}
				int position = tab.getPosition();
				boolean hasPic;


					// An animation exists only when imagePath is "", so this guards the start and
					// stop calls below.
					if (imagePath.equals("")) {
						hasPic = true;
					} else {
						hasPic = false;
					}

				// Tab positions map to panes in the fixed order of the tab layout.
				if (position == 0) {
							muscleContainer.setVisibility(View.GONE);
							descriptionContainer.setVisibility(View.GONE);
							animation1.setVisibility(View.VISIBLE);
							if (hasPic) {
								animation.start();
							}
				} else if (position == 1) {
							animation1.setVisibility(View.GONE);
							descriptionContainer.setVisibility(View.GONE);
							if (hasPic) {
								animation.stop();
							}
							muscleContainer.setVisibility(View.VISIBLE);
				} else if (position == 2) {
							animation1.setVisibility(View.GONE);
					muscleContainer.setVisibility(View.GONE);
					if (hasPic) {
						animation.stop();
					}
							descriptionContainer.setVisibility(View.VISIBLE);
				}
				}

		});
	}
	
	/**
	 * Position i matches the i-th drawable in images; each case writes the muscle labels for that
	 * body area onto the pick buttons, and those labels are the English strings primMuscleChoice
	 * matches.
	 */
	public void setupFancyListener(){
		fancy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: position 4 hides the third button and labels the others Pectoralis
				// Major and Pectoralis Minor.
				switch(position) {
		        case 0: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Rectus Abdominis");
		        		pickMuscle2.setText("External Oblique");
		        		pickMuscle3.setText("Internal Oblique");
		            	break;
		            	
		        case 1: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Biceps Brachii");
		        		pickMuscle2.setText("Brachioradialis");
		        		pickMuscle3.setText("Flexor Carpi Ulnaris");
		        		break;
		            	
		        case 2: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Triceps Brachii");
		        		pickMuscle2.setText("Flexor Carpi Ulnaris");
		        		pickMuscle3.setText("Brachioradialis");
		        	break;
		        	
		        case 3: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Trapezius");
		        		pickMuscle2.setText("Infraspinatus");
		        		pickMuscle3.setText("Latissimus Dorsi");
		        	break;
		        	
		        // Positions 4, 5 and 6 offer two muscles, so the third button is hidden.
		        case 4: pickMuscle3.setVisibility(View.GONE);
		   				pickMuscle1.setText("Pectoralis Major");
        				pickMuscle2.setText("Pectoralis Minor");
        				break;
        				
		        case 5: pickMuscle3.setVisibility(View.GONE);
		        		pickMuscle1.setText("Deltoid");
        				pickMuscle2.setText("Trapezius");
        				break;
        				
		        case 6: pickMuscle3.setVisibility(View.GONE);
				 		pickMuscle1.setText("Deltoid");
				 		pickMuscle2.setText("Trapezius");
		        	break;
		        	
		        case 7: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Quadriceps Femoris");
		        		pickMuscle2.setText("Adductor");
		        		pickMuscle3.setText("Tibialis Anterior");
		        	break;
		        	
		        case 8: pickMuscle3.setVisibility(View.VISIBLE);
		        		pickMuscle1.setText("Gluteus Maximus");
		        		pickMuscle2.setText("Biceps Femoris");
		        		pickMuscle3.setText("Gastrocnemius");
		        	break;
			}}
		});
	}
	
	
	
	/**
	 * Ends editing mode on back; the sync flag is reset later in onDestroyView.
	 */
	@Override
	public void onBackPressed() {		
		setIsEditing(false);
		super.onBackPressed();
	}

	/**
	 * Attaches the pick-button dialogs, the picture chooser and the muscle-group list; the three
	 * pick buttons share the same handler.
	 */
	public void registerButtonListener(){
		
		// Hides the keyboard, then asks whether the button's muscle is primary (positive button)
		// or secondary (negative button) and stores the label in the matching temp field.
		pickMuscle1.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
				} catch (NullPointerException e) {
				}
				// The tapped button's label at the moment of choice is what gets stored.
				final Button b = (Button) v;
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.TippSelectMuscle)).setCancelable(true)
						.setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								secMuscleTemp = b.getText().toString();
							}
						})
						.setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								primMuscleTemp = b.getText().toString();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				mStyleHelper.updateDialogUiTheme(dialog);
	        }
		});
		pickMuscle2.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
				} catch (NullPointerException e) {
				}
				final Button b = (Button) v;
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.TippSelectMuscle)).setCancelable(true)
						.setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								secMuscleTemp = b.getText().toString();
							}
						})
						.setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								primMuscleTemp = b.getText().toString();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				mStyleHelper.updateDialogUiTheme(dialog);
	        }
		});
		pickMuscle3.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
				} catch (NullPointerException e) {
				}
				final Button b = (Button) v;
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.TippSelectMuscle)).setCancelable(true)
						.setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								secMuscleTemp = b.getText().toString();
							}
						})
						.setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								primMuscleTemp = b.getText().toString();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				mStyleHelper.updateDialogUiTheme(dialog);
	        }
		});
		

		// The picture can be changed only when the exercise shows the generic tab icon or has no
		// bundled icon.
		animation1.setOnClickListener(new ImageView.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				if (icon == R.drawable.icon_tab_exercises || icon <=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(true)
						   .setPositiveButton(getString(R.string.ChoosePhoto), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Gallery picking starts at once when permission is held or not
								// needed; otherwise permission is requested.
								if(!mainActivity.is31OrLess() ||
										getActivity().checkSelfPermission(PERMISSIONS_PHOTO[0]) == PackageManager.PERMISSION_GRANTED) {
									Intent i = new Intent(Intent.ACTION_PICK);
									i.setType("image/png,image/jpeg");
									galleryActivityResultLauncher.launch(i);
								} else {
									galleryPermissionResultLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
									}
								}
							});
					// The take-photo button is added only on devices that report a camera.
					if(mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
						StrictMode.VmPolicy.Builder builder2 = new StrictMode.VmPolicy.Builder();
						StrictMode.setVmPolicy(builder2.build());
						builder.setNegativeButton(R.string.TakePhoto, new DialogInterface.OnClickListener(){
							@Override
				           	public void onClick(DialogInterface dialog, int id) {
								// With permission, the cropper is opened without a source image
								// and with the camera as its only source, so it captures and crops
								// in one step.
								if(!mainActivity.is31OrLess() ||
										getActivity().checkSelfPermission(PERMISSIONS_PHOTO[0]) == PackageManager.PERMISSION_GRANTED) {
									Uri cropUri = Uri.fromFile(new File(requireActivity().getExternalCacheDir(),
											"image.jpg"));
									CropImageOptions options = new CropImageOptions();
									options.cropShape = CropImageView.CropShape.RECTANGLE;
									options.fixAspectRatio = true;
									options.showCropOverlay = true;
									options.customOutputUri = cropUri;
									options.imageSourceIncludeCamera = true;
									options.imageSourceIncludeGallery = false;
									CropImageContractOptions cropConfig = new CropImageContractOptions(null, options);
									photoCropActivityResultLauncher.launch(cropConfig);
								}
								else {
									// Without permission, the request callback runs the separate
									// capture-then-crop path.
									cameraPermissionResultLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
							}
				        });			
					}
					AlertDialog photoDialog = builder.create();
					mStyleHelper.updateDialogUiTheme(photoDialog);
					photoDialog.show();
				}	 
			}
		}); 
		// Offers the eight groups in the same order as the context menu; the chosen position sets
		// the label and the English group key, then closes the list.
		muscleText.setOnClickListener(new TextView.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) {
						imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
					}
				} catch (NullPointerException e) {
				}
				// Item order fixes the position numbers handled in onItemClick.
				ArrayList<String> items = new ArrayList<>();
				items.add(getString(R.string.Abdominals));
				items.add(getString(R.string.Arms));
				items.add(getString(R.string.Back));
				items.add(getString(R.string.Chest));
				items.add(getString(R.string.Shoulders));
				items.add(getString(R.string.Legs));
				items.add(getString(R.string.Cardio));
				items.add(getString(R.string.Stretch));

				ContextMenuDialog dialog = ContextMenuDialog.newInstance(getActivity(), items);
				final AlertDialog alert = dialog.createDialog("");
				dialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position 0 is Abdominals and so on through 7 for Stretch, matching the
						// items above.
						if (position==0){
							muscleText.setText(getActivity().getResources().getString(R.string.Abdominals));
							muscleGroup = "Abdominals";		
						} else if(position==1){
							muscleText.setText(getActivity().getResources().getString(R.string.Arms));
							muscleGroup = "Arms";
					    } else if(position==2){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Back));
					    	muscleGroup = "Back";
					    } else if(position==3){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Chest));
					    	muscleGroup = "Chest";
					    } else if(position==4){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Shoulders));
					    	muscleGroup = "Shoulders";
					    } else if(position==5){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Legs));
					    	muscleGroup = "Legs";
					    } else if(position==6){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Cardio));
					    	muscleGroup = "Cardio";
					    } else if(position==7){
					    	muscleText.setText(getActivity().getResources().getString(R.string.Stretch));
					    	muscleGroup = "Stretch";
					    } 
						
						alert.dismiss();						
					}
				});
				
			}
        	
        });
	}

    /**
     * Handles the requestPermissions path with request codes; an empty result array, as on a
     * cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_PHOTO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Capture output goes to a FileProvider file whose address is kept in
                    // currentUri for cropping after the result.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    currentUri = fileUri;
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    System.gc();
                    // The capture result comes back through onActivityResult with
                    // REQUEST_CAPTURE_IMAGE.
                    startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
                } else {
                    // permission denied
					Toast.makeText(getContext(), R.string.Error, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_PERMISSIONS_GALLERY: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The pick result comes back through onActivityResult with REQUEST_PICK_IMAGE.
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType("image/png,image/jpeg");
                    startActivityForResult(i, REQUEST_PICK_IMAGE);
                } else {
                    // permission denied
					Toast.makeText(getContext(), "Can't work without the permissions", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Sends a captured or picked image to the cropper; any result except RESULT_CANCELED
     * continues.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {

                case REQUEST_CAPTURE_IMAGE:
					// The captured file's address was stored in currentUri before the capture
					// started.
					ImageHelper.startCroppingActivity(getActivity(), this, currentUri);

                    break;
                case REQUEST_PICK_IMAGE: {
                    // The picked image's address replaces currentUri before cropping.
                    currentUri = data.getData();
					ImageHelper.startCroppingActivity(getActivity(), this, currentUri);
                    break;
                }
            }
        }
    }
	
	/**
	 * Cover-flow adapter over the nine drawables in images, one ImageView per item.
	 */
	public class MyFancyAdapter extends FancyCoverFlowAdapter {


		@Override
		public int getCount() {
			// Nine items, one per body-area drawable.
			return images.length;
		}
 
		@Override
		public Integer getItem(int i) {
			return images[i];
		}
		 
		@Override
		public long getItemId(int i) {
			return i;
		}
		 
		@Override
		public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
		    ImageView imageView = null;
		     
		    // A recycled view is reused as is; only a new view gets scale type and full-size
		    // layout.
		    if (reuseableView != null) {
		        imageView = (ImageView) reuseableView;
		    } else {
		        imageView = new ImageView(viewGroup.getContext());
		        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT));          
		    }
		    // The drawable is set on every call, since a recycled view may still show another
		    // item.
		    imageView.setImageResource(getItem(i));
		    // Records the index of the item just built, which need not be the one centred on
		    // screen.
		    currentItem = i;
		
		    return imageView;
		}
	}	
	
	/**
	 * Order matches the switch positions in setupFancyListener: 0 abs, 1 front arms, 2 back arms,
	 * 3 back, 4 chest, 5 and 6 shoulders, 7 and 8 legs.
	 */
	private int[] images = { R.drawable.pickmuscle_abs_n, R.drawable.pickmuscle_arms_front_n,
			R.drawable.pickmuscle_arms_back_n, R.drawable.pickmuscle_back_n, R.drawable.pickmuscle_chest_n,
			R.drawable.pickmuscle_shoulder_front_n, R.drawable.pickmuscle_shoulder_back_n,
			R.drawable.pickmuscle_legs_front_n, R.drawable.pickmuscle_legs_back_n};
	
	
	/**
	 * Two passes: the first reads only the image size, the second decodes with a power-of-two
	 * sample size from calculateInSampleSize; BitmapFactory returns null when the file cannot be
	 * decoded.
	 */
	public static Bitmap decodeFile(String filePath, int width, int height) {
		   //Decode image size
		   Bitmap bm = null;
		   BitmapFactory.Options o = new BitmapFactory.Options();
		   // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
		   // outHeight.
		   o.inJustDecodeBounds = true;
		   bm = BitmapFactory.decodeFile(filePath, o);

		   //Find the correct scale value. It should be the power of 2.
		   int scale = 1;

		   // Sizes read in the first pass become the input for the sample size.
		   scale = ExerciseAddEditView.calculateInSampleSize(o, width, height);

		   //Decode with inSampleSize
		   o.inJustDecodeBounds = false;
		   
		   // A sample size of 2 halves each dimension, so 4000x3000 decodes as 2000x1500.
		   o.inSampleSize = scale;
		   
		   bm = BitmapFactory.decodeFile(filePath, o);		   

		   return bm;
		}
	
	/**
	 * Same two-pass decode as decodeFile, applied to bytes in memory.
	 */
	public static Bitmap decodeByteArray(byte[] bytes, int width, int height) {
		   Bitmap bm = null;
		   BitmapFactory.Options o = new BitmapFactory.Options();
		   o.inJustDecodeBounds = true;
		   BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
		   
		   o.inJustDecodeBounds = false;
           // inJustDecodeBounds is turned off before the sample size is set, so the next call
           // decodes pixels.
           o.inSampleSize = ExerciseAddEditView.calculateInSampleSize(o, width, height);
		   bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);

		   return bm;
		}
	
	
	/**
	 * Returns 1 when the image already fits; otherwise the largest power of two that keeps half of
	 * each dimension, divided by it, above the requested size. Example: 4000x3000 for 1000x750
	 * gives 2, because at 2 the half-height 1500 divided by 2 is 750, not above 750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
	 
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	 
	    // Halving first makes the loop stop one step early, so the decoded image stays at least as
	    // large as requested in both dimensions.
	    if (height > reqHeight || width > reqWidth) {		
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	 
	        // Calculate the largest sample size that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	               && (halfWidth / inSampleSize) > reqWidth) {
	            // Doubling keeps the sample a power of two, which BitmapFactory handles most
	            // efficiently.
	            inSampleSize *= 2;
	        }
	    }	 
	    // With requested sizes of 0, as for a view not yet laid out, the loop runs until the
	    // halved size divided by the sample reaches 0: 2048 for a 4000x3000 image.
	    return inSampleSize;
	}
	
	 /**
	  * The type argument is ignored; every call produces an image address and also stores it in
	  * currentUri.
	  */
	 private Uri getOutputMediaFileUri(int type){
		 // Timestamp to the second, so two captures within the same second get the same file name.
		 String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	     File savedir = new File(getActivity().getExternalFilesDir(null), "FPPhoto"+timeStamp+".jpg");
		 // The authority is the package name plus ".fileprovider", which has to match the provider
		 // declared in the manifest for getUriForFile to succeed.
		 currentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", savedir);
		 return  currentUri;
	 }

	/**
	 * Builds a timestamped PNG path in a folder under the public Pictures directory and records it
	 * in takenPicPath; returns null when the folder cannot be created or for non-image types.
	 */
	private File getOutputMediaFile(int type){
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "FitnessPoint");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // mkdirs creates any missing parent folders too; failing to create them ends with
	        // null.
	        if (! mediaStorageDir.mkdirs()){
	            Logging.debug("FitnessPointCamera", "failed to create directory");
	            return null;
	        }
	        // Reference to a .nomedia file; the file itself is not created
	        new File(mediaStorageDir.getPath() + File.separator + ".nomedia");
	        
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The same path is both returned as a File and stored as text in takenPicPath.
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "photo_" + timeStamp + ".png");
			takenPicPath = mediaStorageDir.getPath() + File.separator + "photo_" + timeStamp + ".png";
	        
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
	
	/**
	 * Maps the English label in primMuscleTemp to a muscle resource name; "not selected" maps to
	 * muscle_muscleman, and any label with no branch here, including the empty string, leaves
	 * primaryMuscleName as loaded.
	 */
	public void primMuscleChoice(){
		if(primMuscleTemp.equals("not selected")){
			primaryMuscleName = "muscle_muscleman";
		} else if (primMuscleTemp.equals("Rectus Abdominis")){
			primaryMuscleName = "muscle_rectus_abdominis";
		} else if (primMuscleTemp.equals("External Oblique")){
			primaryMuscleName = "muscle_external_oblique";
		} else if (primMuscleTemp.equals("Internal Oblique")){
	    	primaryMuscleName = "muscle_internal_oblique";
	    } else if(primMuscleTemp.equals("Biceps Brachii")){
    		primaryMuscleName = "muscle_biceps_brachii"; 		           	
	    } else if(primMuscleTemp.equals("Brachioradialis")){
	    	primaryMuscleName = "muscle_brachioradialis";
	    } else if(primMuscleTemp.equals("Flexor Carpi Ulnaris")){
	    	primaryMuscleName = "muscle_flexor_carpi_ulnaris";
	    } else if(primMuscleTemp.equals("Triceps Brachii")){
	    	primaryMuscleName = "muscle_triceps_brachii";
	    } else if(primMuscleTemp.equals("Flexor Carpi Ulnaris")){
	    	primaryMuscleName = "muscle_flexor_carpi_ulnaris";
	    } else if(primMuscleTemp.equals("Brachioradialis")){
	    	primaryMuscleName = "muscle_brachioradialis";
	    } else if(primMuscleTemp.equals("Trapezius")){
	    	primaryMuscleName = "muscle_trapezius";
	    } else if(primMuscleTemp.equals("Infraspinatus")){
	    	primaryMuscleName = "muscle_infraspinatus";
	    } else if(primMuscleTemp.equals("Latissimus Dorsi")){
	    	primaryMuscleName = "muscle_latissimus_dorsi";
	    } else if(primMuscleTemp.equals("Pectoralis Major")){
	    	primaryMuscleName = "muscle_pectoralis_major";      	
        } else if(primMuscleTemp.equals("Pectoralis Minor")){
	    	primaryMuscleName = "muscle_pectoralis_minor";
        } else if(primMuscleTemp.equals("Deltoid")){
	    	primaryMuscleName = "muscle_deltoid";
        } else if(primMuscleTemp.equals("Trapezius")){
	    	primaryMuscleName = "muscle_trapezius";
        } else if(primMuscleTemp.equals("Quadriceps Femoris")){
	    	primaryMuscleName = "muscle_quadriceps_femoris";
        	} else if(primMuscleTemp.equals("Adductor")){
	    	primaryMuscleName = "muscle_adductor";
        } else if(primMuscleTemp.equals("Tibialis Anterior")){
	    	primaryMuscleName = "muscle_tibialis_anterior";
        	} else if(primMuscleTemp.equals("Gluteus Maximus")){
	    	primaryMuscleName = "muscle_gluteus_maximus";
        } else if(primMuscleTemp.equals("Biceps Femoris")){
	    	primaryMuscleName = "muscle_biceps_femoris";    		
        } else if(primMuscleTemp.equals("Gastrocnemius")){
	    	primaryMuscleName = "muscle_gastrocnemius";
        	} else if(primMuscleTemp.equals("External Oblique")){
	    	primaryMuscleName = "muscle_external_oblique";
	    } 	    
	}
	
	/**
	 * Same mapping as primMuscleChoice for secMuscleTemp; an unmatched or empty label leaves
	 * secondaryMuscleName as loaded.
	 */
	public void secMuscleChoice(){
		if(secMuscleTemp.equals("not selected")){
			secondaryMuscleName = "muscle_muscleman";
		} else if (secMuscleTemp.equals("Rectus Abdominis")){
			secondaryMuscleName = "muscle_rectus_abdominis";
		} else if (secMuscleTemp.equals("External Oblique")){
			secondaryMuscleName = "muscle_external_oblique";
	    } else if(secMuscleTemp.equals("Internal Oblique")){
	    	secondaryMuscleName = "muscle_internal_oblique";
	    } else if(secMuscleTemp.equals("Biceps Brachii")){
	    	secondaryMuscleName = "muscle_biceps_brachii"; 		           	
	    } else if(secMuscleTemp.equals("Brachioradialis")){
	    	secondaryMuscleName = "muscle_brachioradialis";
	    } else if(secMuscleTemp.equals("Flexor Carpi Ulnaris")){
	    	secondaryMuscleName = "muscle_flexor_carpi_ulnaris";
	    } else if(secMuscleTemp.equals("Triceps Brachii")){
	    	secondaryMuscleName = "muscle_triceps_brachii";
	    } else if(secMuscleTemp.equals("Flexor Carpi Ulnaris")){
	    	secondaryMuscleName = "muscle_flexor_carpi_ulnaris";
	    } else if(secMuscleTemp.equals("Brachioradialis")){
	    	secondaryMuscleName = "muscle_brachioradialis";
	    } else if(secMuscleTemp.equals("Trapezius")){
	    	secondaryMuscleName = "muscle_trapezius";
	    } else if(secMuscleTemp.equals("Infraspinatus")){
	    	secondaryMuscleName = "muscle_infraspinatus";
	    } else if(secMuscleTemp.equals("Latissimus Dorsi")){
	    	secondaryMuscleName = "muscle_latissimus_dorsi";
	    } else if(secMuscleTemp.equals("Pectoralis Major")){
	    	secondaryMuscleName = "muscle_pectoralis_major";      	
        } else if(secMuscleTemp.equals("Pectoralis Minor")){
	    	secondaryMuscleName = "muscle_pectoralis_minor";
        } else if(secMuscleTemp.equals("Deltoid")){
	    	secondaryMuscleName = "muscle_deltoid";
        } else if(secMuscleTemp.equals("Trapezius")){
	    	secondaryMuscleName = "muscle_trapezius";
        } else if(secMuscleTemp.equals("Quadriceps Femoris")){
	    	secondaryMuscleName = "muscle_quadriceps_femoris";
        	} else if(secMuscleTemp.equals("Adductor")){
	    	secondaryMuscleName = "muscle_adductor";
        } else if(secMuscleTemp.equals("Tibialis Anterior")){
	    	secondaryMuscleName = "muscle_tibialis_anterior";
        	} else if(secMuscleTemp.equals("Gluteus Maximus")){
	    	secondaryMuscleName = "muscle_gluteus_maximus";
        } else if(secMuscleTemp.equals("Biceps Femoris")){
	    	secondaryMuscleName = "muscle_biceps_femoris";    		
        } else if(secMuscleTemp.equals("Gastrocnemius")){
	    	secondaryMuscleName = "muscle_gastrocnemius";
        	} else if(secMuscleTemp.equals("External Oblique")){
	    	secondaryMuscleName = "muscle_external_oblique";
	    } 
	}
	
	/**
	 * Copies the edited name, both muscle choices and the description into fields;
	 * performSaveClick calls it before validating and writing.
	 */
	public void grabVars(){		
		// The name is taken untrimmed, exactly as typed.
		name = exerciseName.getText().toString();
		// Decipher Muscle Group Menu Entry into muscle group actions
		
		primMuscleChoice();
		
		secMuscleChoice();
	
		// The marker is appended only if the loaded description had it, so editing text never adds
		// or removes the timed flag: "Hold 45s" becomes "Hold 45s(TimeBased)" when the original
		// was timed.
		if (descriptionText.contains("(TimeBased)")){
			descriptionText = description.getText().toString()+"(TimeBased)";
		} else {
			descriptionText = description.getText().toString();
		}	
	}

}
