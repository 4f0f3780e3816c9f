/*
 * Loads detector frames through the plugin interface and keeps them as a list of MpxSubFrame
 * objects. Index 0 holds the whole frame and later entries hold the frame's own subframes. When a
 * panel is attached, each entry is paired with a picture. Every load route ends in loadFrameByID,
 * which may convert a chip-by-chip frame and apply a filter chain. It then copies the pixel data
 * and refreshes subframes, preview range, acquisition time and comment. The mFrameOpened flag
 * records whether mFrameID was opened here and must be closed before the next load. An initialize
 * call must come first, because loading reads entry 0 of the list.
 */
package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.SharedFuncsNative;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class MpxFrame
{
	private static final int DOUBLE_SIZE = 8;
	/**
	 * Names of the frame attributes this class reads and writes: the stored preview range and the
	 * free-text frame comment.
	 */
	private static final String ATTR_PREVRANGE = "Preview range";
	private static final String ATTR_PREVRANGE_DESC = "Range for preview window";
	private static final String ATTR_FRAMECOMMENT = "FrameComment";
	public static final String FRAME_NAME = "Frame";
	/**
	 * Entry 0 of mSubFrames is the full frame; the frame's subframe n is kept at entry n+1, and
	 * its picture at the same position in the panel.
	 */
	public static final int MAIN_FRAME_INDEX = 0;

	private PixelmanFuncsInterface mFuncs;
	private JMpxPicturesPanelInterface mPictures;
	
	private double mRangeMin = 0.0;
	private double mRangeMax = 0.0;
	/**
	 * True when the frame in mFrameID was loaded or created here, so the next load closes it
	 * before replacing it; frames passed in by ID alone are not closed.
	 */
	private boolean mFrameOpened = false;
	private int mFrameID = 0;
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mDevID = 0;
	/**
	 * Chip layout grid filled by fillChipNumbers: width by height chips, with the chip number for
	 * each grid cell.
	 */
	private int mChipNumsHeight = 0;
	private int mChipNumsWidth = 0;
	private int[] mChipNumbers = null;

	private boolean mSaveRange = false;
	private boolean mLoadRange = false;
	private boolean mRangeLoaded = false;

	private double mTimeInfo = 0.0;
	private boolean mTimeValid = false;

	private boolean mAutoNormalize = false;

	/**
	 * -1 means no filter chain is applied when a frame is loaded.
	 */
	private long mFilterChainID = -1;

	private ArrayList<MpxSubFrame> mSubFrames = new ArrayList<MpxSubFrame>();
	
	private String mFileName = null;
	/**
	 * Position and number of frames in the file named by mFileName; both stay 0 for frames loaded
	 * by ID.
	 */
	private int mMultiFrameFileIndex = 0;
	private int mMultiFrameFileCount = 0;
	
	private String mFrameComment = null;

	
	
	public MpxFrame(PixelmanFuncsInterface pixelmanFunctions)
	{
		mFuncs = pixelmanFunctions;
	}
	
	/**
	 * Height is derived as pixCount / rowLen, for example 262144 / 512 = 512, and a zero row
	 * length gives height 0. mDevID is stored even when the call then returns -1 for device -1 or
	 * a failed info query.
	 */
	public int initialize(int devID)
	{
		mDevID = devID;
		DevInfo devInfo = new DevInfo();

		if (-1 == devID)
			return -1;
		
		if (0 != mFuncs.mpxCtrlGetDevInfo(devID, devInfo))
			return -1;
		
		mWidth = devInfo.rowLen;
		mHeight = devInfo.rowLen > 0 ? ( devInfo.pixCount / devInfo.rowLen ) : 0;
		initialize(mWidth, mHeight);

		fillChipNumbers(devInfo);

		return 0;
	}
	
	/**
	 * Discards all subframes and pictures and leaves one main entry; when a panel is attached, a
	 * single picture named FRAME_NAME is created for it.
	 */
	public int initialize(int width, int height)
	{
		mSubFrames.clear();
		MpxSubFrame subFrame = new MpxSubFrame(mFuncs);
		if ( mPictures != null )
		{
			mPictures.removeAllPictures();
			JMpxPicture picture = mPictures.addPicture(FRAME_NAME);
			subFrame.setPictureInterface(picture);
		}
		subFrame.initialize(width, height);
		mSubFrames.add(subFrame);
		
		return 0;
	}

	/**
	 * Rebuilds the list only when the frame's size differs from mWidth/mHeight or either stored
	 * dimension is 0; otherwise returns the size query's result unchanged.
	 */
	public int initializeByFrameSize(int frameID)
	{
		long[] width = { 0 };
		long[] height = { 0 };

		int res = mFuncs.getFrameSize(frameID, width, height);
		
		if ( res != 0 )
			return res;

		if ( (width[0] != mWidth) || (height[0] != mHeight) || (0==mWidth) || (0==mHeight) )
			res = initialize((int)width[0], (int)height[0]);
		
		return res;
	}

	/**
	 * An invalid index is ignored. The range is stored as the frame-wide range whichever subframe
	 * is updated, and it is written back to the frame attribute when range saving is on.
	 */
	public void updatePicture(
			int subFrame,
			double minRange,
			double maxRange,
			boolean underWarning,
			boolean overWarning
			)
	{
		if ( (subFrame < 0) || (subFrame >= mSubFrames.size()) || (mSubFrames.get(subFrame)==null) )
			return;
		mSubFrames.get(subFrame).updatePicture(minRange, maxRange, underWarning, overWarning);
		mRangeMin = minRange;
		mRangeMax = maxRange;
		
		if ( mSaveRange )
			saveFrameRange();
	}
	
	public void updatePicture(
			double minRange,
			double maxRange,
			boolean underWarning,
			boolean overWarning
			)
	{
		updatePicture(MAIN_FRAME_INDEX, minRange, maxRange, underWarning, overWarning);
	}

	/**
	 * Redraws using the last stored range, which comes either from updatePicture or from a loaded
	 * preview-range attribute.
	 */
	public void updatePicture(int subFrame, boolean underWarning, boolean overWarning)
	{
		updatePicture(subFrame, mRangeMin, mRangeMax, underWarning, overWarning);
	}
	
	public void updatePicture(boolean underWarning, boolean overWarning)
	{
		updatePicture(mRangeMin, mRangeMax, underWarning, overWarning);
	}
	
	
	
	/**
	 * Maps a device frame number to a frame ID, then loads it as an externally owned frame, so it
	 * is never closed here.
	 */
	public int loadFrame(int frameNumber)
	{
		if ( mDevID < 0 )
			return -1;

		int[] frameID = new int[1];
		if ( 0 != mFuncs.mpxCtrlGetFrameID(mDevID, frameNumber, frameID) )
			return -1;
		
		return loadMpxFrame(frameID[0]);
	}
	
	/**
	 * If the frame count cannot be read, the file is treated as holding one frame; loading always
	 * starts at index 0.
	 */
	public int loadFrameFromFile(String fileName)
	{
		int[] count = new int[1];
		
		int res = mFuncs.getFrameCount(fileName, count);
		if ( res != 0 )
			count[0] = 1;
		
		mFileName = fileName;
		mMultiFrameFileCount = count[0];
		res = loadMultiFrame(0);
		
		return res;
	}

	/**
	 * Closes the frame held so far and loads the given index from mFileName. It returns 0 once the
	 * file load succeeds, whatever loadFrameByID reports.
	 */
	public int loadMultiFrame(int frameIndex)
	{
		if ( mFrameOpened )
		{
			long[] refCount = new long[1];
			mFuncs.closeFrame(mFrameID, refCount);
			mFrameOpened = false;
		}

		int[] frameID = new int[1];
		mMultiFrameFileIndex = frameIndex;
		int res = mFuncs.loadFrame(frameID, mFileName, mMultiFrameFileIndex);
		
		if ( res != 0 )
			return res;
		
		loadFrameByID(frameID[0]);
		return 0;
	}

	public int getMultiFrameCount()
	{
		return mMultiFrameFileCount;
	}
	
	/**
	 * Clears the file state so that loadFrameByID treats this frame as owned by the caller.
	 */
	public int loadMpxFrame(int frameID)
	{
		mFileName = null;
		mMultiFrameFileCount = 0;
		mMultiFrameFileIndex = 0;
		return loadFrameByID(frameID);
	}
	
	/**
	 * Runs the load pipeline: chip conversion, optional filtering, data copy, subframes, then
	 * attributes. It returns -2 when the size cannot be read, -1 when the data copy fails and -3
	 * when a subframe copy fails.
	 */
	private int loadFrameByID(int inFrameID)
	{
		if ( mFrameOpened )
		{
			mFuncs.closeFrame(mFrameID, null);
			mFrameOpened = false;
		}
		
		int[] newID = new int[1];
		int frameID = inFrameID;
		newID[0] = frameID;
		
		// May replace newID[0] with a converted copy and set mFrameOpened.
		convertToSuperMatrix(newID);

		// For a frame loaded from a file, this object owns the original. If conversion made a
		// copy, the original is closed at once; otherwise the original itself is marked open.
		if ( mFileName != null )
		{
			if ( frameID != newID[0] )
				mFuncs.closeFrame(frameID, null);
			else
				mFrameOpened = true;
		}

		frameID = newID[0];
		
		if ( mFilterChainID != -1 )
		{
			// On success newID holds the filtered frame. An owned intermediate frame is closed;
			// otherwise the filtered frame becomes the owned one.
			if ( 0 == mFuncs.getFilteredFrame(mFilterChainID, frameID, newID) )
			{
				if ( mFrameOpened )
				{
					mFuncs.closeFrame(frameID, null);
				}
				else
					mFrameOpened = true;
			
				frameID = newID[0];
			}
		}
		
		long[] w = new long[1];
		long[] h = new long[1];
		// Requires a prior initialize call; with an empty list this get throws.
		MpxSubFrame subFrame = mSubFrames.get(MAIN_FRAME_INDEX);

		if ( 0 != mFuncs.getFrameSize(frameID, w, h) )
		{
			return -2;
		}
		
		// The main buffer is resized only when the new frame differs in size from either the
		// stored size or the subframe's current size.
		if ( (mWidth != w[0]) || (mHeight != h[0]) ||
			 (subFrame.getWidth() != w[0]) || (subFrame.getHeight() != h[0]) )
		{
			subFrame.initialize((int)w[0], (int)h[0]);
		}
		
		long[] size = new long[1];
		ByteBuffer dataBuff = subFrame.getRawData();
		// The size argument passes the buffer capacity in bytes to the native copy.
		size[0] = dataBuff.capacity();
		
		if ( 0 != mFuncs.getFrameData(frameID, dataBuff, size, 11) )
		{
			return -1;
		}

		// Must be set before the attribute readers below, which all use mFrameID.
		mFrameID = frameID;

		int res = loadSubFrames(frameID);
		if (res != 0)
			return res;

		if ( mLoadRange )
			loadFrameRange();
		
		loadTimeInformation();

		loadFrameComment();

		// Scales values by acquisition time, for example a pixel of 10 with time 2.0 becomes 5.0.
		if ( mAutoNormalize && mTimeValid )
			normalize(mTimeInfo);
		
		// Statistics are reset because the buffers now hold new data.
		resetVals();
		
		return 0;
	}

	/**
	 * Copies each frame subframe into entry idx+1 and reuses existing entries and pictures before
	 * adding new ones. Entries left over from a larger earlier frame are trimmed. The loop stops
	 * at the first subframe whose size cannot be read.
	 */
	private int loadSubFrames(int frameID)
	{
		long[] w = new long[1];
		long[] h = new long[1];
		int[] subFramesCount = new int[1];
		long[] size = new long[1];

		mFuncs.getSubframeCount(frameID, subFramesCount);

		// When the counter-selection attribute equals 2 and the frame has no subframes, they are
		// created natively and the count is read again.
		if ( loadMpx3AcqParsCounterSelAttr(frameID) == 2 )
		{
			if ( 0 == subFramesCount[0] )
			{
				SharedFuncsNative.createMpx3Subframes(frameID, true);
				mFuncs.getSubframeCount(frameID, subFramesCount);
			}
		}

		int idx = 0;
		for (idx = 0; idx < subFramesCount[0]; idx++)
		{
			if ( mFuncs.getSubframeSize(frameID, idx, w, h) != 0 )
				break;
			
			MpxSubFrame subFrame;
			if ( idx+1 < mSubFrames.size() )
				subFrame = mSubFrames.get(idx+1);
			else
			{
				subFrame = new MpxSubFrame(mFuncs);
				mSubFrames.add(subFrame);
			}
			
			String[] name = new String[1];
			mFuncs.getSubframeName(frameID, idx, name);
			subFrame.setName(name[0]);

			if (mPictures != null)
			{
				JMpxPicture picture;
				// A picture is added only when the panel has no picture at position idx+1.
				if ( mPictures.getPicturesCount() < idx+2 )
				{
					picture = mPictures.addPicture(name[0]);
				}
				else
				{
					picture = mPictures.getPicture(idx+1);
				}
				subFrame.setPictureInterface(picture);
				picture.setPictureName(name[0]);
			}

			subFrame.initialize((int)w[0], (int)h[0]);

			size[0] = subFrame.getRawData().capacity();
			if ( 0 != mFuncs.getSubframeData(frameID, idx, subFrame.getRawData(), size, 11) )
			{
				return -3;
			}
		}
		
		// Trims trailing entries. For example, a list of 4 entries after loading 1 subframe (idx =
		// 1) shrinks to 2, and the matching pictures are removed first.
		while (idx < mSubFrames.size() - 1)
		{
			if (mPictures != null)
			{
				mPictures.removePicture(mSubFrames.size()-1);
			}
			mSubFrames.remove(mSubFrames.size()-1);
		}
			
		return 0;
	}
	
	/**
	 * Reads the 4-byte "ChipByChip" attribute and returns with the ID unchanged if it is missing
	 * or zero. Otherwise it duplicates the frame and runs the fcheditor item on the copy, then
	 * removes the attribute. On success the copy's ID replaces frameID[0] and is marked as opened;
	 * any failure after duplication closes the copy.
	 */
	public void convertToSuperMatrix(int[] frameID)
	{
		long[] size = new long[1];
		int[] type = new int[1];
		size[0] = 4;
		ByteBuffer buff = ByteBuffer.allocateDirect(4);
		if ( mFuncs.getFrameAttrib(frameID[0], "ChipByChip", buff, size, type) != 0)
		{
			return;
		}

		buff.order(ByteOrder.nativeOrder());
		int valIsOne = buff.asIntBuffer().get(0);
		if ( valIsOne == 0 )
			return;

		long[] width = new long[1];
		long[] height = new long[1];
		mFuncs.getFrameSize(frameID[0], width, height);
		
		int[] newID = new int[1]; 
		if ( 0 != mFuncs.duplicateFrame(frameID[0], newID)) 
		{
			return;
		}
		
		// The same buffer, now in native order, carries the duplicate's ID as the argument to the
		// function item.
		buff.asIntBuffer().put(0, newID[0]);
		if ( 0 == mFuncs.callFuncItem( 
				"fcheditor", width[0] == 768 ? "Hexa to frame" : "Quad to frame", buff, null) )
		{
			if ( 0 == mFuncs.removeAttrib(newID[0], "ChipByChip") )
			{
				frameID[0] = newID[0];
				mFrameOpened = true;
				return;
			}
		}
		mFuncs.closeFrame(newID[0], null);
	}

	/**
	 * A zoomed picture with more than one selection saves with mode 1. Otherwise any selection
	 * saves with mode 0, and no selection returns -1.
	 */
	public int saveFrame(String filename, int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return -1;
		
		JMpxPicture picture = mPictures != null ? mPictures.getPicture(subFrame) : null;
		if ( ( picture != null ) && picture.isZoomed() && (mSubFrames.get(subFrame).getSelectionCount() > 1) )
			return mSubFrames.get(subFrame).save(filename, 1);

		if ( mSubFrames.get(subFrame).getSelectionCount() > 0 )
			return mSubFrames.get(subFrame).save(filename, 0);

		return -1;
	}
	
	public void resetVals(int subFrame)
	{
		if ( (subFrame < 0) || (subFrame >= mSubFrames.size()) )
			return;
		
		mSubFrames.get(subFrame).resetVals();
	}
	
	public void resetVals()
	{
		for (int i = 0; i < mSubFrames.size(); i++)
		{
			mSubFrames.get(i).resetVals();
		}
	}
	
	public void setColorMap(int subFrame, int colorMapIndex)
	{
		if ( (subFrame < 0) || (subFrame >= mSubFrames.size()) )
			return;

		mSubFrames.get(subFrame).setColorMap(colorMapIndex);
	}
	
	public ByteBuffer getData(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return null;
		
		return mSubFrames.get(subFrame).getRawData();
	}
	
	public ByteBuffer getData()
	{
		return getData(MAIN_FRAME_INDEX);
	}

	public int getSubFramesCount()
	{
		return mSubFrames.size();
	}

	/**
	 * Returns 1.0 for an invalid index. The overload without an index does no check and needs at
	 * least one entry.
	 */
	public double getSmartRange(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 1.0;
		
		return mSubFrames.get(subFrame).getSmartRange();
	}
	
	public double getSmartRange()
	{
		return mSubFrames.get(MAIN_FRAME_INDEX).getSmartRange();
	}
	
	public void setPicturesPanelInterface(JMpxPicturesPanelInterface pictsInterface)
	{
		mPictures = pictsInterface;
	}

	public void setPictureInterface(int subFrame, JMpxPictureInterface pictInterface)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return;
		
		mSubFrames.get(subFrame).setPictureInterface(pictInterface);
	}

	public void setIgnoreMasked(int subFrame, boolean enable, ShortBuffer maskFrame, int maskFrameSize)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return;
		
		mSubFrames.get(subFrame).setIgnoreMasked(enable, maskFrame, maskFrameSize);
	}

	public void setIgnoreMasked(boolean enable, ShortBuffer maskFrame, int maskFrameSize)
	{
		setIgnoreMasked(MAIN_FRAME_INDEX, enable, maskFrame, maskFrameSize);
	}

	public int getWidth(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getWidth();
	}
	
	public int getHeight(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getHeight();
	}

	public double getMinRange(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getMinRange();
	}

	public double getMaxRange(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getMaxRange();
	}

	public double getMin(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getMin();
	}

	public double getMax(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getMax();
	}

	public double getMean(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getMean();
	}

	public double getTotal(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getTotal();
	}

	public double getStdDeviation(int subFrame)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getStdDeviation();
	}

	public double getRegionMin(int subFrame, int index)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionMin(index);
	}

	public double getRegionMax(int subFrame, int index)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionMax(index);
	}

	public double getRegionMean(int subFrame, int index)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionMean(index);
	}

	public double getRegionTotal(int subFrame, int index)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionTotal(index);
	}

	public double getRegionStdDeviation(int subFrame, int index)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionStdDeviation(index);
	}

	public double[] getHistogram(int subFrame, double min, double max, int binCount)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return null;
		
		return mSubFrames.get(subFrame).getHistogram(min, max, binCount);
	}

	public double[] getRegionHistogram(int subFrame, int index, double min, double max, int binCount)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return null;
		
		return mSubFrames.get(subFrame).getSelectionHistogram(index, min, max, binCount);
	}

	public double getFractile(int subFrame, double frac, int precision)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getFractile(frac, precision);
	}

	public double getFractile(int subFrame, double frac)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getFractile(frac);
	}

	public double getRegionFractile(int subFrame, int index, double frac, int precision)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionFractile(index, frac, precision);
	}

	public double getRegionFractile(int subFrame, int index, double frac)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		return mSubFrames.get(subFrame).getSelectionFractile(index, frac, 256);
	}

	public double getCount(int subFrame, int x, int y)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return 0;
		
		if ( mSubFrames.get(subFrame).getRawData() == null )
			return 0;
		
		// Each subframe is indexed with its own width. Indices outside the buffer
		// return 0 rather than throwing.
		int index = y * mSubFrames.get(subFrame).getWidth() + x;
		// Values are read as doubles in the byte order the raw buffer carries.
		DoubleBuffer buff = mSubFrames.get(subFrame).getRawData().asDoubleBuffer(); 
		if ( index >= buff.capacity() || index < 0 )
			return 0;
		
		return buff.get(index);
	}

	public void setRegion(int subFrame, Rectangle rect)
	{
		if ( subFrame < 0 || subFrame >= mSubFrames.size())
			return;

		mSubFrames.get(subFrame).setSelection(rect);
	}
	
	public void setSaveRange(boolean saveRange)
	{
		mSaveRange = saveRange;
	}
	
	public void setLoadRange(boolean loadRange)
	{
		mLoadRange = loadRange;
	}
	
	/**
	 * Returns the last range stored by updatePicture or by loadFrameRange, as [min, max].
	 */
	public double[] getLoadedRange()
	{
		double[] result = new double[2];
		
		result[0] = mRangeMin;
		result[1] = mRangeMax;
		
		return result;
	}

	/**
	 * Set by the most recent load that had range loading enabled; it is not cleared when range
	 * loading is off.
	 */
	public boolean isRangeLoaded()
	{
		return mRangeLoaded;
	}
	
	public boolean isTimeValid()
	{
		return mTimeValid;
	}

	public double getTime()
	{
		return mTimeInfo;
	}

	public void setAutoNormalize(boolean normalize)
	{
		mAutoNormalize = normalize;
	}

	public void setFilterChainID(long filterChainID)
	{
		mFilterChainID = filterChainID; 
	}
	
	public String getFrameComment()
	{
		return mFrameComment;
	}

	public List<String> getSubFramesNames()
	{
		ArrayList<String> list = new ArrayList<String>(mSubFrames.size());
		
		for (MpxSubFrame subFrame : mSubFrames)
		{
			list.add(subFrame.getName());
		}
		
		return list;
	}
	
	/**
	 * Builds a two-row chip grid only for 4 or 6 chips. The top row counts up and the bottom row
	 * counts down, so 6 chips give a width of 3 and the numbers 0, 1, 2, 5, 4, 3. Any other count
	 * clears the grid. The result is pushed to the main picture when one exists.
	 */
	private void fillChipNumbers(DevInfo devInfo) {
		if ( (devInfo.numberOfChips != 4) && (devInfo.numberOfChips != 6) ) {
			mChipNumsWidth = 0;
			mChipNumsHeight = 0;
			mChipNumbers = null;
			if ( mSubFrames.get(0).getPicture() != null ) { 
				mSubFrames.get(0).getPicture().setChipNumbers(null, mChipNumsWidth, mChipNumsHeight);
			}
		}
		else {
			mChipNumsHeight = 2;
			mChipNumsWidth = devInfo.numberOfChips / 2;
			mChipNumbers = new int[devInfo.numberOfChips];
			for(int i = 0; i < mChipNumsWidth; i++)
				mChipNumbers[i] = i;
			for(int i = 0; i < mChipNumsWidth; i++)
				mChipNumbers[i + mChipNumsWidth] = devInfo.numberOfChips - i - 1;
			if ( mSubFrames.get(0).getPicture() != null ) { 
				mSubFrames.get(0).getPicture().setChipNumbers(mChipNumbers, mChipNumsWidth, mChipNumsHeight);
			}
		}
	}

	/**
	 * Packs min and max as two native-order doubles in 16 bytes and sets the attribute. On result
	 * -202 it creates the attribute instead, using a byte copy of the same 16 bytes, type 11 and a
	 * count of 2.
	 */
	private void saveFrameRange()
	{
		ByteBuffer buff = ByteBuffer.allocateDirect(16);
		buff.order(ByteOrder.nativeOrder());
    	DoubleBuffer dBuff = buff.asDoubleBuffer();
    	dBuff.put(0, mRangeMin);
    	dBuff.put(1, mRangeMax);
    	int res = mFuncs.setFrameAttrib(mFrameID, ATTR_PREVRANGE, buff, 16);
    	if ( res == -202 )
    	{
    		byte[] data = new byte[16];
			for (int i = 0; i < 16; i++ )
    			data[i] = buff.get(i);
    		mFuncs.addFrameAttrib(mFrameID, ATTR_PREVRANGE, ATTR_PREVRANGE_DESC, 11, data, 2);
    	}
	}
	
	/**
	 * Reads 16 bytes as two native-order doubles into mRangeMin and mRangeMax. If the read fails,
	 * the previous range values are kept and only the loaded flag is cleared.
	 */
	private boolean loadFrameRange()
	{
		long[] prevSize = new long[1];
		int[] type = new int[1];
		type[0] = 0;
		prevSize[0] = 16;
		ByteBuffer buff = ByteBuffer.allocateDirect(16);
		buff.order(ByteOrder.nativeOrder());
		int res = 
			mFuncs.getFrameAttrib(mFrameID, ATTR_PREVRANGE, buff,
					prevSize, type);
    	if ( res == 0 )
    	{
        	DoubleBuffer dBuff = buff.asDoubleBuffer();
    		mRangeMin = dBuff.get(0);
    		mRangeMax = dBuff.get(1);
    		mRangeLoaded = true;
    	}
    	else
    	{	
    		mRangeLoaded = false;
    	}

    	return mRangeLoaded;
	}
	
	private static final int FRAME_COMMENT_BUFF = 512;
	
	/**
	 * Starts with a 512-byte buffer. On result -4 it reallocates to the size reported in
	 * commentSize and reads again. The comment stays null unless the read and the native string
	 * conversion both return 0.
	 */
	private boolean loadFrameComment()
	{
		mFrameComment = null;

		long[] commentSize = new long[1];
		int[] type = new int[1];
		type[0] = 0;
		commentSize[0] = FRAME_COMMENT_BUFF;
		ByteBuffer buff = ByteBuffer.allocateDirect(FRAME_COMMENT_BUFF);
		buff.order(ByteOrder.nativeOrder());
	
		int res = 
			mFuncs.getFrameAttrib(mFrameID, ATTR_FRAMECOMMENT, buff,
					commentSize, type);
    	
		if ( res == -4 )
		{
			buff = ByteBuffer.allocateDirect((int)commentSize[0]);
			res = 
				mFuncs.getFrameAttrib(mFrameID, ATTR_FRAMECOMMENT, buff,
						commentSize, type);
		}

		if ( res == 0 )
		{
			String[] output = new String[1];
			if ( 0 == SharedFuncsNative.getStringFromData(1, buff, (int)commentSize[0], output, false))
				mFrameComment = output[0];
		}
		
		return (mFrameComment != null);
	}
	
	/**
	 * On failure only mTimeValid is cleared; mTimeInfo keeps the earlier value, so callers check
	 * isTimeValid first.
	 */
	private void loadTimeInformation()
	{
		long[] prevSize = new long[1];
		prevSize[0] = 8;
		
		ByteBuffer buff = ByteBuffer.allocateDirect(8);
		buff.order(ByteOrder.nativeOrder());
		
		if ( 0 == mFuncs.getFrameAttrib(mFrameID, "Acq time", buff, prevSize, null) )
		{
			mTimeInfo = buff.asDoubleBuffer().get(0);
			mTimeValid = true;
		}
		else
			mTimeValid = false;
	}

	/**
	 * Divides every value of the main entry only; subframe entries are left unscaled. A value of 0
	 * returns early so that no division by zero occurs.
	 */
	private void normalize(double value)
	{
		if ( value == 0 )
			return;
		
		if ( mSubFrames.size() < 1 )
			return;
		
		DoubleBuffer buff = mSubFrames.get(0).getRawData().asDoubleBuffer(); 
		for (int i = 0; i < buff.capacity(); i++)
		{
			buff.put(i, buff.get(i) / value);
		}
	}
	
	/**
	 * Returns the single attribute byte as a signed value, or -1 when the attribute cannot be
	 * read.
	 */
	private int loadMpx3AcqParsCounterSelAttr(int frameID)
	{
		long[] prevSize = new long[1];
		int[] type = new int[1];
		type[0] = 0;
		prevSize[0] = 1;
		ByteBuffer buff = ByteBuffer.allocateDirect(1);
		int res = 
			mFuncs.getFrameAttrib(frameID, "Mpx3AcqParsCounterSel", buff,
					prevSize, type);

    	return res == 0 ? buff.get(0) : -1;
	}
}
