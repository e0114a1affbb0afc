/*
 * Inflates the kisses menu into the given menu only for the name "main_menu_kisses", and ignores
 * any other name.
 */
package couk.basedating.datingpro.modules.kisses;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.R;

public class Module {
	public static void buildMenu(String menuName, Menu menu, MenuInflater inflater) {
		if (menuName.equals("main_menu_kisses")) {
			inflater.inflate(R.menu.main_menu_kisses, menu);
		}
	}
}
