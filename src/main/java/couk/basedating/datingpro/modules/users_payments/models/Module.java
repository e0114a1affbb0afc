/*
 * Inflates the menu resource matching menuId into the given menu; any other id adds nothing, and a
 * null menuId throws.
 */
package couk.basedating.datingpro.modules.users_payments.models;

import android.view.Menu;
import android.view.MenuInflater;

import couk.basedating.datingpro.modules.users_payments.R;

public class Module {



    public static void buildMenu(String menuId, Menu menu, MenuInflater inflater) {

        if(menuId.equals("main_menu_account")) {

            inflater.inflate(R.menu.main_menu_account, menu);

        } else if(menuId.equals("main_menu_services")) {

            inflater.inflate(R.menu.main_menu_services, menu);
        }
    }
}
