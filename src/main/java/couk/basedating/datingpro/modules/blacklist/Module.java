/*
 * Inflates the blacklist menu only when asked for the main_menu_blacklist type; any other type
 * adds nothing.
 */
package couk.basedating.datingpro.modules.blacklist;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.R;

public class Module {

	public static void buildMenu(String menu_type, Menu menu, MenuInflater inflater) {
		if (menu_type.equals("main_menu_blacklist")) {
			inflater.inflate(R.menu.main_menu_blacklist, menu);
		}
	}

}
