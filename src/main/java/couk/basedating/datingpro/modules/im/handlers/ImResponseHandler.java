package couk.basedating.datingpro.modules.im.handlers;

import couk.basedating.datingpro.modules.im.models.ChatMessage;
import couk.basedating.datingpro.modules.im.models.Contact;
import couk.basedating.datingpro.modules.im.models.ImStatus;

/**
 * This handler is for handling response from instant messaging API methods 
 *
 */
public class ImResponseHandler 
{
	
	/**
	 * This method waits for list of contacts
	 * @param contacts - list of contact
	 * @param status - IM status
	 * @return void
	 */
    public void onSuccess(Contact[] contacts, ImStatus status){ }
    
    /**
	 * This method waits for array of messages
	 * @param messages - list of messages
	 * @param status - IM status
	 * @return void
	 */
    public void onSuccess(ChatMessage[] messages, ImStatus status){ }
    
    /**
	 * This method waits for IM status
	 * @param status - IM status response
	 * @return void
	 */
    public void onSuccess(ImStatus status){ }
    
    /**
	 * This method waits for list of empty responses
	 * @param status - empty responses
	 * @return void
	 */
    public void onSuccess(String[] status){ }
    
    /**
	 * This method waits for an empty response
	 * @return void
	 */
    public void onSuccess(){ }
    
    /**
	 * This method waits for list of errors
	 * @param errors - errors
	 * @return void
	 */
    public void onFailure(String[] errors){ }
}
