/*
 * Reads the IM on/off switch and the service access flag from a status map; absent keys keep both
 * flags false.
 */
package couk.basedating.datingpro.modules.im.models;

import java.util.Map;

/**
 * Instant messaging status model
 *
 */
public class ImStatus
{
	
	/**
	 * Is IM service enabled for site
	 */
	private boolean enabled = false;
	
	/**
	 * Is IM service accessed for user
	 */
	private boolean accessed = false;
	
	public boolean isEnabled() 
	{
		return enabled;
	}

	public ImStatus setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
		return this;
	}

	public boolean isAccessed() 
	{
		return accessed;
	}

	public ImStatus load(Map<String, Object> source) 
	{ 
		if(source.containsKey("im_on")) 
		{
			this.setEnabled(
				Double.valueOf(Double.parseDouble(String.valueOf(source.get("im_on")))).intValue() == 1
			);
		}
		
		if(source.containsKey("im_service_access")) 
		{
			// Boolean.parseBoolean gives true only for the text "true" in any case, so a numeric 1
			// gives false here, unlike im_on above, where 1 means enabled.
			this.setAccessed(
				Boolean.parseBoolean(String.valueOf(source.get("im_service_access")))
			);
		}
		
		return this;
	}
	
	public ImStatus setAccessed(boolean accessed) 
	{
		this.accessed = accessed;
		return this;
	}
}
