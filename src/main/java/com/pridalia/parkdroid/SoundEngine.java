/*
 * Turns parking-sensor distances into beeps, a looped warning tone and vibration. The caller fills
 * the public front (cidloP) and rear (cidloZ) reading arrays and calls refresh, which picks the
 * nearest obstacle and sets ton, perioda and ticho. The thread started on this object runs run,
 * which counts 60 ms ticks and plays the chosen sound each time the counter reaches perioda. The
 * two threads share these plain fields; only konec is volatile. stopThread(true) ends the loop,
 * and the loop then releases the SoundPool.
 */
package com.pridalia.parkdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.pridalia.parkdroid.util.Log;

import java.util.HashMap;

class SoundEngine extends Thread {

    /**
     * Four readings per side. refresh overwrites any reading beyond its range with 388, so that
     * reading is treated as nothing to report.
     */
    public int[] cidloP;
    public int[] cidloZ;
    /**
     * dos* are the per-sensor ranges, with indices 1 and 2 central and 0 and 3 corners. stz* are
     * stop zones: a nearest reading at or below its stop zone selects the panic branch.
     */
    public int[] dosP;
    public int[] dosZ;
    public int[] stzP;
    public int[] stzZ;
    /**
     * When one central reading is past range, the central pair is cleared only if the neighbouring
     * central reading exceeds this bound.
     */
    public int podmZ;
    public int podmP;						// mez vypoctu vzdalenosti na pro vytvoreni ticha blizko mezi prekazkami

    private int ton;					// druh zvuku (0 - 5)
    /**
     * Seconds an obstacle may stay without approaching before its beeping is dropped. Rear beeps
     * only while timeRearNotMove does not exceed RWP.
     */
    public int FWP;					// max. doba bez pohybu vpredu (s)
    public int RWP;
    private boolean ticho;
    private SoundPool mSoundPool;
    private int prerusID;
    private int trvID;
    private AudioManager  mAudioManager;
    private float actualVolume;
    private float maxVolume;
    private float volumeR, volumeL;
    /**
     * Counts 60 ms ticks in run; a sound is played when it reaches perioda.
     */
    private int counterPeriod;
    private int perioda;
    /**
     * True while the looped panic tone and vibration are running, so run does not restart them
     * every period.
     */
    private boolean trvalyhraje;
    private long timeRearLastMove;
    private long timeFrontLastMove;
    private int timeRearNotMove;
    private int timeFrontNotMove;
    private Vibrator vibrator;
    private int[] lastCidloZ;
    private int[] lastCidloP;
    private volatile boolean konec;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private boolean loaded;
    /**
     * Shared loop index, used by the constructor and by refresh.
     */
    private int i;
    private boolean vibrations;
    
    // pomocna metoda - index minima
    private static int minimum(int[] arr) {
    	// Returns the index of the first smallest element, so ties keep the lower index. Every
    	// array passed here has four elements.
    	int j,min;
        
        min = 0;
            
        for(j = 0; j < arr.length; j++)  
            if(arr[j] < arr[min])  
                min = j;

        return min;
    }   

    
    SoundEngine (Context context) {
        Log.i("SOUND soundengine constructor");

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        vibrations = mPrefs.getBoolean("Use_Vibrations", true);
        
        // namerane hodnoty cidiel a ich predchadzajuce hodnoty
        cidloP = new int [4];
        cidloZ = new int [4];
        lastCidloP = new int [4];
        lastCidloZ = new int [4];
        
        // dosahy sa citaju z preferences
        dosP = new int [4];
        dosZ = new int [4];
        stzP = new int [4];
        stzZ = new int [4];
        
        dosP[1] = dosP[2] = mPrefs.getInt("Range_Front_Central", 110);
        dosP[0] = dosP[3] = mPrefs.getInt("Range_Front_Corner", 60);
        dosZ[1] = dosZ[2] = mPrefs.getInt("Range_Rear_Central", 140);
        dosZ[0] = dosZ[3] = mPrefs.getInt("Range_Rear_Corner", 65);
        stzP[2] = stzP[1] = 35; stzP[3] = stzP[0] = 35;
        stzZ[2] = stzZ[1] = 35; stzZ[3] = stzZ[0] = 35;
        podmZ = 100; podmP = 388;

        // Current and previous readings start at 388, so the first refresh detects no approach.
        for (i=0; i< 4; i++) {
            cidloP[i] = 388;
            cidloZ[i] = 388;
        }
        for (i=0; i< 4; i++) {
            lastCidloP[i] = 388;
            lastCidloZ[i] = 388;
        }

        FWP = 5;
        RWP = 255;// seconds

        timeRearLastMove = System.currentTimeMillis();
        timeFrontLastMove = System.currentTimeMillis();
        timeRearNotMove = 0;
        timeFrontNotMove = 0;

        ton = 1;

        counterPeriod = 0;
        // With ticho true, nothing plays until refresh runs with ignition on.
        perioda = 1;

        ticho = true;
        trvalyhraje = false;
        

        // soundpool zvuky ---------------------------------------------------------------------------------------------------------------

        loaded = false;
        
        //AudioManager audio settings for adjusting the volume
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        //Create sound pool with 4 available streams
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        //Create a sound map, and put sounds in
        mSoundPoolMap = new HashMap<Integer, Integer>();

    	// Keys 1 to 3 map to the sample IDs returned by load; run looks the sounds up by key.
    	mSoundPoolMap.put(1,mSoundPool.load(context, R.raw.pip_lo, 1) );
        mSoundPoolMap.put(2, mSoundPool.load(context, R.raw.pip_hi, 1));
        
    	mSoundPoolMap.put(3,mSoundPool.load(context, R.raw.audac2_still, 1) );
        
        //Get the volume, and other variables for setting the Sound later
        actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is a fraction of the stream maximum, e.g. 6 of 15 gives 0.4.
        volumeR = volumeL = actualVolume / maxVolume;
        
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// run plays nothing until a callback reports sample ID 3.
				if (sampleId == 3) loaded = true;
			}
		});
        
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }



    //prepocitaj periodu a ton podla cidiel
    public void refresh(boolean ignition) {
        Log.i("SOUND refresh");

        //prekracovanie max dosahu to nekolo do periody, ale preslo do ticha
        for (i=0;i<4;i++)
        {
            // After this loop a reading is either within its range or exactly 388.
            if (cidloP[i] > dosP[i]) 	cidloP[i] = 388;
            if (cidloZ[i] > dosZ[i]) 	cidloZ[i] = 388;
        }

        //ked su cidla dve a dve vedla seba a druhy je vacsi ako mez P ak je ich hodnota vacsia ich preustav na 388
        if (		cidloP[1] > dosP[1] &&  //pravy stred  (1,2 = H-P  0,3 = P)
                (cidloP[2] > podmP) 		) 	{cidloP[1] = 388;cidloP[2] = 388;}
		else if (	cidloP[2] > dosP[1] &&  //lavy stred
                (cidloP[1] > podmP) 	)		{cidloP[1] = 388;cidloP[2] = 388;}

        // Example: cidloZ[1]=150 with range 140 has already become 388, and if cidloZ[2]=120
        // exceeds podmZ (100), both central rear readings become 388.
        if (		cidloZ[1] > dosZ[1] &&  //pravy stred
                (cidloZ[2] > podmZ) 	)		{cidloZ[1] = 388;cidloZ[2] = 388;}
		else if (	cidloZ[2] > dosZ[1] && 	//lavy stred
                (cidloZ[1] > podmZ) 		)	{cidloZ[1] = 388;cidloZ[2] = 388;}


        //nastavnenie najbližieho miesta v prekážkach
        int posP = minimum(cidloP);
        int posZ = minimum(cidloZ);


        // The nearest reading counts as approaching only if it dropped by more than 4 against the
        // previous reading at the same index: 80 after 90 counts, 88 after 90 does not.
        if (cidloZ[posZ]+4 < lastCidloZ[posZ]) {
            timeRearLastMove = System.currentTimeMillis();
            timeRearNotMove = 0;
        }
        else {
            // Seconds since the last approach, capped at 1000.
            timeRearNotMove = (int)(System.currentTimeMillis()-timeRearLastMove) / 1000;
            if (timeRearNotMove > 1000) timeRearNotMove = 1000;
        }

        if (cidloP[posP]+4 < lastCidloP[posP]) {
            timeFrontLastMove = System.currentTimeMillis();
            timeFrontNotMove = 0;
        }
        else {
            timeFrontNotMove = (int)(System.currentTimeMillis()-timeFrontLastMove) / 1000;
            if (timeFrontNotMove > 1000) timeFrontNotMove = 1000;
        }

        // Clones keep the previous readings apart from the arrays the caller keeps writing into.
        lastCidloZ = cidloZ.clone();
        lastCidloP = cidloP.clone();

        // With ignition off, the timers and previous readings are still updated, but sound is
        // silenced and the volume is not re-read.
        if (!ignition) {
            ticho = true;
            return;
        }
        
        // nastavime ton
        if ((cidloZ[posZ] > stzZ[posZ]) && (cidloP[posP] > stzP[posP])) {
            // The rear is chosen when its nearest obstacle is in range, no farther than the front
            // one, and has not been still for more than RWP seconds.
            if ((cidloZ[posZ] <= dosZ[posZ]) && (cidloZ[posZ] <= cidloP[posP])
                    && (RWP >= timeRearNotMove) ) {
  							// vzadu
                int perspred = perioda;
                // Example: reading 80 with stop zone 35 gives (45*60/20+60)/45 = 195/45 = 4 ticks,
                // about 240 ms; a reading of 35 gives 1.
                perioda = ((cidloZ[posZ] - stzZ[posZ]) * 60 / 20 + 60) / 45;

                int dosmax = Math.max(dosZ[0],dosZ[1]);
                int stzzmax = Math.min(stzZ[0],stzZ[1]);
                // Only sensors 0 and 1 set the bands, using integer division. With the defaults,
                // (140-35)/3 = 35, so readings below 70 give ton 3, below 105 give ton 2, and
                // others give ton 1.
                double third = (dosmax - stzzmax) / 3;
	            if(cidloZ[posZ]        < (stzzmax + third  )) 	{ ton = 3;	}
	            else if (cidloZ[posZ]  < (stzzmax + 2*third)) 	{ ton = 2;	}
	            else   											{ ton = 1;	}
            
	            // If the period shrank by more than one tick or sound resumes from silence, the
	            // counter is set so the next tick beeps at once.
	            if ((perioda < perspred - 1) || ticho) counterPeriod = perioda - 1;
                ticho = false;
            }
            else if ((cidloP[posP] > dosP[posP]) || (cidloP[posP] >= cidloZ[posZ])
                    || (FWP < timeFrontNotMove)) {  								//ticho
                // Returns before the volume refresh, leaving the previous volume in place.
                ticho = true;
                perioda = 1;
                counterPeriod = perioda - 1;
                return;
            }
            else { 	// vpredu
        	 	int perspred = perioda;
                 // Example: reading 62 with stop zone 35 gives 1 + (62-26)/9 = 5 ticks.
                 perioda = 1 +(   ( cidloP[posP] - (stzP[posP]-9) )/9  );
                 ton = 0;
                 if ((perioda < perspred - 1) || ticho) {
                	 counterPeriod = perioda - 1;
                 }
                 ticho = false;
            }
        } else {
                        // prekazka v stop zone - panika

            ticho = false;
            // Counter perioda-1 makes the next tick fire at once. A tie between rear and front
            // selects ton 5.
            perioda = 5;
            counterPeriod = perioda - 1;

            if (cidloZ[posZ] < cidloP[posP]) { ton = 4; }   // zadny
            else 							{ ton = 5; }	  // predny

            // The timers are reset so the stillness timeouts do not silence beeping just after a
            // panic.
            timeRearLastMove = System.currentTimeMillis();
            timeRearNotMove = 0;
            timeFrontLastMove = System.currentTimeMillis();
            timeFrontNotMove = 0;
       }

        // The volume is re-read on every refresh, so system volume changes take effect.
        actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeR = volumeL = actualVolume / maxVolume;
    }
    
    public void stopThread (boolean stop) {
		konec = stop;
	}
	
    
    @Override
    public void run ()   {
    	Log.i("SOUND run() started");
    	
    	this.setPriority(Thread.MAX_PRIORITY);
    	// konec is cleared on entry, so only a stopThread call made after the loop starts ends it.
    	konec = false;
    	long time = System.currentTimeMillis();
    	long wait = 60;
    	while (konec == false) {
    		// The 5 ms sleep polls the clock; a tick passes once at least 60 ms have elapsed.
    		if (System.currentTimeMillis() >= time+wait) {
    			counterPeriod++;
    			time = System.currentTimeMillis();
    			if (counterPeriod >= perioda) {
    				counterPeriod = 0;
    				// The looped tone stops when ton leaves the panic values or silence is set.
    				if ((trvalyhraje && ton != 4 && ton != 5) || (trvalyhraje && ticho)) {
    					trvalyhraje = false;
    					mSoundPool.stop(trvID);
    					vibrator.cancel();
    				}
    				if (!ticho && loaded) {  
    				
    					if (ton == 0) {
    						prerusID=mSoundPool.play(mSoundPoolMap.get(2), volumeL, volumeR, 1, 0, 1f);   //pip hi
    					} else if (ton == 1) {
    						// The rate changes beep speed: 0.65 for slow, 1.3 for fast.
    						prerusID=mSoundPool.play(mSoundPoolMap.get(1), volumeL, volumeR, 1, 0, 0.65f);   //pip lo - pomaly
    					} else if (ton == 2) {
    						prerusID=mSoundPool.play(mSoundPoolMap.get(1), volumeL, volumeR, 1, 0, 1f);   //pip lo
    					} else if (ton == 3) {
    						prerusID=mSoundPool.play(mSoundPoolMap.get(1), volumeL, volumeR, 1, 0, 1.3f);   //pip lo  rychlo
    					} else if ((ton == 4) && (trvalyhraje == false))  {
		    		 			 // A loop value of -1 repeats the sample until it is stopped, and
		    		 			 // vibration repeats from index 0 of the pattern. Both are
		    		 			 // cancelled by the block at the top of this loop or on exit.
		    		 			 trvID = mSoundPool.play(mSoundPoolMap.get(3), 0.8f*(actualVolume/maxVolume), 0.8f*(actualVolume/maxVolume), 1, -1, 1f);
		    		 			 long[] pattern = {0, 500, 0};
		    		 			 if (vibrations) vibrator.vibrate(pattern, 0);   //zadny
		    		 			 trvalyhraje = true;
    					} else if ((ton == 5) && (trvalyhraje == false))  {
	    		 				trvID = mSoundPool.play(mSoundPoolMap.get(3), 0.8f*(actualVolume/maxVolume), 0.8f*(actualVolume/maxVolume), 1, -1, 1.3f);  //predny
			    		 		
	    		 			    long[] pattern = {0, 500, 0};
			    		 		if (vibrations) vibrator.vibrate(pattern, 0);
			    		 		
	    		 				trvalyhraje = true;
	    		         }
    					
    					Log.e("SOUND run() prehran zvuk");
                }

    			}
    		}
    		try {
    			Thread.sleep(5);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	

		// After release the pool cannot play again, so a new SoundEngine is needed.
		trvalyhraje = false;
		mSoundPool.stop(trvID);
		mSoundPool.stop(prerusID);
		vibrator.cancel();
	    mSoundPool.release();
		

    }   
    
    
}
