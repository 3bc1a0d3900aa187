/*
 * Holds one chosen place as mutable fields: an id, a type number, a name, the address parts and
 * the coordinates. The fields are set one by one with no checks.
 */
package com.zenmelor.app.model;

/**
 * A place the user picked as an address. country holds the country name. typeId -2 marks a
 * result of the places search.
 */
public class Location {

    private String id;
    /**
     * typeId is a plain int that defaults to 0. The only value given a meaning in this class's
     * comment is -2.
     */
    private int typeId;
    private String name;
    private String address;
    private String city;
    private String province;
    private String country;
    /**
     * The coordinates are primitive doubles, so a Location whose coordinates were never set reads
     * 0.0, 0.0 rather than null. A real point at 0, 0 cannot be told apart from an unset one here.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
