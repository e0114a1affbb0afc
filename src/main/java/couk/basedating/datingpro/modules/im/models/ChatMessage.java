/*
 * Holds one chat message and fills itself from a response map through load, which parses dates,
 * numeric flags and the message direction. load requires a direction and throws otherwise, which
 * ImApiClient's callers use to skip that entry.
 */
package couk.basedating.datingpro.modules.im.models;

import couk.basedating.application.Base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Chat message
 *
 */
public class ChatMessage
{
	/**
	 * date format
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * ChatMessage identificator
	 */
	private int id;
	
	/**
	 * ChatMessage direction
	 */
	private Type type;
	
	/**
	 * Message text*/
	private String text;
	
	/**
	 * Is message notified
	 */
	private boolean notified = false;
		
	/**
	 * Message date created
	 */
	private Date dateCreated;
	
	/**
	 * Not set by load: only setDay changes it, and it starts false.
	 */
	private Boolean isDay = false;
	/**
	 * Message date created in text format
	 */
	private String formatDateCreated;
	
	/**
	 * Is message read*/
	private boolean read = false;
	
	public int getId() 
	{
		return id;
	}

	public ChatMessage setId(int id) 
	{
		this.id = id;
		return this;
	}

	public Type getType() 
	{
		return type;
	}

	public ChatMessage setType(Type type) 
	{
		this.type = type;
		return this;
	}

	public String getText() 
	{
		return text;
	}

	public ChatMessage setText(String text) 
	{
		this.text = text;
		return this;
	}

	public boolean isNotified() 
	{
		return notified;
	}

	public ChatMessage setNotified(boolean notified) 
	{
		this.notified = notified;
		return this;
	}
	
	public boolean isRead() 
	{
		return read;
	}

	public ChatMessage setRead(boolean read) 
	{
		this.read = read;
		return this;
	}

	public Date getDateCreated() 
	{
		return dateCreated;
	}

	public ChatMessage setDateCreated(Date dateCreated) 
	{
		this.dateCreated = dateCreated;
		return this;
	}

	public String getFormatDateCreated() 
	{
		return formatDateCreated;
	}

	public ChatMessage setFormatDateCreated(String formatDateCreated) 
	{
		this.formatDateCreated = formatDateCreated;
		return this;
	}
	
	/**
	 * Fields are applied in order, so when the direction check throws, the date and id are already
	 * set on the discarded object. Absent keys leave the current values as they are.
	 */
	public ChatMessage load(Map<String, Object> source) throws Exception { 
		
		if(source.containsKey("date_add")) {
			try {
				// A date not matching yyyy-MM-dd HH:mm:ss is reported and leaves dateCreated
				// unchanged (null for a new message) instead of failing the load.
				setDateCreated(dateFormat.parse(String.valueOf(source.get("date_add"))));
			} catch (ParseException err) {
				Base.reportCrash(err);
			}
		}
		
		if(source.containsKey("date_add_format")) {
			setFormatDateCreated(String.valueOf(source.get("date_add_format")));
		}
		
		if(source.containsKey("id")) {
			// Parsing through double accepts both "12" and "12.0", giving 12; non-numeric text
			// throws NumberFormatException out of load.
			setId(
				Double.valueOf(Double.parseDouble(String.valueOf(source.get("id")))).intValue()
			);
		}
		if(source.containsKey("dir")) {
			String direction = String.valueOf(source.get("dir"));
			
			if(direction.equals("o")) {
				setType(Type.OUTPUT);
			}
			
			if(direction.equals("i")) {
				setType(Type.INPUT);
			}
		}
		
		// Only "o" (OUTPUT) and "i" (INPUT) set a type; any other or missing dir ends the load
		// with an exception.
		if(getType() == null) {
			throw new Exception("Invalid data");
		}
		
		if(source.containsKey("text")) {
			setText(String.valueOf(source.get("text")));
		}
		
		if(source.containsKey("is_notified")) {
			// Only a value that truncates to 1 counts as true: 1.0 and 1.9 give true, while 0 and
			// 2 give false; is_read below follows the same rule.
			setNotified(
				Double.valueOf(Double.parseDouble(String.valueOf(source.get("is_notified")))).intValue() == 1
			);
		}
		
		if(source.containsKey("is_read")) {
			setRead(
				Double.valueOf(Double.parseDouble(String.valueOf(source.get("is_read")))).intValue() == 1
			);
		}
		return this;
	}

	public Boolean getDay() {
		return isDay;
	}

	public ChatMessage setDay(Boolean day) {
		isDay = day;
		return this;
	}

	public enum Type {
		/**
		 * Input direction of message
		 */
		INPUT,
		/**
		 * Output direction of message
		 */
		OUTPUT
	}
}
