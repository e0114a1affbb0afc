/*
 * Inflates the guests main menu into the given menu when the requested name is
 * "main_menu_my_guests"; any other name does nothing.
 */
package couk.basedating.datingpro.modules.my_guests;

import android.view.Menu;
import android.view.MenuInflater;

public class Module {
    public static void buildMenu(String menuName,Menu mMenu, MenuInflater mMenuInflater){
        if (menuName.equals("main_menu_my_guests")) {
            mMenuInflater.inflate(R.menu.main_menu_my_guests, mMenu);
        }
    }
}
