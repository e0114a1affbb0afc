/*
 * Shows a dialog listing one region's cities, fetched asynchronously, with a side strip of first
 * letters for jumping through the list. onCreateDialog inflates the layout with only the loading
 * text visible and requests the cities. On success, setCities fills the list and wires the tap
 * handler, getIndexList builds the letter-to-position map, and displayIndex reveals the list and
 * adds one clickable letter per map key. Tapping a city hands its id and name to the OnSetListener
 * and closes the dialog. The listener is held only in a field set by newInstance, while the region
 * id travels in the arguments bundle.
 */
package couk.basedating.datingpro.modules.countries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import couk.basedating.datingpro.modules.countries.api.CountriesApiClient;
import couk.basedating.datingpro.modules.countries.handlers.CountriesResponseHandler;
import couk.basedating.datingpro.modules.countries.models.City;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SelectCityFragment extends DialogFragment {

    /**
     * Filled with one TextView per index letter by displayIndex, and hidden until the cities
     * arrive.
     */
    private LinearLayout indexLayout;
    private ListView mCitiesList;
    private TextView mLoading;

    private OnSetListener onSetListener;
    /**
     * Letter to list position, rebuilt on each successful load and read by the letter click
     * handlers.
     */
    Map<String, Integer> mapIndex;

    public static SelectCityFragment newInstance(int regionId, OnSetListener onSetListener) {
        SelectCityFragment f = new SelectCityFragment();
        f.setOnSetListener(onSetListener);
        Bundle args = new Bundle();
        args.putInt("region_id", regionId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // A missing argument falls back to region 0, which is still sent to the API as is.
        int regionId = getArguments().getInt("region_id", 0);
        AlertDialog.Builder dialog;


        final View view = activity.getLayoutInflater().inflate(R.layout.select_city, null);
        mLoading = (TextView) view.findViewById(R.id.loading);
        mLoading.setVisibility(View.VISIBLE);
        mCitiesList = (ListView) view.findViewById(R.id.cities);
        mCitiesList.setVisibility(View.GONE);
        indexLayout = (LinearLayout) view.findViewById(R.id.side_index);
        indexLayout.setVisibility(View.GONE);

        CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {

            @Override
            public void onSuccess(int count, City[] cities) {
                // The response can arrive after the fragment is detached, so it is dropped rather
                // than inflating views against a null activity.
                if (getActivity() == null) {
                    return;
                }
                // Order matters: setCities returns the names that getIndexList needs, and
                // displayIndex reads the mapIndex that getIndexList has just built.
                String[] cityData = setCities(cities);
                getIndexList(cityData);
                displayIndex(view);

            }
        });

        dialog = new AlertDialog.Builder(activity);
        dialog.setView(view);
        return dialog.create();
    }

    // Maps each first letter to the position of the first city starting with it
    private void getIndexList(String[] cityValue) {
        mapIndex = new LinkedHashMap<>();
        String label;
        for (int i = 0; i < cityValue.length; i++) {
            String cityName = cityValue[i];
            // The key is the first character as it stands, so it is case-sensitive, and an empty
            // city name would throw StringIndexOutOfBoundsException here.
            label = cityName.substring(0, 1);

            // Only the first occurrence is kept; for example, names Aberdeen, Ayr and Bath give
            // A=0 and B=2.
            if (mapIndex.get(label) == null)
                mapIndex.put(label, i);
        }
    }

    private void displayIndex(View view) {
        Activity activity = getActivity();
        mLoading.setVisibility(View.GONE);
        mCitiesList.setVisibility(View.VISIBLE);
        mCitiesList.setVisibility(View.VISIBLE);
        indexLayout.setVisibility(View.VISIBLE);
        TextView textView;
        // LinkedHashMap keeps the letters in the order they first appear in the city list, so the
        // strip follows the list order.
        List<String> indexList = new ArrayList<>(mapIndex.keySet());
        for (String i : indexList) {
            textView = (TextView) activity.getLayoutInflater().inflate(
                    R.layout.side_index_item, null);
            textView.setText(i);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TextView selectedIndex = (TextView) v;
                    // Scrolls the list so the first city starting with the tapped letter is at the
                    // top.
                    mCitiesList.setSelection(mapIndex.get(selectedIndex.getText()));
                }
            });
            indexLayout.addView(textView);
        }
    }

    /**
     * Builds the name list in the same order as the array, so a list position is also an index
     * into cities, which the click handler relies on.
     */
    public String[] setCities(final City[] cities) {
        ArrayList<String> list = new ArrayList<String>();
        List<City> citiesList = Arrays.asList(cities);
        for (ListIterator<City> iterator = citiesList.listIterator(); iterator.hasNext(); ) {
            City city = iterator.next();
            String name = city.getName();
            list.add(name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCitiesList.setAdapter(adapter);
        mCitiesList.setVisibility(View.VISIBLE);
        mCitiesList.setClickable(true);
        mCitiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (onSetListener != null) {
                    onSetListener.onSet(cities[position].getId(), cities[position].getName());
                }
                // The dialog closes after any tap, whether or not a listener was set.
                dismiss();

            }
        });
        return list.toArray(new String[list.size()]);
    }


    public interface OnSetListener {
        void onSet(Integer cityId, String cityName);
    }

    private void setOnSetListener(OnSetListener onSetListener) {
        this.onSetListener = onSetListener;
    }

}
