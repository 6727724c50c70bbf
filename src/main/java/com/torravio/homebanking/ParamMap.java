/*
 * Map whose get first asks DataManage for the parameter and falls back to the map's own entries
 * when that returns null or throws.
 */
package com.torravio.homebanking;

import java.util.HashMap;

public class ParamMap extends HashMap<String, String>
{

	private static final long serialVersionUID = 1L;

	private DataManage dm;

	public ParamMap(DataManage pDm)
	{
		dm = pDm;
	}

	@Override
	public String get(Object key)
	{
		try
		{
			String data = dm.getParameterString((String) key, false);
			if (data == null)
				data = super.get(key);
			return data;
		}
		catch (Exception e)
		{
			return super.get(key);
		}
	}
}
