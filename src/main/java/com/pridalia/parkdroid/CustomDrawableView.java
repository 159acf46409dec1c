/*
 * Draws a top-down parking-sensor panel. It shows a scaled car image with an optional rear
 * attachment, coloured beam cones for four front and four rear sensor slots cut by the measured
 * obstacle distances, and a text readout of the nearest reading on each side. The constructor
 * reads ranges and counts from the default SharedPreferences and calls ChangeCar, which picks the
 * bitmaps and per-model geometry. onSizeChanged fixes the layout size and calls initializeBitmaps
 * to derive the pixel scale and draw positions. Each onDraw reads the public reading and range
 * arrays, rebuilds the scale if a range changed, composes the beam map in createParkSit, layers
 * the car bitmaps on it and then draws the text from hodnoceni and createDistText.
 */
package com.pridalia.parkdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridalia.parkdroid.util.Log;
import com.pridalia.parkdroid.util.Tools;

/***********************************************************************
 *	Trida pro kresleni panelu senzoru (dale jen View).
 */

class CustomDrawableView extends View {
	
	/**
	 * Source bitmaps are decoded in ChangeCar. The output_ fields hold their copies, scaled by
	 * density (and rotated when Flag_rotated), which initializeBitmaps rebuilds.
	 */
	private Bitmap mCar, mBackground, mCarParts, mBicycleRack, mShadow;
	private Bitmap output_car_base, output_background, output_car_parts, output_bicycle_rack, output_car_shadow;
	/**
	 * Shared loop counter used by both the constructor and hodnoceni.
	 */
	private int loopIndex;
	
	// Vykreslovaci parametry
	private double density;
	/**
	 * Layout dimensions in portrait orientation. When Flag_rotated is set they are the view's
	 * height and width swapped, and the finished map is turned by matrix.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Set in onSizeChanged when the view is wider than tall and Lock_Portrait is on. It makes the
	 * car bitmaps, the beam map and the text positions use the rotated layout.
	 */
	private boolean Flag_rotated;
	
	/**
	 * Top-left view coordinates at which onDraw places the attachment and car bitmaps. They are
	 * recomputed on every initializeBitmaps.
	 */
	private int drawRackX;
	private int drawRackY;
	private int drawCarX;
	private int drawCarY;
	/**
	 * Attachment dimensions in the same unscaled units as carLength. They are 1, 1 and 0 when no
	 * attachment is chosen, so they can always be added into the scale and the rear sensor
	 * position.
	 */
	private int bicycleRackLength;
	private int bicycleRackWidth;
	private int bicycleRackOverlay;		// Jak dalece privesne zarizeni prekryva auto
	private int carLength;				// Vychozi cisla se prepisuji v ChangeCar
	private int carWidth;
	/**
	 * Only one attachment takes effect, in the priority bicycle rack, then trailer, then caravan
	 * (see the if/else chain in ChangeCar).
	 */
	private boolean Flag_bicycle_rack;
	private boolean Flag_trailer;
	private boolean Flag_caravan;
	
	// parametry senzoru
	private int offAxisZR;
	/**
	 * Per-model sensor geometry set in ChangeCar. PR and ZR fields place sensors 0 and 3, and PS
	 * and ZS fields place sensors 1 and 2. offAxis is a lateral spacing, offset a longitudinal
	 * distance from the car end, alpha a tilt in degrees and beam the cone's opening angle in
	 * degrees.
	 */
	private int offsetZR;					// Podelny offset zadnich rohovych senzoru
	private int beamPR;						// Rozevreni vysilaci charakteristiky senzoru
	/**
	 * Fraction of the range over which each cone side runs straight before it curves into the tip.
	 */
	private double beamWeight;				// Hloubka kuzelu vysilace
	private int alphaPR;
	private int offAxisZS;
	private int offsetZS;
	private int beamPS;
	private int alphaPS;
	private int alphaZS;
	private int offAxisPS;
	private int offsetPS;
	private int offsetPR;
	private int beamZR;
	private int beamZS;
	private int alphaZR;
	private int offAxisPR;
	
	// Vzdalenosti
	public int[] dosP;				// Dosah senzoru vpredu
	/**
	 * Range per sensor slot, in the same units as the readings. initializeBitmaps uses these
	 * values to size the front and rear bands, and the cone paths use them as their lengths.
	 */
	public int[] dosZ;				// Dosah senzoru vzadu
	/**
	 * The ranges last used for layout. onDraw compares dosP/dosZ against them to decide whether
	 * initializeBitmaps must run again.
	 */
	private int[] oldDosP;
	private int[] oldDosZ;
	/**
	 * A reading at or below the matching entry shows the STOP string instead of a number. The
	 * entry also sets the length of the red zone.
	 */
	public int[] stzP, stzZ;		// Vzdalenosti STOP
	/**
	 * Current readings per slot. onDraw zeroes any value at or below the scan start. The value 390
	 * makes a slot draw with the missing-sensor pattern instead of yellow and red zones, and
	 * values below 388 cut the cone at that distance.
	 */
	public int[] cidloP;
	public int[] cidloZ;
	/**
	 * Only while the flag for a side is true does createParkSit draw missing-sensor patterns and
	 * open the background over that side's cones. Otherwise the opaque background hides them.
	 */
	public boolean mameZadniData = false, mamePredniData = false;
	/**
	 * Becomes true once onSizeChanged has seen a nonzero size. ChangeCar checks it before
	 * rebuilding bitmaps, because the scale depends on the canvas size.
	 */
	public boolean calculated_size = false;

	/**
	 * A count of 2 or less makes onDraw zero the front central ranges (1, 2) or the rear corner
	 * ranges (0, 3).
	 */
	public int pocetPrednich, pocetZadnich;
	/**
	 * Thresholds for the rule in hodnoceni that drops both central readings of a side together.
	 */
	public int podmP, podmZ;
	/**
	 * Readings at or below these values are replaced by 0 in onDraw before anything is drawn.
	 */
	public int scanStartZR;
	public int scanStartZS;
	public int scanStartPR;
	public int scanStartPS;
	private SharedPreferences settings;
	/**
	 * Screen density factor from onSizeChanged. createDistText multiplies it by 40 for the text
	 * size.
	 */
	private float displayFontDensity;
	/**
	 * A 270-degree rotation, used only when Flag_rotated is set, on the car, shadow, attachment
	 * and beam map bitmaps.
	 */
	private Matrix matrix;
	/**
	 * Filled by hodnoceni and read by createDistText. An empty string means nothing is drawn for
	 * that side.
	 */
	private String rearTextDistance;
	private String frontTextDistance;
	/**
	 * paint_alpha draws the shadow at alpha 70. paint_car carries the colour filter that ChangeCar
	 * sets on the car body.
	 */
	private Paint paint_alpha;
	private Paint paint_car;
	private Paint paint;

    /**
     * Builds the paints and rotation first, then the car geometry, then the arrays. The order is
     * needed because ChangeCar reads settings and writes the paint_car filter.
     */
    CustomDrawableView(Context context) {
        super(context);
        Log.d("APP CustomDrawableView/constructor()");
        this.settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        
        this.paint = new Paint();
        this.paint_car = new Paint();	
        this.paint_alpha = new Paint();	
        paint_alpha.setAlpha(70);
        
        this.matrix = new Matrix();
        this.matrix.postRotate(270);
        // Safe to call before the arrays exist: calculated_size is still false here, so ChangeCar
        // skips initializeBitmaps, which reads dosP.
        ChangeCar();
        mameZadniData = mamePredniData = false;
		cidloP = new int[4];
		cidloZ = new int[4];
		dosP = new int[4];
		dosZ = new int[4];
		oldDosP = new int[4];
		oldDosZ = new int[4];
		stzP = new int[4];
		stzZ = new int[4];	
		
		// Slots 1 and 2 share the central range and slots 0 and 3 the corner range. Copying the
		// values into oldDosP/oldDosZ means the first onDraw sees no change.
		dosP[1] = dosP[2] = oldDosP[1] = oldDosP[2] = settings.getInt("Range_Front_Central", 110);
		dosP[0] = dosP[3] = oldDosP[0] = oldDosP[3] = settings.getInt("Range_Front_Corner", 60);
		dosZ[1] = dosZ[2] = oldDosZ[1] = oldDosZ[2] = settings.getInt("Range_Rear_Central", 140);
		dosZ[0] = dosZ[3] = oldDosZ[0] = oldDosZ[3] = settings.getInt("Range_Rear_Corner", 65);
		
		// Stop distances are fixed at 35 for every slot.
		stzP[0] = stzP[1] = stzP[2] = stzP[3] = 35;
		stzZ[0] = stzZ[1] = stzZ[2] = stzZ[3] = 35;
		pocetPrednich = settings.getInt("Sensor_Count_Front", 4);
		pocetZadnich = settings.getInt("Sensor_Count_Rear", 4);
		podmP = 388;
		podmZ = 100;
		
		// Every reading starts at 388. That is not below 388, so createParkSit cuts no cone, and
		// hodnoceni drops it whenever 388 exceeds the range.
		for (loopIndex = 0; loopIndex < 4; ++loopIndex){
			 cidloP[loopIndex] = 388;
			 cidloZ[loopIndex] = 388;
		}
		scanStartZR = scanStartZS = settings.getInt("ScanStartZ", 27);
		scanStartPR = scanStartPS = settings.getInt("ScanStartP", 27);
		
		// Beam opening angles in degrees; the corner sensors (PR, ZR) get the wider cones.
		beamPR = 85;
		beamPS = 70;
		beamZR = 85;	
		beamZS = 70;
		beamWeight = 0.35;
    }
    

    /**
     * Reloads colour, bitmaps and geometry from settings. It can be called again after settings
     * change, and rebuilds the scaled bitmaps only once a size is known. The attachment block runs
     * after the model switch, so it overrides the model's rear sensor values.
     */
    public void ChangeCar()
    {    	
    	int carRes;
    	int partsRes;
    	int shadowRes;
    	
    	int color = 0;
    	// Greyscale mode ignores the stored base colour and adjusts only the brightness of light
    	// grey.
    	boolean is_greyscale = settings.getBoolean("Greyscale_Car_Color", true);
    	if(is_greyscale) {
    		color = getWholeCarColor(Color.LTGRAY,settings.getInt("Car_Color_Brightness", 50)); 
    	}
    	else
    	{
    		color = settings.getInt("Car_Color_Base", Color.LTGRAY);
    		color = getWholeCarColor(color,settings.getInt("Car_Color_Brightness", 50)); 
    	}
		// LightingColorFilter multiplies each pixel channel of the car body by the matching
		// channel of color, which tints it. The add colour 1 changes only the lowest step of blue.
		final ColorFilter filter = new LightingColorFilter(color, 1);
		paint_car.setColorFilter(filter);
		int carType = settings.getInt("Car_Type", 0);
		Log.d("APP CustomDrawableView/ChangeCar() Car Type: "+carType);
		// Each model sets its bitmaps, unscaled size, front and rear beam tilts, and lateral and
		// longitudinal sensor offsets. Any type outside 0 to 9 falls to the default branch.
		switch (carType){
			case 0: {
				carRes = R.drawable.mini_fiat_car;
				partsRes = R.drawable.mini_fiat_parts;
				shadowRes = R.drawable.mini_fiat_shadow;
				carLength = 350;
				carWidth = 190;

				alphaPR = 33;
				alphaPS = 3;
				alphaZR = 34;
				alphaZS = 4;
				//Offsety
				offAxisPR = 20;
				offAxisPS = 30;
				offAxisZR = 30;
				offAxisZS = 20;			
				
				offsetPR = 20;
				offsetPS = 10;
				offsetZR = 20;
				offsetZS = 10;
				break;
			}
			case 1: {
				carRes = R.drawable.mini_up_car;
				partsRes = R.drawable.mini_up_parts;
				shadowRes = R.drawable.mini_up_shadow;
				carLength = 354;
				carWidth = 197;

					//Natoceni paprsku senzoru
				alphaPR = 32;
				alphaPS = 2;
				alphaZR = 28;
				alphaZS = 5;
				//Offsety
				offAxisPR = 20;
				offAxisPS = 30;
				offAxisZR = 29;
				offAxisZS = 20;			
				
				offsetPR = 15;
				offsetPS = 10;
				offsetZR = 16;
				offsetZS = 10;
					break;
			}
			case 2: {
				carRes = R.drawable.hatch_subxv_car;
				partsRes = R.drawable.hatch_subxv_parts;
				shadowRes = R.drawable.hatch_subxv_shadow;
				carLength = 420;
				carWidth = 210;

				alphaPR = 29;
				alphaPS = 7;
				alphaZR = 30;
				alphaZS = 3;
				//Offsety
				offAxisPR = 26;
				offAxisPS = 35;
				offAxisZR = 28;
				offAxisZS = 30;			
				
				offsetPR = 25;
				offsetPS = 10;
				offsetZR = 15;
				offsetZS = 10;
				break;
			}
			case 3: {
				carRes = R.drawable.midsize_a5_car;
				partsRes = R.drawable.midsize_a5_parts;
				shadowRes = R.drawable.midsize_a5_shadow;
				carLength = 455;
				carWidth = 207;

				alphaPR = 33;
				alphaPS = 5;
				alphaZR = 24;
				alphaZS = 5;
				//Offsety
				offAxisPR = 30;
				offAxisPS = 33;
				offAxisZR = 33;
				offAxisZS = 26;			
				
				offsetPR = 34;
				offsetPS = 10;
				offsetZR = 25;
				offsetZS = 8;
				break;
			}
			case 4: {
				carRes = R.drawable.sport_fordgt_car;
				partsRes = R.drawable.sport_fordgt_parts;
				shadowRes = R.drawable.sport_fordgt_shadow;
					carLength = 462;
					carWidth = 240;

					alphaPR = 38;
					alphaPS = 7;
					alphaZR = 35;
					alphaZS = 7;
					//Offsety
					offAxisPR = 20;
					offAxisPS = 35;
					offAxisZR = 30;
					offAxisZS = 35;			
					
					offsetPR = 25;
					offsetPS = 10;
					offsetZR = 20;
					offsetZS = 10;
					break;
			}
			case 5: {
				carRes = R.drawable.sport_audir8_car;
				partsRes = R.drawable.sport_audir8_parts;
				shadowRes = R.drawable.sport_audir8_shadow;
					carLength = 440;
					carWidth = 209;

					alphaPR = 36;
					alphaPS = 12;
					alphaZR = 27;
					alphaZS = 8;
					//Offsety
					offAxisPR = 26;
					offAxisPS = 27;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 45;
					offsetPS = 14;
					offsetZR = 36;
					offsetZS = 9;
					break;
			}
			case 6: {
				carRes = R.drawable.suv_q7_car;
				partsRes = R.drawable.suv_q7_parts;
				shadowRes = R.drawable.suv_q7_shadow;
					carLength = 506;
					carWidth = 219;

					alphaPR = 36;
					alphaPS = 12;
					alphaZR = 10;
					alphaZS = 5;
					//Offsety
					offAxisPR = 26;
					offAxisPS = 27;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 45;
					offsetPS = 14;
					offsetZR = 36;
					offsetZS = 9;
					break;
			}
			case 7: {
				carRes = R.drawable.wagon_a6_car;
				partsRes = R.drawable.wagon_a6_parts;
				shadowRes = R.drawable.wagon_a6_shadow;
					carLength = 493;
					carWidth = 209;

					alphaPR = 30;
					alphaPS = 3;
					alphaZR = 27;
					alphaZS = 8;
					//Offsety
					offAxisPR = 26;
					offAxisPS = 27;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 45;
					offsetPS = 14;
					offsetZR = 36;
					offsetZS = 9;
					break;
			}
			case 8: {
				carRes = R.drawable.pickup_mitsubishi_car;
				partsRes = R.drawable.pickup_mitsubishi_parts;
				shadowRes = R.drawable.pickup_mitsubishi_shadow;
					carLength = 520;
					carWidth = 210;

					alphaPR = 25;
					alphaPS = 6;
					alphaZR = 8;
					alphaZS = 1;
					//Offsety
					offAxisPR = 26;
					offAxisPS = 27;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 45;
					offsetPS = 14;
					offsetZR = 36;
					offsetZS = 9;
					break;
				}
			case 9: {
				carRes = R.drawable.flatbed_sprinter_car;
				partsRes = R.drawable.flatbed_sprinter_parts;
				shadowRes = R.drawable.flatbed_sprinter_shadow;
				carLength = 630;
				carWidth = 242;

					alphaPR = 15;
					alphaPS = 3;
					alphaZR = 0;
					alphaZS = 0;
					//Offsety
					offAxisPR = 26;
					offAxisPS = 27;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 45;
					offsetPS = 14;
					offsetZR = 36;
					offsetZS = 9;
					break;
				}
			default: {
				carRes = R.drawable.van_sprinter_car;
				partsRes = R.drawable.van_sprinter_parts;
				shadowRes = R.drawable.van_sprinter_shadow;
					carLength = 520;
					carWidth = 235;

					alphaPR = 32;
					alphaPS = 5;
					alphaZR = 13;
					alphaZS = 2;
					//Offsety
					offAxisPR = 35;
					offAxisPS = 35;
					offAxisZR = 35;
					offAxisZS = 32;			
					
					offsetPR = 25;
					offsetPS = 7;
					offsetZR = 10;
					offsetZS = 7;
				}
			}
		Flag_bicycle_rack = settings.getBoolean("Bicycle_Rack", false);
		Flag_trailer = settings.getBoolean("Trailer", false);
		Flag_caravan = settings.getBoolean("Caravan", false);

		// With an attachment, the rear tilts become 0 so the rear cones point straight back.
		// createParkSit puts the rear sensors at the attachment's end, because the rear position
		// adds bicycleRackLength minus the overlap.
		if(Flag_bicycle_rack){
			bicycleRackLength = 105;
				bicycleRackWidth = 210;
				bicycleRackOverlay = 18;
				mBicycleRack = BitmapFactory.decodeResource(getResources(), R.drawable.bicycle_rack);
				alphaZR = 0;
				alphaZS = 0;
				offAxisZR = 30;
				offAxisZS = 28;			
				
				offsetZR = 6;
				offsetZS = 6;
			}
		else if(Flag_trailer){
			bicycleRackLength = 440;
				bicycleRackWidth = 215;
				bicycleRackOverlay = 3;
				mBicycleRack = BitmapFactory.decodeResource(getResources(), R.drawable.trailer);
				alphaZR = 0;
				alphaZS = 0;
				offAxisZR = 30;
				offAxisZS = 28;			
				
				offsetZR = 6;
				offsetZS = 6;
			} 
		else if(Flag_caravan) {
			bicycleRackLength = 620;
				bicycleRackWidth = 250;
				bicycleRackOverlay = 3;
				mBicycleRack = BitmapFactory.decodeResource(getResources(), R.drawable.caravan);
				alphaZR = 0;
				alphaZS = 0;
				//Offsety
				offAxisZR = 40;
				offAxisZS = 40;			
				
				offsetZR = 6;
				offsetZS = 6;
			} 
		else {
			// Without an attachment, a 1×1 ALPHA_8 bitmap and unit sizes keep initializeBitmaps,
			// createBicycleRack and onDraw working with no null checks. The length of 1 still
			// enters the density sum.
			bicycleRackLength = 1;
			bicycleRackWidth = 1;
			bicycleRackOverlay = 0;
				mBicycleRack = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);				
		}
		// Decoded after the switch so the resource ids are set. The previous bitmaps are simply
		// replaced.
		mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		mCar = BitmapFactory.decodeResource(getResources(), carRes);
		mCarParts = BitmapFactory.decodeResource(getResources(), partsRes);
		mShadow = BitmapFactory.decodeResource(getResources(), shadowRes);
		// The first layout happens in onSizeChanged instead, because canvasWidth and canvasHeight
		// are still 0 before it.
		if (calculated_size) {
			initializeBitmaps();
		}
	}

	/** Vraci barvu auta ve spravne sytosti*/ 
	private int getWholeCarColor(int color, int brightness) {
	    float[] hsv = new float[3];
	    double scaledBright;
	    Color.colorToHSV(color, hsv);
	    // Maps brightness 0..100 onto a factor of 0..2, and 50 gives 1, which leaves the colour
	    // unchanged. For example, 75 gives 1.5, so saturation is multiplied by 0.5 and value by
	    // 1.5; 0 makes the value 0, which is black.
	    scaledBright = brightness/100.0 * 2d;
	    hsv[1] = hsv[1] * (float)(2-scaledBright);
	    hsv[2] = hsv[2] * (float)scaledBright;
	    return Color.HSVToColor(hsv);
		
	}

    /**
     * Android calls this when the view gets its size. It is the only place that sets canvasWidth,
     * canvasHeight, Flag_rotated and calculated_size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero dimension would make the scale 0 and the scaled bitmaps empty, so such a size is
        // logged and skipped.
        if((w!=0)&&(h!=0)) {
	        calculated_size=true;
	        // A landscape view with the portrait lock keeps the portrait layout, with the
	        // dimensions swapped, and everything is rotated by matrix later.
	        if((w > h) && settings.getBoolean("Lock_Portrait",true)){
	        	canvasHeight = w;
	        	canvasWidth = h;
	        	Flag_rotated = true;
	        } else {
	        	canvasHeight = h;
	        	canvasWidth = w;
	        	Flag_rotated = false;
	        }
	        Log.d("APP CustomDrawableView/onSizechanged() Canvas W: "+canvasWidth+" H:"+canvasHeight+" Is Rotated? : "+Flag_rotated);
	        initializeBitmaps();
	        displayFontDensity=getContext().getResources().getDisplayMetrics().density;
        } else {
        	Log.d("APP CustomDrawableView/onSizechanged() ERROR - Nulova vyska nebo sirka! nemuzeme nastavit bitmapy");
        }
    }
    
/***************** Inicializace poloh a vsech mapovacich operaci ************************************************
 * 
 * <p>Spocte meritko (density) tak, aby se auto, privesne zarizeni a dosahy senzoru vesly na display
 * se zachovanim proporci, a pripravi zmensene bitmapy a jejich polohy.
 * 
 * <p>body:
 * <br> - Meritko podle pomeru canvas[height]/(delka auta + privesu + dosP + dosZ)
 * <br> - Pokud se pak auto nevejde do sirky, meritko se spocte podle sirky
 */
	private void initializeBitmaps() 
	{	
		// Pixels per unit are chosen so that the longest front range, the car, the attachment
		// minus its overlap and the longest rear range fill the layout height. For example, height
		// 1600, car 350, no attachment (1 − 0), front 110 and rear 140 give 1600/601 ≈ 2.662.
		density = (double) canvasHeight / (carLength+bicycleRackLength-bicycleRackOverlay+Math.max(dosP[0],dosP[1])+Math.max(dosZ[0],dosZ[1])) ;

		// The width check allows the car plus 0.75 of the larger corner range (slot 0) on each
		// side. In the example, 190 + 2·0.75·65 = 287.5; 287.5 × 2.662 ≈ 765 exceeds a width of
		// 720, so density becomes 720/287.5 ≈ 2.504.
		if(density*(carWidth + Math.max(dosP[0],dosZ[0])*0.75 + Math.max(dosP[0],dosZ[0])*0.75) > canvasWidth) {
			density = canvasWidth / (carWidth + Math.max(dosP[0],dosZ[0])*0.75 + Math.max(dosP[0],dosZ[0])*0.75);
			Log.d("APP CustomDrawableView/initializebitmaps() na vysku density nevyjde");	
		}
		Log.d("APP CustomDrawableView/initializebitmaps() canvasheight: "+canvasHeight+
								  " density: "+Double.toString(density)+" car Length: "+carLength+" car Width: "+carWidth+" DosPr = "+dosP[0]+" DosPs = "+dosP[1]+" DosZr = "+dosZ[0]+" DosZs = "+dosZ[1]);
	    // Every scaled bitmap depends on density, so all of them are rebuilt each time it changes.
	    output_background = createBackground(mBackground);
	   	output_car_base = createCar(mCar);
	   	output_car_parts = createCar(mCarParts);
	   	output_car_shadow = createShadow(mShadow);
	   	output_bicycle_rack = createBicycleRack(mBicycleRack);
	   	// In the rotated layout, x runs along the car, so the car starts after the front band on
	   	// the left and is centred across the view's height.
	   	if (Flag_rotated) {

		   	drawCarY = (int) (canvasWidth/2.0 - carWidth*density/2.0);
		   	drawCarX = (int) (density*Math.max(dosP[0],dosP[1]));
		   	drawRackY = (int) (canvasWidth/2.0 - bicycleRackWidth*density/2.0);
		   	drawRackX = drawCarX + (int) (carLength*density) - (int) (density*bicycleRackOverlay);
	  	} else {
	   		// Upright layout: the car is centred horizontally below the front band. The attachment
	   		// starts at the car's end, pulled back by the overlap; with density 2.5, car 350 and
	   		// overlap 18, it starts 875 − 45 = 830 px below the car top.
	   		drawCarX = (int) (canvasWidth/2.0 - carWidth*density/2.0);
	   		drawCarY = (int) (density*Math.max(dosP[0],dosP[1]));
	   		drawRackX = (int) (canvasWidth/2.0 - bicycleRackWidth*density/2.0);
	   		drawRackY = drawCarY + (int) (carLength*density) - (int) (density*bicycleRackOverlay);
	  	}
	}
	
	/**
	 * Scaled to the layout size and never rotated on its own. createParkSit draws it into the map
	 * before the map itself is rotated.
	 */
	private Bitmap createBackground(Bitmap input){
		return Bitmap.createScaledBitmap(input, canvasWidth, canvasHeight, true);
	}
	
	/**
	 * Width comes from carWidth and height from carLength in the upright layout. In the rotated
	 * layout the copy is turned so its length runs along x.
	 */
	private Bitmap createCar(Bitmap input) {
		Bitmap output = Bitmap.createScaledBitmap(input, (int)(carWidth*density), (int)(carLength*density), true);
		if (Flag_rotated) {
			output = Bitmap.createBitmap(output,0,0,output.getWidth(),output.getHeight(),matrix,true);
		}
		return output;

	}
	
	private Bitmap createShadow(Bitmap input) {
		// The shadow is 10% wider and 6% longer than the car and is drawn from the car's top-left,
		// so it spills past the right and lower edges. onDraw realigns it when Flag_rotated is
		// set.
		Bitmap output = Bitmap.createScaledBitmap(input, (int)(carWidth*density*1.1), (int)(carLength*density*1.06), true);
		if (Flag_rotated) {
			output = Bitmap.createBitmap(output,0,0,output.getWidth(),output.getHeight(),matrix,true);
		}
		return output;
	}
	
	private Bitmap createBicycleRack(Bitmap input) {
		// At least 1 px, so the 1×1 placeholder survives a density below 1 on short views.
		Bitmap output = Bitmap.createScaledBitmap(input, Math.max(1, (int)(bicycleRackWidth*density)), Math.max(1, (int)(bicycleRackLength*density)), true);
		// Turned by the same matrix as the car so the attachment stays aligned behind it.
		if (Flag_rotated) {
			output = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
		}
		return output;
	}
	
    /**
     * Finds the nearest valid reading per side and formats it into rearTextDistance and
     * frontTextDistance. It works on clones, so the public arrays keep the values createParkSit
     * has already drawn from.
     */
    private void hodnoceni() {
        // Nastav cidlo na 388 u senzoru, ktere hlasi prekazku dale nez jejich dosah
    	int[] cidloPp = cidloP.clone();
    	int[] cidloZp = cidloZ.clone();
        // A reading beyond its own slot's range becomes 388 and is treated as no obstacle for the
        // text.
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            if (cidloPp[loopIndex] > dosP[loopIndex]) {
            	cidloPp[loopIndex] = 388;
            }
            if (cidloZp[loopIndex] > dosZ[loopIndex]) {
            	cidloZp[loopIndex] = 388;
            }
        }

        // Stredni senzory: pokud je jeden mimo dosah a druhy nad podminkou, vyradi se oba
        if (((cidloPp[1] > dosP[1]) && (cidloPp[2] > podmP))
        		|| ((cidloPp[2] > dosP[1]) && (cidloPp[1] > podmP))) {
        	cidloPp[1] = 388;
        	cidloPp[2] = 388;
        }
        // The rear pair is dropped when one reading exceeds the central range and the other
        // exceeds podmZ (100 by default).
        if (((cidloZp[1] > dosZ[1]) && (cidloZp[2] > podmZ))
        		|| ((cidloZp[2] > dosZ[1]) && (cidloZp[1] > podmZ))) {
        	cidloZp[1] = 388;
        	cidloZp[2] = 388;
        }
        
        // Vyber minimum a ukazuj ho
        int temp = Tools.minimum(cidloZp);
        // Text is produced only if the chosen reading is within its own slot's range. The whole
        // part and the hundredths are split: 123 gives "1,23" and 105 gives "1,05", since a zero
        // is padded below 10.
        if(cidloZp[temp] <= dosZ[temp]) {
    		int temp_m = cidloZp[temp]/100;
    		int temp_cm = cidloZp[temp]-temp_m*100;
    		String nula="";
    		if (temp_cm < 10) {
     			nula = "0";
    		}
    		// At or below the slot's stop distance (35 by default) the localized STOP string
    		// replaces the number, and createDistText then colours it red.
    		if(cidloZp[temp] <= stzZ[temp]) {
   				rearTextDistance = getResources().getString(R.string.STOP_parking);
    		}
    		else {
    			rearTextDistance = temp_m+","+nula+temp_cm;
    		}

    	} 
    	else {
    		// An empty string tells createDistText to skip this side.
    		rearTextDistance = "";
    	}
    	temp = Tools.minimum(cidloPp);
      	if(cidloPp[temp] <= dosP[temp]) {
    		int temp_m = cidloPp[temp]/100;
    		int temp_cm = cidloPp[temp]-temp_m*100;
    		String nula="";
    		if (temp_cm < 10) {
     			nula = "0";
    		}
    		if(cidloPp[temp] <= stzP[temp]) {
    			frontTextDistance = getResources().getString(R.string.STOP_parking);
    		}
    		else {
    			frontTextDistance = temp_m+","+nula+temp_cm;
    		}
    	} else {
    		frontTextDistance = "";
    	}
    }
	

    /**
     * Draws the distance text on a transparent overlay the size of the view. When rotated, this is
     * canvasHeight × canvasWidth, because the overlay is drawn directly in view coordinates and
     * never rotated.
     */
    private Bitmap createDistText(){
    	Bitmap output;
		if (Flag_rotated) {
			output = Bitmap.createBitmap(canvasHeight, canvasWidth, Bitmap.Config.ARGB_8888);
		} else {
	    	output = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		}
		final Canvas canvas = new Canvas(output);
        // Returns a blank overlay when both sides are empty, so onDraw can still draw and recycle
        // it.
        if(frontTextDistance.equals("") && (rearTextDistance.equals("")))
        {
        	return output;
        }
    	final Paint mPaint0 = new Paint();
    	mPaint0.setAntiAlias(true);
    	final Paint mPaint1 = new Paint();
    	mPaint1.setAntiAlias(true);
    	// STOP is drawn in opaque-leaning red without bold, and numbers in a translucent dark
    	// colour with fake bold.
    	if(frontTextDistance.equals(getResources().getString(R.string.STOP_parking)))
    	{
    		mPaint0.setColor(Color.argb(200, 240, 13, 13));
    		mPaint0.setFakeBoldText(false);
    	}
    	else
    	{
    		mPaint0.setFakeBoldText(true);
    		mPaint0.setColor(Color.argb(100, 41, 41, 61));
    	}
    	if(rearTextDistance.equals(getResources().getString(R.string.STOP_parking)))
    	{
    		mPaint1.setColor(Color.argb(200, 240, 13, 13));
    		mPaint1.setFakeBoldText(false);
    	}
    	else
    	{
    		mPaint1.setFakeBoldText(true);
    		mPaint1.setColor(Color.argb(100, 41, 41, 61));
    	}
    	mPaint0.setTextSize(displayFontDensity*40);
    	mPaint0.setTextAlign(Paint.Align.CENTER);
    	mPaint1.setTextSize(displayFontDensity*40);
    	mPaint1.setTextAlign(Paint.Align.CENTER);
       	final Paint.FontMetrics fm=mPaint0.getFontMetrics();
    	// Roughly the glyph height above the baseline less the descent, used to centre the text
    	// vertically within its band.
    	final float lh=Math.abs(fm.ascent)-Math.abs(fm.descent);
    	float pre_x, po_x, pre_y, po_y;
		// When rotated, the front band lies on the left and the rear band on the right, so each
		// text is centred across its band in x and placed near the top. With density 2.5 and front
		// range 110, pre_x = 137.5 + lh/2.
		if(Flag_rotated) {  
			pre_x = (float) (density*Math.max(dosP[0],dosP[1])/2+lh/2);
			po_x = (float) (canvasHeight -density*Math.max(dosZ[0],dosZ[1])/2+lh/2);
			pre_y = lh*1.5f;
			po_y = lh*1.5f;
	     	
		} else {
			// Upright, both texts are centred horizontally and sit halfway into the front band
			// (top) and the rear band (bottom).
			pre_x = canvasWidth/2.0f;
			pre_y = (float) (density*Math.max(dosP[0],dosP[1])/2+lh/2);
			po_x = canvasWidth/2.0f;
			po_y = (float) (canvasHeight -density*Math.max(dosZ[0],dosZ[1])/2+lh/2);
		}

		if (!frontTextDistance.equals("")) {
	    	canvas.drawText(frontTextDistance, pre_x, pre_y, mPaint0);
		}
		if (!rearTextDistance.equals("")) {
			canvas.drawText(rearTextDistance, po_x, po_y, mPaint1);
		}
		return output;
    }

	// Vytvoreni hlavni parkovaci mapy
	private Bitmap createParkSit(){
		/* 
		 * 	parkPloska = barevne paprsky senzoru
		 *	drawPloska = maska, ve ktere se vymaze oblast pred namerenou prekazkou
		 *	outPloska = pozadi a vzor chybejicich senzoru
		 */
		final Bitmap parkPloska = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		// Three full-size layers: parkPloska holds the coloured cones, drawPloska is a mask that
		// cuts them at the readings, and outPloska holds the background with holes for the cones.
		// They are composited in that order before any rotation.
		final Bitmap drawPloska = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		final Bitmap outPloska = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

		final Canvas parkCanvas = new Canvas(parkPloska);
		final Canvas drawCanvas = new Canvas(drawPloska);
		final Canvas outCanvas = new Canvas(outPloska);

		// Pixel lengths of the car, the attachment and the overlap at the current density.
		final int SSIZEY = (int) (carLength*density);
		final int SBSIZEY = (int) (bicycleRackLength*density);
		final int SBOV = (int) (density*bicycleRackOverlay);
		final double halfCarWidth = ((int) (carWidth*density)) / 2.0;

		// X-ove souradnice prednich senzoru
		final int leftPS = (int) (canvasWidth/2.0 - Math.min(offAxisPS*density, halfCarWidth));
		final int rightPS = (int) (canvasWidth/2.0 + Math.min(offAxisPS*density, halfCarWidth));
		final int leftPR = (int) (leftPS - offAxisPR*density);
		final int rightPR = (int) (rightPS + offAxisPR*density);
		// X-ove souradnice zadnich senzoru
		final int leftZS = (int) (canvasWidth/2.0 - Math.min(offAxisZS*density, halfCarWidth));
		final int rightZS = (int) (canvasWidth/2.0 + Math.min(offAxisZS*density, halfCarWidth));
		// The rear corner spacing is also limited to half the car width, while the front corner
		// spacing above is not.
		final int leftZR = (int) (leftZS - Math.min(offAxisZR*density, halfCarWidth));
		final int rightZR = (int) (rightZS + Math.min(offAxisZR*density, halfCarWidth));

		// Podelne souradnice senzoru (pred otocenim)
		int carStart;
		// carStart is the car's first pixel along its length: drawCarX when rotated and drawCarY
		// otherwise, since the map is built upright and rotated later.
		if(Flag_rotated){
			carStart = drawCarX;
		}
		else {
			carStart = drawCarY;
		}
		final int y_loopPR = offsetPR + carStart;
		final int y_loopPS = offsetPS + carStart;
		// Rear sensors are measured back from the end of the car plus attachment minus overlap, so
		// an attachment moves them to its own end.
		final int y_loopZR = carStart + SSIZEY + SBSIZEY - SBOV - offsetZR;
		final int y_loopZS = carStart + SSIZEY + SBSIZEY - SBOV - offsetZS;

		// Sirky senzoru
		final int widthPR = leftPS - leftPR;
		final int widthPS = rightPS - leftPS;
		final int widthZR = leftZS - leftZR;
		final int widthZS = rightZS - leftZS;

		// Hranice zlute oblasti
		final double spreadP = (Math.max(dosP[1], dosP[0]) - Math.min(stzP[0], stzP[1])) / 3.0 + Math.min(stzP[0], stzP[1]);
		// The yellow zone ends one third of the way from the smaller stop distance to the larger
		// range. With ranges 110/60 and stops 35 this is (110 − 35)/3 + 35 = 60.
		final double spreadZ = (Math.max(dosZ[1], dosZ[0]) - Math.min(stzZ[0], stzZ[1])) / 3.0 + Math.min(stzZ[0], stzZ[1]);
		// Outer limit in pixels for the cut shapes, so every cut reaches past the longest cone on
		// that side.
		final int maxDosP = (int) (Math.max(dosP[0], dosP[1])*density);
		final int maxDosZ = (int) (Math.max(dosZ[0], dosZ[1])*density);

		/*
		 * 	ZELENE PLOCHY - cely dosah senzoru
		 */
		final Paint greenPaint = new Paint();
		// Green cones cover each slot's full range and are drawn first so that yellow and red
		// paint over them.
		greenPaint.setAntiAlias(true);
		greenPaint.setStyle(Paint.Style.FILL);
		greenPaint.setColor(Color.argb(255, 125, 194, 75));

		parkCanvas.drawPath( drawFrontSensorPath((int)(dosP[0]*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight), greenPaint);
		parkCanvas.drawPath( drawFrontSensorPath((int)(dosP[1]*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight), greenPaint);
		parkCanvas.drawPath( drawFrontSensorPath((int)(dosP[1]*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight), greenPaint);
		parkCanvas.drawPath( drawFrontSensorPath((int)(dosP[0]*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight), greenPaint);

		/* 
		 * 	ZLUTE PLOCHY
		 */
		final Paint yellowPaint = new Paint();
		yellowPaint.setAntiAlias(true);
		yellowPaint.setStyle(Paint.Style.FILL);
		yellowPaint.setColor(Color.argb(255, 250, 223, 70));
		// Yellow and red zones are skipped for slots marked 390, which keep only green here and
		// get the missing-sensor pattern later.
		if(cidloP[0]!=390) { //Right front corner
			parkCanvas.drawPath( drawFrontSensorPath((int)(Math.min(dosP[0], spreadP)*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight), yellowPaint);	
		}
		if(cidloP[1]!=390) { //Right short front
			parkCanvas.drawPath( drawFrontSensorPath((int)(Math.min(dosP[1], spreadP)*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight), yellowPaint);
		}
		if(cidloP[2]!=390) { //Left short front
			parkCanvas.drawPath( drawFrontSensorPath((int)(Math.min(dosP[1], spreadP)*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight), yellowPaint);
		}
		if(cidloP[3]!=390) { //Left front corner
			parkCanvas.drawPath( drawFrontSensorPath((int)(Math.min(dosP[0], spreadP)*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight), yellowPaint); 
		}		
		/*
		 * 	CERVENE PLOCHY - oblast STOP
		 */
		final Paint redPaint = new Paint();
		// Red is drawn last over yellow. Its length is the slot's stop distance, so it is the
		// innermost zone of each cone.
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Paint.Style.FILL);
		redPaint.setColor(Color.argb(255, 200, 80, 80));
		if(cidloP[0]!=390) { //Right front corner
			parkCanvas.drawPath( drawFrontSensorPath((int)(stzP[0]*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight), redPaint);	
		}
		if(cidloP[1]!=390) { //Right short front
			parkCanvas.drawPath( drawFrontSensorPath((int)(stzP[1]*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight), redPaint);
		}
		if(cidloP[2]!=390) { //Left short front
			parkCanvas.drawPath( drawFrontSensorPath((int)(stzP[2]*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight), redPaint);
		}
		if(cidloP[3]!=390) { //Left front corner
			parkCanvas.drawPath( drawFrontSensorPath((int)(stzP[3]*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight), redPaint); 
		}		
		/*
		 * Zadni senzory - stejne jako predni
		 */
		parkCanvas.drawPath( drawRearSensorPath((int)(dosZ[0]*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight), greenPaint); 
		// The rear cones repeat the same green, yellow and red order through drawRearSensorPath,
		// which points them the other way.
		parkCanvas.drawPath( drawRearSensorPath((int)(dosZ[1]*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight), greenPaint);
		parkCanvas.drawPath( drawRearSensorPath((int)(dosZ[1]*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight), greenPaint);
		parkCanvas.drawPath( drawRearSensorPath((int)(dosZ[0]*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight), greenPaint);
		//ZLUTE PLOCHY
		if(cidloZ[0]!=390) { //Right Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(Math.min(dosZ[0], spreadZ)*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight), yellowPaint); 
		}
		if(cidloZ[1]!=390) { //Right Short Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(Math.min(dosZ[1], spreadZ)*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight), yellowPaint);
		}
		if(cidloZ[2]!=390) { //Left Short Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(Math.min(dosZ[2], spreadZ)*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight), yellowPaint);
		}
		if(cidloZ[3]!=390) { //Left Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(Math.min(dosZ[3], spreadZ)*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight), yellowPaint); 
		}
		// CERVENE PLOCHY (STOP)
		if(cidloZ[0]!=390) { //Right Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(stzZ[0]*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight), redPaint); 
		}
		if(cidloZ[1]!=390) { //Right Short Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(stzZ[1]*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight), redPaint);
		}
		if(cidloZ[2]!=390) { //Left Short Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(stzZ[2]*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight), redPaint);
		}
		if(cidloZ[3]!=390) { //Left Rear
			parkCanvas.drawPath( drawRearSensorPath((int)(stzZ[3]*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight), redPaint); 
		}
		
	    // The mask starts fully opaque white, and the cut shapes are then cleared out of it.
	    final Paint paintTransparent = new Paint();
		paintTransparent.setColor(Color.WHITE);
     	drawCanvas.drawRect(0, 0, canvasWidth, canvasHeight, paintTransparent);
        final Paint mPaint_eraser = new Paint();
        mPaint_eraser.setStyle(Paint.Style.FILL);
        mPaint_eraser.setColor(Color.TRANSPARENT);
        // CLEAR mode sets the pixels under the shape to fully transparent, whatever their colour.
        mPaint_eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    mPaint_eraser.setAntiAlias(true);
	        
	    // Vymazani masky od namerene prekazky dal
	    if (cidloP[0] < 388) {
	    	// Only readings below 388 cut a cone. The shape spans from the reading's distance to
	    	// the side's maximum range; a reading of 0 puts the cut start at the sensor itself.
	    	drawCanvas.drawPath( drawFrontSensorShape(
	    			(int)(cidloP[0]*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight, maxDosP), mPaint_eraser);
	    }
	    if (cidloP[1] < 388) {
	    	drawCanvas.drawPath( drawFrontSensorShape(
	    			(int)(cidloP[1]*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight, maxDosP), mPaint_eraser);
	    }
	    if (cidloP[2] < 388) {
	    	drawCanvas.drawPath( drawFrontSensorShape(
	    			(int)(cidloP[2]*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight, maxDosP), mPaint_eraser);
	    }
	    if (cidloP[3] < 388) {
	    	drawCanvas.drawPath( drawFrontSensorShape(
	    			(int)(cidloP[3]*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight, maxDosP), mPaint_eraser);
	    }
	    if (cidloZ[0] < 388) {
	    	drawCanvas.drawPath( drawRearSensorShape(
	    			(int)(cidloZ[0]*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight, maxDosZ), mPaint_eraser); 
	    }
	    if (cidloZ[1] < 388) {
	    	drawCanvas.drawPath( drawRearSensorShape(
	    			(int)(cidloZ[1]*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight, maxDosZ), mPaint_eraser);
	    }
	    if (cidloZ[2] < 388) {
	    	drawCanvas.drawPath( drawRearSensorShape(
	    			(int)(cidloZ[2]*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight, maxDosZ), mPaint_eraser);
	    }
	    if (cidloZ[3] < 388) {
	    	drawCanvas.drawPath( drawRearSensorShape(
	    			(int)(cidloZ[3]*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight, maxDosZ), mPaint_eraser); 
	    }
		// With the default source-over mode, the white mask covers the cones except where shapes
		// were cleared, and there the colours stay visible.
		final Paint mPaint1= new Paint();
	    parkCanvas.drawBitmap(drawPloska, 0.0f, 0.0f, mPaint1); 
	    
	    // Pozadi mapy a vzor pro chybejici senzory
        final Paint paintMissingSensor1 = new Paint();
	    // The outer layer starts opaque (a light grey and the background bitmap at alpha 140).
	    // Wherever it is not cleared, it hides everything in parkPloska.
	    paintMissingSensor1.setColor(Color.argb(255,240, 240, 244));
		outCanvas.drawRect(0, 0, canvasWidth, canvasHeight, paintMissingSensor1);

        final Paint paintMissingSensor0 = new Paint();
	    paintMissingSensor0.setAlpha(140);
        outCanvas.drawBitmap(output_background, 0.0f, 0.0f, paintMissingSensor0);

        final Paint mPaint_eraser2 = new Paint();
        mPaint_eraser2.setColor(Color.TRANSPARENT);
        mPaint_eraser2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); 
	    mPaint_eraser2.setAntiAlias(true);

        final Paint mPaint_parking = new Paint();
        mPaint_parking.setStyle(Paint.Style.FILL);
        mPaint_parking.setColor(Color.GRAY);
        // The tiled pattern for missing sensors is decoded from resources on every call.
        final BitmapShader mShader_missingSensor = new BitmapShader(BitmapFactory.decodeResource( getResources(), R.drawable.missing_sensor6 ), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
        mPaint_parking.setShader(mShader_missingSensor);
	    mPaint_parking.setAntiAlias(true);

		// Only when a side has data are its cones opened. Slots marked 390 are filled with the
		// pattern, and the others are cleared so the coloured layer shows through. The clears run
		// after the pattern, so where cones overlap, the clear wins.
		if (mamePredniData) {
			if(cidloP[0]==390) {
		        outCanvas.drawPath( drawFrontSensorPath((int)(dosP[0]*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight), mPaint_parking);
			}
			if(cidloP[1]==390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[1]*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight), mPaint_parking);
			}
			if(cidloP[2]==390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[2]*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight), mPaint_parking);
			}
			if(cidloP[3]==390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[3]*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight), mPaint_parking);
			}
			if(cidloP[0]!=390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[0]*density), leftPR, y_loopPR, widthPR, alphaPR, beamPR, beamWeight), mPaint_eraser2);
			}
			if(cidloP[1]!=390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[1]*density), leftPS, y_loopPS, widthPS, alphaPS, beamPS, beamWeight), mPaint_eraser2);
			}
			if(cidloP[2]!=390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[2]*density), rightPS, y_loopPS, widthPS, -alphaPS, beamPS, beamWeight), mPaint_eraser2);
			}
			if(cidloP[3]!=390) {
				outCanvas.drawPath( drawFrontSensorPath((int)(dosP[3]*density), rightPR, y_loopPR, widthPR, -alphaPR, beamPR, beamWeight), mPaint_eraser2);
			}	
		}
		if (mameZadniData) { //the same for rear sensors
			if(cidloZ[0]==390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[0]*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight), mPaint_parking); 
			}
			if(cidloZ[1]==390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[1]*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight), mPaint_parking);
			}
			if(cidloZ[2]==390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[2]*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight), mPaint_parking);
			}
			if( cidloZ[3]==390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[3]*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight), mPaint_parking); 
			}
			if(cidloZ[0]!=390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[0]*density), leftZR, y_loopZR, widthZR, alphaZR, beamZR, beamWeight), mPaint_eraser2); 
			}
			if(cidloZ[1]!=390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[1]*density), leftZS, y_loopZS, widthZS, alphaZS, beamZS, beamWeight), mPaint_eraser2);
			}
			if(cidloZ[2]!=390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[2]*density), rightZS, y_loopZS, widthZS, -alphaZS, beamZS, beamWeight), mPaint_eraser2);
			}
			if(cidloZ[3]!=390) {
				outCanvas.drawPath( drawRearSensorPath((int)(dosZ[3]*density), rightZR, y_loopZR, widthZR, -alphaZR, beamZR, beamWeight), mPaint_eraser2); 
			}
		}
		// Placing the outer layer last lets only the cleared cone areas reveal the coloured and
		// masked beams underneath.
		parkCanvas.drawBitmap(outPloska, 0.0f, 0.0f, mPaint1);
		// When rotated, a turned copy is returned and onDraw recycles only that returned bitmap.
		return Flag_rotated ? Bitmap.createBitmap(parkPloska,0,0,parkPloska.getWidth(),parkPloska.getHeight(),matrix,true) : parkPloska;
	}

		// Kuzel predniho senzoru smerujici od auta (nahoru)
		private Path drawFrontSensorPath(int dos, int lx, int y, int track_width, int alfa, int beam, double beamWeight) {
			// Builds an upward cone for a sensor centred at (lx, y). Screen y grows downward, so
			// subtracting sin moves a point away from the car's front.
			final double halfWidth = track_width / 2;
			// Krajni body senzoru na karoserii
			final int l1x = (int) (lx - Math.cos(Math.toRadians(alfa)) * halfWidth);
			// The two base points lie ±halfWidth along the sensor face, tilted by alfa. With alfa
			// 0 the base is horizontal and the cone points straight up.
			final int l1y = (int) (y + Math.sin(Math.toRadians(alfa)) * halfWidth);
			final int r1x = (int) (lx + Math.cos(Math.toRadians(alfa)) * halfWidth);
			final int r1y = (int) (y - Math.sin(Math.toRadians(alfa)) * halfWidth);
			// normal is the cone axis, and the edges spread beam/2 either side of it. For example,
			// beam 70 and alfa 0 give edges at 125° and 55°.
			final int normal = alfa + 90;
			final double leftEdge = beam / 2 + normal;
			final double rightEdge = normal - beam / 2.0;
			// Each side runs straight for dos·beamWeight before curving. With dos 275 and weight
			// 0.35 that is 96.25 px, so l2 lies about 55 px left of and 79 px above l1.
			final double weighted = dos * beamWeight;
			// Leva strana kuzele
			final int l2x = (int) (l1x + Math.cos(Math.toRadians(leftEdge)) * weighted);
			final int l2y = (int) (l1y - Math.sin(Math.toRadians(leftEdge)) * weighted);
			final int l3x = (int) (l1x + Math.cos(Math.toRadians(leftEdge)) * dos);
			final int l3y = (int) (l1y - Math.sin(Math.toRadians(leftEdge)) * dos);
			final int l4x = (int) (l1x + Math.cos(Math.toRadians(normal)) * dos);
			final int l4y = (int) (l1y - Math.sin(Math.toRadians(normal)) * dos);
			// Vrchol kuzele
			final int tipX = (int) (lx + Math.cos(Math.toRadians(normal)) * dos);
			// The tip lies dos pixels along the axis from the sensor centre, and both curves end
			// there.
			final int tipY = (int) (y - Math.sin(Math.toRadians(normal)) * dos);
			// Prava strana kuzele
			final int r2x = (int) (r1x + Math.cos(Math.toRadians(rightEdge)) * weighted);
			final int r2y = (int) (r1y - Math.sin(Math.toRadians(rightEdge)) * weighted);
			final int r3x = (int) (r1x + Math.cos(Math.toRadians(rightEdge)) * dos);
			final int r3y = (int) (r1y - Math.sin(Math.toRadians(rightEdge)) * dos);
			final int r4x = (int) (r1x + Math.cos(Math.toRadians(normal)) * dos);
			final int r4y = (int) (r1y - Math.sin(Math.toRadians(normal)) * dos);

			// Two subpaths both start at l1. The first traces the left side to the tip; the second
			// runs along the base to r1 and up the right side to the same tip. A filled path
			// closes each one back to l1, so together they cover the cone.
			Path contour = new Path();
			contour.moveTo(l1x, l1y);
			contour.lineTo(l2x, l2y);
			contour.cubicTo(l3x, l3y, l4x, l4y, tipX, tipY);
			contour.moveTo(l1x, l1y);
			contour.lineTo(r1x, r1y);
			contour.lineTo(r2x, r2y);
			contour.cubicTo(r3x, r3y, r4x, r4y, tipX, tipY);
		return contour;
		}

		// Kuzel zadniho senzoru smerujici od auta (dolu)
		private Path drawRearSensorPath(int dos, int lx, int y, int track_width, int alfa, int beam, double beamWeight) {
			// Mirror of drawFrontSensorPath for rear sensors: every y term flips sign, so the axis
			// points downward, away from the car's rear.
			final double halfWidth = track_width / 2;
			// Krajni body senzoru na karoserii
			final int l1x = (int) (lx - Math.cos(Math.toRadians(alfa)) * halfWidth);
			final int l1y = (int) (y - Math.sin(Math.toRadians(alfa)) * halfWidth);
			final int r1x = (int) (lx + Math.cos(Math.toRadians(alfa)) * halfWidth);
			final int r1y = (int) (y + Math.sin(Math.toRadians(alfa)) * halfWidth);
			// A positive alfa still gives the same angular offsets, but with the y flip the cone
			// tilts in the mirrored direction.
			final int normal = alfa + 90;
			final double leftEdge = beam / 2 + normal;
			final double rightEdge = normal - beam / 2.0;
			final double weighted = dos * beamWeight;
			// Leva strana kuzele
			final int l2x = (int) (l1x + Math.cos(Math.toRadians(leftEdge)) * weighted);
			final int l2y = (int) (l1y + Math.sin(Math.toRadians(leftEdge)) * weighted);
			final int l3x = (int) (l1x + Math.cos(Math.toRadians(leftEdge)) * dos);
			final int l3y = (int) (l1y + Math.sin(Math.toRadians(leftEdge)) * dos);
			final int l4x = (int) (l1x + Math.cos(Math.toRadians(normal)) * dos);
			final int l4y = (int) (l1y + Math.sin(Math.toRadians(normal)) * dos);
			// Vrchol kuzele
			final int tipX = (int) (lx + Math.cos(Math.toRadians(normal)) * dos);
			final int tipY = (int) (y + Math.sin(Math.toRadians(normal)) * dos);
			// Prava strana kuzele
			final int r2x = (int) (r1x + Math.cos(Math.toRadians(rightEdge)) * weighted);
			final int r2y = (int) (r1y + Math.sin(Math.toRadians(rightEdge)) * weighted);
			final int r3x = (int) (r1x + Math.cos(Math.toRadians(rightEdge)) * dos);
			final int r3y = (int) (r1y + Math.sin(Math.toRadians(rightEdge)) * dos);
			final int r4x = (int) (r1x + Math.cos(Math.toRadians(normal)) * dos);
			final int r4y = (int) (r1y + Math.sin(Math.toRadians(normal)) * dos);

			Path contour = new Path();
			contour.moveTo(l1x, l1y);
			contour.lineTo(l2x, l2y);
			contour.cubicTo(l3x, l3y, l4x, l4y, tipX, tipY);
			contour.moveTo(l1x, l1y);
			contour.lineTo(r1x, r1y);
			contour.lineTo(r2x, r2y);
			contour.cubicTo(r3x, r3y, r4x, r4y, tipX, tipY);
			return contour;
		}
	
	// Oblast mezi namerenou prekazkou (dos) a maximalnim dosahem (maxDos) vpredu
	private Path drawFrontSensorShape(int dos, int lx, int y, int track_width, int alfa, int beam, double beamWeight, int maxDos) {
		// The cut shape uses 80% of the beam angle. For beam 70 that is 56°, so halfBeam is 28°.
		final int beam_shape = (int) (beam * 0.8);
		final double normal = alfa + 90;
		final double halfBeam = beam_shape / 2.0;
		// Stred vnejsiho okraje
		final int ox = (int) (lx + Math.cos(Math.toRadians(normal)) * maxDos);
		// The outer edge centre lies maxDos along the axis, beyond every cone on that side.
		final int oy = (int) (y - Math.sin(Math.toRadians(normal)) * maxDos);
		final int slant = (int) (maxDos / Math.cos(Math.toRadians(halfBeam)));
		// slant·sin(halfBeam) equals maxDos·tan(halfBeam), the cone's half-width at maxDos, and
		// track_width adds margin. With maxDos 275 this is about 146 + track_width px.
		final double outerHalf = (int) (Math.sin(Math.toRadians(halfBeam)) * slant) + track_width;
		// Krajni body vnejsiho okraje
		final int l1x = (int) (ox - Math.cos(Math.toRadians(alfa)) * outerHalf);
		final int l1y = (int) (oy + Math.sin(Math.toRadians(alfa)) * outerHalf);
		final int r1x = (int) (ox + Math.cos(Math.toRadians(alfa)) * outerHalf);
		final int r1y = (int) (oy - Math.sin(Math.toRadians(alfa)) * outerHalf);
		// Stred prekazky
		final int cx = (int) (lx + Math.cos(Math.toRadians(normal)) * dos);
		// (cx, cy) is the point at the reading's distance on the axis, where both sides of the
		// shape meet.
		final int cy = (int) (y - Math.sin(Math.toRadians(normal)) * dos);
		final double sideAngle = 90 - alfa - beam_shape / 2;
		// gap is the distance from the reading out to maxDos. The sides run straight for
		// 0.7·beamWeight of it and then curve, with control points at 0.8 of the gap and at ±half
		// track width around the reading point.
		final double gap = maxDos - dos;
		final double weightedGap = gap * beamWeight * 0.7;
		final int l2x = (int) (l1x + Math.cos(Math.toRadians(sideAngle)) * weightedGap);
		final int l2y = (int) (l1y + Math.sin(Math.toRadians(sideAngle)) * weightedGap);
		final int l3x = (int) (l1x + Math.cos(Math.toRadians(sideAngle)) * gap * 0.8);
		final int l3y = (int) (l1y + Math.sin(Math.toRadians(sideAngle)) * gap * 0.8);
		// Integer division here keeps the half-width whole, as in the cone builders.
		final double halfWidth = track_width / 2;
		final int l4x = (int) (cx - Math.cos(Math.toRadians(alfa)) * halfWidth);
		final int l4y = (int) (cy + Math.sin(Math.toRadians(alfa)) * halfWidth);
		final int r4x = (int) (cx + Math.cos(Math.toRadians(alfa)) * halfWidth);
		final int r4y = (int) (cy - Math.sin(Math.toRadians(alfa)) * halfWidth);
		// The right side uses the edge angle normal − halfBeam, subtracted from r1, so it slants
		// inward toward the reading point.
		final double otherAngle = normal - halfBeam;
		final int r3x = (int) (r1x - Math.cos(Math.toRadians(otherAngle)) * gap * 0.8);
		final int r3y = (int) (r1y + Math.sin(Math.toRadians(otherAngle)) * gap * 0.8);
		final int r2x = (int) (r1x - Math.cos(Math.toRadians(otherAngle)) * weightedGap);
		final int r2y = (int) (r1y + Math.sin(Math.toRadians(otherAngle)) * weightedGap);

		// Same two-subpath layout as the cone builders. The first runs down the left side to the
		// reading point, and the second goes along the outer edge to r1 and back down the right
		// side.
		final Path route= new Path();
		             route.moveTo(l1x,l1y);
		             route.lineTo(l2x,l2y);
		             route.cubicTo(l3x,l3y,	l4x,l4y,cx,cy);
		             route.moveTo(l1x,l1y);
		             route.lineTo(r1x,r1y);
		             route.lineTo(r2x,r2y);
		             route.cubicTo(r3x,r3y,	r4x,r4y,cx,cy);
		             // close() applies only to the second subpath; the first is closed implicitly
		             // by the fill.
		             route.close();
			  return route;
		}
		
		
		// Oblast mezi namerenou prekazkou (dos) a maximalnim dosahem (maxDos) vzadu
		private Path drawRearSensorShape(int dos, int lx, int y, int track_width, int alfa, int beam, double beamWeight, int maxDos) {
			// Mirror of drawFrontSensorShape for the rear: all y terms flip sign, so the outer
			// edge lies below the car.
			final int beam_shape = (int) (beam * 0.8);
			final double normal = alfa + 90;
			final double halfBeam = beam_shape / 2.0;
			// Stred vnejsiho okraje
			final int ox = (int) (lx + Math.cos(Math.toRadians(normal)) * maxDos);
			// The outer edge centre is maxDos downward along the rear axis.
			final int oy = (int) (y + Math.sin(Math.toRadians(normal)) * maxDos);
			final int slant = (int) (maxDos / Math.cos(Math.toRadians(halfBeam)));
			final double outerHalf = (int) (Math.sin(Math.toRadians(halfBeam)) * slant) + track_width;
			// Krajni body vnejsiho okraje
			final int l1x = (int) (ox - Math.cos(Math.toRadians(alfa)) * outerHalf);
			final int l1y = (int) (oy - Math.sin(Math.toRadians(alfa)) * outerHalf);
			final int r1x = (int) (ox + Math.cos(Math.toRadians(alfa)) * outerHalf);
			final int r1y = (int) (oy + Math.sin(Math.toRadians(alfa)) * outerHalf);
			// Stred prekazky
			final int cx = (int) (lx + Math.cos(Math.toRadians(normal)) * dos);
			final int cy = (int) (y + Math.sin(Math.toRadians(normal)) * dos);
			// The side angle matches the front version; only the vertical direction of the steps
			// is reversed.
			final double sideAngle = 90 - alfa - beam_shape / 2;
			final double gap = maxDos - dos;
			final double weightedGap = gap * beamWeight * 0.7;
			final int l2x = (int) (l1x + Math.cos(Math.toRadians(sideAngle)) * weightedGap);
			final int l2y = (int) (l1y - Math.sin(Math.toRadians(sideAngle)) * weightedGap);
			final int l3x = (int) (l1x + Math.cos(Math.toRadians(sideAngle)) * gap * 0.8);
			final int l3y = (int) (l1y - Math.sin(Math.toRadians(sideAngle)) * gap * 0.8);
			final double halfWidth = track_width / 2;
			final int l4x = (int) (cx - Math.cos(Math.toRadians(alfa)) * halfWidth);
			final int l4y = (int) (cy - Math.sin(Math.toRadians(alfa)) * halfWidth);
			final int r4x = (int) (cx + Math.cos(Math.toRadians(alfa)) * halfWidth);
			final int r4y = (int) (cy + Math.sin(Math.toRadians(alfa)) * halfWidth);
			final double otherAngle = normal - halfBeam;
			final int r3x = (int) (r1x - Math.cos(Math.toRadians(otherAngle)) * gap * 0.8);
			final int r3y = (int) (r1y - Math.sin(Math.toRadians(otherAngle)) * gap * 0.8);
			final int r2x = (int) (r1x - Math.cos(Math.toRadians(otherAngle)) * weightedGap);
			final int r2y = (int) (r1y - Math.sin(Math.toRadians(otherAngle)) * weightedGap);

		// Built the same way as the front shape, with the second subpath closed explicitly.
		final Path route2= new Path();
		             route2.moveTo(l1x,l1y);
		             route2.lineTo(l2x,l2y);
		             route2.cubicTo(l3x,l3y,	l4x,l4y,cx,cy);
		             route2.moveTo(l1x,l1y);
		             route2.lineTo(r1x,r1y);
		             route2.lineTo(r2x,r2y);
		             route2.cubicTo(r3x,r3y,	r4x,r4y,cx,cy);
		             route2.close();
			  return route2;
		}
		
		/**
		 * Runs each frame: it clamps the readings, re-lays out if a range changed, draws the map,
		 * the shadow, the car body with its colour filter, the parts and the attachment, and
		 * finally the distance text.
		 */
		@Override
		protected void onDraw(final Canvas canvas) {
		// Set when any tracked range differs from the last layout values.
		Boolean changeCar = false;

		// Readings at or below the scan start are written back as 0 into the public arrays. The
		// cones, the mask and the text all see 0 for them.
		if(cidloZ[0] <= scanStartZR)cidloZ[0] = 0;
		if(cidloZ[1] <= scanStartZS)cidloZ[1] = 0;
		if(cidloZ[2] <= scanStartZS)cidloZ[2] = 0;
		if(cidloZ[3] <= scanStartZR)cidloZ[3] = 0;
		if(cidloP[0] <= scanStartPR)cidloP[0] = 0;
		if(cidloP[1] <= scanStartPS)cidloP[1] = 0;
		if(cidloP[2] <= scanStartPS)cidloP[2] = 0;
		if(cidloP[3] <= scanStartPR)cidloP[3] = 0;

		
		// Front corners are always tracked, and front centrals only with more than two front
		// sensors. In the same way, rear centrals are always tracked and rear corners only with
		// more than two.
		if (dosP[0] != oldDosP[0]) {
			oldDosP[0] = dosP[0];
			changeCar = true;
		}
		if (pocetPrednich > 2 && (dosP[1] != oldDosP[1])) {
			oldDosP[1] = dosP[1];
			changeCar = true;
		}
		if (pocetPrednich > 2 && (dosP[2] != oldDosP[2])) {
			oldDosP[2] = dosP[2];
			changeCar = true;
		}
		if (dosP[3] != oldDosP[3]) {
			oldDosP[3] = dosP[3];
			changeCar = true;
		}
		
		if (pocetZadnich > 2 && (dosZ[0] != oldDosZ[0])) {
			oldDosZ[0] = dosZ[0];
			changeCar = true;
		}
		if (dosZ[1] != oldDosZ[1]) {
			oldDosZ[1] = dosZ[1];
			changeCar = true;
		}
		if (dosZ[2] != oldDosZ[2]) {
			oldDosZ[2] = dosZ[2];
			changeCar = true;
		}
		if (pocetZadnich > 2 && (dosZ[3] != oldDosZ[3])) {
			oldDosZ[3] = dosZ[3];
			changeCar = true;
		}
		// The slots skipped above are zeroed after the comparison. Because their checks are
		// skipped, this zeroing never triggers initializeBitmaps by itself, and the next layout
		// uses the zeroed ranges.
		if (pocetPrednich <= 2) {
			dosP[1] = 0;
			dosP[2] = 0;
		}
		if (pocetZadnich <= 2) {
			dosZ[0] = 0;
			dosZ[3] = 0;
		}

		// Must run before createParkSit, which reads density, the draw positions and the scaled
		// background.
		if (changeCar) initializeBitmaps();
		final Bitmap parkSit = createParkSit();
		final Integer width = canvas.getWidth();
		final Integer height = canvas.getHeight();
		Log.d("APP CustomDrawableView/onDraw() canvas W: "+width.toString()+" H: "+height.toString()+ "Scanstarty PS PR ZS ZR: "+scanStartPS+"/ "+scanStartPR+"/ "+scanStartZS+"/ "+scanStartZR);
		// The map is drawn first so the car layers sit on top of the cones.
		canvas.drawBitmap(parkSit, 0.0f, 0.0f, paint);
		if(Flag_rotated) {
			// The rotated shadow is taller than the car bitmap, so shifting it up by the
			// difference aligns the bottom edges of the two.
			canvas.drawBitmap(output_car_shadow, drawCarX,  drawCarY-output_car_shadow.getHeight()+output_car_base.getHeight(), paint_alpha);
	   	 } else {
	   		canvas.drawBitmap(output_car_shadow, drawCarX, drawCarY, paint_alpha);
	   	 }
		canvas.drawBitmap(output_car_base, drawCarX, drawCarY, paint_car);
 		canvas.drawBitmap(output_car_parts, drawCarX, drawCarY, paint);
		canvas.drawBitmap(output_bicycle_rack, drawRackX, drawRackY, paint);
		
		// Runs after the map, so the text uses the same clamped readings. Its clones leave the
		// public arrays untouched.
		hodnoceni();
		Bitmap temp = createDistText();
		canvas.drawBitmap(temp, 0.0f, 0.0f, paint);	    
	   	
		// Both per-frame bitmaps are freed at once; the scaled output_ bitmaps are kept for the
		// next frame.
		parkSit.recycle();
		temp.recycle();
	}
}
