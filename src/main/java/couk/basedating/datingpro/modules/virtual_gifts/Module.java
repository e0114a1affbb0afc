/*
 * Inflates the virtual gifts main menu into the given menu only when the key is
 * "main_menu_virtual_gifts"; any other key adds nothing.
 */
package couk.basedating.datingpro.modules.virtual_gifts;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.R;

public class Module
{
    public static void buildMenu(String menuKey, Menu menu, MenuInflater inflater)
    {
        if (menuKey.equals("main_menu_virtual_gifts")) {
            inflater.inflate(R.menu.main_menu_virtual_gifts, menu);
        }
    }
}
