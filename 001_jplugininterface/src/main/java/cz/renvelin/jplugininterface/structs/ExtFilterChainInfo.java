package cz.renvelin.jplugininterface.structs;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter chain: the IDs of its filters and their names, '|'-separated, as the host fills them.
 */
public class ExtFilterChainInfo
{
	public long filterChainID;
	public String filterChainName;
	public String pluginName;
	public long[] filterIDs;
	public long filterIDsSize;
	public String filterNames;
	public long filterNamesSize;

	/**
	 * Gives an empty array when filterNames is null; empty pieces are dropped, so
	 * "Threshold|Mask|" gives two names.
	 */
	public String[] getFilterNames()
	{
		List<String> names = new ArrayList<String>();
		if (filterNames != null)
		{
			for (String name : filterNames.split("\\|"))
			{
				if (name.length() > 0)
				{
					names.add(name);
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
