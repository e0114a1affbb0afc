/*
 * Read-only list adapter that shows each BaseField as a name and value row from the profile_field
 * layout. The value text comes from getStringValue.
 */
package couk.basedating.datingpro.modules.users.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.datingpro.modules.users.R;

import java.util.ArrayList;

public class FieldAdapter extends ArrayAdapter<BaseField> {
    public FieldAdapter(Context context, ArrayList<BaseField> fields) {
        super(context, 0, fields);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseField field = getItem(position);

        // Inflates only when no recycled row is passed in; a reused row just gets new texts.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_field, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        TextView value = (TextView) convertView.findViewById(R.id.tv_value);
        name.setText(field.getName());
        value.setText(field.getStringValue());

        return convertView;
    }
}
