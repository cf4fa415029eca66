/*
 * Builds the screen for creating a custom exercise: a name field, a muscle-group picker, a
 * tappable image that leads through the gallery or the camera into a square crop, an optional
 * description, and a front/back body chart whose buttons choose primary and secondary muscles.
 * onCreateView looks up and styles the views, fills parallel lists of chart buttons and muscle
 * resource names, and registers the result launchers. Those launchers chain permission, pick and
 * crop steps, and a successful crop ends in handleCropResultData, which records the cropped file
 * path. Fields such as muscleGroup, primMuscleTemp, secMuscleTemp and takenPicPath hold the user's
 * choices until performSaveClick reads them through grabVars, validates them and inserts one row
 * through DBAdapter. The PREVENT_SYNC preference stays true from view creation until a successful
 * save or view destruction.
 */
package com.lannera.point;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.View.OnClickListener;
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

/**
 * Fragment that depends on members it inherits through BaseFragment: mainActivity, mStyleHelper,
 * setIsEditing, and the performSaveClick and onBackPressed hooks it overrides.
 */
public class ExerciseAddView extends BaseFragment {

    /**
     * Request codes for the startActivityForResult path, which onActivityResult handles. A capture
     * result crops currentUri. A pick result first reads the URI from the returned intent.
     */
    public static final int REQUEST_CAPTURE_IMAGE = 1;
    public static final int REQUEST_PICK_IMAGE = 2;

    /**
     * URI of the latest image source. The gallery and photo launcher callbacks,
     * getOutputMediaFileUri and the legacy pick result all write it. onActivityResult and the
     * gallery crop read it.
     */
    private Uri currentUri;
    /**
     * getOutputMediaFile only builds a file when it receives this type and returns null for any
     * other value.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Codes switched on in onRequestPermissionsResult. Their values match the activity request
     * codes, but they arrive through a different callback, so the two sets never meet.
     */
    private static final int REQUEST_PERMISSIONS_PHOTO = 1;
    private static final int REQUEST_PERMISSIONS_GALLERY = 2;

    private EditText exerciseName;
    private EditText description;
    private ViewGroup descriptionContainer;

    private RelativeLayout muscleContainer;

    private Button pickMuscle1;
    private Button pickMuscle2;
    private Button pickMuscle3;

    /**
     * Filled by grabVars from the name field just before the save checks.
     */
    private String name;
    /**
     * Muscle resource names written to the database. setUpInterface starts them at "not chosen",
     * and primMuscleChoice or secMuscleChoice replaces them only when the matching temp text is a
     * known case.
     */
    private String primaryMuscleName;
    private String secondaryMuscleName;
    /**
     * Display text of the chosen primary and secondary muscles. The default "not selected" maps to
     * "muscle_muscleman" when saving.
     */
    private String primMuscleTemp = "not selected";
    private String secMuscleTemp = "not selected";

    /**
     * English key stored in the database, such as "Abdominals", while muscleText shows the
     * localized label. It starts as the placeholder string, which performSaveClick rejects.
     */
    private String muscleGroup;
    private String descriptionText;
    /**
     * Path of the cropped picture. The empty string means no picture, and the save then keeps the
     * default camera and tab icon names.
     */
    private String takenPicPath = "";

    /**
     * Opened and closed around each database step in performSaveClick instead of being held open.
     */
    DBAdapter myAdapter;

    private FancyCoverFlow fancy;
    /**
     * Index of the view most recently built by MyFancyAdapter.getCoverFlowItem.
     */
    private int currentItem;
    private String currentPackage;

    /**
     * Taken from the fragment arguments set by newInstance.
     */
    private String[] exerciseNames;
    /**
     * Files deleted on back press. Each onCreateView starts it empty.
     */
    private ArrayList<String> oldPaths;

    /**
     * Exists only on phone layouts. On tablets the three sections show together.
     */
    private TabLayout tabs;

    private ImageView animation1;
    private TextView muscleText;
    /**
     * Only touched by the cleanup in onDestroyView and skipped there while null.
     */
    private AnimationDrawable animation;

    /**
     * Both arrays hold one permission, and only index 0 is read, by checkSelfPermission and by the
     * permission launchers.
     */
    private static final String[] PERMISSIONS_PHOTO = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private static final String[] PERMISSIONS_GALLERY = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    /**
     * The launchers are registered in registerActivityResults during onCreateView. The Activity
     * Result API requires registration before the fragment reaches STARTED, which this timing
     * meets.
     */
    ActivityResultLauncher<String> cameraPermissionResultLauncher;
    ActivityResultLauncher<String> galleryPermissionResultLauncher;
    ActivityResultLauncher<Intent> photoActivityResultLauncher;
    ActivityResultLauncher<Intent> galleryActivityResultLauncher;
    ActivityResultLauncher<CropImageContractOptions> photoCropActivityResultLauncher;

    /**
     * Draws the highlighted muscles onto the front and back chart images. It is created in
     * onCreateView before setUpMuscleUI attaches the listeners that use it.
     */
    ImageOverlayHelper helper;

    /**
     * Chart buttons. The nine front and seven back buttons are added to buttons and buttonsBack in
     * the same order as frontMuscleStrings and backMuscleStrings.
     */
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
    private ImageView backMuscle;
    private ImageView frontMuscle;
    /**
     * Card that holds the front and back chart. rotate flips it.
     */
    EasyFlipView flip;
    private ImageView rotateFront;
    private ImageView rotateBack;

    private LinearLayout front;
    private LinearLayout back;
    private boolean frontSelected;

    /**
     * Drawables served by MyFancyAdapter. Index 0 to 8 here lines up with cases 0 to 8 in
     * setupFancyListener, so index 4, the chest image, pairs with the Pectoralis labels.
     */
    private int[] images = { R.drawable.pickmuscle_abs_n, R.drawable.pickmuscle_arms_front_n,
            R.drawable.pickmuscle_arms_back_n, R.drawable.pickmuscle_back_n, R.drawable.pickmuscle_chest_n,
            R.drawable.pickmuscle_shoulder_front_n, R.drawable.pickmuscle_shoulder_back_n,
            R.drawable.pickmuscle_legs_front_n, R.drawable.pickmuscle_legs_back_n };

    /**
     * Overlay ids for the current selection, split by body side. Both are cleared before each
     * selectSide call so that only the new muscle is merged.
     */
    List<Integer> frontId = new ArrayList<Integer>();
    List<Integer> backId = new ArrayList<Integer>();

    /**
     * Parallel lists: the button at index i is labelled from, and selects, the resource name at
     * index i of the matching string list. Reordering one list without the other mislabels the
     * chart.
     */
    List<Button> buttons = new ArrayList<Button>();
    List<Button> buttonsBack = new ArrayList<Button>();
    List<String> frontMuscleStrings = new ArrayList<String>();
    List<String> backMuscleStrings = new ArrayList<String>();

    /**
     * Resource name of the last tapped chart button, or the empty string for none. A second tap on
     * the same button opens the primary/secondary dialog.
     */
    String selectedMuscle = "";

    /**
     * Only exerciseNames is read back in this class, in onCreateView. The addMode flag is stored
     * but not read here.
     */
    public static ExerciseAddView newInstance(boolean addMode, String[] exerciseNames) {
        ExerciseAddView fragment = new ExerciseAddView();
        Bundle args = new Bundle();
        args.putBoolean("addMode", addMode);
        args.putStringArray("exerciseNames", exerciseNames);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.exerciseaddeditview, container,false);

        // The editor is created here, but all writes in this class go through Preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        oldPaths = new ArrayList<String>();
        descriptionContainer = (ViewGroup) rootView.findViewById(R.id.svExerciseAddEditDescriptionContainer);

        exerciseName = (EditText)rootView.findViewById(R.id.etExerciseAddEditViewName);

        exerciseName.setTextColor(mStyleHelper.getPrimaryTextColor());
        exerciseName.setHintTextColor(mStyleHelper.getSecondaryTextColor());
        mStyleHelper.setTextViewStyle(exerciseName, 17f, 0);

        description = (EditText)rootView.findViewById(R.id.etExerciseAddEditViewDescription);

        description.setTextColor(mStyleHelper.getPrimaryTextColor());
        description.setHintTextColor(mStyleHelper.getSecondaryTextColor());
        mStyleHelper.setTextViewStyle(description, 17f, 0);


        muscleText = (TextView)rootView.findViewById(R.id.tvExerciseAddEditViewMuscle);

        muscleText.setTextColor(mStyleHelper.getSecondaryTextColor());
        mStyleHelper.setTextViewStyle(muscleText, 17f, 0);

        //Start action mode
        mainActivity.startActionMode(R.string.Save);

        //Disable syncing
        setIsEditing(true);
        // Cleared again both in onDestroyView and just before leaving after a successful save, so
        // leaving by either route re-enables sync.
        Preferences.putBoolean("PREVENT_SYNC", true);

        //Medium text appearance on 160 dpi screens
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Compares the measured horizontal density, a float, with DENSITY_MEDIUM (160). It holds
        // only when the device reports exactly 160.0.
        if(metrics.xdpi == DisplayMetrics.DENSITY_MEDIUM){
            exerciseName.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
            muscleText.setTextAppearance(mainActivity, android.R.style.TextAppearance_Medium);
        }

        pickMuscle1 = (Button)rootView.findViewById(R.id.bMusclePick1);

        // MULTIPLY tints the existing button background instead of replacing it, so the drawable's
        // shape and states stay.
        pickMuscle1.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        mStyleHelper.setButtonStyle(pickMuscle1, 16f, 0);

        pickMuscle2 = (Button)rootView.findViewById(R.id.bMusclePick2);

        pickMuscle2.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        mStyleHelper.setButtonStyle(pickMuscle2, 16f, 0);

        pickMuscle3 = (Button)rootView.findViewById(R.id.bMusclePick3);

        pickMuscle3.getBackground().setColorFilter(mStyleHelper.getGreyColor(), PorterDuff.Mode.MULTIPLY);
        mStyleHelper.setButtonStyle(pickMuscle3, 16f, 0);

        animation1 = (ImageView)rootView.findViewById(R.id.ivExerciseAddEditViewAnimation1);
        muscleContainer = (RelativeLayout)rootView.findViewById(R.id.llExerciseDetailViewMuscleContainer);

        currentPackage = getActivity().getPackageName();

        myAdapter = new DBAdapter(getActivity());

        // Needs the arguments Bundle that newInstance sets. A fragment built any other way would
        // fail here with a null Bundle.
        exerciseNames = getArguments().getStringArray("exerciseNames");

        // Lets onOptionsItemSelected receive action_done, which routes to performSaveClick.
        this.setHasOptionsMenu(true);

        // setUpInterface loads the camera drawable into animation1. On an OutOfMemoryError it runs
        // once more after a GC request, and a second failure propagates.
        try{
            setUpInterface();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            setUpInterface();
        }


        //Choose tab listener for the different stages of editing
        if(!ScreenUtils.isTablet(getActivity())){
            // Tabs switch between the image, muscle and description sections. See
            // setupRadioListener for the position mapping.
            tabs = (TabLayout)rootView.findViewById(R.id.tabsEditExerciseDetails);
            tabs.setTabTextColors(mStyleHelper.getSecondaryTextColor(), mStyleHelper.getPrimaryTextColor());

            setupRadioListener();
        }

        // Needs pickMuscle1 to 3, animation1 and muscleText, all looked up above.
        registerButtonListener();
        frontSelected = true;
        selectedMuscle = "";
        helper = new ImageOverlayHelper(getActivity(), getActivity().getPackageName());
        front = (LinearLayout) rootView.findViewById(R.id.llMuscleSelectFront);
        back = (LinearLayout) rootView.findViewById(R.id.llMuscleSelectBack);
        rotateFront = (ImageView) rootView.findViewById(R.id.ivMuscleSelectRotate1);
        rotateBack = (ImageView) rootView.findViewById(R.id.ivMuscleSelectRotate2);

        // Orange tint on the rotate icons, multiplied into their backgrounds like the grey on the
        // pick buttons.
        rotateFront.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
        rotateBack.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);

        frontMuscle = (ImageView) rootView.findViewById(R.id.ivMuscleImage);
        backMuscle = (ImageView) rootView.findViewById(R.id.ivMuscleImageBack);
        flip = (EasyFlipView) rootView.findViewById(R.id.FlipViewMuscleSelect);
        button1 = (Button) rootView.findViewById(R.id.bMuscleSelectButton1);
        button2 = (Button) rootView.findViewById(R.id.bMuscleSelectButton2);
        button3 = (Button) rootView.findViewById(R.id.bMuscleSelectButton3);
        button4 = (Button) rootView.findViewById(R.id.bMuscleSelectButton4);
        button5 = (Button) rootView.findViewById(R.id.bMuscleSelectButton5);
        button6 = (Button) rootView.findViewById(R.id.bMuscleSelectButton6);
        button7 = (Button) rootView.findViewById(R.id.bMuscleSelectButton7);
        button8 = (Button) rootView.findViewById(R.id.bMuscleSelectButton8);
        button9 = (Button) rootView.findViewById(R.id.bMuscleSelectButton9);

        buttonBack1 = (Button) rootView.findViewById(R.id.bMuscleSelectButton1Back);
        buttonBack2 = (Button) rootView.findViewById(R.id.bMuscleSelectButton2Back);
        buttonBack3 = (Button) rootView.findViewById(R.id.bMuscleSelectButton3Back);
        buttonBack4 = (Button) rootView.findViewById(R.id.bMuscleSelectButton4Back);
        buttonBack5 = (Button) rootView.findViewById(R.id.bMuscleSelectButton5Back);
        buttonBack6 = (Button) rootView.findViewById(R.id.bMuscleSelectButton6Back);
        buttonBack7 = (Button) rootView.findViewById(R.id.bMuscleSelectButton7Back);

        // This order has to match frontMuscleStrings: button1 is labelled from "muscle_deltoid",
        // and so on.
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

        // Each entry is both a string resource name, resolved with getIdentifier to label its
        // button, and the key handed to helper.selectSide together with its "_pm" form.
        frontMuscleStrings.add("muscle_deltoid");
        frontMuscleStrings.add("muscle_biceps_brachii");
        frontMuscleStrings.add("muscle_pectoralis_major");
        frontMuscleStrings.add("muscle_brachioradialis");
        frontMuscleStrings.add("muscle_flexor_carpi_ulnaris");
        frontMuscleStrings.add("muscle_rectus_abdominis");
        frontMuscleStrings.add("muscle_external_oblique");
        frontMuscleStrings.add("muscle_adductor");
        frontMuscleStrings.add("muscle_quadriceps_femoris");

        backMuscleStrings.add("muscle_trapezius");
        backMuscleStrings.add("muscle_infraspinatus");
        backMuscleStrings.add("muscle_triceps_brachii");
        backMuscleStrings.add("muscle_latissimus_dorsi");
        backMuscleStrings.add("muscle_gluteus_maximus");
        backMuscleStrings.add("muscle_biceps_femoris");
        backMuscleStrings.add("muscle_gastrocnemius");
        // Runs only after both button lists and both string lists are filled, because its loops
        // attach one listener per list entry. Run earlier, the chart buttons would have no
        // listeners.
        setUpMuscleUI();

        // Registers the launchers that the image dialog in registerButtonListener launches.
        registerActivityResults();

        return rootView;
    }

    /**
     * Stores the crop output's path in takenPicPath for performSaveClick and shows a preview
     * scaled to animation1's current size through decodeFile. On an OutOfMemoryError it decodes
     * again with RGB_565 and inSampleSize 4, which means a quarter of the width and height, 1/16
     * of the pixels, at 2 bytes per pixel.
     */
    private void handleCropResultData(Uri resultUri){

        Logging.debug("TEST", "Crop uri in handle result: " + resultUri.toString());
        // getPath gives a filesystem path for a file-scheme URI such as the image.jpg output URI
        // set in the crop options.
        takenPicPath = resultUri.getPath();

        Logging.debug("TEST", "Path in handle result: " + takenPicPath);
        Bitmap fullSize;
        try{
            fullSize = ExerciseAddView.decodeFile(takenPicPath, animation1.getWidth(), animation1.getHeight());
            Logging.debug("TEST", "Decoded cropped pic is null: " + (fullSize == null));
            Logging.debug("TEST", "Decoded cropped pic size: " + (fullSize.getByteCount() / 1000) + " MB");
            animation1.setImageBitmap(ExerciseAddView.decodeFile(takenPicPath, animation1.getWidth(), animation1.getHeight()));
        } catch (OutOfMemoryError e){
            try {
                // Fallback decode: a fixed quarter-size sample in the 16-bit RGB_565 format,
                // ignoring the view size.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                opts.inScaled = true;
                opts.inSampleSize = 4;

                fullSize = BitmapFactory.decodeFile(takenPicPath, opts);
                animation1.setImageBitmap(fullSize);
            } catch (OutOfMemoryError e1){
                // Second fallback with the same options. An error raised here leaves the catch
                // blocks and propagates.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                opts.inScaled = true;
                opts.inSampleSize = 4;


                //Add scaling factor to avoid out of memory
                fullSize = BitmapFactory.decodeFile(takenPicPath, opts);
                animation1.setImageBitmap(fullSize);
            }
        }
    }

    /**
     * Creates the five launchers and chains them: gallery permission to gallery picker, gallery
     * picker or photo result to cropper, and cropper to handleCropResultData. They are created
     * together because each callback refers to launchers that are later fields.
     */
    private void registerActivityResults(){

        cameraPermissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (mainActivity.is31OrLess()) {
                    int permState = getActivity().checkSelfPermission(PERMISSIONS_PHOTO[0]);
                }
            }
        });
        // Opens the picker only when the permission is granted. A denial closes silently, without
        // the Toast that the legacy path shows.
        galleryPermissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/png,image/jpeg");
                if (Boolean.TRUE.equals(result)) {
                    galleryActivityResultLauncher.launch(pickPhoto);
                }
            }
        });

        // On RESULT_OK it stores the returned URI and opens the cropper in camera-capture mode.
        // Any other result code does nothing.
        photoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    currentUri = result.getData().getData();

                    // Every crop writes to the same image.jpg in the external cache directory, so
                    // a new crop overwrites the previous one.
                    final Uri imageuri = Uri.fromFile(
                            new File(requireActivity().getExternalCacheDir(),
                                    "image.jpg"));

                    //Start cropping activity
                    CropImageOptions options = new CropImageOptions();
                    options.cropShape = CropImageView.CropShape.RECTANGLE;
                    options.fixAspectRatio = true;
                    options.showCropOverlay = true;
                    options.customOutputUri = imageuri;
                    options.imageSourceIncludeCamera = true;
                    options.imageSourceIncludeGallery = false;

                    // A null source together with camera capture on and gallery off makes the crop
                    // library take the photo itself before cropping.
                    CropImageContractOptions cropOp = new CropImageContractOptions(null, options);
                    photoCropActivityResultLauncher.launch(cropOp);
                }
            }
        });


        // Passes the picked image URI to the cropper as its source. The camera and gallery source
        // flags keep the library defaults here.
        galleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    currentUri = result.getData().getData();

                    final Uri imageuri = Uri.fromFile(
                            new File(requireActivity().getExternalCacheDir(),
                                    "image.jpg"));

                    //Start cropping activity
                    CropImageOptions options = new CropImageOptions();
                    options.cropShape = CropImageView.CropShape.RECTANGLE;
                    options.fixAspectRatio = true;
                    options.showCropOverlay = true;
                    options.customOutputUri = imageuri;

                    // fixAspectRatio with the library's default ratio gives the fixed-shape crop
                    // used for every exercise image.
                    CropImageContractOptions cropOp = new CropImageContractOptions(currentUri, options);
                    photoCropActivityResultLauncher.launch(cropOp);
                }
            }

        });


        // A successful result goes to handleCropResultData. Anything else is only logged, so
        // takenPicPath and the preview keep their earlier values.
        photoCropActivityResultLauncher = registerForActivityResult(new CropImageContract(),
                new ActivityResultCallback<CropImageView.CropResult>() {
                    @Override
                    public void onActivityResult(CropImageView.CropResult result) {
                        if (result.isSuccessful()) {
                            Uri resultUri = result.getUriContent();
                            handleCropResultData(resultUri);
                        }
                        else {
                            Logging.debug("TEST", "onActivityResult...Error CropImage: " + result.getError());
                        }
                    }
        });

    }


    /**
     * Two-button dialog that copies the given muscle label into primMuscleTemp or secMuscleTemp
     * and closes. Cancelling changes neither. The chart handlers pass the button's localized
     * label, which primMuscleChoice only maps when it equals one of its English cases.
     */
    private void showMuscleDialog(String muscleText){
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_muscle_select, null);
        final Button primaryMuscle = (Button) dialogView.findViewById(R.id.bMuscleSelectPM);
        final Button secondaryMuscle = (Button) dialogView.findViewById(R.id.bMuscleSelectSM);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
                .setView(dialogView);

        final AlertDialog alert = builder.create();
        // The click listeners are attached after show(). That works because they act on buttons
        // inside the already inflated dialog view.
        alert.show();

        primaryMuscle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                primMuscleTemp = muscleText;
                alert.dismiss();
            }
        });

        secondaryMuscle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                secMuscleTemp = muscleText;
                alert.dismiss();
            }
        });

        mStyleHelper.updateDialogUiTheme(alert);
    }

    /**
     * Any of the four chart or rotate images triggers rotate(). Each chart button gets a handler
     * that resets its side, then either selects its muscle or, on a repeated tap, opens
     * showMuscleDialog.
     */
    public void setUpMuscleUI(){

        frontMuscle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        backMuscle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        rotateFront.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });
        rotateBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });

        for (int i = 0; i < buttons.size(); i++) {
            // index and muscleButton are final copies so that each listener keeps its own
            // position. The click handler's inner loop variable i is a separate variable.
            final int index = i;
            final Button muscleButton = buttons.get(i);
            mStyleHelper.setButtonStyle(muscleButton, 13f, 0);
            muscleButton.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.styleMuscleButton(muscleButton);

            buttons.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets only the front buttons' tint and label. Back buttons keep their state
                    // until rotate() resets both sides when the chart flips.
                    for (int i = 0; i < buttons.size(); i++) {
                        mStyleHelper.styleMuscleButton(buttons.get(i));
                        buttons.get(i).setText(getResources().getString(getResources().getIdentifier(frontMuscleStrings.get(i), "string", getActivity().getPackageName())));
                    }
                    // First tap selects, second tap asks primary or secondary. Example: a tap on
                    // button1 sets selectedMuscle to "muscle_deltoid"; a second tap finds the same
                    // value and opens the dialog with the label that was just restored.
                    if (!selectedMuscle.equals("")){
                        if (selectedMuscle.equals(frontMuscleStrings.get(index))){
                            showMuscleDialog(muscleButton.getText().toString());
                        }
                    }
                    // The selected button turns orange and shows the Select text, which is why the
                    // loop above restores the labels first.
                    selectedMuscle = frontMuscleStrings.get(index);
                    muscleButton.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    muscleButton.setText(getString(R.string.Select));
                    muscleButton.setTextColor(Color.WHITE);
                    frontId.clear();
                    backId.clear();
                    // Passes the muscle name and its "_pm" form, for example "muscle_deltoid" and
                    // "muscle_deltoid_pm". The id lists were just cleared so that only ids from
                    // this call are merged.
                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);

                    // Each side is merged only when it has ids, so a muscle shown on one side
                    // leaves the other image alone.
                    if (frontId.size() > 0){
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }
                    if (backId.size() > 0){
                        helper.mergeImagesBack(backMuscle, backId);
                    }
                }
            });
        }

        // Same flow as the front loop, using buttonsBack and backMuscleStrings. selectedMuscle is
        // shared with the front side.
        for (int i = 0; i < buttonsBack.size(); i++) {
            final int index = i;
            final Button muscleButton = buttonsBack.get(i);
            mStyleHelper.setButtonStyle(muscleButton, 13f, 0);
            muscleButton.setTextColor(mStyleHelper.getPrimaryTextColor());
            mStyleHelper.styleMuscleButton(muscleButton);

            buttonsBack.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < buttonsBack.size(); i++) {
                        mStyleHelper.styleMuscleButton(buttonsBack.get(i));
                        buttonsBack.get(i).setText(getResources().getString(getResources().getIdentifier(backMuscleStrings.get(i), "string", getActivity().getPackageName())));
                    }
                    if (!selectedMuscle.equals("")){
                        if (selectedMuscle.equals(backMuscleStrings.get(index))){
                            showMuscleDialog(muscleButton.getText().toString());
                        }
                    }
                    selectedMuscle = backMuscleStrings.get(index);
                    muscleButton.getBackground().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.MULTIPLY);
                    muscleButton.setText(getString(R.string.Select));
                    muscleButton.setTextColor(Color.WHITE);
                    frontId.clear();
                    backId.clear();
                    helper.selectSide(selectedMuscle, selectedMuscle + "_pm", frontId, backId);
                    if (frontId.size() > 0){
                        helper.mergeImagesFront(frontMuscle, frontId);
                    }
                    if (backId.size() > 0){
                        helper.mergeImagesBack(backMuscle, backId);
                    }
                }
            });
        }
    }

    /**
     * Re-enables sync whether or not anything was saved, stops the selection animation if one
     * exists, and requests a GC before the view goes away.
     */
    @Override
    public void onDestroyView(){

        Preferences.putBoolean("PREVENT_SYNC", false);

        if (animation != null){
            animation.stop();

            for (int i = 0; i > animation.getNumberOfFrames(); i++) {
                Drawable frame = animation.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            animation.setCallback(null);
            animation1 = null;
        }
        System.gc();
        super.onDestroyView();
    }

    /**
     * Order: hide the keyboard, read the inputs with grabVars, scan every exercise row for the
     * largest id and a name clash, and then check in turn for an empty name, a duplicate name and
     * a placeholder muscle group. Only when all checks pass does it encode the picture, insert one
     * row and leave the screen.
     */
    @Override
    public void performSaveClick(){
        //Hide turned on keyboard
        try{
            // A NullPointerException from a missing focused view or window is caught and ignored,
            // so saving goes on with the keyboard still open.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm.isAcceptingText()){
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
            }
        } catch (NullPointerException e){

        }

        grabVars();

        myAdapter.open();

        // Reads column 1 as the id and column 2 as the name. On an empty cursor moveToFirst leaves
        // it after the last row, the loop does not run, and maxId stays 0.
        long maxId = 0;
        Cursor c = myAdapter.getAllExerciseRows();
        c.moveToFirst();
        boolean exists=false;
        while ( !c.isAfterLast() ) {
            if (c.getLong(1) > maxId){
                maxId = c.getLong(1);
            }

            // Exact, case-sensitive comparison, so "Squat" and "squat" count as different
            // exercises.
            if(name.equals(c.getString(2))){
                exists=true;
            }
            c.moveToNext();
        }
        if(c != null){
            c.close();
        }
        myAdapter.close();

        //Make sure we don't accidentally use the same ids as the base exercises
        maxId += (maxId >= 10000) ? 1 : 10000;

        // The name is not trimmed, so a name of only spaces passes this check.
        if (name.equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.ExerciseEmpty))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){

                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();

            mStyleHelper.updateDialogUiTheme(alert);
        } else if (exists){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.ExerciseNotSaved))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){

                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();

            mStyleHelper.updateDialogUiTheme(alert);
        } else if (muscleText.getText().equals(getString(R.string.Mplaceholder))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.MusclegroupEmpty))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){

                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();

            mStyleHelper.updateDialogUiTheme(alert);

        } else {
            // Default names when no usable picture exists. Dropping the first six characters of
            // "image_camera" leaves "camera", the same value the missing-file branch sets.
            String first = getResources().getResourceEntryName(R.drawable.image_camera).substring(6);
            String second = "tab_exercises";
            // An empty path means no crop finished, and the defaults above are kept.
            if(!takenPicPath.equals("")){

                File imgFile = new  File(takenPicPath);

                if(imgFile.exists()){
                    DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
                    // The screen's dpi values are used as the target pixel size. For example, a
                    // 2000x2000 picture with a target of 420 gets inSampleSize 4 and decodes to
                    // 500x500.
                    Bitmap myBitmap = ExerciseAddView.decodeFile(takenPicPath, (int)metrics.xdpi, Math.round(metrics.ydpi));

                    ByteArrayOutputStream baos = new  ByteArrayOutputStream();
                    // The full image is stored as Base64 text of a quality-100 JPEG.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte [] bArray = baos.toByteArray();

                    try {
                        baos.flush();
                    } catch (IOException e) {
                    }

                    first = Base64.encodeToString(bArray, Base64.DEFAULT);

                    baos = new  ByteArrayOutputStream();
                    // Thumbnail: the same bitmap resized to 120x120 and compressed at JPEG quality
                    // 40 before Base64 encoding.
                    Bitmap adjustedBitmap = ImageHelper.getResizedBitmap(myBitmap, 120,  120);
                    adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                    bArray = baos.toByteArray();

                    second = Base64.encodeToString(bArray, Base64.DEFAULT);
                } else {
                    //The image file is gone, so reset the icon to the default
                    first = "camera";
                    second = "tab_exercises";
                }
            }

            myAdapter.open();

            // The thumbnail string is passed before the full image string in this call.
            myAdapter.insertExerciseRow(maxId, name, muscleGroup, primaryMuscleName, secondaryMuscleName, second,
                    first, "yes", descriptionText, null, null, true);
            myAdapter.close();

            // show app rater after 2, 5 or 10 exercises total have been entered

            int curRateCount = Preferences.getInt("RATE_EXERCISES_COUNT", 0);
            // Counts successful saves. The rater appears when the new count is 2, 5 or 10, so the
            // third save, with count 3, shows nothing.
            Preferences.putInt("RATE_EXERCISES_COUNT", curRateCount + 1);

            curRateCount = Preferences.getInt("RATE_EXERCISES_COUNT", 0);

            if(curRateCount == 2 || curRateCount == 5 || curRateCount == 10){
                mainActivity.showAppRater();
            }

            //Dismiss this fragment after the exercise has been added
            Preferences.putBoolean("PREVENT_SYNC", false);
            // Clears the editing flag before the back press leaves this screen.
            setIsEditing(false);
            getActivity().onBackPressed();
        }
    }

    /**
     * Resets the muscle names and the group to their unset values and shows the camera image. The
     * OutOfMemoryError retry in onCreateView may run it twice, which only repeats the same
     * assignments.
     */
    private void setUpInterface(){
        primaryMuscleName = "not chosen";
        secondaryMuscleName = "not chosen";
        muscleGroup = getString(R.string.Mplaceholder);

        animation1.setImageResource(R.drawable.image_camera);
        muscleText.setText(muscleGroup);
        // A long press opens the menu built in onCreateContextMenu. A plain tap uses the list
        // dialog from registerButtonListener instead.
        registerForContextMenu(muscleText);

        if(ScreenUtils.isTablet(getActivity())){
            muscleContainer.setVisibility(View.VISIBLE);
            descriptionContainer.setVisibility(View.VISIBLE);
            animation1.setVisibility(View.VISIBLE);
        } else {
            muscleContainer.setVisibility(View.GONE);
            descriptionContainer.setVisibility(View.GONE);
            animation1.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The menu is cleared first so that items from any other registered view do not add up. Only
     * the muscle label gets the group items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();

        MenuInflater inflater = getActivity().getMenuInflater();

        if (v.getId() == R.id.tvExerciseAddEditViewMuscle) {
            inflater.inflate(R.menu.contextmenu_addeditview, menu);

            mStyleHelper.updateMenuItemsColor(menu);
        }
    }

    /**
     * Each item sets the localized label and the stored English key together. Unlike the tap
     * dialog, this path leaves the label's text color unchanged. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.cmiAbs) {
            muscleText.setText(getActivity().getResources().getString(R.string.Abdominals));
            muscleGroup = "Abdominals";
        } else if (item.getItemId() == R.id.cmiArms) {
            muscleText.setText(getActivity().getResources().getString(R.string.Arms));
            muscleGroup = "Arms";
        } else if (item.getItemId() == R.id.cmiBack) {
            muscleText.setText(getActivity().getResources().getString(R.string.Back));
            muscleGroup = "Back";
        } else if (item.getItemId() == R.id.cmiChest) {
            muscleText.setText(getActivity().getResources().getString(R.string.Chest));
            muscleGroup = "Chest";
        } else if (item.getItemId() == R.id.cmiShoulders) {
            muscleText.setText(getActivity().getResources().getString(R.string.Shoulders));
            muscleGroup = "Shoulders";
        } else if (item.getItemId() == R.id.cmiLegs) {
            muscleText.setText(getActivity().getResources().getString(R.string.Legs));
            muscleGroup = "Legs";
        } else if (item.getItemId() == R.id.cmiCardio) {
            muscleText.setText(getActivity().getResources().getString(R.string.Cardio));
            muscleGroup = "Cardio";
        } else if (item.getItemId() == R.id.cmiStretch) {
            muscleText.setText(getActivity().getResources().getString(R.string.Stretch));
            muscleGroup = "Stretch";
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Tab positions: 0 shows the image, 1 the muscle chart, 2 the description. Each switch hides
     * the keyboard first and ignores a missing focus.
     */
    private void setupRadioListener(){
        tabs.setOnTabSelectedListener(new SimpleOnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                //Hide turned on keyboard
                try{
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(imm.isAcceptingText()){
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                    }
                } catch (NullPointerException e){

                }

                switch(tab.getPosition()){
                    case 0:
                        muscleContainer.setVisibility(View.GONE);
                        descriptionContainer.setVisibility(View.GONE);
                        animation1.setVisibility(View.VISIBLE);
                        // Returning to tab 0 shows the camera drawable again. takenPicPath is not
                        // touched, so a cropped picture is still saved.
                        animation1.setImageResource(R.drawable.image_camera);
                        break;
                    case 1:
                        animation1.setVisibility(View.GONE);
                        descriptionContainer.setVisibility(View.GONE);
                        muscleContainer.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        animation1.setVisibility(View.GONE);
                        muscleContainer.setVisibility(View.GONE);
                        descriptionContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Clears both overlays, restores every button on both sides to its style and label, forgets
     * the selection, and only then flips the card, so neither side shows a stale pick.
     */
    public void rotate() {

        helper.clearImages(frontMuscle, backMuscle);
        for (int i = 0; i < buttons.size(); i++) {
            mStyleHelper.styleMuscleButton(buttons.get(i));
            buttons.get(i).setText(getResources().getString(getResources().getIdentifier(frontMuscleStrings.get(i), "string", getActivity().getPackageName())));
        }
        for (int i = 0; i < buttonsBack.size(); i++) {
            mStyleHelper.styleMuscleButton(buttonsBack.get(i));
            buttonsBack.get(i).setText(getResources().getString(getResources().getIdentifier(backMuscleStrings.get(i), "string", getActivity().getPackageName())));
        }
        selectedMuscle = "";
        flip.flipTheView();
    }

    /**
     * Adapter that serves the images array to the cover flow. getItem returns the drawable id and
     * getItemId the position.
     */
    public class MyFancyAdapter extends FancyCoverFlowAdapter {

        @Override
        public int getCount() {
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

        // Provide a View for each item that should be displayed
        @Override
        public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {

            ImageView imageView = null;
            // A recycled view is reused as it is and only its drawable changes. New views fill the
            // parent and scale the image down to fit.
            if (reuseableView != null) {
                imageView = (ImageView) reuseableView;
            } else {
                imageView = new ImageView(viewGroup.getContext());
                imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(FancyCoverFlow.LayoutParams.MATCH_PARENT, FancyCoverFlow.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            }
            imageView.setImageResource(getItem(i));
            // Records the index of the most recently built view.
            currentItem = i;
            return imageView;
        }
    }

    /**
     * Relabels the pick buttons for the centered cover-flow image. Positions 4 to 6 hide the third
     * button. The English labels match primMuscleChoice cases, so position 4 with "Pectoralis
     * Major" saves "muscle_pectoralis_major".
     */
    public void setupFancyListener(){
        fancy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switch(position){
                    case 0:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Rectus Abdominis");
                        pickMuscle2.setText("External Oblique");
                        pickMuscle3.setText("Internal Oblique");
                        break;
                    case 1:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Biceps Brachii");
                        pickMuscle2.setText("Brachioradialis");
                        pickMuscle3.setText("Flexor Carpi Ulnaris");
                        break;
                    case 2:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Triceps Brachii");
                        pickMuscle2.setText("Flexor Carpi Ulnaris");
                        pickMuscle3.setText("Brachioradialis");
                        break;
                    case 3:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Trapezius");
                        pickMuscle2.setText("Infraspinatus");
                        pickMuscle3.setText("Latissimus Dorsi");
                        break;
                    case 4:
                        pickMuscle3.setVisibility(View.GONE);
                        pickMuscle1.setText("Pectoralis Major");
                        pickMuscle2.setText("Pectoralis Minor");
                        break;
                    case 5:
                        pickMuscle3.setVisibility(View.GONE);
                        pickMuscle1.setText("Deltoid");
                        pickMuscle2.setText("Trapezius");
                        break;
                    case 6:
                        pickMuscle3.setVisibility(View.GONE);
                        pickMuscle1.setText("Deltoid");
                        pickMuscle2.setText("Trapezius");
                        break;
                    case 7:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Quadriceps Femoris");
                        pickMuscle2.setText("Adductor");
                        pickMuscle3.setText("Tibialis Anterior");
                        break;
                    case 8:
                        pickMuscle3.setVisibility(View.VISIBLE);
                        pickMuscle1.setText("Gluteus Maximus");
                        pickMuscle2.setText("Biceps Femoris");
                        pickMuscle3.setText("Gastrocnemius");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Wires the three pick buttons to a primary/secondary dialog, the image to a gallery-or-camera
     * dialog, and the muscle label to the group list.
     */
    public void registerButtonListener(){
        pickMuscle1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Hide turned on keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()){
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }
                // The label is read when a dialog button is pressed, so it is whatever
                // setupFancyListener last set on that button. The positive button fills the
                // primary choice and the negative button the secondary one.
                final Button button = (Button) v;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.TippSelectMuscle))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                secMuscleTemp = button.getText().toString();
                            }
                        })
                        .setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                primMuscleTemp = button.getText().toString();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                mStyleHelper.updateDialogUiTheme(alert);
            }
        });

        pickMuscle2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Hide turned on keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()){
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }

                final Button button = (Button) v;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.TippSelectMuscle))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                secMuscleTemp = button.getText().toString();
                            }
                        })
                        .setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                primMuscleTemp = button.getText().toString();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                mStyleHelper.updateDialogUiTheme(alert);
            }
        });

        pickMuscle3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Hide turned on keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()){
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }

                final Button button = (Button) v;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.TippSelectMuscle))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.SMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                secMuscleTemp = button.getText().toString();
                            }
                        })
                        .setPositiveButton(getString(R.string.PMbutton), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                primMuscleTemp = button.getText().toString();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                mStyleHelper.updateDialogUiTheme(alert);
            }
        });

        // ChoosePhoto is always offered. TakePhoto is added only when the device reports a camera.
        animation1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true)
                        .setPositiveButton(getString(R.string.ChoosePhoto), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){

                                // On API 31 or lower, storage permission is checked first. If it
                                // is missing, the permission launcher asks and opens the picker
                                // after a grant. Newer versions open the picker directly.
                                if (mainActivity.is31OrLess()) {
                                    int permState = getActivity().checkSelfPermission(PERMISSIONS_PHOTO[0]);
                                    if (permState != PackageManager.PERMISSION_GRANTED) {
                                        galleryPermissionResultLauncher.launch(PERMISSIONS_PHOTO[0]);
                                    } else {
                                        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                                        pickPhoto.setType("image/png,image/jpeg");
                                        galleryActivityResultLauncher.launch(pickPhoto);
                                    }
                                } else {
                                    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                                    pickPhoto.setType("image/png,image/jpeg");
                                    galleryActivityResultLauncher.launch(pickPhoto);
                                }
                            }
                        });
                if(mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                    // An empty VmPolicy replaces the process-wide one, which drops every VM
                    // StrictMode check set earlier for the whole app, not just for this screen.
                    StrictMode.VmPolicy.Builder builderVm = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builderVm.build());

                    builder.setNegativeButton(R.string.TakePhoto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Same permission gate as the gallery path. When the permission is
                            // missing, only the permission request is launched.
                            if (mainActivity.is31OrLess()) {
                                int permState = getActivity().checkSelfPermission(
                                        PERMISSIONS_PHOTO[0]);
                                if (permState != PackageManager.PERMISSION_GRANTED) {
                                    cameraPermissionResultLauncher.launch(PERMISSIONS_PHOTO[0]);
                                } else {
                                    // Same crop request as in photoActivityResultLauncher: the
                                    // library captures a photo and writes the crop to the cache
                                    // image.jpg.
                                    final Uri imageuri = Uri.fromFile(
                                            new File(requireActivity().getExternalCacheDir(),
                                                    "image.jpg"));

                                    //Start cropping activity
                                    CropImageOptions options = new CropImageOptions();
                                    options.cropShape = CropImageView.CropShape.RECTANGLE;
                                    options.fixAspectRatio = true;
                                    options.showCropOverlay = true;
                                    options.customOutputUri = imageuri;
                                    options.imageSourceIncludeCamera = true;
                                    options.imageSourceIncludeGallery = false;

                                    CropImageContractOptions cropOp = new CropImageContractOptions(null, options);
                                    photoCropActivityResultLauncher.launch(cropOp);
                                }
                            } else {
                                final Uri imageuri = Uri.fromFile(
                                        new File(requireActivity().getExternalCacheDir(),
                                                "image.jpg"));

                                //Start cropping activity
                                CropImageOptions options = new CropImageOptions();
                                options.cropShape = CropImageView.CropShape.RECTANGLE;
                                options.fixAspectRatio = true;
                                options.showCropOverlay = true;
                                options.customOutputUri = imageuri;
                                options.imageSourceIncludeCamera = true;
                                options.imageSourceIncludeGallery = false;

                                CropImageContractOptions cropOp = new CropImageContractOptions(null, options);
                                photoCropActivityResultLauncher.launch(cropOp);
                            }

                        }
                    });
                }
                // Theming is applied before show() here, while the other dialogs in this class
                // apply it after show().
                AlertDialog alert = builder.create();
                mStyleHelper.updateDialogUiTheme(alert);
                alert.show();
            }
        });

        // Offers the eight groups. The menuArray order has to match the position checks in the
        // item listener, which pairs each position with its label and its stored key.
        muscleText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //Hide turned on keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()){
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                }

                ArrayList<String> menuArray = new ArrayList<String>();

                menuArray.add(getString(R.string.Abdominals));
                menuArray.add(getString(R.string.Arms));
                menuArray.add(getString(R.string.Back));
                menuArray.add(getString(R.string.Chest));
                menuArray.add(getString(R.string.Shoulders));
                menuArray.add(getString(R.string.Legs));
                menuArray.add(getString(R.string.Cardio));
                menuArray.add(getString(R.string.Stretch));

                ContextMenuDialog dialog = ContextMenuDialog.newInstance(getActivity(), menuArray);
                final AlertDialog actDialog = dialog.createDialog("");
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        //Styling and functionality
                        if (position == 0) {
                            muscleText.setText(getActivity().getResources().getString(R.string.Abdominals));
                            muscleGroup = "Abdominals";
                        } else if (position == 1) {
                            muscleText.setText(getActivity().getResources().getString(R.string.Arms));
                            muscleGroup = "Arms";
                        } else if (position == 2) {
                            muscleText.setText(getActivity().getResources().getString(R.string.Back));
                            muscleGroup = "Back";
                        } else if (position == 3) {
                            muscleText.setText(getActivity().getResources().getString(R.string.Chest));
                            muscleGroup = "Chest";
                        } else if (position == 4) {
                            muscleText.setText(getActivity().getResources().getString(R.string.Shoulders));
                            muscleGroup = "Shoulders";
                        } else if (position == 5){
                            muscleText.setText(getActivity().getResources().getString(R.string.Legs));
                            muscleGroup = "Legs";
                        } else if (position == 6){
                            muscleText.setText(getActivity().getResources().getString(R.string.Cardio));
                            muscleGroup = "Cardio";
                        } else if (position == 7){
                            muscleText.setText(getActivity().getResources().getString(R.string.Stretch));
                            muscleGroup = "Stretch";
                        }

                        // Switches the label from the secondary placeholder color to the primary
                        // text color once a group is chosen.
                        muscleText.setTextColor(mStyleHelper.getPrimaryTextColor());

                        actDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Handles results started with startActivityForResult in onRequestPermissionsResult. A
     * cancelled result is ignored. A capture crops the currentUri set before the camera started,
     * and a pick first takes its URI from the returned intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != Activity.RESULT_CANCELED) {

            if (requestCode == REQUEST_CAPTURE_IMAGE) {

                ImageHelper.startCroppingActivity(getContext(), this, currentUri);


            } else if (requestCode == REQUEST_PICK_IMAGE) {

                currentUri = intent.getData();

                ImageHelper.startCroppingActivity(getContext(), this, currentUri);

            }
        }
    }

    /**
     * Two passes: the first reads only the image size into o, and the second decodes with the
     * sample size computed from it. For an undecodable file the second pass returns null.
     */
    public static Bitmap decodeFile(String f, int WIDTH,int HIGHT){

        //Decode image size

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(f,o);

        o.inJustDecodeBounds = false;

        o.inSampleSize = calculateInSampleSize(o, WIDTH, HIGHT);

        return BitmapFactory.decodeFile(f, o);

    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: 4000x3000 with a 500x500 request gives halves 2000 and 1500, the loop runs up to 2
     * with 1000 > 500 and 750 > 500, then stops at 4 because 375 is not > 500, so the result is 4.
     * A 0x0 request keeps doubling until a half reaches 0, for example to 512 for a height of
     * 1000.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){

        final int height = options.outHeight;

        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;

            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both

            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {

                inSampleSize *= 2;

            }

        }

        return inSampleSize;
    }

    /**
     * Builds a timestamped JPEG file in the app's external files directory and wraps it in a
     * content URI. The authority has to match a FileProvider declared for the app, or
     * getUriForFile throws. It also stores the URI in currentUri, and the type argument is not
     * read.
     */
    private Uri getOutputMediaFileUri(int type){

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(getActivity().getExternalFilesDir(null),"FPPhoto" + timeStamp + ".jpg");

        //scheme: content://
        currentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", mediaFile);
        return currentUri;
    }

    /**
     * Legacy permission callback matched by request code. A cancelled request delivers an empty
     * results array, which falls through to the error Toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSIONS_PHOTO:
                Logging.debug("TEST", "Got permissions request result");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Logging.debug("TEST", "Permissions for taking photo granted");
                    // EXTRA_OUTPUT makes the camera app write the photo to the content URI. The
                    // result arrives in onActivityResult as REQUEST_CAPTURE_IMAGE, which crops
                    // currentUri.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    //Get path for image and set it to image url, so we can use it when the image gets returned
                    Uri path = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    currentUri = path;

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
                    System.gc();

                    startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);

                } else {

                    Toast.makeText(getContext(), R.string.Error, Toast.LENGTH_SHORT).show();
                }
                return;
            // On a grant the picker is opened, and its result reaches onActivityResult as
            // REQUEST_PICK_IMAGE.
            case REQUEST_PERMISSIONS_GALLERY:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                    pickPhoto.setType("image/png,image/jpeg");
                    startActivityForResult(pickPhoto, REQUEST_PICK_IMAGE);
                } else {
                    Toast.makeText(getContext(), R.string.Error, Toast.LENGTH_SHORT).show();
                }

                return;
        }
    }

    /**
     * Returns a timestamped PNG file in the chosen pictures directory and records the same path in
     * takenPicPath. It returns null when the directory cannot be created or when the type is not
     * MEDIA_TYPE_IMAGE.
     */
    private File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "FitnessPoint");

        // From API 29 the app-specific downloads directory is used, which the app can write
        // without storage permission.
        if (Build.VERSION.SDK_INT >= 29) {
            mediaStorageDir = getActivity().getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS);
        }

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {

            if (!mediaStorageDir.mkdirs()) {

                Logging.debug("FitnessPointCamera", "failed to create directory");
                return null;

            } else {
                File noMedia = new File(mediaStorageDir.getPath()
                        + File.separator + ".nomedia");
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile;

        if (type == MEDIA_TYPE_IMAGE) {

            // mediaFile and takenPicPath are built from the same parts, so the returned file and
            // the saved path always agree.
            mediaFile = new File(mediaStorageDir.getPath()
                    + File.separator + "photo_" + timeStamp + ".png");
            takenPicPath = mediaStorageDir.getPath()
                    + File.separator + "photo_" + timeStamp + ".png";

        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Deletes every collected old path and ignores failed deletes, then clears the editing flag
     * before the superclass handles the back press.
     */
    @Override
    public void onBackPressed() {
        for(String s: oldPaths){
            new File(s).delete();
        }

        setIsEditing(false);
        super.onBackPressed();
    }

    /**
     * Maps the English display name in primMuscleTemp to a muscle resource name, for example
     * "Deltoid" to "muscle_deltoid". "not selected" maps to "muscle_muscleman". Any other text,
     * such as a localized label, leaves primaryMuscleName unchanged, which means "not chosen"
     * unless an earlier save attempt set it.
     */
    public void primMuscleChoice(){
        switch(primMuscleTemp){
            case "Rectus Abdominis":
                primaryMuscleName = "muscle_rectus_abdominis";
                break;

            case "External Oblique":
                primaryMuscleName = "muscle_external_oblique";
                break;

            case "Internal Oblique":
                primaryMuscleName = "muscle_internal_oblique";
                break;

            case "Biceps Brachii":
                primaryMuscleName = "muscle_biceps_brachii";
                break;

            case "Brachioradialis":
                primaryMuscleName = "muscle_brachioradialis";
                break;

            case "Flexor Carpi Ulnaris":
                primaryMuscleName = "muscle_flexor_carpi_ulnaris";
                break;

            case "Triceps Brachii":
                primaryMuscleName = "muscle_triceps_brachii";
                break;

            case "Trapezius":
                primaryMuscleName = "muscle_trapezius";
                break;

            case "Infraspinatus":
                primaryMuscleName = "muscle_infraspinatus";
                break;

            case "Latissimus Dorsi":
                primaryMuscleName = "muscle_latissimus_dorsi";
                break;

            case "Pectoralis Major":
                primaryMuscleName = "muscle_pectoralis_major";
                break;

            case "Pectoralis Minor":
                primaryMuscleName = "muscle_pectoralis_minor";
                break;

            case "Deltoid":
                primaryMuscleName = "muscle_deltoid";
                break;

            case "Quadriceps Femoris":
                primaryMuscleName = "muscle_quadriceps_femoris";
                break;

            case "Adductor":
                primaryMuscleName = "muscle_adductor";
                break;

            case "Tibialis Anterior":
                primaryMuscleName = "muscle_tibialis_anterior";
                break;

            case "Gluteus Maximus":
                primaryMuscleName = "muscle_gluteus_maximus";
                break;

            case "Biceps Femoris":
                primaryMuscleName = "muscle_biceps_femoris";
                break;

            case "Gastrocnemius":
                primaryMuscleName = "muscle_gastrocnemius";
                break;

            case "not selected":
                primaryMuscleName = "muscle_muscleman";
                break;

        }
    }
    /**
     * Mirror of primMuscleChoice for the secondary muscle. Both switches must list the same names
     * so that either dialog button gives the same mapping.
     */
    public void secMuscleChoice(){
        switch(secMuscleTemp){
            case "Rectus Abdominis":
                secondaryMuscleName = "muscle_rectus_abdominis";
                break;

            case "External Oblique":
                secondaryMuscleName = "muscle_external_oblique";
                break;

            case "Internal Oblique":
                secondaryMuscleName = "muscle_internal_oblique";
                break;

            case "Biceps Brachii":
                secondaryMuscleName = "muscle_biceps_brachii";
                break;

            case "Brachioradialis":
                secondaryMuscleName = "muscle_brachioradialis";
                break;

            case "Flexor Carpi Ulnaris":
                secondaryMuscleName = "muscle_flexor_carpi_ulnaris";
                break;

            case "Triceps Brachii":
                secondaryMuscleName = "muscle_triceps_brachii";
                break;

            case "Trapezius":
                secondaryMuscleName = "muscle_trapezius";
                break;

            case "Infraspinatus":
                secondaryMuscleName = "muscle_infraspinatus";
                break;

            case "Latissimus Dorsi":
                secondaryMuscleName = "muscle_latissimus_dorsi";
                break;

            case "Pectoralis Major":
                secondaryMuscleName = "muscle_pectoralis_major";
                break;

            case "Pectoralis Minor":
                secondaryMuscleName = "muscle_pectoralis_minor";
                break;

            case "Deltoid":
                secondaryMuscleName = "muscle_deltoid";
                break;

            case "Quadriceps Femoris":
                secondaryMuscleName = "muscle_quadriceps_femoris";
                break;

            case "Adductor":
                secondaryMuscleName = "muscle_adductor";
                break;

            case "Tibialis Anterior":
                secondaryMuscleName = "muscle_tibialis_anterior";
                break;

            case "Gluteus Maximus":
                secondaryMuscleName = "muscle_gluteus_maximus";
                break;

            case "Biceps Femoris":
                secondaryMuscleName = "muscle_biceps_femoris";
                break;

            case "Gastrocnemius":
                secondaryMuscleName = "muscle_gastrocnemius";
                break;

            case "not selected":
                secondaryMuscleName = "muscle_muscleman";
                break;
        }
    }

    /**
     * Has to run before the checks in performSaveClick, which test name and write the muscle
     * names. The muscle mappings run on every call, so a failed save attempt still updates them.
     */
    public void grabVars(){
        name = exerciseName.getText().toString();
        primMuscleChoice();
        secMuscleChoice();

        descriptionText = description.getText().toString();

    }

    /**
     * The done item saves through the same path as the action-mode Save. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_done){
            performSaveClick();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
