/*
 * Shows a list of File objects in the platform's single-text row, displaying each file's name
 * rather than its path.
 */
package couk.basedating.datingpro.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class FileAdapter extends ArrayAdapter<File> {
    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass builds or reuses the row and fills it with the item's toString(), which
        // for a File is its path. The text is then replaced with the name alone.
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setText(getItem(position).getName());
        return v;
    }
}
