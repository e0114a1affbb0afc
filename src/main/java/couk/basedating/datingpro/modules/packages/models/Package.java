/*
 * Holds one purchasable package as built by PackageFabric: identifiers, display name, price,
 * length in days, an enabled flag, the payment types it accepts and the services it bundles. Every
 * setter returns the same instance, so calls can be chained.
 */
package couk.basedating.datingpro.modules.packages.models;

import couk.basedating.datingpro.modules.payments.models.PaymentType;
import couk.basedating.datingpro.modules.services.models.Service;

public class Package {
    private int id;
    private String gid;
    private String name;
    private float price;
    private int availableDays;
    /**
     * PackageFabric sets this true only when the source status equals 1.
     */
    private boolean enabled;
    /**
     * Stays null when the source pay_type is not 1, 2 or 3, because PackageFabric assigns it only
     * in those cases.
     */
    private PaymentType[] paymentTypes;
    /**
     * Stored and returned as the same array reference, with no copy made in either direction.
     */
    private Service[] services;

    public int getId() {
        return id;
    }

    public Package setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Package setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Package setName(String name) {
        this.name = name;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public Package setPrice(float price) {
        this.price = price;
        return this;
    }

    public int getAvailableDays() {
        return availableDays;
    }

    public Package setAvailableDays(int availableDays) {
        this.availableDays = availableDays;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Package setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public PaymentType[] getPaymentTypes() {
        return paymentTypes;
    }

    public Package setPaymentTypes(PaymentType[] paymentTypes) {
        this.paymentTypes = paymentTypes;
        return this;
    }

    public Service[] getServices() {
        return services;
    }

    public Package setServices(Service[] services) {
        this.services = services;
        return this;
    }
}
