/*
 * Inflates one of three menu resources into the given menu, chosen by exact name match; any other
 * name leaves the menu untouched.
 */
package couk.basedating.datingpro.modules.users.models;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.modules.users.R;

/**
 * Users menu models
 */
public class Module {

    /**
     * Build a menu
     * @param menuName
     * @param menu
     * @param inflater
     */
    public static void buildMenu(String menuName, Menu menu, MenuInflater inflater) {

        // menuName must not be null, since equals is called on it; for example, "nearest_users"
        // inflates R.menu.nearest_users.
        if (menuName.equals("nearest_users")) {
            inflater.inflate(R.menu.nearest_users, menu);
        } else if (menuName.equals("main_menu_uploads")) {
            inflater.inflate(R.menu.main_menu_uploads, menu);
        } else if (menuName.equals("main_menu_tickets")) {
            inflater.inflate(R.menu.main_menu_tickets, menu);
        }

    }

}
