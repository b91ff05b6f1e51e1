/*
 * Animates a live wallpaper scene: a scrolling skyline with water, four framed billboards showing
 * pictures with mirrored reflections, and touch-started dolphin and fireworks effects. The service
 * decodes all scene bitmaps once and searches external storage for picture files. Its engine then
 * loops through the Handler while visible: mDrawCube calls doPhysics, then drawFrame, which locks
 * the canvas, calls drawCube and reposts the runnable. doPhysics moves positions, builds matrices
 * and swaps the billboard picture every 200 steps; drawCube paints the layers back to front and
 * bumps most frame counters. Touch releases on fixed screen bands and shared-preference changes
 * flip the flags both methods read, and all of this state lives in service fields shared with the
 * inner engine.
 */
package com.renlevio.dcfree;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Scene state is kept in service fields, so every engine made by onCreateEngine reads and writes
 * the same bitmaps, matrices and positions.
 */
public class DreamCruise extends WallpaperService 
{	
	/**
	 * Name of the private preference file the engine opens and listens to for layer switches and
	 * the picture folder.
	 */
	public static final String SHARED_PREFS_NAME = "dreamcruisesettings";
	/**
	 * Static, so the last file URI passed to MediaStore is shared by every instance of this
	 * service class.
	 */
	private static Uri chosenImageUri = null;
	
	/**
	 * Schedules mDrawCube; built with the service, it binds to the looper of the thread that
	 * constructed the service.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Picture shown on all four billboards and in the zoom view; doPhysics replaces it every 200
	 * steps, and it can be null after a failed load, which every draw of it checks first.
	 */
	private Bitmap mBitmap;	
	/**
	 * Picture files to cycle through, set by the DCIM search in onCreate or by pickFolder; null or
	 * empty means no storage picture is loaded.
	 */
	private File[] imagelist3;
 
	/**
	 * Chooses the loader in doPhysics: false sends files through MediaStore, true decodes them
	 * with BitmapFactory.decodeFile and options; only onCreate sets it.
	 */
	private boolean thumbnailsMissing = false;
	/**
	 * Used only by the decodeFile call in doPhysics; every resource decode passes no options.
	 */
	private BitmapFactory.Options options = new BitmapFactory.Options();
	
	/**
	 * One matrix per billboard that maps the picture into its frame's quad and places it on
	 * screen, rebuilt on each step where the billboard is visible.
	 */
	private Matrix[] pictureMatrix;	
	private Matrix mMatrix;
	private Matrix zoomMatrix;
	private Matrix dolphinMatrix;
	private Matrix dolphinScaleMatrix;
	/**
	 * Drink style 1 to 5; a touch cycles it, and every glass load and glass layout branches on it.
	 */
	private int chosenDrink = 1;
	
	private Camera mCamera;
	private Paint paint;
	float[] values = new float[9];
	
	private Bitmap bground;
	private Bitmap sky;
	private Bitmap glass;
	private Bitmap fence;
	private Bitmap table;
	
	/**
	 * Built-in pictures, decoded only when onCreate ends with errorText or messageText set;
	 * doPhysics rotates them into mBitmap.
	 */
	private Bitmap[] defaultPics;
	/**
	 * Starts at 1 because mBitmap is first decoded from the same resource as defaultPics[0], so
	 * the first swap shows a different picture.
	 */
	private int defaultPicCnt = 1;
	
	private Bitmap tower1;
	private Bitmap[] burg;
	private Bitmap[] ripple;
	private Bitmap[] water;
	private Bitmap[] water2;
	private Bitmap[] frame;
	/**
	 * Cached frame sizes; half the width centres each frame and picture on its billboard's x.
	 */
	private float[] frameWidth;
	private float[] frameHeight;
	private Bitmap[] dolphin;
	private Bitmap[] afireworks;
	private Bitmap[] bfireworks;
	private Bitmap[] cfireworks;
	private Bitmap[] dfireworks;
	private Bitmap[] efireworks;
	
	/**
	 * reflectionMatrix draws a frame upside down below the strip, reflectionPictureMatrix does the
	 * same for the picture, and scaleReflectMatrix holds the vertical flip used by both.
	 */
	private Matrix[] reflectionMatrix;
	private Matrix[] reflectionPictureMatrix;
	private Matrix[] scaleReflectMatrix;
	private Matrix reflectGlassMatrix;
	private Matrix glassMatrix;
	/**
	 * Filled in the engine's onCreate, one entry per track position.
	 */
	private float[] scaleArray;
	
	private ContentResolver contentResolver = null;
	/**
	 * Non-empty only when storage is not readable; drawCube then shows a fixed notice for a while.
	 */
	private String messageText = "";
	/**
	 * Frame counter for both notices; each notice shows while it is at most 500 and bumps it once
	 * per frame it is drawn.
	 */
	private int messageTimer = 0;
	
	/**
	 * Set to "error" when the DCIM search fails; while it or messageText is non-empty, doPhysics
	 * also cycles the default pictures, and pickFolder clears it once a folder yields pictures.
	 */
	private String errorText = "";
	/**
	 * Maps a billboard track position 0..860 to screen x, which is the position minus 10.
	 */
	private int xArray[];
	
	/**
	 * X offsets of the two copies of every scrolling strip, kept 480 apart so the copies tile;
	 * doPhysics wraps each between -480 and 480.
	 */
	private int bgPosition1 = 0;
	private int bgPosition2 = -480;
	private int yArray[];
	/**
	 * Track position of each billboard; it is drawn only while this is in 0..860, and forward
	 * motion wraps it from 2000 to 0.
	 */
	private int startPosition[];
	/**
	 * Becomes true once a billboard has entered the visible range and had its matrices built;
	 * drawCube draws it only after that.
	 */
	private boolean physicsStarted[] = new boolean[4];
	/**
	 * Picture corners as x,y pairs in the order top-left, bottom-left, top-right, bottom-right;
	 * doPhysics overwrites the size entries with mBitmap's size before each mapping.
	 */
	private float src[] = {0, 0, 0, 210, 310, 0, 311, 211};
	/**
	 * Target quads inside the frames, in src's corner order: dst1 for billboard 0, dst2 for 1,
	 * dst3 for 2, dst4 for 3; unequal corners give the picture a perspective tilt.
	 */
	private float dst1[] = {2, 2, 2, 82, 122, 18, 126, 85};
	private float dst2[] = {3, 9, 2, 62, 146, 2, 148, 64};
	private float dst3[] = {16, 22, 18, 123, 80, 20, 81, 124};
	private float dst4[] = {4, 2, 2, 62, 122, 2, 124, 62};
	/**
	 * Index of the next file in imagelist3; doPhysics wraps it to 0 when it reaches the list
	 * length, also after pickFolder shortens the list.
	 */
	private int cameraPicCnt = 0;	
	
	/**
	 * Current scroll step in pixels per physics step; 0 freezes strips and billboards while
	 * fireworks are on.
	 */
	private int mVelocityX = 1;
	/**
	 * Requested step, 1 to 4 from the speed tap or 0 with fireworks; doPhysics adopts it only when
	 * bgPosition1 is a multiple of it.
	 */
	private int mVelocityXChange = 1;
	private boolean dolphinRequested = false;
	private boolean fireworksRequested = false;
	private boolean zoomRequested = false;
	ShapeDrawable sd;
	Path eclipse = new Path();
	boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    /**
     * Guards every animated layer and touch action; the background, water, fence and notices are
     * drawn whatever its value.
     */
    private boolean isExpired = false;

    /**
     * Layer switches mirrored from preferences: read in the engine constructor and updated one key
     * at a time by onSharedPreferenceChanged.
     */
    boolean showBillboards = true;
	boolean showDolphin = true;
	boolean showDrinks = true;
	boolean allowSpeed = true;
	boolean showFireworks = true;
	boolean showZoom = true;
	
	/**
	 * Name fragment pickFolder matches against storage-root entries; "" and "error" skip the
	 * search when the engine starts.
	 */
	String chosenFolder = "";
	
	/**
	 * Decodes every scene bitmap once, builds the billboard matrices and start positions, then
	 * searches external storage; the search either fills imagelist3 or sets errorText or
	 * messageText, and that result decides whether the default pictures are decoded.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//Set Bitmap Desampling
		options.inSampleSize = 2;
		// An inSampleSize of 2 halves the width and height of a decoded file, a quarter of the
		// pixels; only the storage decode in doPhysics passes these options.
		options.inPurgeable = true;
		options.inScaled = true;
		
		bground = BitmapFactory.decodeResource(getResources(), R.drawable.bannerbgbw1);
		sky = BitmapFactory.decodeResource(getResources(), R.drawable.sky);
		
		// chosenDrink still holds its initial 1 here, so the first glass is loaded; the same
		// five-way choice recurs wherever the glass is reloaded.
		if (chosenDrink == 1)
		{
			glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass1);
		} else if (chosenDrink == 2) {
			
			glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass2);
		} else if (chosenDrink == 3) {
			
			glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass3);
		} else if (chosenDrink == 4) {
			
			glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass4);
		} else if (chosenDrink == 5) {
			
			glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass5);
		}
		
		fence = BitmapFactory.decodeResource(getResources(), R.drawable.fence);
		table = BitmapFactory.decodeResource(getResources(), R.drawable.table);
		
		tower1 = BitmapFactory.decodeResource(getResources(), R.drawable.tower1);
		// Array sizes must match the wrap limits used later: 12 ripple, 6 water, 4 frame, 5
		// dolphin, 13 burg, and 21, 21, 27, 26 and 15 firework frames.
		ripple = new Bitmap[12];
		water = new Bitmap[6];
		water2 = new Bitmap[6];
		frame = new Bitmap[4];
		dolphin = new Bitmap[5];
		afireworks = new Bitmap[21];
		bfireworks = new Bitmap[21];
		cfireworks = new Bitmap[27];
		dfireworks = new Bitmap[26];
		efireworks = new Bitmap[15];
		
		frameWidth = new float[4];
		frameHeight = new float[4];
		pictureMatrix = new Matrix[4];
		zoomMatrix = new Matrix();
		mMatrix = new Matrix();
		reflectionMatrix = new Matrix[4];
		reflectionPictureMatrix = new Matrix[4];
		scaleReflectMatrix = new Matrix[4];
		reflectGlassMatrix = new Matrix();
		glassMatrix = new Matrix();
		// A horizontal mirror; drawCube concatenates it after a translate to draw drink 2's second
		// glass facing the other way.
		reflectGlassMatrix.setScale(-1,1);
		
		startPosition = new int[4];
		burg = new Bitmap[13];
		// Used only to produce a fresh base matrix per billboard each step; with rotateZ(0) it
		// adds no rotation.
		mCamera = new Camera();
		zoomMatrix.setTranslate(0, 200.0f);
		
		//Initialize the Ripple Gallery
		ripple[0] = BitmapFactory.decodeResource(getResources(), R.drawable.wave0);
		// Frames 0 to 5 followed by 5 to 0, so stepping the index forward plays the ripple out and
		// back with no reverse logic.
		ripple[1] = BitmapFactory.decodeResource(getResources(), R.drawable.wave1);
		ripple[2] = BitmapFactory.decodeResource(getResources(), R.drawable.wave2);
		ripple[3] = BitmapFactory.decodeResource(getResources(), R.drawable.wave3);
		ripple[4] = BitmapFactory.decodeResource(getResources(), R.drawable.wave4);
		ripple[5] = BitmapFactory.decodeResource(getResources(), R.drawable.wave5);
		ripple[6] = BitmapFactory.decodeResource(getResources(), R.drawable.wave5);
		ripple[7] = BitmapFactory.decodeResource(getResources(), R.drawable.wave4);
		ripple[8] = BitmapFactory.decodeResource(getResources(), R.drawable.wave3);
		ripple[9] = BitmapFactory.decodeResource(getResources(), R.drawable.wave2);
		ripple[10] = BitmapFactory.decodeResource(getResources(), R.drawable.wave1);
		ripple[11] = BitmapFactory.decodeResource(getResources(), R.drawable.wave0);
		
		//Initialize the Water Gallery
		water[0] = BitmapFactory.decodeResource(getResources(), R.drawable.water0);
		water[1] = BitmapFactory.decodeResource(getResources(), R.drawable.water1);
		water[2] = BitmapFactory.decodeResource(getResources(), R.drawable.water2);
		water[3] = BitmapFactory.decodeResource(getResources(), R.drawable.water3);
		water[4] = BitmapFactory.decodeResource(getResources(), R.drawable.water4);
		water[5] = BitmapFactory.decodeResource(getResources(), R.drawable.water5);
		
		//Initialize the Water 2 Gallery
		water2[0] = BitmapFactory.decodeResource(getResources(), R.drawable.water0);
		// A second, separately decoded set for the second strip copy, indexed by the same
		// waterPosition.
		water2[1] = BitmapFactory.decodeResource(getResources(), R.drawable.water1);
		water2[2] = BitmapFactory.decodeResource(getResources(), R.drawable.water2);
		water2[3] = BitmapFactory.decodeResource(getResources(), R.drawable.water3);
		water2[4] = BitmapFactory.decodeResource(getResources(), R.drawable.water4);
		water2[5] = BitmapFactory.decodeResource(getResources(), R.drawable.water5);	
		
		//Initialize the Frame Gallery
		frame[0] = BitmapFactory.decodeResource(getResources(), R.drawable.image1);
		// Frames differ in size, so their widths and heights are cached per billboard after
		// decoding.
		frame[1] = BitmapFactory.decodeResource(getResources(), R.drawable.image2);
		frame[2] = BitmapFactory.decodeResource(getResources(), R.drawable.image3);
		frame[3] = BitmapFactory.decodeResource(getResources(), R.drawable.image4);
		// Initial picture so the billboards have content before the first 200-step swap.
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arnold);
								
								
		//Initialize the Burg Gallery
		burg[0] = BitmapFactory.decodeResource(getResources(), R.drawable.burg0);
		// drawCube shows one of these at a time; doPhysics walks the index up to 12 and back down.
		burg[1] = BitmapFactory.decodeResource(getResources(), R.drawable.burg1);
		burg[2] = BitmapFactory.decodeResource(getResources(), R.drawable.burg2);
		burg[3] = BitmapFactory.decodeResource(getResources(), R.drawable.burg3);
		burg[4] = BitmapFactory.decodeResource(getResources(), R.drawable.burg4);
		burg[5] = BitmapFactory.decodeResource(getResources(), R.drawable.burg5);
		burg[6] = BitmapFactory.decodeResource(getResources(), R.drawable.burg6);
		burg[7] = BitmapFactory.decodeResource(getResources(), R.drawable.burg7);
		burg[8] = BitmapFactory.decodeResource(getResources(), R.drawable.burg8);
		burg[9] = BitmapFactory.decodeResource(getResources(), R.drawable.burg9);
		burg[10] = BitmapFactory.decodeResource(getResources(), R.drawable.burg10);
		burg[11] = BitmapFactory.decodeResource(getResources(), R.drawable.burg11);
		burg[12] = BitmapFactory.decodeResource(getResources(), R.drawable.burg12);
				
		//Initialize the Dolphin Gallery
		dolphin[0] = BitmapFactory.decodeResource(getResources(), R.drawable.dolphin0);
		dolphin[1] = BitmapFactory.decodeResource(getResources(), R.drawable.dolphin1);
		dolphin[2] = BitmapFactory.decodeResource(getResources(), R.drawable.dolphin2);
		dolphin[3] = BitmapFactory.decodeResource(getResources(), R.drawable.dolphin3);
		dolphin[4] = BitmapFactory.decodeResource(getResources(), R.drawable.dolphin4);
		
		//Initialize the Fireworks Galleries
		afireworks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a0);
		// Burst frames per group; drawCube steps through them every 3 frames once the group has
		// finished rising.
		afireworks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a1);
		afireworks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.a2);
		afireworks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.a3);
		afireworks[4] = BitmapFactory.decodeResource(getResources(), R.drawable.a4);
		afireworks[5] = BitmapFactory.decodeResource(getResources(), R.drawable.a5);
		afireworks[6] = BitmapFactory.decodeResource(getResources(), R.drawable.a6);
		afireworks[7] = BitmapFactory.decodeResource(getResources(), R.drawable.a7);
		afireworks[8] = BitmapFactory.decodeResource(getResources(), R.drawable.a8);
		afireworks[9] = BitmapFactory.decodeResource(getResources(), R.drawable.a9);
		afireworks[10] = BitmapFactory.decodeResource(getResources(), R.drawable.a10);
		afireworks[11] = BitmapFactory.decodeResource(getResources(), R.drawable.a11);
		afireworks[12] = BitmapFactory.decodeResource(getResources(), R.drawable.a12);
		afireworks[13] = BitmapFactory.decodeResource(getResources(), R.drawable.a13);
		afireworks[14] = BitmapFactory.decodeResource(getResources(), R.drawable.a14);
		afireworks[15] = BitmapFactory.decodeResource(getResources(), R.drawable.a15);
		afireworks[16] = BitmapFactory.decodeResource(getResources(), R.drawable.a16);
		afireworks[17] = BitmapFactory.decodeResource(getResources(), R.drawable.a17);
		afireworks[18] = BitmapFactory.decodeResource(getResources(), R.drawable.a18);
		afireworks[19] = BitmapFactory.decodeResource(getResources(), R.drawable.a19);
		afireworks[20] = BitmapFactory.decodeResource(getResources(), R.drawable.a20);
		
		bfireworks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.b0);
		bfireworks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.b1);
		bfireworks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.b2);
		bfireworks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.b3);
		bfireworks[4] = BitmapFactory.decodeResource(getResources(), R.drawable.b4);
		bfireworks[5] = BitmapFactory.decodeResource(getResources(), R.drawable.b5);
		bfireworks[6] = BitmapFactory.decodeResource(getResources(), R.drawable.b6);
		bfireworks[7] = BitmapFactory.decodeResource(getResources(), R.drawable.b7);
		bfireworks[8] = BitmapFactory.decodeResource(getResources(), R.drawable.b8);
		bfireworks[9] = BitmapFactory.decodeResource(getResources(), R.drawable.b9);
		bfireworks[10] = BitmapFactory.decodeResource(getResources(), R.drawable.b10);
		bfireworks[11] = BitmapFactory.decodeResource(getResources(), R.drawable.b11);
		bfireworks[12] = BitmapFactory.decodeResource(getResources(), R.drawable.b12);
		bfireworks[13] = BitmapFactory.decodeResource(getResources(), R.drawable.b13);
		bfireworks[14] = BitmapFactory.decodeResource(getResources(), R.drawable.b14);
		bfireworks[15] = BitmapFactory.decodeResource(getResources(), R.drawable.b15);
		bfireworks[16] = BitmapFactory.decodeResource(getResources(), R.drawable.b16);
		bfireworks[17] = BitmapFactory.decodeResource(getResources(), R.drawable.b17);
		bfireworks[18] = BitmapFactory.decodeResource(getResources(), R.drawable.b18);
		bfireworks[19] = BitmapFactory.decodeResource(getResources(), R.drawable.b19);
		bfireworks[20] = BitmapFactory.decodeResource(getResources(), R.drawable.b20);
		
		cfireworks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.c0);
		cfireworks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.c1);
		cfireworks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.c2);
		cfireworks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.c3);
		cfireworks[4] = BitmapFactory.decodeResource(getResources(), R.drawable.c4);
		cfireworks[5] = BitmapFactory.decodeResource(getResources(), R.drawable.c5);
		cfireworks[6] = BitmapFactory.decodeResource(getResources(), R.drawable.c6);
		cfireworks[7] = BitmapFactory.decodeResource(getResources(), R.drawable.c7);
		cfireworks[8] = BitmapFactory.decodeResource(getResources(), R.drawable.c8);
		cfireworks[9] = BitmapFactory.decodeResource(getResources(), R.drawable.c9);
		cfireworks[10] = BitmapFactory.decodeResource(getResources(), R.drawable.c10);
		cfireworks[11] = BitmapFactory.decodeResource(getResources(), R.drawable.c11);
		cfireworks[12] = BitmapFactory.decodeResource(getResources(), R.drawable.c12);
		cfireworks[13] = BitmapFactory.decodeResource(getResources(), R.drawable.c13);
		cfireworks[14] = BitmapFactory.decodeResource(getResources(), R.drawable.c14);
		cfireworks[15] = BitmapFactory.decodeResource(getResources(), R.drawable.c15);
		cfireworks[16] = BitmapFactory.decodeResource(getResources(), R.drawable.c16);
		cfireworks[17] = BitmapFactory.decodeResource(getResources(), R.drawable.c17);
		cfireworks[18] = BitmapFactory.decodeResource(getResources(), R.drawable.c18);
		cfireworks[19] = BitmapFactory.decodeResource(getResources(), R.drawable.c19);
		cfireworks[20] = BitmapFactory.decodeResource(getResources(), R.drawable.c20);
		cfireworks[21] = BitmapFactory.decodeResource(getResources(), R.drawable.c21);
		cfireworks[22] = BitmapFactory.decodeResource(getResources(), R.drawable.c22);
		cfireworks[23] = BitmapFactory.decodeResource(getResources(), R.drawable.c23);
		cfireworks[24] = BitmapFactory.decodeResource(getResources(), R.drawable.c24);
		cfireworks[25] = BitmapFactory.decodeResource(getResources(), R.drawable.c25);
		cfireworks[26] = BitmapFactory.decodeResource(getResources(), R.drawable.c26);
		
		dfireworks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.d0);
		dfireworks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.d1);
		dfireworks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.d2);
		dfireworks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.d3);
		dfireworks[4] = BitmapFactory.decodeResource(getResources(), R.drawable.d4);
		dfireworks[5] = BitmapFactory.decodeResource(getResources(), R.drawable.d5);
		dfireworks[6] = BitmapFactory.decodeResource(getResources(), R.drawable.d6);
		dfireworks[7] = BitmapFactory.decodeResource(getResources(), R.drawable.d7);
		dfireworks[8] = BitmapFactory.decodeResource(getResources(), R.drawable.d8);
		dfireworks[9] = BitmapFactory.decodeResource(getResources(), R.drawable.d9);
		dfireworks[10] = BitmapFactory.decodeResource(getResources(), R.drawable.d10);
		dfireworks[11] = BitmapFactory.decodeResource(getResources(), R.drawable.d11);
		dfireworks[12] = BitmapFactory.decodeResource(getResources(), R.drawable.d12);
		dfireworks[13] = BitmapFactory.decodeResource(getResources(), R.drawable.d13);
		dfireworks[14] = BitmapFactory.decodeResource(getResources(), R.drawable.d14);
		dfireworks[15] = BitmapFactory.decodeResource(getResources(), R.drawable.d15);
		dfireworks[16] = BitmapFactory.decodeResource(getResources(), R.drawable.d16);
		dfireworks[17] = BitmapFactory.decodeResource(getResources(), R.drawable.d17);
		dfireworks[18] = BitmapFactory.decodeResource(getResources(), R.drawable.d18);
		dfireworks[19] = BitmapFactory.decodeResource(getResources(), R.drawable.d19);
		dfireworks[20] = BitmapFactory.decodeResource(getResources(), R.drawable.d20);
		dfireworks[21] = BitmapFactory.decodeResource(getResources(), R.drawable.d21);
		dfireworks[22] = BitmapFactory.decodeResource(getResources(), R.drawable.d22);
		dfireworks[23] = BitmapFactory.decodeResource(getResources(), R.drawable.d23);
		dfireworks[24] = BitmapFactory.decodeResource(getResources(), R.drawable.d24);
		dfireworks[25] = BitmapFactory.decodeResource(getResources(), R.drawable.d25);
		
		efireworks[0] = BitmapFactory.decodeResource(getResources(), R.drawable.e0);
		efireworks[1] = BitmapFactory.decodeResource(getResources(), R.drawable.e1);
		efireworks[2] = BitmapFactory.decodeResource(getResources(), R.drawable.e2);
		efireworks[3] = BitmapFactory.decodeResource(getResources(), R.drawable.e3);
		efireworks[4] = BitmapFactory.decodeResource(getResources(), R.drawable.e4);
		efireworks[5] = BitmapFactory.decodeResource(getResources(), R.drawable.e5);
		efireworks[6] = BitmapFactory.decodeResource(getResources(), R.drawable.e6);
		efireworks[7] = BitmapFactory.decodeResource(getResources(), R.drawable.e7);
		efireworks[8] = BitmapFactory.decodeResource(getResources(), R.drawable.e8);
		efireworks[9] = BitmapFactory.decodeResource(getResources(), R.drawable.e9);
		efireworks[10] = BitmapFactory.decodeResource(getResources(), R.drawable.e10);
		efireworks[11] = BitmapFactory.decodeResource(getResources(), R.drawable.e11);
		efireworks[12] = BitmapFactory.decodeResource(getResources(), R.drawable.e12);
		efireworks[13] = BitmapFactory.decodeResource(getResources(), R.drawable.e13);
		efireworks[14] = BitmapFactory.decodeResource(getResources(), R.drawable.e14);
		
		// mVelocityX is 1 at this point, so the first billboard starts at track position 0.
		int position = 0;
		if (mVelocityX < 0)
		{
			position = 700;
		}
		
		//Initialize the Frames
		for (int i = 0; i < 4; i++)
		{
			// Starts are spaced 500 apart behind the first: with velocity 1 they are 0, -500,
			// -1000 and -1500, so each enters the visible 0..860 range 500 steps after the one
			// before, and the 2000 wrap in doPhysics keeps that spacing.
			frameWidth[i] = frame[i].getWidth();
			frameHeight[i] = frame[i].getHeight();
			pictureMatrix[i] = new Matrix();
			reflectionMatrix[i] = new Matrix();
			reflectionPictureMatrix[i] = new Matrix();
			scaleReflectMatrix[i] = new Matrix();
			// Cleared so no billboard is drawn until doPhysics has built its matrices.
			physicsStarted[i] = false;
			startPosition[i] = position;		
			
			if (mVelocityX < 0)
			{
				position = position + 500;
			} else {
			
				position = position - 500;
			}
		}
		
		dolphinMatrix = new Matrix();
		dolphinScaleMatrix = new Matrix();
		
		// Initialize the paint object
    	paint = new Paint();
        // Alpha 80 out of 255 makes the reflections faint; drawCube passes this paint only to
        // reflection draws.
        paint.setAlpha(80);
        
	    // Check for SD Card
	    String state = Environment.getExternalStorageState();
	    // Mounted means readable and writable, mounted read-only means readable only; any other
	    // state means neither, which later sets messageText.
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	    {
	        // We can only read the media
	    	mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } 
	    else
	    {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	mExternalStorageWriteable = false;
	    	mExternalStorageAvailable = false;
	    }
	    
	    // Search order: the first root entry whose name contains DCIM, inside it the first entry
	    // containing .thumbnails, then the picture files inside that; File.listFiles defines no
	    // order, so [0] is whichever entry the file system lists first.
	    if (mExternalStorageAvailable == true)
	    {
	    	File images = Environment.getExternalStorageDirectory();
	    	
		    try
		    {
		    	//Look for DCIM folder
		    	FilenameFilter fileFilter1 = new FilenameFilter()
			    {
			    	public boolean accept(File dir, String name) 
			    	{
			    		return name.contains("DCIM");
			    	}
				};
				
				// A null result sets the error state below; an empty array still reaches
				// imagelist1[0], whose out-of-range index throws into the catch and sets the same
				// state.
				File[] imagelist1 = images.listFiles(fileFilter1);
				
				if (imagelist1 != null)
				{
					//Look for system gallery thumbnails
					FilenameFilter fileFilter2 = new FilenameFilter()
				    {
				    	public boolean accept(File dir, String name) 
				    	{
				    		return name.contains(".thumbnails");
				    	}
					};
					
					File[] imagelist2 = imagelist1[0].listFiles(fileFilter2);
					
					// With no thumbnails folder, every DCIM entry is accepted, because
					// contains("") is true for any name, and the first entry becomes the picture
					// folder with files decoded directly.
					if (imagelist2 == null || imagelist2.length == 0)
					{
						thumbnailsMissing = true;
						
						//There are no thumbnails we get the first folder in sdcard/DCIM
						//e.g. camera folder
						FilenameFilter fileFilter3 = new FilenameFilter()
					    {
					    	public boolean accept(File dir, String name) 
					    	{
					    		return name.contains("");
					    	}
						};
						
						imagelist2 = imagelist1[0].listFiles(fileFilter3);
					}
					
					if (imagelist2 != null)
					{
						if (imagelist2.length > 0)
						{
							//Look for files
							FilenameFilter fileFilter3 = new FilenameFilter()
						    {
						    	public boolean accept(File dir, String name) 
						    	{
						    		return name.endsWith(".jpg") || name.endsWith(".jpeg")  ||
									name.endsWith(".gif") || name.endsWith(".png");
						    	}
							};
							
							// Only the listed extensions are kept, and endsWith is case-sensitive,
							// so a name ending in .JPG is skipped; a first entry that is a plain
							// file lists as null here.
							imagelist3 = imagelist2[0].listFiles(fileFilter3);
						} else {
							
							errorText = "error";
							// Resetting the shared timer lets the error notice show for its full
							// 501 frames.
							messageTimer = 0;
						}
					} else {
					
						errorText = "error";
						messageTimer = 0;
					}
				} else {
					
					errorText = "error";
					messageTimer = 0;
				}
		    } catch (Exception e) {
		    	
		        // Any failure in the search ends here with the error state; messageTimer keeps its
		        // initial 0.
		        errorText = "error";
		    }
		    
		    // Fetched only when storage is readable; doPhysics uses it only in that case, for
		    // MediaStore loads.
		    contentResolver = getContentResolver();			    
	    }
	    
	    if (mExternalStorageAvailable == false)
	    {
	    	// The notice drawCube shows uses its own fixed lines; this text only has to be
	    	// non-empty to trigger it and the default pictures.
	    	messageText = "SD Card is unmounted. This Wallpaper needs your SD to be mounted to be able to run properly.";
	    	messageTimer = 0;
	    }
	    
	    // Default pictures are decoded only in the error or message case, which is also the only
	    // case in which doPhysics indexes defaultPics.
	    if (!errorText.equals("") || !messageText.equals(""))
	    {
	    	//Initialize the Default Pictures
			defaultPics = new Bitmap[5];
			defaultPics[0] = BitmapFactory.decodeResource(getResources(), R.drawable.arnold);
			defaultPics[1] = BitmapFactory.decodeResource(getResources(), R.drawable.teens);
			defaultPics[2] = BitmapFactory.decodeResource(getResources(), R.drawable.couple);
			defaultPics[3] = BitmapFactory.decodeResource(getResources(), R.drawable.baby);
			defaultPics[4] = BitmapFactory.decodeResource(getResources(), R.drawable.family);
	    }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Each call builds a new engine over the same service fields, so two live engines would both
	 * advance one shared scene.
	 */
	@Override
	public Engine onCreateEngine()
	{
		return new CubeEngine();
	}
	
	
	/**
	 * Runs the animation loop and handles touches and preference changes; it owns the frame
	 * counters and firework state below, while scene state lives in the service.
	 */
	class CubeEngine 
				extends Engine
				implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * White, size 20 paint for the notice text and its border.
		 */
		private final Paint mPaint = new Paint();
		
		/**
		 * Last touch point from any event, -1 until the first touch; doPhysics rebuilds the
		 * dolphin matrix from it each step, so a later touch moves a running dolphin and its
		 * ripple.
		 */
		private float mTouchX = -1;		
		private float mTouchY = -1;
		/**
		 * Steps since the last storage picture swap; defaultCycle counts the same for default
		 * pictures.
		 */
		private int oneCycle = 0;
		private int defaultCycle = 0;
		private SharedPreferences mPrefs;
		/**
		 * Gates reposting in drawFrame, so the loop stops once it is false.
		 */
		private boolean mVisible;
		
		/**
		 * Opens the preferences, registers for changes, loads every layer switch and, if a folder
		 * was saved, loads its picture list before the first frame.
		 */
		CubeEngine()
		{
			mPrefs = DreamCruise.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			
			// With a null key none of the key tests match, so this call changes nothing; the
			// explicit reads below load the values.
			onSharedPreferenceChanged(mPrefs, null);
			
			showBillboards = mPrefs.getBoolean("keybillboards", true);
			showDolphin = mPrefs.getBoolean("keydolphin", true);
			showDrinks = mPrefs.getBoolean("keydrinks", true);
			allowSpeed = mPrefs.getBoolean("keyspeed", true);
			showFireworks = mPrefs.getBoolean("keyfireworks", true);
			showZoom = mPrefs.getBoolean("keyzoom", true);
			chosenFolder = mPrefs.getString("keyfolders", "");
			
			// Startup skips "" and "error"; a later change to "" through the listener still runs
			// pickFolder, which then matches the first root entry.
			if (!chosenFolder.equals("error") && !chosenFolder.equals(""))
			{
				pickFolder();
			}
		}
		
		/**
		 * One animation tick: advance state, then draw; drawFrame reposts this runnable, which
		 * keeps the loop going.
		 */
		private final Runnable mDrawCube = new Runnable() 
		{
			public void run()
			{				
				doPhysics();
				drawFrame();
			}
		};		
		
		int centerPosition = -1;
		/**
		 * Base y of the fence; fenceMovement, bobbing between -1 and 6, shifts the fence, table
		 * and glasses together along x and y.
		 */
		int fencePosition = 695;
		int fenceMovement = 0;
		int waterPosition = 0;
		int dolphinPosition = 0;
		/**
		 * Frame counters bumped in drawCube; doPhysics or drawCube compares each to a threshold
		 * and steps the matching animation.
		 */
		int skipPixels = 0;
		int skipPixelsForDolphin = 0;
		int skipPixelsForWave = 0;
		int skipPixelsForWater = 0;
		int skipPixelsForTower = 0;
		int skipPixelsForBurg = 0;
		/**
		 * Direction of the fence bob: true moves it down-right, false back.
		 */
		boolean toggleFence = true;
		/**
		 * Blink state of the tower; the tower bitmap is drawn only while this is false.
		 */
		boolean litTower = true;
		/**
		 * Direction of the burg light walk: true counts up, false counts down.
		 */
		boolean litBurg = true;
		boolean startRipples = false;
		int wavePosition = 0;
		int burgPosition = 0;
		
		/**
		 * Start positions of the firework groups; a fireworks tap and the end of each burst
		 * restore these same values.
		 */
		int afireX = 100;
		int afireY = 200;
		int bfireY = 225;

		int dfireY = 401;
		int dfireX = 129;
		int efireX = 200;
		int efireY = 200;

		/**
		 * Rise per frame of group A; A and C slow by 1 every 50 frames down to 0, while D and E
		 * keep rising at 3.
		 */
		int aYDelta = 3;
		/**
		 * Counters that pace each group's burst frames to one step per 3 frames.
		 */
		int askip = 0;
		
		int cfireX = 300;
		int cfireY = 200;
		int cYDelta = 3;
		
		int dYDelta = 3;
		int eYDelta = 3;
		
		int cskip = 0;
		int dskip = 0;
		int eskip = 0;
		
		/**
		 * Shared by A and C, so restarting one group does not realign when its rise slows.
		 */
		int skipPixelForFireWorks = 0;
		int skipPixelForDFireWorks = 0;
		int skipPixelForEFireWorks = 0;
		int skipA = 0;
		
		int skipB = 0;
		int skipC = 0;
		int skipD = 0;
		int skipE = 0;
		
		/**
		 * Current burst frame of each group; A's index also selects the bfireworks frame.
		 */
		int afirePosition = 0;
		int cfirePosition = 0;
		int dfirePosition = 0;
		int efirePosition = 0;
		
		/**
		 * Alternates group E between its two copy patterns each time its burst finishes.
		 */
		boolean eToggle = false;
		
		/**
		 * True once a group has risen above y 50 (D is measured 120 above dfireY); a group then
		 * stops rising and plays its burst frames until it restarts.
		 */
		boolean aReached = false;
		boolean cReached = false;
		boolean dReached = false;
		boolean eReached = false;
		
		/**
		 * Advances scene state one step without drawing: speed change, strip wrap, picture swaps,
		 * the dolphin matrix, billboard matrices and track positions, and the wave, tower and burg
		 * frames. Only mDrawCube calls it, so the direct drawFrame calls from visibility, surface
		 * and offset changes redraw without a physics step.
		 */
		void doPhysics() 
		{
			oneCycle++;

			if (allowSpeed == true)
			{
				// A requested speed is adopted only when bgPosition1 is a multiple of it; since
				// 480 is a multiple of 1 to 4, the strip still lands exactly on 480. Example: at
				// speed 1 with bgPosition1 7, a request for 3 waits until 9, then runs 12, 15 and
				// so on up to 480.
				if (mVelocityXChange != mVelocityX)
				{
					if (bgPosition1 % mVelocityXChange == 0)
					{
						mVelocityX = mVelocityXChange;
					}
				}
			}
			
			// Moving forward, a copy that reached 480 jumps to -480, left of the other copy, so
			// the two keep tiling; the negative branch mirrors this.
			if (mVelocityX >= 0)
			{
				if (bgPosition1 >= 480)
				{
					bgPosition1 = -480;
				}
				
				if (bgPosition2 >= 480)
				{
					bgPosition2 = -480;
				}
			} else {
				
				if (bgPosition1 <= -480)
				{
					bgPosition1 = 480;					
				}
				
				if (bgPosition2 <= -480)
				{
					bgPosition2 = 480;					
				}
			}
			
			if (isExpired == false)
			{
				if (mExternalStorageAvailable == true)
				{	
					// A new picture every 200 steps; oneCycle is reset only here, so it just keeps
					// counting while storage is unreadable.
					if (oneCycle >= 200)
					{
						oneCycle = 0;				
						
					    try
					    {
					    	if (imagelist3 != null)
					    	{
					    		if (imagelist3.length > 0)
					    		{
								    // Wrapping before use also covers a shorter list set by
								    // pickFolder since the last swap.
								    if (cameraPicCnt >= imagelist3.length)
								    {
								    	cameraPicCnt = 0;
								    }
								    					    	
								   	if (mBitmap != null)
							    	{
								   		// The old pixels are freed before the next decode
								   		// allocates; the decode result is assigned before drawCube
								   		// next reads mBitmap.
								   		mBitmap.recycle();
							    	}					         					         						    	
							    	
							    	// When gallery thumbnails were found, imagelist3 holds files
							    	// from the .thumbnails folder, and they load through
							    	// MediaStore. Otherwise the file itself is decoded with
							    	// options (inSampleSize 2).
							    	if (thumbnailsMissing == false)
							    	{
							    		// A file URI is passed to MediaStore, which reads the
							    		// picture through the content resolver fetched in
							    		// onCreate.
							    		chosenImageUri = Uri.fromFile(imagelist3[cameraPicCnt]);
							    		mBitmap = MediaStore.Images.Media.getBitmap(contentResolver, chosenImageUri);
							    	} else {
							    		
							    		// decodeFile returns null for an undecodable file, which
							    		// leaves mBitmap null until the next swap; every draw of
							    		// it checks for that.
							    		mBitmap = BitmapFactory.decodeFile(imagelist3[cameraPicCnt].getPath(), options);
							    	}
					         					         						    				    	
					    			// Advancing after a successful load moves to the next file for
					    			// the next swap.
					    			cameraPicCnt++;
					    		}
					    	}
					    } catch (Exception e) {
					    	
					    	e.printStackTrace();
					        // The counter also advances on failure, so the next attempt, 200
					        // frames later, tries the next file. The old picture is already
					        // recycled, so none is shown until then.
					        mBitmap = null;
					        cameraPicCnt++;
					    }
					}
				}			
				
				if (errorText.equals("") && messageText.equals("")) 
				{
					
				} else {
					
					if (defaultCycle >= 200)
					{
						defaultCycle = 0;
						
						// The check before use keeps the index in 0..4, giving the order 1, 2, 3,
						// 4, 0, 1 across swaps.
						if (defaultPicCnt > 4)
						{
							defaultPicCnt = 0;
						}
						
						mBitmap = defaultPics[defaultPicCnt];
						defaultPicCnt++;
					}
					
					defaultCycle++;
				}
			}
			
			// Clamping to 480 after the step stops a copy from overshooting; the wrap above moves
			// it to -480 on the next step.
			bgPosition1 = bgPosition1 + mVelocityX;
			
			if (bgPosition1 > 480)
			{
				bgPosition1 = 480;
			}
			
			bgPosition2 = bgPosition2 + mVelocityX;
			
			if (bgPosition2 > 480)
			{
				bgPosition2 = 480;
			}
			
			if (isExpired == false)
			{
				if (dolphinRequested == true)
				{
					// Scale follows touch depth: y 600 and over draws at full size, 450 to 600 at
					// 0.001439 times y (y 500 gives about 0.72), and under 450 the scale is 0. A
					// touch right of x 400 mirrors the dolphin.
					if (mTouchY >= 600)
					{				
						if (mTouchX > 400)
						{
							dolphinScaleMatrix.setScale(-1, 1);
						} else {
							
							dolphinScaleMatrix.setScale(1, 1);
						}
					} else if(mTouchY >= 450 && mTouchY < 600){
						
						if (mTouchX > 400)
						{
							dolphinScaleMatrix.setScale(-0.001439f * mTouchY, 0.001439f * mTouchY);
						} else {
							
							dolphinScaleMatrix.setScale(0.001439f * mTouchY, 0.001439f * mTouchY);
						}
						
					} else {
						
						dolphinScaleMatrix.setScale(0 * mTouchY, 0 * mTouchY);					
					}
					
					// The translate offsets the image by 75 scaled pixels in x and y from the
					// touch point (about 54 at y 500); concatenating the scale after the translate
					// means points are scaled first and then moved.
					dolphinMatrix.setTranslate(mTouchX - (75* (0.001439f * mTouchY)), mTouchY - (75 * (0.001439f * mTouchY)));
					dolphinMatrix.setConcat(dolphinMatrix, dolphinScaleMatrix);
				}
			}
			
			if (isExpired == false)
			{		
				for (int i = 0; i < 4; i++) 
				{
					// Matrices are built only inside the visible range, where xArray has an entry
					// for the position.
					if (startPosition[i] >= 0 && startPosition[i] <= 860) 
					{
						// Camera.getMatrix overwrites both matrices, giving a fresh base each
						// step, so the postTranslate below does not build up over frames.
						mCamera.save();
						mCamera.rotateZ(0.0f);
				    	mCamera.getMatrix(pictureMatrix[i]);
				    	mCamera.getMatrix(reflectionPictureMatrix[i]);

				    	mCamera.restore();
						
				    	// Marks that this billboard's matrices now hold valid values, which
				    	// drawCube requires before drawing it.
				    	if (physicsStarted[i] == false)
				    	{
				    		physicsStarted[i] = true;
				    	}
				    	
				    	// Vertical flip that turns the reflections upside down.
				    	scaleReflectMatrix[i].setScale(1, -1);
				    	src[0] = 0;
						src[1] = 0;
						src[2] = 0;
						src[5] = 0;
					
						// drawCube skips the picture while mBitmap is null, so the matrix built
						// from this all-zero quad is not used.
						if (mBitmap != null)
						{
							src[3] = mBitmap.getHeight();
							src[4] = mBitmap.getWidth();
							src[6] = mBitmap.getWidth();
							src[7] = mBitmap.getHeight();
						} else {
							
							src[3] = 0;
							src[4] = 0;
							src[6] = 0;
							src[7] = 0;
						}
					
				    	mMatrix.reset();
				    
				    	// Each billboard index uses its own target quad and its own x and y
				    	// offsets; the picture sits near y 300 and its reflection near y 560 to
				    	// 575.
				    	if(i == 3)
				    	{
				    		mMatrix.setPolyToPoly(src, 0, dst4, 0, 4);
				    		pictureMatrix[i].postTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 8, 302);
				    		reflectionMatrix[i].setTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 7, 565);
				    	} else if(i == 0) {
				    		
				    		mMatrix.setPolyToPoly(src, 0, dst1, 0, 4);
				    		pictureMatrix[i].postTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 16, 300);
				    		reflectionMatrix[i].setTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 16, 570);
				    	} else if(i == 2) {
				    		
				    		mMatrix.setPolyToPoly(src, 0, dst3, 0, 4);
				    		pictureMatrix[i].postTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 8, 295);
				    		reflectionMatrix[i].setTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 8, 575);
				    	} else {
				       
				    		mMatrix.setPolyToPoly(src, 0, dst2, 0, 4);
				    		pictureMatrix[i].postTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 6, 308);
				    		reflectionMatrix[i].setTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2) + 5, 560);
				    	}
				    	
				    	// Order matters: pictureMatrix maps the picture into the quad and then
				    	// translates it, while reflectionPictureMatrix maps into the quad, flips
				    	// vertically, then translates, so the mirrored picture hangs below the
				    	// strip.
				    	pictureMatrix[i].setConcat(pictureMatrix[i], mMatrix);
				    	reflectionMatrix[i].setConcat(reflectionMatrix[i], scaleReflectMatrix[i]);
				    	reflectionPictureMatrix[i].setConcat(reflectionPictureMatrix[i], reflectionMatrix[i]);
				    	reflectionPictureMatrix[i].setConcat(reflectionPictureMatrix[i], mMatrix);
				    	
				    	// Rebuilt for the frame's own reflection, which needs no quad mapping:
				    	// flip, then translate to the frame's left edge at y 575.
				    	reflectionMatrix[i].reset();
				    	reflectionMatrix[i].setTranslate(xArray[startPosition[i]] - (frameWidth[i] / 2), 575);
				    	reflectionMatrix[i].setConcat(reflectionMatrix[i], scaleReflectMatrix[i]);			    	
					}
					
					// Wrapping at 2000 equals four billboards times 500 spacing, so the cycle
					// repeats evenly; at speed 1 each billboard is visible for 861 of every 2000
					// steps.
					if (mVelocityX >= 0)
					{
						startPosition[i] = startPosition[i] + mVelocityX;
						
						if (startPosition[i] >= 2000)
						{
							startPosition[i] = 0;
						}
					} else {
						
						startPosition[i] = startPosition[i] + mVelocityX;
						
						if (i == 0)
						{
							if (startPosition[i] <= -2000)
							{
								startPosition[i] = 0;
							}
						}
					}
				}
				
				// A running dolphin steps to its next frame every 6 frames; drawCube ends the run
				// after the last frame.
				if (dolphinRequested == true)
				{
					if (skipPixelsForDolphin >= 6)
					{
						dolphinPosition++;
						skipPixelsForDolphin = 0;
					}
				}
				
				if (startRipples == true)
				{
					if (skipPixelsForWave >= 5)
					{
						wavePosition = (wavePosition + 1) % ripple.length;
						skipPixelsForWave = 0;
					}
				}
				
				// The wave advances every 5 frames whether or not ripples are showing. It wraps
				// after the last ripple image, also while the dolphin is hidden.
				if (skipPixelsForWave >= 5)
				{
					wavePosition = (wavePosition + 1) % ripple.length;
					skipPixelsForWave = 0;
				}
				
				// The tower blinks every 30 frames; its counter is bumped in drawCube.
				if (skipPixelsForTower >= 30)
				{
					if (litTower == true)
					{
						litTower = false;
					} else {
						
						litTower = true;
					}
					
					skipPixelsForTower = 0;
				}
				
				// burgPosition walks from 0 to 12 and back, one step every 7 frames: at 12 the
				// direction flips so the next value is 11, at 0 it flips so the next is 1, staying
				// inside burg's 13 entries.
				if (skipPixelsForBurg >= 7)
				{
					if (burgPosition >= 12)
					{
						litBurg = false;		
					}	
					
					if (burgPosition <= 0)
					{
						litBurg = true;
					}
					
					if (litBurg == true)
					{
						burgPosition++;
					} else {
						
						burgPosition--;
					}
					
					skipPixelsForBurg = 0;
				}
			}
		}
			
		/**
		 * Enables touches and fills the per-position tables for the 861 track positions; xArray
		 * must be filled before the first doPhysics reads it.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{	
			super.onCreate(surfaceHolder);
			
			setTouchEventsEnabled(true);
			
			xArray = new int[861];
			yArray = new int[861];
			scaleArray = new float[861];

			float scaleIncrement = 0.4f;
			
			// Index i + 10 maps positions 0..860 to x -10..850. scaleArray grows by 0.002 per step
			// left of x 400 and 0.001 after, from 0.402 at the first entry to about 1.671 at the
			// last.
			for (int i = -10; i <= 850; i++)
			{
				xArray[i + 10] = i;
				yArray[i + 10] = 700;
				
				if (i < 400)
				{
					scaleIncrement = scaleIncrement + 0.002f;
				} else {
					
					scaleIncrement = scaleIncrement + 0.001f;
				}
				
				scaleArray[i + 10] = scaleIncrement;
			}
			
			mPaint.setColor(Color.WHITE);
	        mPaint.setStyle(Paint.Style.FILL);
	        mPaint.setTextSize(20);
		}

		/**
		 * Cancels the pending tick and the preference listener; without removeCallbacks the
		 * handler would keep running ticks for this engine.
		 */
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			mHandler.removeCallbacks(mDrawCube);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Becoming visible draws at once and, through drawFrame, restarts the loop; hiding only
		 * cancels the pending tick, and drawFrame does not repost while mVisible is false.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) 
		{
			mVisible = visible;

			if (visible == true)
			{
				drawFrame();
			} else {
				
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		/**
		 * Redraws at once; layers are placed at fixed pixel coordinates, so a new size does not
		 * change where they go.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			super.onSurfaceChanged(holder, format, width, height);

			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
			super.onSurfaceCreated(holder);
		}

		/**
		 * Clearing mVisible as well keeps any later drawFrame call from posting a new tick after
		 * the surface is gone.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		/**
		 * Swipes only cause a redraw; the offsets are not read, so the scene does not pan.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
		{		
			drawFrame();
		}

		/**
		 * Every event updates the stored touch point, but actions run only on release. Bands in
		 * pixels: y 312 to 400 turns zoom on, 460 to 695 starts a dolphin, y up to 250 toggles
		 * fireworks, x up to 134 with y from 740 steps the speed, and x from 216 with y from 750
		 * steps the drink.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) 
		{
			super.onTouchEvent(event);
			
			mTouchX = event.getX();
			mTouchY = event.getY();
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (isExpired == false)
				{
					if (showZoom == true)
					{
						// While zoom is on, any release turns it off, and that same release can
						// still trigger the bands below.
						if (zoomRequested == true)
						{
							zoomRequested = false;
						} else if(mTouchY >= 312 && mTouchY <= 400){
							
							if (zoomRequested == false)
							{
								zoomRequested = true;
							}
						}
					}

					if (mTouchY >= 460 && mTouchY <= 695)
					{
						// A dolphin already running is not restarted, though it follows the new
						// touch point.
						if (dolphinRequested == false)
						{
							dolphinRequested = true;
						}
					}
					
					if (showFireworks == true)
					{
						// Every fireworks tap restores all group positions, rise speeds, frames
						// and skip counters before the mode is toggled.
						if (mTouchY <= 250)
						{						
							afireX = 100;
							afireY = 200;
							bfireY = 225;
							aYDelta = 3;
							skipPixelForFireWorks = 0;
							afirePosition = 0;
							askip = 0;
							
							cfireX = 300;
							cfireY = 200;
							cYDelta = 3;
							cfirePosition = 0;
							cskip = 0;
							
							dfireX = 129;
							dfireY = 401;
							dYDelta = 3;
							dfirePosition = 0;
							dskip = 0;
							
							efireX = 200;
							efireY = 200;
							eYDelta = 3;
							efirePosition = 0;
							eskip = 0;							
							
							// Turning fireworks on sets both velocities to 0, which stops
							// scrolling and, with equal values, keeps doPhysics from switching
							// speed; it also swaps in dim variants of the background, fence, table
							// and current glass. Turning off restores speed 1 and the normal
							// bitmaps.
							if (fireworksRequested == false)
							{
								fireworksRequested = true;
								mVelocityX = 0;
								mVelocityXChange = 0;
								bground = BitmapFactory.decodeResource(getResources(), R.drawable.bannerbgbwdim);
								
								fence = BitmapFactory.decodeResource(getResources(), R.drawable.fencedim);
								table = BitmapFactory.decodeResource(getResources(), R.drawable.tabledim);

								
								if (chosenDrink == 1)
								{
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass1dim);
									
								} else if (chosenDrink == 2) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass2dim);
								} else if (chosenDrink == 3) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass3dim);
								} else if (chosenDrink == 4) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass4dim);
								} else if (chosenDrink == 5) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass5dim);
								}
							} else {
								
								mVelocityX = 1;
								mVelocityXChange = 1;
								bground = BitmapFactory.decodeResource(getResources(), R.drawable.bannerbgbw1);
								fence = BitmapFactory.decodeResource(getResources(), R.drawable.fence);
								table = BitmapFactory.decodeResource(getResources(), R.drawable.table);
								
								if (chosenDrink == 1)
								{
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass1);
								} else if (chosenDrink == 2) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass2);
								} else if (chosenDrink == 3) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass3);
								} else if (chosenDrink == 4) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass4);
								} else if (chosenDrink == 5) {
									
									glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass5);
								}
								
								fireworksRequested = false;
							}
						}
					}
					
					if (fireworksRequested == false)
					{
						if (allowSpeed == true)
						{
							// Each tap steps the request 1, 2, 3, 4, 1; doPhysics applies it once
							// bgPosition1 reaches a multiple of it.
							if (mTouchX <= 134 && mTouchY >= 740)
							{
								mVelocityXChange++;
								
								if (mVelocityXChange > 4)
								{
									mVelocityXChange = 1;
								}
							}
						}
					}
					
					// The drink cycles 1 to 5 and the glass is reloaded in its dim or normal form
					// to match the current fireworks mode.
					if (mTouchX >= 216 && mTouchY >= 750)
					{
						chosenDrink++;
						
						if (chosenDrink > 5)
						{
							chosenDrink = 1;
						}
						
						if (fireworksRequested == false)
						{
							if (chosenDrink == 1)
							{
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass1);
								
							} else if (chosenDrink == 2) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass2);
							} else if (chosenDrink == 3) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass3);
							} else if (chosenDrink == 4) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass4);
							} else if (chosenDrink == 5) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass5);
							}	
						} else {
							
							if (chosenDrink == 1)
							{
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass1dim);
								
							} else if (chosenDrink == 2) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass2dim);
							} else if (chosenDrink == 3) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass3dim);
							} else if (chosenDrink == 4) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass4dim);
							} else if (chosenDrink == 5) {
								
								glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass5dim);
							}
						}
					}
				}
			}
		}

		/**
		 * Draws one frame and schedules the next tick. A null canvas, returned while the surface
		 * is not ready, skips drawing but still reschedules; the finally block posts the canvas
		 * even if drawCube throws, and removing pending callbacks first keeps at most one tick
		 * queued however often this is called.
		 */
		void drawFrame() 
		{
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();

				if (c != null) 
				{
						drawCube(c);
				}

			} finally {
				
				if (c != null) holder.unlockCanvasAndPost(c);
			}

			mHandler.removeCallbacks(mDrawCube);

			if (mVisible == true) 
			{
				// A 1 ms delay asks for the next tick almost at once, so the frame rate depends on
				// how long each tick takes.
				mHandler.postDelayed(mDrawCube, 1);
			}
		}
				
		/**
		 * Paints back to front: sky (fireworks only), fireworks, buildings, water, burg lights and
		 * tower, billboards with reflections, ripple and dolphin, fence, table and glasses,
		 * notices, and the zoomed picture last. It also moves the fireworks, water frame and fence
		 * bob and bumps counters, so each call advances those animations.
		 */
		void drawCube(Canvas c) 
		{
			c.save();
				
			// These counters are read and reset in doPhysics, not here.
			skipPixelsForTower++;
			skipPixelsForBurg++;
			
			if(fireworksRequested == true)
			{
				// The sky is drawn only in fireworks mode, as two copies at the strip offsets.
				c.drawBitmap(sky, bgPosition1, 0, null);
				c.drawBitmap(sky, bgPosition2, 0, null);
			}
									
			// These tests run on every frame before drawing; D is measured at dfireY - 120 because
			// its ring of copies reaches up to 124 pixels above dfireY.
			if (afireY < 50)
			{
				aReached = true;
			}
			
			if (cfireY < 50)
			{
				cReached = true;
			}
			
			if ((dfireY - 120) < 50)
			{
				dReached = true;
			}
			
			if (efireY < 50)
			{
				eReached = true;
			}
			
			//Draw Fireworks
			if (isExpired == false)
			{
				if(fireworksRequested == true)
				{		
					if (showFireworks == true)
					{
						//Fireworks A
						c.drawBitmap(afireworks[afirePosition], afireX - 100, afireY, null);
						// Group A draws four copies from both frame sets, all stepped by
						// afirePosition, in two rows 25 pixels apart.
						c.drawBitmap(bfireworks[afirePosition], afireX, bfireY, null);
						c.drawBitmap(afireworks[afirePosition], afireX + 75, afireY, null);
						c.drawBitmap(bfireworks[afirePosition], afireX + 150, bfireY, null);
							
						//Fireworks B
						c.drawBitmap(cfireworks[cfirePosition], cfireX, cfireY, null);
						// Group C draws the same frame five times in two rows 50 pixels apart.
						c.drawBitmap(cfireworks[cfirePosition], cfireX - 150, cfireY, null);
						c.drawBitmap(cfireworks[cfirePosition], cfireX - 300, cfireY, null);
						c.drawBitmap(cfireworks[cfirePosition], cfireX - 100, cfireY + 50, null);
						c.drawBitmap(cfireworks[cfirePosition], cfireX - 200, cfireY + 50, null);
							
						//Fireworks C
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100, dfireY, null);
						// Group D is one burst frame copied 20 times on a ring around x dfireX +
						// 100, with offsets from 78 left to 70 right and up to 124 up.
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 22, dfireY - 15, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 37, dfireY - 30, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 50, dfireY - 42, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 63, dfireY - 56, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 73, dfireY - 68, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 78, dfireY - 85, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 75, dfireY - 107, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 61, dfireY - 118, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 40, dfireY - 120, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 22, dfireY - 119,  null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 - 3, dfireY - 110, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 15, dfireY - 119, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 34, dfireY - 124, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 54, dfireY - 116, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 70, dfireY - 98, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 61, dfireY - 73, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 49, dfireY - 54, null);
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 33, dfireY - 33, null);
							
						c.drawBitmap(dfireworks[dfirePosition], dfireX + 100 + 19, dfireY - 16, null);
							
						
						//Draw E
						if (eToggle == true)
						{
							// E alternates patterns each cycle: eight copies as rows of 3, 2 and 3
							// spaced 150 apart, or seven as rows of 2, 3 and 2.
							c.drawBitmap(efireworks[efirePosition], efireX, efireY, null);
							c.drawBitmap(efireworks[efirePosition], efireX - 150, efireY, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 150, efireY, null);
							
							c.drawBitmap(efireworks[efirePosition], efireX - 50, efireY + 75, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 50, efireY + 75, null);
							
							c.drawBitmap(efireworks[efirePosition], efireX, efireY + 150, null);
							c.drawBitmap(efireworks[efirePosition], efireX - 150, efireY + 150, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 150, efireY + 150, null);
						} else {
							
							c.drawBitmap(efireworks[efirePosition], efireX - 75, efireY, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 75, efireY, null);
							
							c.drawBitmap(efireworks[efirePosition], efireX, efireY + 75, null);
							c.drawBitmap(efireworks[efirePosition], efireX - 120, efireY + 75, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 125, efireY + 75, null);
							
							c.drawBitmap(efireworks[efirePosition], efireX - 75, efireY + 150, null);
							c.drawBitmap(efireworks[efirePosition], efireX + 75, efireY + 150, null);
						}
		
							
						// Rise traces: A from y 200 at 3 per frame reaches 47 after 51 frames and
						// stops; E takes the same 51 frames; D from 401 needs 78 frames to pass
						// below 170. A also drifts right 1 pixel per frame while rising.
						if (aReached == false)
						{
							afireY = afireY - aYDelta;
							bfireY = bfireY - aYDelta;
							afireX++;
						}
						
						if (cReached == false)
						{	
							cfireY = cfireY - cYDelta;
						}
						
						if (dReached == false)
						{	
							dfireY = dfireY - dYDelta;
						}
						
						if (eReached == false)
						{	
							efireY = efireY - eYDelta;
						}
						
						// Every 50 frames of this shared counter A and C slow by 1; the clamps
						// below keep the deltas from going negative.
						if (skipPixelForFireWorks >= 50)
						{
							aYDelta = aYDelta - 1;
							cYDelta = cYDelta - 1;
							
							skipPixelForFireWorks = 0;
						}			
		
						if (skipPixelForDFireWorks >= 40)
						{					
		                   skipPixelForDFireWorks = 0;
						}			
						
						if (skipPixelForEFireWorks >= 40)
						{					
		                   skipPixelForEFireWorks = 0;
						}
		
						if (aYDelta < 0)
						{
							aYDelta = 0;
						}
						
						if (cYDelta < 0)
						{
							cYDelta = 0;
						}
						
						if (dYDelta < 0)
						{
							dYDelta = 0;
						}
						
						if (eYDelta < 0)
						{
							eYDelta = 0;
						}
						
								
						skipPixelForFireWorks++;
						skipPixelForDFireWorks++;
						skipPixelForEFireWorks++;
							
						// After reaching, each group advances its burst frame every 3 frames (the
						// skip counter goes 1, 2, 3, then steps), so A's 21 frames take about 63
						// frames.
						if (aReached == true)
						{
							if (askip > 2)
							{
								afirePosition++;
								askip = 0;
							}
							
							askip++;
						}
							
						if (cReached == true)
						{
							if (cskip > 2)
							{
								cfirePosition++;
								cskip = 0;
							}
							cskip++;
						}
							
						if (dReached == true)
						{
							if (dskip > 2)
							{
								dfirePosition++;
								dskip = 0;
							}
	
							
							dskip++;
						}
						
						if (eReached == true)
						{
							if (eskip > 2)
							{
								efirePosition++;
								eskip = 0;
							}
	
							
							eskip++;
						}							
							
						//Cycle Fireworks A
						if (skipA > 100)
						{
							skipA = 0;						
						}
						
						skipA++;					
							
						// The wrap tests run after the frame step, so the next draw never passes
						// the last entry: 20 for A and B, 26 for C, 25 for D, 14 for E; clearing
						// the reached flag makes the group rise again.
						if (afirePosition > 20)
						{
							afirePosition = 0;
							aReached = false;
								
							afireX = 100;
							afireY = 200;
							bfireY = 225;
							aYDelta = 3;
						}
							
						//Cycle Fireworks B
						if (cfirePosition > 26)
						{
							cfirePosition = 0;
							cReached = false;
								
							cfireY = 200;
							cYDelta = 3;
						}
							
						//Cycle Fireworks C
						if (dfirePosition > 25)
						{
							dfirePosition = 0;
							dReached = false;
								
							// Each D cycle moves the burst 300 pixels right, wrapping back to 129
							// past 480, so its starts alternate 129, 429, 129.
							dfireX = dfireX + 300;
								
							if (dfireX > 480)
							{
								dfireX = 129;
							}
								
							if (dfireX < 100)
							{
								dfireX = 129;
							}
								
							dfireY = 401;
							dYDelta = 3;
						}
						
						//Cycle Fireworks E
						if (efirePosition > 14)
						{
							// E restarts from y 200 and switches to its other copy pattern.
							efirePosition = 0;
							eReached = false;
							
							efireY = 200;
							eYDelta = 3;
							
							if (eToggle == true)
							{
								eToggle = false;
							} else {
								
								eToggle = true;
							}
						}
					}
				}
			}
				
			//Draws Buildings Background
			c.drawBitmap(bground, bgPosition1, 0, null);
			
			// The buildings are drawn after the fireworks, so they cover them wherever the
			// background bitmap is opaque.
			c.drawBitmap(bground, bgPosition2, 0, null);
		
			// The wrap test runs before drawing, so waterPosition stays in 0..5 for both water
			// and water2.
			if (waterPosition > 5)
			{
				waterPosition = 0;
			}
			
			//Draw Water
			c.drawBitmap(water[waterPosition], bgPosition1, 430, null);
			// Water is drawn at y 430 under each strip copy so it scrolls with the buildings.
			c.drawBitmap(water2[waterPosition], bgPosition2, 430, null);
			
			// The water frame advances every 4 frames; drawCube wraps it before the next draw.
			if(skipPixelsForWater >= 4)
			{
				waterPosition++;
				skipPixelsForWater = 0;
			}
			
			skipPixelsForWater++;
			
			//Draw Burg Lights
			if (isExpired == false)
			{
				// Burg lights and tower are hidden in fireworks mode and drawn at fixed offsets on
				// each strip copy, so they scroll with the buildings.
				if (fireworksRequested == false)
				{
					c.drawBitmap(burg[burgPosition], bgPosition1 + 353, 117, null);
					c.drawBitmap(burg[burgPosition], bgPosition2 + 353, 117, null);
					
					//Draw Towers
					if (litTower == false)
					{
						// Drawn only while litTower is false, so the tower blinks on the 30-frame
						// toggle.
						c.drawBitmap(tower1, bgPosition1 + 183, 107, null);
						c.drawBitmap(tower1, bgPosition2 + 183, 107, null);
					}
				}
			}
			
			//Draw Billboards
			if (isExpired == false)
			{
				if (showBillboards == true)
				{
					for (int i = 0; i < 4; i++)	
					{
						// physicsStarted ensures the matrices were built at least once; the frame
						// is drawn at its plain position and its reflection with the faint paint.
						if (physicsStarted[i] == true && startPosition[i] >= 0 && startPosition[i] <= 860)
						{
							if (mBitmap != null)
							{
								c.drawBitmap(mBitmap, pictureMatrix[i], null);
								c.drawBitmap(mBitmap, reflectionPictureMatrix[i], paint);	
							}

							c.drawBitmap(frame[i], xArray[startPosition[i]] - (frameWidth[i] / 2), 293, null);
							c.drawBitmap(frame[i], reflectionMatrix[i], paint);
						}
					}
				}
			}
			
			//Draw Dolphin
			if (isExpired == false)
			{
				if (showDolphin == true)
				{
					// After the fifth dolphin frame the run ends; resetting here, before the draw
					// below, keeps the index in 0..4.
					if (dolphinPosition > 4)
					{
						dolphinPosition = 0;
						dolphinRequested = false;				
					}
				
					if (dolphinRequested == true)
					{
						// Ripples start with the dolphin and continue until the wave reaches its
						// last frame, even after the dolphin run ends.
						startRipples = true;
					}
					
					if (startRipples == true)
					{
						// The ripple is drawn relative to the touch point, 130 left and 20 below
						// it.
						c.drawBitmap(ripple[wavePosition], mTouchX - 130, mTouchY + 20, null);
					}
					
					// Ripples stop once the last frame has been shown, and the reset below starts
					// the wave at 0 for the next dolphin.
					if (wavePosition == ripple.length - 1)
					{
						startRipples = false;
					}
					
					if (wavePosition >= 11)
					{
						wavePosition = 0;
					}
					
					if (dolphinRequested == true)
					{
						c.drawBitmap(dolphin[dolphinPosition], dolphinMatrix, null);
					}
				}
			}
			
			//Draw Fence
			c.drawBitmap(fence, fenceMovement - 10, fencePosition + fenceMovement, null);
					
			//Draw Table for Fence
			if (isExpired == false)
			{
				if (showDrinks == true)
				{
					// Table and glasses are offset from the fence's moving origin, so they bob
					// with it.
					c.drawBitmap(table, fenceMovement - 10 + 150, fencePosition + fenceMovement + 25, null);
					
					if (chosenDrink == 1)
					{
						c.drawBitmap(glass, fenceMovement - 10 + 280, fencePosition + fenceMovement - 65, null);
						c.drawBitmap(glass, fenceMovement - 10 + 340, fencePosition + fenceMovement - 65, null);
					
					} else if (chosenDrink == 2) {
					
						// Drink 2 draws the glass twice at x + 330: once mirrored by flip then
						// translate, so it extends left from 330, and once normally, extending
						// right, so the two stand back to back.
						glassMatrix.reset();
						glassMatrix.setTranslate(fenceMovement - 10 + 330, fencePosition + fenceMovement - 40);
						glassMatrix.setConcat(glassMatrix, reflectGlassMatrix);
						
						c.drawBitmap(glass, glassMatrix, null);
						c.drawBitmap(glass, fenceMovement - 10 + 330, fencePosition + fenceMovement - 40, null);
					
					} else if (chosenDrink == 3) {
					
						c.drawBitmap(glass, fenceMovement - 10 + 270, fencePosition + fenceMovement - 65, null);
						c.drawBitmap(glass, fenceMovement - 10 + 330, fencePosition + fenceMovement - 65, null);
					
					} else if (chosenDrink == 4) {
					
						c.drawBitmap(glass, fenceMovement - 10 + 280, fencePosition + fenceMovement - 40, null);
						c.drawBitmap(glass, fenceMovement - 10 + 340, fencePosition + fenceMovement - 40, null);
					
					} else if (chosenDrink == 5) {
					
						c.drawBitmap(glass, fenceMovement - 10 + 280, fencePosition + fenceMovement - 20, null);
						c.drawBitmap(glass, fenceMovement - 10 + 340, fencePosition + fenceMovement - 20, null);
					}
				}
			}
					
					
			//Draw Messages
			if (messageText.equals(""))
			{
				
			} else {
				
				// The notice shows for the first 501 frames it is drawn (timer 0 to 500); its
				// lines are fixed text, not messageText.
				if (messageTimer <= 500)
				{
					// The paint ends every notice in stroke style for the border, so fill is set
					// again before the text each frame.
					mPaint.setStyle(Paint.Style.FILL);
					c.drawText("SD Card is unmounted. This Wallpaper", 30, 500, mPaint);
					c.drawText("needs your SD be mounted to be", 30, 520, mPaint);
					c.drawText("able to pick your pictures. The Billboards ", 30, 540, mPaint);
					c.drawText("will continue to display the default pictures.", 30, 560, mPaint);
					mPaint.setStyle(Paint.Style.STROKE);
					c.drawRect(20, 475, 460, 585, mPaint);
					messageTimer++;
				}
			}
			
			if (errorText.equals(""))
			{
				
			} else {
				
				// This notice shares messageTimer with the storage notice, so it also disappears
				// after 501 frames.
				if (messageTimer <= 500)
				{
					mPaint.setStyle(Paint.Style.FILL);
					c.drawText("There are no pictures in the SD card's", 40, 500, mPaint);
					c.drawText("DCIM folder. This Wallpaper needs ", 40, 520, mPaint);
					c.drawText("you to have pictures in the ", 40, 540, mPaint);
					c.drawText("DCIM folder on your SD card.", 40, 560, mPaint);
					c.drawText("The Billboards will continue to display ", 40, 580, mPaint);
					c.drawText("the default pictures.", 40, 600, mPaint);
					
					mPaint.setStyle(Paint.Style.STROKE);
					c.drawRect(20, 475, 460, 620, mPaint);
					messageTimer++;
				}
			}
			
			if (isExpired == false)
			{
				if (showBillboards == true)
				{	
					if (zoomRequested == true)
					{
						if (showZoom == true)
						{
							if (mBitmap != null)
							{
								// Centred in a 480-pixel width with integer division: a 320-wide
								// picture lands at x 80, and one wider than 480 gets a negative x
								// and is cut off on both sides.
								c.drawBitmap(mBitmap, (480 - mBitmap.getWidth()) / 2, 200, null);
							}
						}
					}
				}
			}
			
			// The direction flips once fenceMovement passes 5 or drops below 0, and it moves 1
			// pixel every 6 frames, so it ranges from -1 to 6.
			if (fenceMovement > 5)
			{
				toggleFence = false;
			}
				
			if (fenceMovement < 0)
			{
				toggleFence = true;
			}
										
			skipPixels++;
			// The dolphin and wave counters are read and reset in doPhysics.
			skipPixelsForDolphin++;
			skipPixelsForWave++;
			
			if (skipPixels > 5)
			{
				if (toggleFence == true)
				{
					fenceMovement++;								
				} else {					
					fenceMovement--;					
				}
				
				skipPixels = 0;
			}
			
			c.restore();
		}


		/**
		 * Updates only the field whose key changed, with true or "" as defaults; a new folder runs
		 * pickFolder at once, and its pictures appear at the next 200-step swap in doPhysics.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				
				if ("keybillboards".equals(key))
				{
					showBillboards = prefs.getBoolean(key, true);
				}
				
				if ("keydolphin".equals(key))
				{
					showDolphin = prefs.getBoolean(key, true);
				}
				
				if ("keydrinks".equals(key))
				{
					showDrinks = prefs.getBoolean(key, true);
				}
				
				if ("keyspeed".equals(key))
				{
					allowSpeed = prefs.getBoolean(key, true);
				}
				
				if ("keyfireworks".equals(key))
				{
					showFireworks = prefs.getBoolean(key, true);
				}
				
				if ("keyzoom".equals(key))
				{
					showZoom = prefs.getBoolean(key, true);
				}
				
				if ("keyfolders".equals(key))
				{
					chosenFolder = prefs.getString(key, "");
					
					pickFolder();
				}
		}
	}
	
	/**
	 * Points imagelist3 at pictures in the first storage-root entry whose name contains
	 * chosenFolder: from that entry's first listed child if it is a directory, otherwise from the
	 * entry itself. Any exception, such as when no entry matches or a listing is null or empty, is
	 * swallowed and leaves imagelist3 as it was.
	 */
	private void pickFolder()
	{
		if (!chosenFolder.equals("error"))
		{
			File images = Environment.getExternalStorageDirectory();
	    	
		    try
		    {
		    	//Look for the chosen folder
		    	FilenameFilter fileFilter1 = new FilenameFilter()
			    {
			    	public boolean accept(File dir, String name) 
			    	{
			    		// contains matches anywhere in the name and is case-sensitive, so a short
			    		// fragment can match a different entry first.
			    		return name.contains(chosenFolder);
			    	}
				};
				
				File[] imagelist1 = images.listFiles(fileFilter1);
				
				if (imagelist1 != null)
				{
					//List the folder contents
					FilenameFilter fileFilter2 = new FilenameFilter()
				    {
				    	public boolean accept(File dir, String name) 
				    	{
				    		return name.contains("");
				    	}
					};
					
					// thumbnailsMissing keeps its value from onCreate, so it also decides whether
					// these files load through MediaStore or decodeFile.
					File[] imagelist2 = imagelist1[0].listFiles(fileFilter2);
					
					// Only the first listed child is tested; if it is a directory, pictures beside
					// it in the chosen folder are not used.
					if (imagelist2[0].isDirectory())
					{
						FilenameFilter fileFilter3 = new FilenameFilter()
					    {
					    	public boolean accept(File dir, String name) 
					    	{
					    		return name.endsWith(".jpg") || name.endsWith(".jpeg")  ||
								name.endsWith(".gif") || name.endsWith(".png");
					    	}
						};
						
						imagelist3 = imagelist2[0].listFiles(fileFilter3);
					} else {
						
						FilenameFilter fileFilter3 = new FilenameFilter()
					    {
					    	public boolean accept(File dir, String name) 
					    	{
					    		return name.endsWith(".jpg") || name.endsWith(".jpeg")  ||
								name.endsWith(".gif") || name.endsWith(".png");
					    	}
						};
						
						// Pictures are taken from the chosen folder itself when its first child is
						// a plain file.
						imagelist3 = imagelist1[0].listFiles(fileFilter3);
					}
				}
		    } catch (Exception e) {
			    	
		    }
		    
		    // A folder with pictures replaces the default pictures, which then stop cycling.
		    if (imagelist3 != null && imagelist3.length > 0)
		    {
		    	errorText = "";
		    }
		}
	}
}
