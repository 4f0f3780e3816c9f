package cz.renvelin.pixelman.jfcheditor;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.FilterInstItem;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.singlemgr.SingleControllerWithView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Filter chain editor plugin controller class.
 */
public class FChEdtController extends SingleControllerWithView<FChEdtView> {
	
	/**
	 * Largest unsigned 32-bit value, passed as the insert position when adding a filter to a
	 * chain.
	 */
	private static final long MAXDWORD = 0xffffffffL;
	
	private List<ExtFilterChainInfo> mFilterChains;
	/**
	 * Instance IDs of the filters in the selected chain, in chain order, so a view row index maps
	 * to an instance ID.
	 */
	private List<Long> mFilterChainsFilters = new LinkedList<>();
	private long mSelectedFilterChainID;
	
	/**
	 * This method is called when the view is opened.
	 */
	public void initialize() {
		
		// Chains must be loaded before setViewParameters, which reads mFilterChains.
		refreshFilterChains();
		registerObservers();
		setViewParameters();
		loadAvailableFilters();
		mView.expandPluginsInTree();
	}
	
	/**
	 * This is called when main window is going to close.
	 */
	public void deinitialize() {
		
		// Passing null saves the filter chains to the file the main application chooses.
		mFuncs.saveFilterChainsToFile(null);
	}

	public void setViewParameters() {
		mView.setFilterChains(getFilterChainList());
	}
	
	@Override
	public void init(PixelmanFuncsInterface pixelmanFuncs) {
		
		super.init(pixelmanFuncs);
	}

	@Override
	public void initializeView() {
		super.initializeView();
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
	}

	@Override
	public void saveSettings() {
		super.saveSettings();
	}

	@Override
	protected FChEdtView createView() {
		return (new FChEdtView());
	}

	protected void onViewClose() {
		
		deinitialize();
	}

	protected void onViewOpen() {
		
		initialize();
	}

	protected String getPluginShortName() {
		return ("jfcheditor");
	}

	protected String getPluginLongName() {
		return ("Java Filter Chain Editor");
	}

	protected void viewVisibleChanged(boolean visible) {
		
	}
	
	//------------------------------------------------------------------------------------------------
	// All of the following private methods are callback functions from GUI or methods to communicate
	// with the system. Description of what they do is in the methods name.
	//------------------------------------------------------------------------------------------------
	
	/**
	 * Refresh list of loaded filter chains.
	 */
	private void refreshFilterChains() {
		
		mFilterChains = mFuncs.getFilterChainsList();
	}
	
	/**
	 * @return List of filter chain names in the form "plugin:name".
	 * 
	 */
	private List<String> getFilterChainList() {
		
		List<String> list = new ArrayList<>(mFilterChains.size());
	
		for (ExtFilterChainInfo info : mFilterChains) {
			// Built in the same order as mFilterChains so view indexes match list indexes.
			list.add(info.pluginName + ":" + info.filterChainName);
		}
		
		return list;
	}
	
	/**
	 * Creates new filter chain with given name.
	 * 
	 * @param filterChainName - Name of new filter chain.
	 * @return <tt>0</tt> if operation was successful, else error code.
	 */
	private int addFilterChain(String filterChainName) {
		
		long[] filterChainID = new long[]{ 0 };
		int res = mFuncs.createFilterChain("jfcheditor", filterChainName, filterChainID);
		
		if (res == 0) {
			ExtFilterChainInfo info = new ExtFilterChainInfo();
			// The ID is set after the info call so the stored entry keeps the ID returned by
			// createFilterChain.
			mFuncs.getFilterChainInfo(filterChainID[0], info);
			info.filterChainID = filterChainID[0];
			
			mFilterChains.add(info);
			
			mView.addFilterChain(info.pluginName + ":" + filterChainName);
		}
		
		return res;
	}
	
	/**
	 * Deletes filter chain.
	 * 
	 * @param index - Index of the filtercahin to delete.
	 * @return <tt>0</tt> if operation was successful,
	 * 		   <tt>-1</tt> if filter chain with given index wasn't found.
	 */
	private int removeFilterChain(int index) {
		
		// List.get throws for an index out of range rather than returning null, so only a null
		// entry reaches the -1 path.
		ExtFilterChainInfo info = mFilterChains.get(index);
		
		if (info == null) 
			return (-1);
		
		mFuncs.removeFilterChain(info.filterChainID);
		mFilterChains.remove(index);
		mView.removeFilterChain(index);
		
		return (0);
	}
	
	/**
	 * Loads available filters from main application and updates GUI filter list.
	 */
	private void loadAvailableFilters() {
		
		List<ExtFunctionInfo> list = mFuncs.getRegFuncsList();
		
		// Only functions with flag bit 0 set, two inputs and no outputs are listed.
		for (ExtFunctionInfo info : list) {
			// Only functions with flag bit 0 set, two inputs and no outputs are listed as filters.
			if (((info.flags & 1L) != 0)
					&& (info.paramInCount == 2)
					&& (info.paramOutCount == 0)) {
				// The function ID is narrowed to int for this call.
				List<FilterInstItem> instances = mFuncs.getFilterInstsList((int) info.funcID);
				mView.addFilter(info, instances);
			}
		}
	}
	
	/**
	 * Add filter instance to selected filter chain. 
	 * 
	 * @param id - ID of the filter instance.
	 */
	private void addFilter(long id) {
		
		// The local list is changed only when the chain accepted the filter, then rebuilt from the
		// chain anyway.
		if (mFuncs.addToFilterChain(mSelectedFilterChainID, id, MAXDWORD) == 0) {
			mFilterChainsFilters.add(id);
			getFilterChainFiltersList(mSelectedFilterChainID);
		}
	}
	
	/**
	 * Delete filter instance by index from selected filter chain.
	 * 
	 * @param index - Index of the instance.
	 */
	private void deleteFilter(int index) {
		
		mFuncs.removeFromFilterChain(mSelectedFilterChainID, index);
		// Removes by position because index is an int, matching the position passed to
		// removeFromFilterChain.
		mFilterChainsFilters.remove(index);
		getFilterChainFiltersList(mSelectedFilterChainID);
	}
	
	/**
	 * Create filter instance.
	 */
	private void createInstance(long filterID) {
		
		long[] instID = new long[]{ 0 };
		
		String name = mView.getFilterInstanceName();
		
		// A null name means the user cancelled the name prompt.
		if (name == null)
			return;
		
		int res;
		
		// -311 means an instance with this name already exists
		if ((res = mFuncs.createFilterInst(filterID, name, instID)) != 0) {
			mView.showErrorBox(res == -311 ?
					"Filter instance with selected name already exists !" :
					"Filter instance creation failed !", "Error");
			return;
		}
		
		mView.addFilterInstance(filterID, instID[0], name);
	}
	
	/**
	 * Delete instance of the filter.
	 */
	private void deleteInstance(long filterID, long instID) {
		
		mFuncs.deleteFilterInst(instID);
		mView.removeFilterInstance(filterID, instID);
	}
	
	/**
	 * Adjust settings of instance of the filter.
	 */
	private void adjustInstance(long instID) {
		
		AdjustWindow wnd = new AdjustWindow(mView.getFrame(), "", mFuncs, instID);
		wnd.showWindow();
	}
	
	/**
	 * Adjust settings of the filter instance added to filter chain.
	 * @param index - Index of the filter.
	 */
	private void adjustFilterChainFilterInstance(int index) {
		
		// Ignores indexes outside the chain, such as -1 when no row is selected.
		if (index < 0 || index >= mFilterChainsFilters.size())
			return;
		
		long instID = mFilterChainsFilters.get(index);
		
		int[] count = new int[]{ 0 };
		
		if (mFuncs.getFilterPar(instID, -1, null, count) != 0)
			return;
		
		// Instances without parameters open no window, since the table would be empty.
		if (count[0] == 0)
			return;
		
		AdjustWindow wnd = new AdjustWindow(mView.getFrame(), "", mFuncs, instID);
		wnd.showWindow();
	}
	
	/**
	 * Gets list of filters added to selected filter chain.
	 * @param filterChainID - ID of filter chain.
	 */
	private void getFilterChainFiltersList(long filterChainID) {
		
		mFilterChainsFilters.clear();
		
		ExtFilterChainInfo info = new ExtFilterChainInfo();
		// The first call uses a one-element array to learn filterIDsSize; the second fills an
		// array of exactly that length.
		info.filterIDs = new long[1];
		mFuncs.getFilterChainInfo(filterChainID, info);
		info.filterIDs = new long[(int) info.filterIDsSize];
		mFuncs.getFilterChainInfo(filterChainID, info);
		
		String[] names = info.getFilterNames();
		
		// IDs are added in the order the chain reports them, keeping row indexes aligned with
		// getFilterNames.
		for (int i = 0; i < info.filterIDs.length; i++)
			mFilterChainsFilters.add(info.filterIDs[i]);
		
		mView.setFilters(Arrays.asList(names));
	}
	
	/**
	 * Registers callbacks on the view so that GUI actions reach this controller.
	 */
	private void registerObservers() {
		
		mView.registerNewFilterChainObserver(new Observer<String>() {

			@Override
			public void update(Observable<String> observable, String arg) {
				
				addFilterChain(arg);
			}
		});
		
		mView.registerRemoveFilterChainObserver(new Observer<Integer>() {

			@Override
			public void update(Observable<Integer> observable, Integer arg) {
				
				removeFilterChain(arg);
			}
		});
		
		mView.registerAddFilterObserver(new Observer<Long>() {

			@Override
			public void update(Observable<Long> observable, Long arg) {
				
				addFilter(arg);
			}
		});
		
		mView.registerDeleteFilterObserver(new Observer<Integer>() {

			@Override
			public void update(Observable<Integer> observable, Integer arg) {
				
				deleteFilter(arg);
			}
		});
		
		mView.registerPopAdjustObserver(new Observer<Long>() {

			@Override
			public void update(Observable<Long> observable, Long arg) {
				
				adjustInstance(arg);
			}
		});
		
		mView.registerPopAdjustFilterChainInstanceObserver(new Observer<Integer>() {
			
			@Override
			public void update(Observable<Integer> observable, Integer arg) {
				
				adjustFilterChainFilterInstance(arg);
			}
		});
		
		mView.registerPopCreateInstanceObserver(new Observer<Long>() {

			@Override
			public void update(Observable<Long> observable, Long arg) {
				
				createInstance(arg);
			}
		});
		
		mView.registerPopDeleteInstanceObserver(new Observer<Long[]>() {

			@Override
			public void update(Observable<Long[]> observable, Long[] arg) {
				
				// The array holds the filter ID first, then the instance ID.
				deleteInstance(arg[0], arg[1]);
			}
		});
		
		mView.registerSelectedFilterChainChangedObserver(new Observer<Integer>() {
			
			@Override
			public void update(Observable<Integer> observable, Integer arg) {
				
				// Selection changes with no valid row, such as -1 after clearing, leave the
				// current chain selected.
				if (arg < 0 || arg >= mFilterChains.size()) return;
				
				ExtFilterChainInfo info = mFilterChains.get(arg);
				
				if (info == null) return;
				
				mSelectedFilterChainID = info.filterChainID;
				
				getFilterChainFiltersList(mSelectedFilterChainID);
			}
		});
	}
}
