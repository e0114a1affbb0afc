/*
 * Turns parsed response maps into Package objects. loadPackages walks a list and hands each map to
 * loadPackage, which reads every field by key and parses numbers from their string form. A
 * malformed entry throws, so one bad map makes the whole list fail rather than being skipped.
 */
package couk.basedating.datingpro.modules.packages.models;

import couk.basedating.datingpro.modules.payments.models.PaymentType;
import couk.basedating.datingpro.modules.services.models.ServiceFabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class PackageFabric {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Package[] loadPackages(ArrayList<Map<String, Object>> listPackagesHashMap) throws Exception {
        // A null or empty list yields an empty array, never null.
        if (listPackagesHashMap != null && !listPackagesHashMap.isEmpty()){
            ArrayList<Package> list = new ArrayList<>();
            for (Map<String, Object> hashPackage : listPackagesHashMap)
                list.add(loadPackage(hashPackage));

            return list.toArray(new Package[0]);
        }

        return new Package[0];
    }

    public static Package loadPackage(Map<String, Object> hashPackage) throws Exception {
        if (hashPackage == null || hashPackage.isEmpty())
            throw new Exception("Invalid package data");

        Package pack = new Package();
        // String.valueOf turns a missing key into the text null, so parseInt then throws
        // NumberFormatException instead of defaulting to zero.
        pack.setId(Integer.parseInt(String.valueOf(hashPackage.get("id"))));
        // A missing gid or name does not fail; it becomes the literal text null.
        pack.setGid(String.valueOf(hashPackage.get("gid")));
        pack.setName(String.valueOf(hashPackage.get("name")));
        pack.setPrice(Float.parseFloat(String.valueOf(hashPackage.get("price"))));
        pack.setAvailableDays(Integer.parseInt(String.valueOf(hashPackage.get("available_days"))));
        // Any status other than 1, for example 0 or 2, leaves the package disabled.
        pack.setEnabled(Integer.parseInt(String.valueOf(hashPackage.get("status"))) == 1);

        // pay_type 1 allows account only, 2 allows account and payment system, 3 allows payment
        // system only; any other value leaves paymentTypes unset.
        switch (Integer.parseInt(String.valueOf(hashPackage.get("pay_type")))){
            case 1:
                pack.setPaymentTypes(new PaymentType[]{PaymentType.ACCOUNT});
                break;
            case 2:
                pack.setPaymentTypes(new PaymentType[]{PaymentType.ACCOUNT, PaymentType.PAYMENT_SYSTEM});
                break;
            case 3:
                pack.setPaymentTypes(new PaymentType[]{PaymentType.PAYMENT_SYSTEM});
                break;
        }

        // Unchecked cast; a services_list value that is not an ArrayList throws ClassCastException
        // here.
        pack.setServices(ServiceFabric.loadServices((ArrayList<Object>) hashPackage.get("services_list")));

        return pack;
    }
}
