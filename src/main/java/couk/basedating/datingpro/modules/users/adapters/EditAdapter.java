/*
 * Renders an editable form for one profile section in a RecyclerView: one row per BaseField,
 * followed by a single save row. setData supplies the section name and the field array. Each bind
 * shows the one input widget that matches the field's runtime type. It also wires a listener that
 * writes edits straight back into that field object, so the array itself holds the pending values.
 * The save row sends the section name and that same array through UsersApiClient. The adapter also
 * observes the authenticated user and redraws every row when the user notifies; clearData detaches
 * that observer.
 */
package couk.basedating.datingpro.modules.users.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.dialog.MultiselectFragment;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.types.CheckboxField;
import couk.basedating.application.fieldeditor.types.MultiselectField;
import couk.basedating.application.fieldeditor.types.SelectField;
import couk.basedating.application.fieldeditor.types.TextField;
import couk.basedating.application.fieldeditor.types.TextareaField;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditAdapter extends RecyclerView.Adapter<EditAdapter.ViewHolder> implements Observer {
    private final int TYPE_SECTION = 1;
    private final int TYPE_FIELD = 2;
    /**
     * TYPE_SAVE marks the extra last position, and TYPE_FIELD every position before it.
     */
    private final int TYPE_SAVE = 3;

    private User mUser;
    /**
     * Starts empty, so getItemCount gives 1 (just the save row) before setData runs. setData
     * stores the caller's array as is, and the bound listeners change its elements in place.
     */
    private BaseField[] mFields = new BaseField[0];

    private BaseActivity activity;

    /**
     * Section identifier sent with saveSection; null until setData is called.
     */
    private String mSection;

    public EditAdapter(BaseActivity activity) {
        super();
        this.activity = activity;

        // Subscribes to the authenticated user so that update() redraws the form whenever the user
        // notifies; clearData removes this subscription.
        mUser = AuthUser.getInstance();
        mUser.addObserver(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        // The header layout is inflated for TYPE_SECTION, the field layout for TYPE_FIELD and the
        // button layout for TYPE_SAVE.
        switch (viewType) {
            case TYPE_SECTION:
                holder = new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_section, parent, false));
                break;
            case TYPE_FIELD:
                holder = new FieldViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field, parent, false));
                break;
            case TYPE_SAVE:
                holder = new SaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_save, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position equal to mFields.length is the row added by getItemCount. For example, with
        // 3 fields, positions 0 to 2 are fields and position 3 is the save row.
        if (position == mFields.length) {
            SaveViewHolder mHolder = (SaveViewHolder) holder;

            // The label is looked up in LanguagePages under "btn_save", with the bundled string
            // resource passed as the fallback.
            mHolder.mSave.setText(LanguagePages.getInstance().get("btn_save", mHolder.mSave.getContext().getString(R.string.btn_save)));
            mHolder.mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UsersApiClient client = UsersApiClient.getInstance();
                    // mFields is read when the button is clicked, not when the row is bound, so
                    // the request carries every edit the field listeners have written so far.
                    client.saveSection(mUser.getId(), mSection, mFields, new UsersResponseHandler() {
                        @Override
                        public void onSuccess() {
                            // On success, shows a confirmation and moves to MyProfileActivity
                            // through Base.
                            activity.showMessage(activity.getString(R.string.section_saved));
                            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                        }
                        @Override
                        public void onFailure(String[] messages) {
                            // On failure, turns off the progress indicator and shows the messages
                            // returned by the server.
                            activity.showProgress(false);
                            activity.showMessages(messages);
                        }
                    });
                }
            });

            // Gives the row's layout full width and content height, replacing the params it was
            // inflated with.
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            final FieldViewHolder mHolder = (FieldViewHolder) holder;

                mHolder.mName.setText(mFields[position].getName());

                // A null or empty name hides the label so that no blank line takes up space.
                // VISIBLE is set explicitly because a recycled holder may have been hidden by an
                // earlier bind.
                if (mFields[position].getName() == null || mFields[position].getName().isEmpty()) {
                    mHolder.mName.setVisibility(View.GONE);
                } else {
                    mHolder.mName.setVisibility(View.VISIBLE);
                }

                // All five inputs are hidden first because a recycled holder may still show the
                // widget of a field of another type. The branch below reveals just one of them.
                mHolder.mText.setVisibility(View.GONE);
                mHolder.mTextarea.setVisibility(View.GONE);
                mHolder.mSelect.setVisibility(View.GONE);
                mHolder.mMultiselect.setVisibility(View.GONE);
                mHolder.mCheckbox.setVisibility(View.GONE);

                if (mFields[position] instanceof SelectField) {
                    final SelectField field = (SelectField) mFields[position];
                    // Builds the spinner items as "..." followed by the option labels in map
                    // order. optionIndex counts from 1, so it matches the spinner position after
                    // the placeholder. For example, options {"4":"A","7":"B"} with code 7 give
                    // ["...","A","B"] and index 2. A code that matches no key leaves index 0, the
                    // placeholder. Every key must parse as an integer, or parseInt throws
                    // NumberFormatException.
                    int code = field.getCode();
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("...");
                    int index = 0, optionIndex = 0;
                    for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                        optionIndex++;
                        if (Integer.parseInt(entry.getKey()) == code) {
                            index = optionIndex;
                        }
                        list.add(entry.getValue());
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            mHolder.mSelect.getContext(),
                            android.R.layout.simple_list_item_1,
                            list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mHolder.mSelect.setAdapter(adapter);
                    mHolder.mSelect.setVisibility(View.VISIBLE);
                    // Maps a chosen spinner position back to the option at that place in map order
                    // and stores both its key and its label on the field.
                    mHolder.mSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Map<String, String> options = field.getOptions();
                            if (options != null) {
                                // item 0 is the "..." placeholder, so options start at 1
                                int i = 1;
                                for (Map.Entry<String, String> entry : options.entrySet()) {
                                    // Position 0 matches no entry, so choosing the placeholder
                                    // leaves the field's code and value unchanged.
                                    if (position == i++) {
                                        field.setCode(Integer.parseInt(entry.getKey()));
                                        field.setValue(entry.getValue());
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // Shows the stored option, or the placeholder when no key matched.
                    mHolder.mSelect.setSelection(index);
                } else {
                    if (mFields[position] instanceof MultiselectField) {
                        final MultiselectField field = (MultiselectField) mFields[position];
                        // values holds the option keys currently stored on the field.
                        List<String> values = Arrays.asList(field.getValuesCode());
                        final ArrayList<String> labels = new ArrayList<String>();
                        // options lists every label in map order. selected holds, as strings, the
                        // 0-based positions of the chosen entries in that same order, which is the
                        // form MultiselectFragment takes. For example, options
                        // {"1":"Red","2":"Blue","3":"Green"} with values ["3"] give options [Red,
                        // Blue, Green], selected ["2"] and labels [Green].
                        final ArrayList<String> options = new ArrayList<String>();
                        final ArrayList<String> selected = new ArrayList<String>();

                        Map<String, String> fieldOptions = field.getOptions();
                        // With null options all three lists stay empty, so the row shows "..." and
                        // the dialog opens with nothing to pick.
                        if (fieldOptions != null) {
                            int index = 0;
                            for (Map.Entry<String, String> entry : fieldOptions.entrySet()) {
                                if (values.contains(entry.getKey())) {
                                    selected.add(String.valueOf(index));
                                    labels.add(entry.getValue());
                                }
                                index++;
                                options.add(entry.getValue());
                            }
                        }

                        // Shows the chosen labels joined by ", ", or "..." when none are chosen.
                        mHolder.mMultiselect.setText(labels.isEmpty() ? "..." : TextUtils.join(", ", labels));
                        mHolder.mMultiselect.setVisibility(View.VISIBLE);
                        mHolder.mMultiselect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog receives every label and the currently chosen
                                // positions; its result comes back through onSet.
                                MultiselectFragment dialog = MultiselectFragment.newInstance(
                                        options.toArray(new String[0]),
                                        selected.toArray(new String[0]),
                                        new MultiselectFragment.OnSetListener() {
                                            @Override
                                            public void onSet(Integer[] selectedObjects) {
                                                // Turns the returned 0-based positions back into
                                                // keys by walking getOptions in the same order used
                                                // to build options, so the map must iterate
                                                // identically each time. It refills the captured
                                                // selected list, so reopening the dialog starts from
                                                // the new choice.
                                                List<Integer> selectedIndexes = Arrays.asList(selectedObjects);
                                                selected.clear();
                                                ArrayList<String> labels = new ArrayList<String>();
                                                ArrayList<String> selectedCodes = new ArrayList<String>();
                                                int index = 0;
                                                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                                                    if (selectedIndexes.contains(index)) {
                                                        selected.add(String.valueOf(index));
                                                        selectedCodes.add(entry.getKey());
                                                        labels.add(entry.getValue());
                                                    }
                                                    index++;
                                                }
                                                // Stores the chosen keys on the field; an empty
                                                // choice stores an empty array, and the row shows
                                                // "...".
                                                field.setValuesCode(selectedCodes.toArray(new String[0]));
                                                mHolder.mMultiselect.setText(labels.isEmpty() ? "..." : TextUtils.join(", ", labels));
                                            }
                                        }
                                );
                                dialog.show(activity.getFragmentManager(), "multiselect");
                            }
                        });
                    } else {
                        if (mFields[position] instanceof TextField) {
                            final TextField field = (TextField) mFields[position];
                            // Removes the watcher left by the previous bind before setText.
                            // Otherwise setText would fire it and copy this field's text into
                            // whichever field the holder showed before.
                            mHolder.mText.removeTextChangedListener(mHolder.mTextWatcher);
                            mHolder.mText.setText(field.getValue());
                            mHolder.mText.setVisibility(View.VISIBLE);
                            // The new watcher is saved on the holder so the next bind can remove
                            // it. Each keystroke updates the field's value immediately.
                            mHolder.mText.addTextChangedListener(mHolder.mTextWatcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    field.setValue(s.toString());
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        } else {
                            if (mFields[position] instanceof TextareaField) {
                                final TextareaField field = (TextareaField) mFields[position];
                                // Uses the same remove, set, attach order as the single-line text,
                                // with the holder's separate textarea watcher.
                                mHolder.mTextarea.removeTextChangedListener(mHolder.mTextareaWatcher);
                                mHolder.mTextarea.setText(field.getValue());
                                mHolder.mTextarea.setVisibility(View.VISIBLE);
                                mHolder.mTextarea.addTextChangedListener(mHolder.mTextareaWatcher = new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        field.setValue(s.toString());
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                });
                            } else {
                                if (mFields[position] instanceof CheckboxField) {
                                    final CheckboxField field = (CheckboxField) mFields[position];
                                    // The old listener is cleared first so that setChecked does
                                    // not write this value into the field the holder was bound to
                                    // before.
                                    mHolder.mCheckbox.setOnCheckedChangeListener(null);
                                    mHolder.mCheckbox.setChecked(field.getValue());
                                    mHolder.mCheckbox.setVisibility(View.VISIBLE);
                                    mHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            field.setValue(isChecked);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                // Gives the field row full width and content height.
                mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One row per field plus the save row.
        return mFields.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mFields.length) {
            return TYPE_SAVE;
        } else {
            return TYPE_FIELD;
        }
    }

    /**
     * Observer callback from the authenticated user. It rebinds every row, which reloads each
     * widget from its field object.
     */
    public void update(Observable observable, Object object) {
        notifyDataSetChanged();
    }

    /**
     * Replaces the section and the fields, then redraws. The array is kept as given, not copied.
     */
    public void setData(String section, BaseField[] fields) {
        this.mSection = section;
        this.mFields = fields;
        notifyDataSetChanged();
    }

    /**
     * Stops observing the user and drops the references to the user and the fields.
     */
    public void clearData() {
        if (mUser != null) {
            mUser.deleteObserver(this);
        }
        mUser = null;
        mFields = null;
    }

    /**
     * Holds the name and layout views of a section header row.
     */
    public static class SectionViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mLayout;

        SectionViewHolder(View view) {
            super(view);
            this.mName = (TextView) view.findViewById(R.id.name);
            this.mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holds every kind of input widget, and onBindViewHolder shows one of them per field. The two
     * watcher fields remember the listener last attached to mText and mTextarea, so a rebind can
     * remove it.
     */
    public static class FieldViewHolder extends ViewHolder {
        TextView mName;
        EditText mText;
        EditText mTextarea;
        TextWatcher mTextWatcher;
        TextWatcher mTextareaWatcher;
        Spinner mSelect;
        TextView mMultiselect;
        Switch mCheckbox;
        LinearLayout mLayout;

        /**
         * Every input widget starts hidden; binding makes the right one visible.
         */
        FieldViewHolder(View view) {
            super(view);
            this.mName = (TextView) view.findViewById(R.id.name);
            mSelect = (Spinner) view.findViewById(R.id.select);
            mSelect.setVisibility(View.GONE);
            mMultiselect = (TextView) view.findViewById(R.id.multiselect);
            mMultiselect.setVisibility(View.GONE);
            mText = (EditText) view.findViewById(R.id.text);
            mText.setVisibility(View.GONE);
            mTextarea = (EditText) view.findViewById(R.id.textarea);
            mTextarea.setVisibility(View.GONE);
            mCheckbox = (Switch) view.findViewById(R.id.checkbox);
            mCheckbox.setVisibility(View.GONE);
            this.mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public static class SaveViewHolder extends ViewHolder {
        Button mSave;
        LinearLayout mLayout;

        SaveViewHolder(View view) {
            super(view);
            this.mSave = (Button) view.findViewById(R.id.save);
            this.mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Common base type, so onCreateViewHolder can return any kind of row holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
