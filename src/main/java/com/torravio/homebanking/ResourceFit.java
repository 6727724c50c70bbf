/*
 * Map view over a ResourceBundle: get reads the bundle instead of the map, and a missing or
 * failing key yields the key followed by " no encontrado" instead of an exception.
 */
package com.torravio.homebanking;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ResourceFit extends HashMap<String, String>
{

	private static final long serialVersionUID = 1L;

	private ResourceBundle resourceBundle;

	public ResourceFit(ResourceBundle pResourceBundle)
	{
		resourceBundle = pResourceBundle;
	}

	@Override
	public String get(Object key)
	{
		try
		{
			return resourceBundle.getString((String) key);
		}
		catch (Exception e)
		{
			return key + " no encontrado";
		}
	}
}
