/*
 * Inflates the messages menu resource into the given menu only for main_menu_messages; any other
 * name leaves the menu untouched.
 */
package couk.basedating.datingpro.modules.im.models;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.modules.im.R;

/**
 * IM Module
 *
 */
public class Module 
{
	/**
     * Method that loads menu-file
     * @return void
     */
    public static void buildMenu(String menuName, Menu menu, MenuInflater menuInflater) 
    {    	
    	if(menuName.equals("main_menu_messages"))
    	{
    		menuInflater.inflate(R.menu.main_menu_messages, menu); 
    	}
    }
}
