package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqSettings;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqStatus;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.dialogs.TestPulsesSettings;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.mpxutils.LockedFrameBuffInfo;
import cz.renvelin.pixelman.shared.mpxutils.LockedFrameBuffer;
import cz.renvelin.pixelman.shared.preview.JMpxPicturesPanel;
import cz.renvelin.pixelman.shared.preview.MpxFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Implements Data Acquisition - receives signals from MpxControl to continue acquisition,
 * wait for the user, etc.; gives feedback - status of the acquisition; 
 */
public class AcqControl extends Thread
{

	// Constants:
	public static final int U32SIZE=4;//32 bits == 4 bytes
	
	public static final String
		INTEGRAL_FILE_PREFIX="ii_",//name prefix of the incremental integral file
		REPEAT_FILE_PREFIX="_r";//default file prefix for the repeats
		
	public static final int 
		TIMEOUT_TO_GET_LOCKED_BUFFER=100;// 0.1 s
		
	public static final String STG_SECTION_ACQCONTROL="AcquisitionControl";
		
	// constants for codes of returned events
	public static final int // {
		EVENT_ACQREP_STARTED=0,
		EVENT_ACQREP_FINISHED=1,
		EVENT_ACQ_FINISHED=2;
	// } 

	// constants for possible status 
	public static final int
		ACQ_STAT_READY=0, ACQ_STAT_DACS=1, ACQ_STAT_PIXCFG=2, ACQ_STAT_ACQ=3,
		ACQ_STAT_WAITING=4, ACQ_STAT_READING=5, ACQ_STAT_ERROR=6;
	// attributes settings
	private AcqParameters mAcqParams=new AcqParameters();// initialize with default
	private AcqSettings mAcqSettings=new AcqSettings(); // acquisition output settings
	private AcqStatus mAcqStatus=new AcqStatus(); // status reported by getProgress()
	private Observable<int[]> mAcqObservable=new Observable<int[]>();
	private TestPulsesSettings mTpSettings=new TestPulsesSettings(); // mTpSettings acq settings

	private PixelmanFuncsInterface mFuncs;// pixelman functions
	private int[] mAborting={0}; // flag that this thread is being aborted 

	private int mRawFileFlags=0;// current flags for raw file saving
	private int mFiltFileFlags=0;// current flags for filtered file saving
	private boolean // needed refreshes
		mRefreshDACs=true,// before first and as specified by interval 
		mRefreshPixelsCfg=true; 
	private boolean mTrigWaiting=false;// true if waiting for trigger, else false
	private boolean mRepWaiting=false;// true if waiting for new repeat iteration, else false
	private int 
		mRefreshDACsFrames=0,// every count of frames mpxCtrlRefreshDACs is called ( 0 = never)
		mRefreshPixelsCfgFrames=0; // mpxCtrlRefreshPixelsCfg
	private int mDevID=-1; // ID of the acquiring device
	private String 
		mCurRawFileName,// name for the current raw frame
		mCurFiltFileName;// name for the current filtered frame 
	private int mAcqFinishedCount=0;// count of already acquired frames in this run
	private long // acquisition times info:
		mCurAcqStart=-1,// start of current acquisition 
		mTotalAcqStart=-1, // start of all acquisitions (repeats included) 
		mWaitStart=-1;// start of waiting (for trigger or repeat)
	private int[] mAcqMode=new int[1]; // acquisition mode flags
	private String mRawDirName="", // name of directory for saving if repeating acqs
		mFiltDirName="";// name of directory for saving if repeating acqs
	private int mRepeatDigits=4;
	private int mRepeatCounter=0; // number of current repeat iteration
	private int mCountLimMean=0;// mean count of the last frame for count limit acquisition
	private int[] 
	  	mRawIncIntID = new int[1],// id of incremental integral for raw data
	  	mFiltIncIntID= new int[1]; //id of incremental integral for filtered data
	private boolean mIsRunning=false;// is execution of this thread running?
	private MpxFrame mMpxFrame=null; // to save pictures
	private JMpxPicturesPanel mPictures=new JMpxPicturesPanel();
	private int mStatus=ACQ_STAT_READY;// attribute for status of the execution
	// END OF ATTRIBS Settings
	
	// ATTRIBS Setup Acquisition
	private boolean mFileOutputEnabled=false;// is enabled curFileOutput for saving
	private boolean mFilterOutputEnabled=false;// is enabled filterOutput for saving
	private String mFileOutput=""; // file to save actual (raw) acquisition output
	private String mFilterOutput=""; // name of output file for filtered frame
	private double // for determine time between repeats of acquisition
		mDelay=0.0,
		mDelayFrom=0.0,// delay between repeats
		mDelayTo=0.0; 
	private int mRepeatCount=-1;
	// END OF ATTRIBS Setup Acquisition
	
	// METHODS
	/**
	 * Constructor
	 * 
	 * @param pixelmanFuncions		interface of JNI for calling pixelman functions
	 * @param deviceID device id for acquisition control
	 * @param settings parametrization object from the config xml file
	 */
	public AcqControl(PixelmanFuncsInterface pixelmanFuncions, int deviceID, Settings settings)
	{
		super("AcqCountrolThread"+deviceID);
		mFuncs=pixelmanFuncions;
		mDevID=deviceID;
		
		mCurAcqStart=SharedFuncs.getPreciseTime();// start for this run
		mTotalAcqStart=SharedFuncs.getPreciseTime();// whole run incuding repeat counts
	} // end of constructor
	
	/** 
	 * Performs acquisitions series as setup by corresponding setters  
	 */
  @Override
	public void run() 
			{
		 
		mIsRunning=true; // this thread is running
		mCurAcqStart=SharedFuncs.getPreciseTime();// to initialize acquisition start for the first run
		mFuncs.mpxCtrlGetAcqMode(mDevID, mAcqMode);// whether is acq start waiting for trigger
		mTrigWaiting=startedByTrigger(); // whether is acq waiting for trigger at the beginning
		mRepWaiting=false;
			int res=0; // to hold result of the operation
			mRawFileFlags=mAcqParams.fileOutputType;
			mFiltFileFlags=mAcqParams.filterOutputType;
			mFileOutput=mAcqParams.fileOutput;
			mFilterOutput=mAcqParams.filterOutput;
			int[] acqRepFinished=new int[] {EVENT_ACQREP_FINISHED,0};
			int[] acqRepStarted=new int[] {EVENT_ACQREP_STARTED,0};
			// what and how to save
			if(mAcqParams.singleFile==true) // set according to parameter
				mRawFileFlags|=4; // use one file
			if(mAcqSettings.imgOutputType != 0) //i.e. if save images
				prepareImageObjects(); // objects needed for saving images

			// apply settings for saving data to files
			mFileOutputEnabled=((mRawFileFlags & 0x8000)==0) // disable output flag not set
					&& (mRawFileFlags!=0)// and some format is set 
					&& (! mFileOutput.equals("")) // mFileOutput has been set
					&& (mAcqParams.fileOutputEnabled==true); // and output is enabled for raw data
			mFilterOutputEnabled=((mFiltFileFlags & 0x8000)==0)// disable output flag not set 
					&& (mFiltFileFlags!=0)// and some format is set
					&& (mAcqParams.filterChainID!=0) // and some chain is set
					&& (! mFilterOutput.equals("") // mFilterOutput has been set
					&& (mAcqParams.filterOutputEnabled==true)); // and output is enabled
			mCurRawFileName=mCurFiltFileName="";// reset raw and filtered file names
			
			// Flags of 0 also make the acquisition calls below get a null file name.
			if(mFileOutputEnabled==false) mRawFileFlags=0;
	
			if(mAcqParams.repeatEnabled == false) // repeat mAcqParams not set
				{
					if(mFileOutputEnabled==true) 
					  mCurRawFileName=mFileOutput;
					if(mFilterOutputEnabled==true)
						mCurFiltFileName=mFilterOutput;
				}
			else // repeats enabled
			
			if(mAcqParams.repeatEnabled && mAcqSettings.repOutput==1) // multiple directories, "1" in the config file 
				{ // we create a new directory for each repeat step
					if(mFileOutputEnabled == true) 
						{
						// In directory mode the path is kept in mRawDirName and only "/"+name
						// remains in mFileOutput, so prepareFileName() can build dir/NNNN/name.
						mRawDirName=SharedFuncs.getFilePath(mFileOutput)+"/"; 
						mFileOutput="/"+SharedFuncs.getFileNameFromPath(mFileOutput); // leaves only full file name (no dir, not prefix)
						}
					if(mFilterOutputEnabled==true)
						{
						mFiltDirName=SharedFuncs.getFilePath(mFilterOutput)+"/";
						mFilterOutput="/"+SharedFuncs.getFileNameFromPath(mFilterOutput);// leaves only full file name (no dir, no prefix)
						}
				}
			// prepareRepeatCounter() overwrites this -1 with 0 or the first unused index found on
			// disk, so repeats continue numbering after existing output.
			mRepeatCounter=-1;// repeats not started yet
			mDelay = 0.0; // it is set directly and than generated randomly for each run when it is > 0
			prepareRepeatDigits(); // count of digits for repeat number (or use default)
		 	prepareRepeatCounter(); // get number according to existing files
			do // repeat whole acquisition as set
				{
					// refresh dacs (first) or pixels, if needed
					mStatus=ACQ_STAT_DACS;
					if(mRefreshDACs) mFuncs.mpxCtrlRefreshDACs(mDevID);
					mStatus=ACQ_STAT_PIXCFG;
					if(mRefreshPixelsCfg) mFuncs.mpxCtrlRefreshPixelsCfg(mDevID);
	
					closeIncIntFrames();// close any incremental integral

					// Runs after the refresh and the closing of integrals but before startInt(),
					// so a run that stops on the limit still releases its integral frames; a
					// repeat count of 0 means no limit.
					if((mRepeatCount> 0) && (mRepeatCounter > mRepeatCount)) break; // check repeat limit
					startInt();					// reset internal needed variables
					
					// A counter above 0 means an earlier pass of this loop finished, so the
					// finished event and delay apply only between repeats, never before the first.
					if(mRepeatCounter > 0) // if this is a repeat (also repeats being repeated)
					  {// event repeat finished
						acqRepFinished[1]=mRepeatCounter;
						mAcqObservable.notifyObservers(acqRepFinished);  
						// wait for delay of repeating acquisition
						if((mDelayFrom > 0) || (mDelayTo) > 0)
							{
								mStatus=ACQ_STAT_WAITING; // setting for gui to get this information
								checkRepeatDelay(); // apply random number of delay
								mWaitStart=SharedFuncs.getPreciseTime(); // to measure running time
								mRepWaiting=true;
								// The wait ends early when mAborting[0] becomes non-zero, so
								// abortAcq() does not have to wait out a long repeat delay.
								SharedFuncs.waitThread(mDelay, mAborting, 1); // wait for the delay or until aborted
								mRepWaiting=false;
							}
					}
					// Checked after the delay so an abort made during the wait starts no new
					// acquisition.
					if(mAborting[0] != 0) break; // we are sotopping this
					
					if(mAcqParams.repeatEnabled) // we need to calculate new name for each repeat
						{
						if(mFileOutputEnabled == true) prepareFileName(true); // raw
						if(mFilterOutputEnabled == true) prepareFileName(false); // filtered 
						if(mRepeatCounter > 0) 
							{ // event repeat started
								acqRepStarted[1]=mRepeatCounter;
								mAcqObservable.notifyObservers(acqRepStarted);
							}
						}

					mStatus=ACQ_STAT_ACQ; // acquisition running
					switch(mAcqParams.acqType)
						{
							case 0:// ordinary frame-based acquisition
								res=mFuncs.mpxCtrlPerformFrameAcq(
										mDevID,  
										mAcqParams.acqCount, mAcqParams.acqTime,
										mRawFileFlags, 
										(mRawFileFlags != 0) ? mCurRawFileName : null);
							break;
							
							case 1:// ordinary integral acquisition
								res=mFuncs.mpxCtrlPerformIntegralAcq(
										mDevID,  
										mAcqParams.acqCount, mAcqParams.acqTime,
										mRawFileFlags, 
										(mRawFileFlags != 0) ? mCurRawFileName : null);
							break;
							
							case 2:// acquisition with CountLimit
								// The count limit is enforced by checkCountLimit() aborting the
								// device, so the frame count passed here only needs to be large
								// enough never to end the series first.
								res=mFuncs.mpxCtrlPerformIntegralAcq(
										mDevID,  
										1000000000, mAcqParams.acqTime, //1000000000 - should be enough to call acquisitionFinished on each frame   
										mRawFileFlags, 
										(mRawFileFlags != 0) ? mCurRawFileName : null);
							break;
							
							case 3:// test pulses: 
								res=mFuncs.mpxCtrlPerformTestPulseAcq(
										mDevID, 
										mTpSettings.spacing,
										mTpSettings.height,
										mTpSettings.period,
										mTpSettings.count,
										null,// we can not calculate mask at this moment								
										mTpSettings.manualTpBits);
							break;
						} 
					mRepeatCounter++; // count each loop
				} while((mAcqParams.repeatEnabled == true) &&  (mAborting[0]==0));

			// Integral and count-limit runs save only on completion, so an aborted run saves what
			// has been summed so far here, after the loop.
			if((mAborting[0] != 0) && // acquisition has been aborted
					((mAcqParams.acqType == 1)// acquiring integral
					|| (mAcqParams.acqType == 2)))// or count limit nad aborted
							save(); // we save any integral which has been collecting
			// An abort makes the device call return non-zero, so a non-zero result counts as an
			// error only when no abort was requested.
			mStatus=(res!=0 && (mAborting[0]==0))? ACQ_STAT_ERROR : ACQ_STAT_READY; // set status to report 

		mAcqObservable.notifyObservers(new int[]{EVENT_ACQ_FINISHED, 0});// for functions of GUI to detect acquisition finished
		mIsRunning=false; // this thread is finished
	 } // end of run()
	
	/**
	 * Logic for generating feedback of this object to provide actual information - progress  
	 * of the acquisition
	 * 
	 * @return filled mAcqStatus object with information about current status
	 */
	public AcqStatus getProgress() // for getting progress of the acquisition
	{
	double current=SharedFuncs.getPreciseTime();
	mAcqStatus.acqRunTime=(current-mCurAcqStart)/1000;// for the whole run
	mAcqStatus.totalTime=(current-mTotalAcqStart)/1000;// total time, waiting for repeats included
	mAcqStatus.acqIndex=mAcqFinishedCount;
	mAcqStatus.acqCount=mAcqParams.acqCount;
	mAcqStatus.repeatCount=mRepeatCount;
	// After the last repeat the counter is already one above mRepeatCount, so the reported index
	// is capped at the limit.
	mAcqStatus.repeatIndex=(mRepeatCounter > mRepeatCount) && (mRepeatCount != 0) //chck if already counted one more
			? mRepeatCount
			: mRepeatCounter;
	mAcqStatus.triggerWaiting=mTrigWaiting;
	if(mAcqParams.acqType == 3) // we do not know how many pulses are set
	{
		mAcqStatus.acqProgress=mAcqStatus.totalProgress=1;
	}
	else // ordinary acqs
	{// frame number based is finished if mAcqFinishedCount == mAcqParams.count
		
		mAcqStatus.acqProgress=0; // initialize
		if(!mTrigWaiting 
				// in case of known acq time
				&& knownAcqTime()  // we know time and how many frames 
				) 
		//we need to calculate using frame finished function indicator and running time  
			mAcqStatus.acqProgress=
					(mAcqStatus.acqIndex == mAcqParams.acqCount)? 1 
							: Math.min(1, (mAcqStatus.acqRunTime/mAcqParams.acqTime)); // running
		mAcqStatus.totalProgress=(mAcqParams.acqType==2) ?   // take special care for count limit
			((double)mCountLimMean/mAcqParams.acqCount)// ratio to total time, cca according to total count limit limit
			: (mAcqStatus.acqIndex + mAcqStatus.acqProgress) / mAcqParams.acqCount; // to the number of frames acquired (finished or current)
		if(mAcqStatus.totalProgress > 1) mAcqStatus.totalProgress=1.0;// we can get here moe than acqCount for countlimit  
		}
	
	mAcqStatus.status=mStatus;
	return mAcqStatus;
	} // end of getProgress() 

	/**
	 * Checks if current setting is waiting for trigger
	 * 
	 * @return	true if this waits for trigger, otherwise false
	 */
	public boolean startedByTrigger()
	{
		int mode=mAcqMode[0]; // for simplicity
		
		// The trigger bits are 0x10, 0x20, 0x40 and 0x80 of the acquisition mode read in run().
		return (mode 
				& (0x10 | 0x20 | 0x40 | 0x80))
				!=0; 
	
	} // end of startedByTrigger()
	
	/**
	 * Checks if acquisition is set for known time and how many frames
	 * 
	 * @return	true if time is known, otherwise false
	 */
	private boolean knownAcqTime()
	{
		int mode=mAcqMode[0]; // for simplicity
		
		// Time is counted as known for bit 1 and for trigger bits 0x10 and 0x40, but not for 0x20
		// or 0x80.
		return (mode 
				& (1 | 0x10 | 0x40))
				!=0;		
	} // end of knownAcqTime()

	/** sets observer to get information about some acq. progress events -  
	 * code of event (EVENT_ACQREP_STARTED, EVENT_ACQREP_FINISHED, EVENT_ACQ_FINISHED) as in int[0]
	 * and value connected to the event as in int[1]      
	 * 
	 * @param observer      observer object
	 */
	public void setAcqObserver(Observer<int[]> observer) 
		{mAcqObservable.addObserver(observer);}
	
	/**
	 * Sets parameters of acquisition
	 * 
	 * @param		acqparams object containing acquisition parameters
	 */
	public void setAcqParameters(AcqParameters acqparams)
	{
		mAcqParams=acqparams;
		mFileOutputEnabled=acqparams.fileOutputEnabled; // to be able to work directly from GUI (without further calls) 
		mFilterOutputEnabled=acqparams.filterOutputEnabled;
    mFileOutput=acqparams.fileOutput;
    mFilterOutput=acqparams.filterOutput;
    
		mDelay=acqparams.delay;
		mDelayFrom=acqparams.delayFrom;
		mDelayTo=acqparams.delayTo;
		
		mRepeatCount = mAcqParams.repeatCount;
		// A repeat count of -1 marks repeats off; 0 with repeats on means no limit.
		if(mAcqParams.repeatEnabled == false) mRepeatCount = -1;
	} // end of setAcqParameters()

	/**
	 * Sets mAcqSettings parameters for this object
	 * 
	 * @param	settings object containing mAcqSettings parameters
	 */
	public void setAcqSettings(AcqSettings settings)
	{
		mAcqSettings=settings;
	} // end of setAcqSettings()

	/**
	 * Sets object containing info about test pulses parameters
	 * 
	 * @param	settings - object containing test pulses parameters (mTpSettings.)
	 */
	public void setTpSettings(TestPulsesSettings settings)
			{
				mTpSettings=settings;
			} // end of setTpSettings()
	
	/**
	 * Calculates time elapsed since this waiting started. Note that is may not be 
	 * equal to elapsed time for current task if included other waiting like waiting for repeat
	 * 
	 * @return time that has elapsed of this waiting in milliseconds
	 */
	public long getWaitTime() // just to allow measuring trigger waiting
	{return SharedFuncs.getPreciseTime()-mWaitStart;}// to give the measure for the whole waiting time
	
	/**
	 * Get info if this is waiting for trigger
	 * 
	 * @return true if waiting for trigger, otherwise false
	 */
	public boolean waitingForTrigger() {return mTrigWaiting;}

	/**
	 * Get info if this is waiting for repeat
	 * 
	 * @return true if this is waiting for repeat, else false
	 */
	public boolean waitingForRep() {return mRepWaiting;}

	/**
	 * Sets autorefresh DACs following given parameters
	 * 
	 * @param	doRefresh - if true then before first acquisition refresh is called, otherwise no refresh is called 
	 * @param	framesRefresh - if > 0 then refresh is called in interval of this count of frames
	 */
	public void setRefreshDACs(boolean doRefresh, int framesRefresh) {
		mRefreshDACs=doRefresh;
		mRefreshDACsFrames=framesRefresh;
	} // end of setRefreshDACs()

	/**
	 * Sets autorefresh PixelsCfg following given parameters
	 * 
	 * @param	doRefresh - if true then before first acquisition refresh is called, otherwise no refresh is called 
	 * @param	framesRefresh - if > 0 then refresh is called in interval of this count of frames
	 */
	public void setRefreshPixelsCfg(boolean doRefresh, int framesRefresh) {
		mRefreshPixelsCfg=doRefresh;
		mRefreshPixelsCfgFrames=framesRefresh;
	} // end of setRefreshPixelsCfg()

	// ================  methods for listening to event from the Pixelman:
	public void notifyAcqStart()
	{
		mCurAcqStart=SharedFuncs.getPreciseTime();
		// Frame start means the trigger fired; notifyAcqCompl() sets the flag again if more frames
		// will wait for a trigger.
		if(mTrigWaiting) mTrigWaiting=false; // consider that trigger has occured
	} // end notifyAcqStart()
	
	/** 
	 * @category Callback function - Operation specific method: this should be 
	 * called when one frame acquisition is completed. Saves frames as setup.
	 */
	public void notifyAcqCompl() {
    mAcqFinishedCount++;
    // Runs before save() so an abort is requested as soon as the mean reaches the limit.
    if(mAcqParams.acqType == 2) checkCountLimit(); // check and abort if necessary
    if((mAcqParams.acqType == 0)// for every single acquisition (frame based)
    		|| (mAcqSettings.incIntegral != 0)) // or actualized properly also in series
    	save();// the actual frame as specified (for last frame it is faster to save here)
		// A refresh after the last frame is skipped since no more frames would use it; e.g.
		// interval 10 and 30 frames gives refreshes after frames 10 and 20.
		if((mRefreshDACsFrames > 0)                 // dacs refresh after some frame number
		&& (mAcqFinishedCount % mRefreshDACsFrames == 0)// this reached frame
		&& (mAcqFinishedCount < mAcqParams.acqCount)) // not after the last frame
    	{mStatus=ACQ_STAT_DACS; mFuncs.mpxCtrlRefreshDACs(mDevID); mStatus=ACQ_STAT_ACQ;}
		if((mRefreshPixelsCfgFrames > 0)                 // pixels config refresh after some frame number
		&& (mAcqFinishedCount % mRefreshPixelsCfgFrames == 0)// this reached frame
		&& (mAcqFinishedCount < mAcqParams.acqCount)) // not after the last frame
    	{mStatus=ACQ_STAT_PIXCFG; mFuncs.mpxCtrlRefreshPixelsCfg(mDevID); mStatus=ACQ_STAT_ACQ;}
		
		if((mAcqFinishedCount < mAcqParams.acqCount) // we are expecting more
				&& startedByTrigger()) // but the mAcqParams is stopped to wait for trigger now
			mTrigWaiting=true;// now we are waiting
		mStatus=ACQ_STAT_ACQ;
	} // end of notifyAcqCompl()

	/**
	 * notifies about complete integral acquisition - prepares to save
	 */
	public void notifyAcqSerCompl()
	{
	if(mAcqParams.acqType == 1)//  integral
	  save(); // save as te mAcqParams definition
	} // end of notifyAcqSerCompl()

	public void notifyAcqPreread()
	{
		mStatus=ACQ_STAT_READING; // reading acquired data
	}
	
	
	// METHODS for stopping:

	/**
	 * Stops current acquisition(s) and waits (10 ms steps) until abort() is complete (this 
	 * thread is really finished. Calling thread is blocked) 
	 */
	public void abortAcq() {abortAcq(true);}
	
	/** 
	 * Stops current acquisition(s) and optionally waits until it has really run down, 
	 * i.e. execution of this thread is finished (only before next acquisition it checks
	 * state mAborting) or there is no running 
	 * 
	 * @param		wait : if true, waits for finish of this thread 
	 */
	public void abortAcq(boolean wait) 
	{
		// Setting the flag before the device abort makes a second call return at once, including a
		// call made on this thread, which would otherwise wait forever on itself.
		if(mAborting[0] == 1) return; // already called from this thread
		mAborting[0]=1;
		mFuncs.mpxCtrlAbortOperation(mDevID);
		if(wait == false) return;// don't wait 
		// Waits in 10 ms steps while run() is active or the thread is alive; never returns if the
		// thread is blocked and cannot see the abort flag.
		while(mIsRunning==true ||  isAlive()) // wait until the thread is running (it thread finishes, this should become false)
		try{AcqControl.sleep(10);} // may not be around until sleep finishes
     			catch (InterruptedException exc){};
	} // end of abortAcq()
	
	/**
	 * Prepares filename according to the repeatCounter and stores it as the current
	 * raw or filtered file name (including directory)
	 *  
	 *@param  rawFile		true for raw data file name, false for filtered data file name
	 */
	private void prepareFileName(boolean rawFile) {
		String fileName="";
		// depending on format setting
		if(mAcqSettings.repOutput==0) 
			fileName=SharedFuncs.getFileNameIdx(
				rawFile ? mFileOutput : mFilterOutput, 
					mRepeatCounter, 
					mRepeatDigits, 
					REPEAT_FILE_PREFIX, 
					mAcqParams.acqType==0? "_" : "",//adds "_" only for frame based acqs
					512);// format: curFileOutputr00
		else // each repetition step in its own subdirectory
			{
			fileName=SharedFuncs.getFileNameIdx(rawFile ? mRawDirName : mFiltDirName, // base name
					mRepeatCounter, mRepeatDigits, "", "", 512);// format: dir000
			// The repeat directory is created before its name gets the file name appended.
			new File(fileName).mkdirs(); // create whole directory
			fileName += (rawFile ? mFileOutput : mFilterOutput);// append /dir000/curFileOutput
			// make sure not to cross the length limitation
			if(fileName.length() > 512) fileName=fileName.substring(0, 512);
			}
		if(rawFile) mCurRawFileName=fileName;
		else mCurFiltFileName=fileName;
	} // end of prepareFileName()
	
	/**
	 * Gives special name for incremental integral output 
	 * 
	 * @param	baseFileName - the output file name for a frame
	 * @return incIntFileName - the output file name for the incremental integral
	 */
	private String getIncIntFileName(String baseFileName)
	{
		String fileName=baseFileName; 
		// The last '/' or '\\' splits path from name; with no separator pos is -1 and the prefix
		// goes at the start.
		int pos=Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));// always works with '/' also
		fileName=fileName.substring(0, pos+1)+INTEGRAL_FILE_PREFIX+fileName.substring(pos+1);	
		return fileName;
	} // end of get getIncIntFileName()
	
	/**
	 * Calculates and stores count of digits for the repeatCounter in the mRepeatDigits
	 * according to params (including if given - mAcqSettings.repDigits value)
	 */
	private void prepareRepeatDigits() {
		if(mAcqSettings.repDigits > 0) // already given in .cfg
			mRepeatDigits=mAcqSettings.repDigits;
		else // not given explicitly
			mRepeatDigits = (mRepeatCount > 0) ? // all right only if count > 0
							SharedFuncs.getDigitsCount(mRepeatCount) // depends only on the count of repetitions
							: 4;// otherwise default 4
		
	} // end of prepareRepeatDigits()
	
	/**
	 * Sets index for repeat (mRepeatCounter) to the next index after last indexed file (at first run only). 
	 */
	private void prepareRepeatCounter() {
		mRepeatCounter=0;
		if((mAcqSettings.repStart == 0) // starting from zero in any case
		||	(mFileOutputEnabled == false && mFilterOutputEnabled == false)) return; // nothing to save <= nor raw nor repeated
			
		String name="",// file name
				baseName=""; // base name for the file or directory names to detect number of acq
		if(mAcqSettings.repOutput==1)// multiple directories 
			{baseName=mFileOutputEnabled ? mRawDirName : mFiltDirName;}// copy corresponding name
		else baseName= mFileOutputEnabled ? mFileOutput : mFilterOutput; // otherwise this will be file name to search for
		
		// Probes indices until a name does not exist; with a limit it stops one past the limit.
		while((mRepeatCount == 0 ) || // no limit in repeats
		       mRepeatCounter <= mRepeatCount) // still in interval
		{// check if file exists
			if(mAcqSettings.repOutput==1)
				// calculate full name of actual directory (existing or not)
				 name=SharedFuncs.getFileNameIdx(baseName, mRepeatCounter, mRepeatDigits, "", "", 512);// format: dir000
				else // same naming as in prepareFileName()
				 name = SharedFuncs.getFileNameIdx(baseName,  // base name of the output
						 			 mRepeatCounter,          // repeat index
						 			 mRepeatDigits,         // count of digits of the index
						 			 REPEAT_FILE_PREFIX,     // the prefix to the repeat number
						 			 mAcqParams.acqType==0? "_" : "",//adds "_" only for frame based acqs
						 					 512);
		  
		 if(new File(name).exists() == false) break;// index of repeat not used
		 mRepeatCounter++;	 // we are expecting to find the maximal index
		} // next index to be tried 
	} // end of one run of prepareRepeatCounter()

	/**
	 * check and evaluate next repeat of the acquisition taking into account
	 * mDelayFrom and mDelayTo constraints - compute randomly this delay 
	 */
	private void checkRepeatDelay()
	{
		if(mDelayFrom == mDelayTo) // fixed delay
			mDelay = mDelayFrom; 
		else // random delay between from and to, rectangular
			mDelay = Math.random()*(mDelayTo-mDelayFrom)+mDelayFrom;
		
	}
	
	/**
	 * Return file name connected to actual frame number and given basic name without extension 
	 * 
	 * @param		baseFileName	basic name for the file without extension 
	 * @return	baseFileName+indexSuffix	indexed file name according to the actual  frame number
	 */
	private String getCurFileName(String baseFileName)
	{
		// A null name is returned as null; save() checks for it before saving filtered output.
		if(baseFileName == null) return baseFileName;// nothing is to be added
		int
		acqDig=SharedFuncs.getDigitsCount(mAcqParams.acqCount-1); // count of digits according to number of acquisitions 
		return SharedFuncs.getFileNameIdx(baseFileName, mAcqFinishedCount-1, acqDig,
						"", "", 512
						); // use mAcqFinishedCount-1 as an index
	} // end of getCurFileName()

	/*METHOD TO DETECT COUNT LIMIT*/ 
	private int checkCountLimit()
	{
		int[] id=new int[1]; // ID of the actual output frame
		
		if(mFuncs.mpxCtrlGetFrameID(mDevID, 0, id) !=0) return -1; // get id of the actual (last) frame
		LockedFrameBuffer lckBuff=new LockedFrameBuffer(mFuncs, id[0]);
		ByteBuffer buff=lckBuff.getBuffer();
		if(buff != null)
			{
				long buffSize=lckBuff.getSize()/U32SIZE; // number to be counted
				long sum=0;
				IntBuffer intBuff=buff.asIntBuffer();
				for(int i=0; i < buffSize; i++)
					sum+=((long)intBuff.get(i)) & 0xFFFFFFFFL;// important to interpret it as unsigned!!!
				//compute mean and compare with count limit
				mCountLimMean=(int) ((double)sum/(double)buffSize);
				// Here acqCount is the mean-count target, not a number of frames.
				if(mCountLimMean >= mAcqParams.acqCount)
					{// we should abort acquisition
						abortAcq(false);
						lckBuff.unLock();      //unlock buffer
					return 1; // mean way over the count limit target
					}
			}
		lckBuff.unLock();       //unlock buffer
		return 0; // count is not over count limit yet
	} // end of  checkCountLimit

	/**
	 * Saves actual acquired data or integral (in case of integral acquisition), if filter chain is set
	 * then the filtered frame.
	 * 
	 * @return	0 if success or error code
	 */
	private int save()
	{
		int[] id=new int[1]; // ID of the actual output frame
		if((mAcqParams.filterChainID == 0) // if nothing to do from other reasons...
			 && (mAcqSettings.imgOutputType == 0)
			 && (mAcqSettings.incIntegral == 0))	
			return 0; // nothing to do 
		
		// Frame acquisitions use the index of the frame just finished; integral types keep one
		// frame at index 0.
		mFuncs.mpxCtrlGetFrameID(mDevID, mAcqParams.acqType==0 ? mAcqFinishedCount-1 : 0, id); // get id of the actual (last) frame
		String fileNameIdx="";
		
		fileNameIdx=getCurFileName(mCurRawFileName);// file for this frame
		
		if(mAcqSettings.imgOutputType==1 
			 || mAcqSettings.imgOutputType==3)
			// to save also raw data image
			saveImg(id[0], fileNameIdx, false);// without mFileOutputEnabled, just creates picture

		if(mAcqSettings.incIntegral != 0)// save also incremental integral image
			saveIncInt(id[0], mRawIncIntID, // to use raw increment integral  
			 7, // raw type
			 fileNameIdx,// and the same name -> it will create "ii_" + fileNameIdx  
			 (mAcqSettings.imgOutputType==1  // should we save image 
			 	|| mAcqSettings.imgOutputType==3));
		
		
		if(mAcqParams.filterChainID !=0) 
		{ // get filtered frame
			// The filtered frame ID replaces id[0], so later steps and closeFrame() use the
			// filtered frame.
			if(mFuncs.getFilteredFrame(mAcqParams.filterChainID, id[0], id)!=0) // get filtered frame
				 {
					mFuncs.logMsg("jmpxctrlui", 
							"Failed to get filtered frame (number: "+String.valueOf(mAcqFinishedCount-1)+")",
							0L);
					return -1; //  error
				 }
			 	fileNameIdx=getCurFileName(mCurFiltFileName);// file for this frame

			 	if(mFilterOutputEnabled == true // output is enabled
			 		&& fileNameIdx != null && fileNameIdx.equals("") == false)
			 	 mFuncs.saveFrame(id[0], fileNameIdx, mFiltFileFlags); // saves output // for frame as given
				
				if(mAcqSettings.incIntegral != 0)	// save also incremental integral
					saveIncInt(id[0], mFiltIncIntID, //to use filtered increment integral  
					 11,
					 fileNameIdx,// and the same name as the frame which generated it
					 (mAcqSettings.imgOutputType==2 
						|| mAcqSettings.imgOutputType==3));
				// save image of filtered frame
				if((mAcqSettings.imgOutputType==2  
					 || mAcqSettings.imgOutputType==3))
							saveImg(id[0], fileNameIdx, false); // for actual (sudtracted if any) frame
				
				long[] refCount=new long[1];// to hold information about state in the frames buffer
				mFuncs.closeFrame(id[0], refCount); // close frame with given id
			}// end of processing filter chain
		return 0;
	} // end of save()

	/** 
	 * Adds info to this incremental integral (when mAcqSettings.incIntegral is active
	 * during integral or series acqs.)  
	 * 
	 * @param id id of the frame which should be added to this incremental integral
	 * @param incIntID array (single member) with ID of the increment integral frame
	 * @param type type of the frame to be created
	 * @param baseFileName base file name of the frame, the integral is saved as ii_ + its file name part
	 * @param saveImage - true if actual frame is to be also transfromed into image
	 * @return 0 if sucess, otherwise -1
	 */
	private int saveIncInt(int id, int[] incIntID, int type, String baseFileName, boolean saveImage)
	{
		//get buffer of current frame
		LockedFrameBuffInfo lckBuff=new LockedFrameBuffInfo(mFuncs, id);
		// The integral frame is made on first use with this frame's size; closeIncIntFrames() sets
		// the ID back to 0 at each repeat.
		if(incIntID[0] == 0)        // then create inc. int frame with same dimensions as frame with given id
			mFuncs.createFrame(incIntID,
					lckBuff.getWidth(), lckBuff.getHeight(),// paramters of frame
					0x100// flag to mark this frame as temporary
					|type,// type given, to have them for summation  
					"jmpxctrlui");					
		LockedFrameBuffInfo lckBuffInt=new LockedFrameBuffInfo(mFuncs, incIntID[0]);
		// Empty or size-mismatched buffers are unlocked and skipped, so the integral gets nothing
		// added.
		if(lckBuffInt.getSize() == 0) // we can not use the buffer - empty
			{ 
			 lckBuffInt.unLock(); lckBuff.unLock();
			 return -1;// something is wrong, no buffer
			}
		if((lckBuffInt.getWidth() != lckBuff.getWidth()) // different sizes
		|| (lckBuffInt.getHeight() != lckBuff.getHeight()))
			{
			 lckBuffInt.unLock(); lckBuff.unLock();
			 return -1;// something is wrong, dimensions mismatch
			}
		// add the frame to the integral
		SharedFuncsNative.addToMatrix(lckBuffInt.getBuffer(), lckBuffInt.getType(), lckBuff.getBuffer(), lckBuff.getType(), lckBuff.getWidth()*lckBuff.getHeight());
		// to save image of just being acquired frame
		String fileName=getIncIntFileName(baseFileName);
		if((mAcqSettings.incIntegral==1) // save incremental integral data
			 || (mAcqSettings.incIntegral==3))
		 mFuncs.saveFrame(incIntID[0], fileName, // saves integral
				 2 | 0x100);// name with prefix		
			if(saveImage==true 
			&& (mAcqSettings.incIntegral==2 // and save actual frame image
				 || mAcqSettings.incIntegral==3))
			{
			 // The integral buffer is unlocked before saveImg() loads that frame.
			 lckBuffInt.unLock();       //unlock buffer
				saveImg(incIntID[0], fileName, true);// integral
			}
		else lckBuffInt.unLock();       //unlock buffer
		lckBuff.unLock();
		return 0;
   	} // end of save incremental integral frame ii_... respecting actual mAcqSettings.incIntegral
	
	/** 
	 * Saves actual frame specified by its id as image 
	 * 
	 * @param id 			id of the frame to save as image
	 * @param fileNameIdx	Filename with full path to be used for saving, required extension png  
	 * @param integral if true use for range settings range for integral, otherwise for actual frame
	 */
	private void saveImg(int id, String fileNameIdx, boolean integral)
	{// the the name to create png file
		int dotIndex = fileNameIdx.lastIndexOf('.');
		// add extension png - name with known extension may be provided from GUI
		if(dotIndex > 0
				// only if dot belongs to file (not in path)
				&& (dotIndex > fileNameIdx.lastIndexOf('\\')) 
				&& (dotIndex > fileNameIdx.lastIndexOf('/')))
				fileNameIdx=fileNameIdx.substring(0,dotIndex);// everything before the dot
				fileNameIdx +=".png"; // add/set the extension
			 saveImg(id, // get range from mAcqSettings (acq. settings),
				 integral ? mAcqSettings.imgRangeIntegral : mAcqSettings.imgRangeFrame, 
					mAcqSettings.colorMap,
				integral ? mAcqSettings.imgRangeIntFrom : mAcqSettings.imgRangeFrameFrom,   
				integral ? mAcqSettings.imgRangeIntTo : mAcqSettings.imgRangeFrameTo,
				fileNameIdx);// with given name 
			
	} // end of saveImg()

	/** 
	 * Loads, manipulates and saves as image the frame specified by its ID 
	 * 
	 * @param id id of the frame to be saved as image
	 * @param range	code of range upto controller settings (to get min max range) to use 
	 * for image saving, see: AcqSettings.IMGRANGE_FRAME_* and rusulting values
	 * from current mAcqSettings object
	 * @param colorMap color map to use (PixelmanFuncsInterface.CM_YELLOW, RED, ...) 
	 *  @param rangeFrom used only if range == AcqSettings.IMGRANGE_FRAME_FIXED - initial 
	 *  value for displayed image 
	 *  @param  rangeTo used only if range == AcqSettings.IMGRANGE_FRAME_FIXED - final  
	 *	value for displayed image 
	 * @param  fileNameIdx with path, name and extension (png)
	 */
	private void saveImg(int id, int range, int colorMap, double rangeFrom, double rangeTo, String fileNameIdx)
	{
		mMpxFrame.setColorMap(0, colorMap);//for main/active group
		mMpxFrame.loadMpxFrame(id);
		//set range
		double from=rangeFrom,
						to=rangeTo;
		// Range 0 uses the frame min and max; range 2 uses 0 up to the smart range; other values
		// use the given bounds.
		if(range==0) // automatic min and max
			{from=mMpxFrame.getMin(0); to=mMpxFrame.getMax(0);}
		else if(range==2) 
		    {from=0;// can be forced to 0 for automin/smartmax
		     to=mMpxFrame.getSmartRange(); // ... and use smart range as max
		    }
		mMpxFrame.updatePicture(from, to, true, true);	//update range and rebuild(back) picture
		// save - use Pictures directly - instead of redrawing to JLabel
		mPictures.getPicture(0).saveImage(fileNameIdx, 512, 512, 
				3, 3);// save as png image
	} // end of  saveImg()

	/**
	* prepares once Mpx Frame objects as needed fors save data into png 
	*/
	private void prepareImageObjects() {
		 // Image objects are made once and reused for every save in the run.
		 if(mMpxFrame != null) return;// already prepared 
		 mMpxFrame = new MpxFrame(mFuncs);
		 mMpxFrame.setPicturesPanelInterface(mPictures);
		 mMpxFrame.initialize(mDevID);
	} // end of prepareImageObjects()

	/**
	 * close both frames used for incremental integrals
	 */
	private void closeIncIntFrames()
	{
		long [] refCount = new long[1];
		if(mRawIncIntID[0] != 0)// there is an incremental integral frame for raw data
			{
			 mFuncs.closeFrame(mRawIncIntID[0], refCount);
			 mRawIncIntID[0]=0;
			}

		if(mFiltIncIntID[0] !=0)// there is an incremental integral frame for filtered data
		{
		 mFuncs.closeFrame(mFiltIncIntID[0], refCount);
		 mFiltIncIntID[0]=0;
		}
	} // end of closeIncIntFrames()
	/**
	 * called before new acq series as new integrals should be started
	 */
	private void startInt()
	{
		// Both clocks restart at each repeat.
		mCurAcqStart=mTotalAcqStart=SharedFuncs.getPreciseTime();// start time of acquisition & integral
		mCountLimMean=0;
		mAcqFinishedCount=0; 
	} // end of startInt()
	
} // end of class AcqControl(...)
