/*
 * Builds Service models, together with their Template and its parameters, from the loosely typed
 * maps produced by the API client. loadServices passes each list element to loadService, which
 * reads fixed keys and converts numbers and flags from their text form. It then hands the nested
 * "template" map and the whole service map to loadTemplate, so admin parameter values can be
 * joined from the service's own data. Missing or malformed numeric fields throw to the caller;
 * only a bad creation date is reported and skipped.
 */
package couk.basedating.datingpro.modules.services.models;

import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.application.Base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class ServiceFabric {

	/**
	 * Shared formatter for timestamps written as year-month-day followed by 24-hour time with
	 * seconds.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Null or empty input gives an empty array; any element that fails to load throws, so one
	 * malformed service fails the whole list.
	 */
	public static Service[] loadServices(ArrayList<Object> data) throws Exception {

		if (data != null && !data.isEmpty()) {
			ArrayList<Service> services = new ArrayList<>();
			for (Object item: data) {
				services.add(loadService((Map<String, Object>)item));
			}
			return services.toArray(new Service[0]);

		} else {
			return new Service[0];
		}

	}

	public static Service loadService(Map<String, Object> data) throws Exception {

		if (data != null && !data.isEmpty()) {
			Service service = new Service();

			// The value goes through its text form, so an id held as the Double 5.0 becomes "5.0"
			// and parseInt throws, unlike UserService.load, which parses through Double.
			service.setId(Integer.parseInt(String.valueOf(data.get("id"))));
			// A missing key gives the text "null" here, not a null reference.
			service.setGid(String.valueOf(data.get("gid")));
			service.setName(String.valueOf(data.get("name")));
			service.setDescription(String.valueOf(data.get("description")));
			service.setPrice(Double.parseDouble(String.valueOf(data.get("price"))));
			// Only an integer status of 1 enables the service; any other integer disables it, and
			// non-integer text throws.
			service.setEnabled(Integer.parseInt(String.valueOf(data.get("status"))) == 1);
			service.setAlert(String.valueOf(data.get("alert")));
			// Compared as text, so only exactly "1" marks the service as purchased; a numeric 1.0
			// reads as "1.0" and counts as not purchased.
			service.setPurchased(String.valueOf(data.get("is_purchased")).equals("1"));

			// Any type other than "tariff" leaves the type Service sets by default.
			if ("tariff".equals(String.valueOf(data.get("type")))) {
				service.setType(Service.Type.TARIFF);
			}

			try {
				service.setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
			} catch (Exception e) {
				Base.reportCrash(e);
			}

			// The whole service map is passed as well because admin parameter values live under
			// the service's "data_admin" key, not in the template.
			service.setTemplate(loadTemplate((Map<String, Object>)data.get("template"), data));

			return service;

		}  throw new Exception("Invalid service data");

	}

	/**
	 * Reads the template's identity and alert flag, then three parameter groups; a group that is
	 * absent or not a LinkedTreeMap yields an empty array. Only admin parameters get values, and a
	 * null template map throws.
	 */
	public static Template loadTemplate(Map<String, Object> data, Map<String, Object> serviceData) {

		Template template = new Template();

		template.setId(Integer.parseInt(String.valueOf(data.get("id"))));
		template.setGid(String.valueOf(data.get("gid")));
		template.setName(String.valueOf(data.get("name")));
		// "alert_activate" must parse as an integer, and only 1 turns the alert on.
		template.setActivateAlert(Integer.parseInt(String.valueOf(data.get("alert_activate"))) == 1);

		ArrayList<TemplateParameter> params = new ArrayList<>();

		// The instanceof check also skips lists and any map type other than LinkedTreeMap.
		if (data.containsKey("data_admin_array") && data.get("data_admin_array") instanceof LinkedTreeMap) {
			Map<String, Object> dataList = (Map<String, Object>)data.get("data_admin_array");
			// Admin parameter values are stored separately on the service, keyed by parameter gid.
			// A service with no values sends none, or an empty list, and its parameters stay unset.
			Map<String, Object> serviceDataList = serviceData.get("data_admin") instanceof LinkedTreeMap
					? (Map<String, Object>)serviceData.get("data_admin") : new LinkedTreeMap<String, Object>();
			TemplateParameter param;
			Map<String, Object> dataItem;

			for (Map.Entry<String, Object> item: dataList.entrySet()) {
				dataItem = (Map<String, Object>)item.getValue();
				param = new TemplateParameter();
				param.setGid(String.valueOf(dataItem.get("gid")));
				param.setName(String.valueOf(dataItem.get("name")));
				// The value is looked up by the parameter's gid in data_admin; if there is no
				// entry, the value stays null.
				param.setValue(serviceDataList.get(String.valueOf(dataItem.get("gid"))));

				// TemplateParameter's constructor also defaults to Integer, so any other type text
				// ends up as Integer too.
				if ("int".equals(String.valueOf(dataItem.get("type")))) {
					param.setType(TemplateParameter.Type.Integer);
				}

				params.add(param);
			}

		}

		template.setAdminData(params.toArray(new TemplateParameter[0]));
		// toArray made a separate array, so clearing the list to reuse it for the next group
		// leaves the stored admin parameters intact.
		params.clear();

		// User and membership parameters carry only gid, name and type, never a value.
		if (data.containsKey("data_user_array") && data.get("data_user_array") instanceof LinkedTreeMap) {
			Map<String, Object> dataList = (Map<String, Object>)data.get("data_user_array");
			TemplateParameter param;
			Map<String, Object> dataItem;

			for (Map.Entry<String, Object> item: dataList.entrySet()) {
				dataItem = (Map<String, Object>)item.getValue();
				param = new TemplateParameter();
				param.setGid(String.valueOf(dataItem.get("gid")));
				param.setName(String.valueOf(dataItem.get("name")));

				if ("int".equals(String.valueOf(dataItem.get("type")))) {
					param.setType(TemplateParameter.Type.Integer);
				}

				params.add(param);
			}

		}

		template.setUserData(params.toArray(new TemplateParameter[0]));
		params.clear();

		if (data.containsKey("data_membership_array") && data.get("data_membership_array") instanceof LinkedTreeMap) {
			Map<String, Object> dataList = (Map<String, Object>)data.get("data_membership_array");
			TemplateParameter param;
			Map<String, Object> dataItem;

			for (Map.Entry<String, Object> item: dataList.entrySet()) {
				dataItem = (Map<String, Object>)item.getValue();
				param = new TemplateParameter();
				param.setGid(String.valueOf(dataItem.get("gid")));
				param.setName(String.valueOf(dataItem.get("name")));

				if ("int".equals(String.valueOf(dataItem.get("type")))) {
					param.setType(TemplateParameter.Type.Integer);
				}

				params.add(param);
			}

		}

		template.setMembershipData(params.toArray(new TemplateParameter[0]));
		params.clear();

		return template;

	}

}
