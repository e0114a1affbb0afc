/*
 * Inflates the like-me main menu into the given menu only when the requested name is
 * "main_menu_like_me"; any other name leaves the menu unchanged.
 */
package couk.basedating.datingpro.modules.like_me.models;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.modules.like_me.R;

public class Module {
    public static void buildMenu(String menuName, Menu menu, MenuInflater menuInflater) {
        if (menuName.equals("main_menu_like_me")) {
            menuInflater.inflate(R.menu.main_menu_like_me, menu);
        }
    }
}
