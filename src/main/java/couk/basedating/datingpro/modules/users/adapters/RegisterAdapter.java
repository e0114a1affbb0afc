/*
 * Shows an array of editable form fields as a RecyclerView list, followed by one extra row that
 * holds the sign-up and back buttons. Every field row inflates one shared layout that contains
 * each kind of input widget. Binding hides them all, shows only the widget that matches the
 * field's runtime type, and wires a listener that writes the user's changes straight back into
 * that field object. The field array is therefore shared state: the sign-up button passes that
 * same array to the activity's attemptRegister, so what gets submitted is whatever the rows have
 * edited. setData swaps the array and refreshes the list, and an Observable notification also
 * refreshes it.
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

import couk.basedating.application.dialog.MultiselectFragment;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.types.CheckboxField;
import couk.basedating.application.fieldeditor.types.MultiselectField;
import couk.basedating.application.fieldeditor.types.SelectField;
import couk.basedating.application.fieldeditor.types.TextField;
import couk.basedating.application.fieldeditor.types.TextareaField;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.RegisterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RegisterAdapter extends RecyclerView.Adapter<RegisterAdapter.ViewHolder> implements Observer {
    /**
     * Row view types returned by getItemViewType; onCreateViewHolder uses them to pick the layout
     * and holder class.
     */
    private final int TYPE_FIELD = 1;
    private final int TYPE_BUTTONS = 2;

    private RegisterActivity activity;
    /**
     * Starts as an empty array, so before setData is called getItemCount yields 1 and only the
     * buttons row is shown.
     */
    private BaseField[] mFields = new BaseField[0];

    public RegisterAdapter(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder stays null for any other viewType, but getItemViewType only ever returns the
        // two constants.
        ViewHolder holder = null;
        switch (viewType) {
            case TYPE_FIELD:
                holder = new FieldViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.register_field, parent, false));
                break;
            case TYPE_BUTTONS:
                holder = new ButtonsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.register_buttons, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position just past the last field is the buttons row, matching getItemViewType;
        // fields fill positions 0 to length-1.
        if (position == mFields.length) {
            ButtonsViewHolder mHolder = (ButtonsViewHolder) holder;
            mHolder.mSignUpButton.setText(LanguagePages.getInstance().get("btn_register", activity.getString(R.string.action_sign_up)));
            mHolder.mSignUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the live field array, whose values the row listeners have been
                    // updating in place.
                    activity.attemptRegister(mFields);
                }
            });
            mHolder.mBackButton.setText(LanguagePages.getInstance().get("btn_back", activity.getString(R.string.button_back)));
            mHolder.mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the activity to switch to step 1; what that step shows is up to the
                    // activity.
                    activity.setStep(1);
                }
            });
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final FieldViewHolder mHolder = (FieldViewHolder) holder;
            mHolder.mName.setText(mFields[position].getName());
            // A null or empty name hides the label, so an unnamed field takes no vertical space
            // for it.
            if (mFields[position].getName() != null && !mFields[position].getName().isEmpty()) {
                mHolder.mName.setVisibility(View.VISIBLE);
            } else {
                mHolder.mName.setVisibility(View.GONE);
            }
            // A recycled holder may last have shown another field type, so every input widget is
            // hidden first and only the one for this field is made visible below.
            mHolder.mText.setVisibility(View.GONE);
            mHolder.mTextarea.setVisibility(View.GONE);
            mHolder.mSelect.setVisibility(View.GONE);
            mHolder.mMultiselect.setVisibility(View.GONE);
            mHolder.mCheckbox.setVisibility(View.GONE);
            if (mFields[position] instanceof SelectField) {
                final SelectField field = (SelectField) mFields[position];
                int selectedCode = field.getCode();
                ArrayList<String> choices = new ArrayList<>();
                // Choice 0 is a "..." placeholder, so the nth option of the map sits at spinner
                // position n.
                choices.add("...");
                // i counts options from 1 to match those spinner positions, and pos stays 0 (the
                // placeholder) when no key equals the stored code. For example, options
                // {"5":"A","7":"B"} with code 7 give choices ["...","A","B"] and pos 2.
                int i = 0;
                int pos = 0;
                for (Map.Entry<String, String> item : field.getOptions().entrySet()) {
                    i++;
                    // Keys are compared as integers, so a key that is not numeric makes parseInt
                    // throw NumberFormatException.
                    if (Integer.parseInt(item.getKey()) == selectedCode) {
                        pos = i;
                    }
                    choices.add(item.getValue());
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mHolder.mSelect.getContext(), android.R.layout.simple_list_item_1, choices);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mHolder.mSelect.setAdapter(spinnerArrayAdapter);
                mHolder.mSelect.setVisibility(View.VISIBLE);
                mHolder.mSelect.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                        Map<String, String> options = field.getOptions();
                        if (options != null) {
                            // Position 0 is the "..." placeholder, options start at 1
                            int i = 1;
                            // Walks the same map in the same order used to build choices, so
                            // spinner position n maps back to the nth entry.
                            for (Map.Entry<String, String> entry : options.entrySet()) {
                                // Position 0 matches no entry, so picking the placeholder leaves
                                // the field's code and value unchanged.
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
                // Set after the listener is attached, so the initial selection is reported through
                // onItemSelected like a user choice.
                mHolder.mSelect.setSelection(pos);
            } else if (mFields[position] instanceof MultiselectField) {
                final MultiselectField field = (MultiselectField) mFields[position];
                // The field's selected option keys, turned into a list so contains can test each
                // option.
                List<String> fieldValues = Arrays.asList(field.getValuesCode());
                final ArrayList<String> valuesLabel = new ArrayList<>();
                final ArrayList<String> choices = new ArrayList<>();
                final ArrayList<String> selectedOption = new ArrayList<>();
                Map<String, String> options = field.getOptions();
                if (options != null) {
                    // i is the zero-based index of each option in choices (there is no placeholder
                    // here). selectedOption gets those indices as strings for the dialog's
                    // preselection, and valuesLabel gets the labels to show. For example, options
                    // {"a":"Red","b":"Blue"} with codes ["b"] give choices [Red, Blue],
                    // selectedOption ["1"] and the text "Blue".
                    int i = 0;
                    for (Map.Entry<String, String> entry : options.entrySet()) {
                        if (fieldValues.contains(entry.getKey())) {
                            selectedOption.add(String.valueOf(i));
                            valuesLabel.add(entry.getValue());
                        }
                        i++;
                        choices.add(entry.getValue());
                    }
                }
                // "..." stands in for an empty selection, just as in the select spinner.
                mHolder.mMultiselect.setText(valuesLabel.isEmpty() ? "..." : TextUtils.join(", ", valuesLabel));
                mHolder.mMultiselect.setVisibility(View.VISIBLE);
                mHolder.mMultiselect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the dialog with every option label and the currently selected
                        // indices; the dialog reports the chosen indices through onSet.
                        MultiselectFragment.newInstance(
                                choices.toArray(new String[0]),
                                selectedOption.toArray(new String[0]),
                                new MultiselectFragment.OnSetListener() {
                                    @Override
                                    public void onSet(Integer[] selected) {
                                        // Rebuilds the selection by walking the options in the
                                        // order used for choices, so each index maps back to its
                                        // key. selectedOption is refilled so that reopening the
                                        // dialog preselects the new choice.
                                        List<Integer> newSelected = Arrays.asList(selected);
                                        selectedOption.clear();
                                        ArrayList<String> newValuesLabel = new ArrayList<>();
                                        ArrayList<String> newValuesCode = new ArrayList<>();
                                        int i = 0;
                                        for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                                            if (newSelected.contains(i)) {
                                                selectedOption.add(String.valueOf(i));
                                                newValuesCode.add(entry.getKey());
                                                newValuesLabel.add(entry.getValue());
                                            }
                                            i++;
                                        }
                                        // Only the option keys are stored on the field; the row
                                        // text is updated directly instead of rebinding the row.
                                        field.setValuesCode(newValuesCode.toArray(new String[0]));
                                        mHolder.mMultiselect.setText(newValuesLabel.isEmpty() ? "..." : TextUtils.join(", ", newValuesLabel));
                                    }
                                }).show(activity.getFragmentManager(), "multiselect");
                    }
                });
            } else if (mFields[position] instanceof TextField) {
                final TextField field = (TextField) mFields[position];
                // Detaching the watcher left by a previous binding stops setText from writing this
                // field's text into the earlier field, and stops watchers from piling up on a
                // recycled EditText.
                if (mHolder.mTextWatcher != null) {
                    mHolder.mText.removeTextChangedListener(mHolder.mTextWatcher);
                }
                mHolder.mText.setText(field.getValue());
                mHolder.mText.setVisibility(View.VISIBLE);
                mHolder.mTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit copies the whole current text into the field.
                        field.setValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                mHolder.mText.addTextChangedListener(mHolder.mTextWatcher);
            } else if (mFields[position] instanceof TextareaField) {
                final TextareaField field = (TextareaField) mFields[position];
                // Same detach-then-reattach sequence as the single-line text input, for the same
                // reason.
                if (mHolder.mTextareaWatcher != null) {
                    mHolder.mTextarea.removeTextChangedListener(mHolder.mTextareaWatcher);
                }
                mHolder.mTextarea.setText(field.getValue());
                mHolder.mTextarea.setVisibility(View.VISIBLE);
                mHolder.mTextareaWatcher = new TextWatcher() {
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
                };
                mHolder.mTextarea.addTextChangedListener(mHolder.mTextareaWatcher);
            } else if (mFields[position] instanceof CheckboxField) {
                final CheckboxField field = (CheckboxField) mFields[position];
                // Clearing the listener before setChecked keeps the previous field's listener from
                // receiving this field's state on a recycled switch.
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
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One row per field plus the trailing buttons row.
        return mFields.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mFields.length ? TYPE_BUTTONS : TYPE_FIELD;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification from the observed object redraws every row from the current field
        // array; the argument is ignored.
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the array itself rather than a copy, so the row listeners change the caller's field
     * objects.
     */
    public void setData(BaseField[] fields) {
        mFields = fields;
        notifyDataSetChanged();
    }

    public void clearData() {
        mFields = null;
    }

    /**
     * Common base type, so the adapter can be typed over both row holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View root) {
            super(root);
        }
    }

    /**
     * Holds every input widget of the shared field layout. They all start hidden and
     * onBindViewHolder reveals one of them. The two watcher fields remember the listener currently
     * attached to each text input, so that a rebind can detach it.
     */
    public static class FieldViewHolder extends ViewHolder {
        LinearLayout mLayout;
        TextView mName;
        Spinner mSelect;
        TextView mMultiselect;
        EditText mText;
        EditText mTextarea;
        Switch mCheckbox;
        TextWatcher mTextWatcher;
        TextWatcher mTextareaWatcher;

        FieldViewHolder(View root) {
            super(root);
            this.mName = root.findViewById(R.id.name);
            this.mSelect = root.findViewById(R.id.select);
            this.mSelect.setVisibility(View.GONE);
            this.mMultiselect = root.findViewById(R.id.multiselect);
            this.mMultiselect.setVisibility(View.GONE);
            this.mText = root.findViewById(R.id.text);
            this.mText.setVisibility(View.GONE);
            this.mTextarea = root.findViewById(R.id.textarea);
            this.mTextarea.setVisibility(View.GONE);
            this.mCheckbox = root.findViewById(R.id.checkbox);
            this.mCheckbox.setVisibility(View.GONE);
            mLayout = root.findViewById(R.id.layout);
        }
    }

    /**
     * Looks up the container and the two buttons of the buttons row; their text and click handlers
     * are set in onBindViewHolder.
     */
    public static class ButtonsViewHolder extends ViewHolder {
        LinearLayout mLayout;
        private Button mSignUpButton;
        private Button mBackButton;

        ButtonsViewHolder(View root) {
            super(root);
            mLayout = root.findViewById(R.id.layout);
            mSignUpButton = root.findViewById(R.id.sign_up_button);
            mBackButton = root.findViewById(R.id.back_button);
        }
    }
}
