/*
 * Lets the user pick a country, then a region, then a city, each level loaded asynchronously
 * through CountriesApiClient once its parent is chosen. The chosen countryCode, regionId and
 * cityId live in fields seeded from the arguments and read through the getters. populateData fills
 * the country spinner; choosing a country loads regions into setRegions; choosing a region loads
 * cities, and setCities only shows the stored city's name. The city itself is picked in a
 * SelectCityFragment dialog opened from tvCity, whose callback updates cityId. Changing a parent
 * resets the child ids, but a parent that is re-selected unchanged keeps them, which is how values
 * from the arguments survive the initial automatic selections.
 */
package couk.basedating.datingpro.modules.countries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.countries.api.CountriesApiClient;
import couk.basedating.datingpro.modules.countries.handlers.CountriesResponseHandler;
import couk.basedating.datingpro.modules.countries.models.City;
import couk.basedating.datingpro.modules.countries.models.Country;
import couk.basedating.datingpro.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class SelectCountryFragment extends Fragment {
	public final static String COUNTRY_CODE_KEY = "country_code";
	public final static String REGION_ID_KEY = "region_id";
	public final static String CITY_ID_KEY = "city_id";

	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;
	private Spinner spCountry;
	private Spinner spRegion;
	private Spinner spCity;
	/**
	 * Container for the tvCity label, shown only once a region is chosen.
	 */
	private LinearLayout mCity;
	private TextView tvCity;

    /**
     * Supplies the localized "please select" prompt, falling back to the app string resource.
     */
    LanguagePages languagePages = LanguagePages.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_country, container, false);
		// A missing key gives null here; setCountries then finds no match and resets it to an
		// empty string.
		countryCode = getArguments().getString(COUNTRY_CODE_KEY);
		regionId = getArguments().getInt(REGION_ID_KEY, 0);
		cityId = getArguments().getInt(CITY_ID_KEY, 0);
		spCountry = (Spinner) view.findViewById(R.id.spCountry);
		spCountry.setVisibility(View.GONE);
		spRegion = (Spinner) view.findViewById(R.id.spRegion);
		spRegion.setVisibility(View.GONE);
		spCity = (Spinner) view.findViewById(R.id.spCity);
		spCity.setVisibility(View.GONE);
		mCity = (LinearLayout) view.findViewById(R.id.city_cont);
		mCity.setVisibility(View.GONE);
		tvCity = (TextView) view.findViewById(R.id.tvCity);
		tvCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The region id is read at tap time, so the dialog always lists the currently
				// selected region.
				SelectCityFragment cityFrag = SelectCityFragment.newInstance(regionId, new SelectCityFragment.OnSetListener() {

					@Override
					public void onSet(Integer newCityId, String name) {
						cityId = newCityId;
						tvCity.setText(name);
					}
				});
				// SelectCityFragment extends the framework DialogFragment, so it needs the
				// activity's framework FragmentManager and not this support Fragment's manager.
				cityFrag.show(getActivity().getFragmentManager(), "select_city");
			}
		});

		populateData();
		return view;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public int getRegionId() {
		return regionId;
	}

	public int getCityId() {
		return cityId;
	}

	public void populateData() {
		CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {

			@Override
			public void onSuccess(int count, Country[] countries) {
				if (getActivity() == null) {
					return;
				}
				spCountry.setVisibility(View.VISIBLE);
				setCountries(countries);
			}
		});
	}

	public void setLangs(LanguagePages pages) {
    }


	public void setCountries(final Country[] countries) {
		ArrayList<String> list = new ArrayList<String>();
        list.add(languagePages.get("field_please_select", getString(R.string.please_select)));
		// Stays -1 when no country matches countryCode.
		int indexToSelect = -1;
		List<Country> countriesList = Arrays.asList(countries);
		for (ListIterator<Country> iterator = countriesList.listIterator(); iterator.hasNext(); ) {
			Country country = iterator.next();
			String name = country.getName();
			list.add(name);
			if (country.getCode().equals(countryCode)) {
				// After next(), previousIndex is the index of the element just returned, so this
				// is the array index; a match at countries[2] gives 2, shifted to spinner row 3.
				indexToSelect = iterator.previousIndex();
			}
		}

		if (indexToSelect == -1) {
			// Clears a code that is not in the list, so getCountryCode never returns an unknown
			// country; -1 then shifts to row 0, the prompt.
			countryCode = "";
		}
		// Shift past the "please select" entry
		indexToSelect++;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCountry.setAdapter(adapter);
		spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
				// Row 0 is the prompt, and row n maps to countries[n - 1].
				if (position > 0) {
					// The children reset only when the country really changes, so the automatic
					// first selection keeps the region and city ids from the arguments for
					// setRegions to preselect.
					if (!countryCode.equals(countries[position - 1].getCode())) {
						regionId = 0;
						cityId = 0;
					}
					countryCode = countries[position - 1].getCode();
					// Hidden until the region response arrives for the new country.
					spRegion.setVisibility(View.GONE);
					spCity.setVisibility(View.GONE);
					CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {

						@Override
						public void onSuccess(int count, Region[] regions) {
							if (getActivity() == null) {
								return;
							}
							setRegions(regions);
						}
					});
				} else {
					// Choosing the prompt clears the whole chain.
					countryCode = "";
					regionId = 0;
					cityId = 0;
					spRegion.setVisibility(View.GONE);
					spCity.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Selecting the row fires the listener above, so a preselected country loads its regions
		// without user input.
		spCountry.setSelection(indexToSelect);
	}

	public void setRegions(final Region[] regions) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(languagePages.get("field_please_select", getString(R.string.please_select)));
		int indexToSelect = -1;
		List<Region> regionsList = Arrays.asList(regions);
		for (ListIterator<Region> iterator = regionsList.listIterator(); iterator.hasNext(); ) {
			Region region = iterator.next();
			list.add(region.getName());
			// The same index arithmetic as setCountries: a match at regions[i] becomes spinner row
			// i + 1.
			if (region.getId() == regionId) {
				indexToSelect = iterator.previousIndex();
			}
		}

		if (indexToSelect == -1) {
			regionId = 0;
		}
		// Shift past the "please select" entry
		indexToSelect++;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRegion.setAdapter(adapter);
		spRegion.setVisibility(View.VISIBLE);
		spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
				if (position > 0) {
					// cityId is kept only when the region is unchanged, so setCities can still
					// show the stored city's name.
					if (regionId != regions[position - 1].getId()) {
						cityId = 0;
					}
					regionId = regions[position - 1].getId();
					// Both spinners are locked while cities load, so the country or region cannot
					// change under an open request. They are re-enabled when the request ends.
					spCountry.setEnabled(false);
					spRegion.setEnabled(false);
					mCity.setVisibility(View.VISIBLE);
					tvCity.setText("Loading...");
					spCity.setVisibility(View.GONE);
					CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {

						@Override
						public void onSuccess(int count, City[] cities) {
							if (getActivity() == null) {
								return;
							}
							// The placeholder is set before setCities so that a matching stored
							// city overwrites it.
							tvCity.setText("Please select");
							setCities(cities);
							// The city spinner stays hidden; city choice goes through the dialog
							// opened from tvCity.
							spCity.setVisibility(View.GONE);
							spCountry.setEnabled(true);
							spRegion.setEnabled(true);
						}

						@Override
						public void onFailure(String[] errors) {
							if (getActivity() == null) {
								return;
							}
							tvCity.setText("Please select");
							spCountry.setEnabled(true);
							spRegion.setEnabled(true);
						}
					});
				} else {
					// The prompt row clears the region and city and hides the city picker.
					regionId = 0;
					cityId = 0;
					spCity.setVisibility(View.GONE);
					mCity.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spRegion.setSelection(indexToSelect);
	}

	/**
	 * Only labels the stored city; with no match the placeholder stays, and if ids repeat, the
	 * last match wins.
	 */
	public void setCities(final City[] cities) {
		for (City city : cities) {
			if (city.getId() == cityId) {
				tvCity.setText(city.getName());
			}
		}
	}
}
