/*
 * Inflates this module's menu resource into the given menu when the key is main_menu_friends and
 * ignores every other key.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.modules.friendlist.R;

public class Module {

	public static void buildMenu(String menu, Menu menuInst, MenuInflater inflater) {

		switch (menu) {
			case "main_menu_friends":
				inflater.inflate(R.menu.main_menu_friends, menuInst);
				break;
			default:return;
		}
	}

}
