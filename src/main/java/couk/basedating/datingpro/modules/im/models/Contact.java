package couk.basedating.datingpro.modules.im.models;

import android.graphics.Bitmap;

import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.users.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Contact class
 *
 */
public class Contact 
{
	/**
	 * Date format
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Contact user
	 */
	public User user = null;
	
	/**
	 * Contact online status
	 */
	public boolean siteStatus = false;
	
	/**
	 * Number of unread messages
	 */
	public int unreadCount = 0;
	
	/**
	 * Last message preview
	 */
	public String lastMessage = "";

	/**
	 * name is filled only through setUser. Assigning the user field directly leaves it stale.
	 */
	public String name = "";
	/**
	 * Message direction
	 */
	public String messageDirection = "";
	
	/**
	 * Last message icon
	 */	
	public Bitmap lastMessageIcon = null;
	
	/**
	 * Date when was made last change with contact*/
	public Date modified;
	
	public User getUser() 
	{
		return user;
	}

	public Contact setUser(User user) 
	{
		this.user = user;
		// Reads the name at once, so passing null throws here.
		name = user.getName();
		return this;
	}
	
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	/**
	 * Checks if contact is active 
	 * @return boolean
	 */
	public boolean isOnline() 
	{		
		return this.siteStatus;
	}
	
	/**
	 * Checks if contact isn't active 
	 * @return boolean
	 */
	public boolean isOffline() 
	{
		return !this.siteStatus;
	}
	
	/**
	 * Sets status of contact 
	 * @param status - true if contact is online or false if not
	 * @return Contact
	 */
	public Contact setStatus(boolean status) 
	{
		this.siteStatus = status;
		return this;
	}
	
	public Date getDateModified() 
	{
		return modified;
	}

	public Contact setDateModified(Date modified) 
	{
		this.modified = modified;
		return this;
	}
	
	public int getUnreadCount() 
	{
		return unreadCount;
	}

	public Contact setUnreadCount(int unreadCount) 
	{
		this.unreadCount = unreadCount;
		return this;
	}
	
	/**
	 * Load from Map
	 * @param source map which will be parsed
	 * @return Contact
	 */
	public Contact load(Map<String, Object> source) { 
		
		// Parsed via double so "1.0" works. The cast truncates, so only values from 1 to just
		// under 2 mean online.
		if(source.containsKey("site_status")) {
			setStatus(
				(int)Double.parseDouble(String.valueOf(source.get("site_status"))) == 1
			);
		}
		
		if(source.containsKey("count_new")) {
			// Non-numeric text throws NumberFormatException, which is not caught here. getContacts
			// then skips the whole contact.
			setUnreadCount((int)Double.parseDouble(String.valueOf(source.get("count_new"))));
		}
		
		if(source.containsKey("date_update")) {
			// A bad date is reported and modified stays null, while the rest of the contact still
			// loads.
			try {
				setDateModified(dateFormat.parse(String.valueOf(source.get("date_update"))));
			} catch (ParseException err) {
				Base.reportCrash(err);
			}
		}
		
		if(source.containsKey("contact_user")) {
			// Without contact_user, user stays null and name stays "".
			setUser(new User().load((Map<String, Object>)source.get("contact_user")));
		}
		
		return this;
	}
}
