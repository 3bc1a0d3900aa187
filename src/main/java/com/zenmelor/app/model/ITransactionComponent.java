/*
 * Holds what a deal and a remittance have in common: the creator, the offered and needed
 * currencies, a status, the current and initial geopoints, three dates and a distance. Subclasses
 * share these through plain getters and setters. Only id is protected, so a subclass can also
 * assign it directly. getDistanceToString is the one derived value, and it is built from distance
 * alone.
 */
package com.zenmelor.app.model;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The fields that deals (Transaction) and remittances (Remittance) share. The distance is in km
 * and starts at -1, which means that no distance is known.
 */
public abstract class ITransactionComponent {

    protected String id;
    private User createdBy;
    private Currency currencyOffered;
    private Currency currencyNeeded;
    private Status status;
    /**
     * A geopoint is a map from string keys to doubles, and this class neither fixes nor checks
     * which keys it holds.
     */
    private Map<String, Double> geopoint;
    private Map<String, Double> initialGeopoint;
    private Date dueDate;
    private Date createdAt;
    private Date updatedAt;
    private double distance = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Currency getCurrencyOffered() {
        return currencyOffered;
    }

    public void setCurrencyOffered(Currency currencyOffered) {
        this.currencyOffered = currencyOffered;
    }

    public Currency getCurrencyNeeded() {
        return currencyNeeded;
    }

    public void setCurrencyNeeded(Currency currencyNeeded) {
        this.currencyNeeded = currencyNeeded;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<String, Double> getGeopoint() {
        return geopoint;
    }

    public void setGeopoint(Map<String, Double> geopoint) {
        this.geopoint = geopoint;
    }

    public Map<String, Double> getInitialGeopoint() {
        return initialGeopoint;
    }

    public void setInitialGeopoint(Map<String, Double> initialGeopoint) {
        this.initialGeopoint = initialGeopoint;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * The distance in km rounded to two decimals, as the profile screens show it.
     */
    public String getDistanceToString() {
        // Multiplying by 100, rounding with Math.round and dividing by 100.0 keeps two places, and
        // %.2f pads to two. For example, 3.456 becomes 345.6, rounds to 346 and gives 3.46, shown
        // as "3.46 Km". The unset -1 shows as "-1.00 Km". The decimal mark follows the device
        // locale, so another locale may show "3,46 Km".
        return String.format(Locale.getDefault(), "%.2f Km", Math.round(distance * 100.0) / 100.0);
    }
}
