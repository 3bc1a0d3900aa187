/*
 * Mutable profile record for one user: identity, contact and address data, per-provider
 * verification flags, payment ids and a location map. Besides plain accessors, it derives a
 * verification count and flag, the image URL to display, and whether the profile is complete.
 * newInstance copies the record field by field, and clearInfo wipes profile data but keeps the
 * identity fields. Both must be updated whenever a field is added.
 */
package com.zenmelor.app.model;

import java.util.Date;
import java.util.Map;

public class User {

    public static final String USER_LATITUDE = "latitude";
    public static final String USER_LONGITUDE = "longitude";

    private String id;
    private String name;
    private Country country;
    private String about;
    private String gender;
    private Date dateBirth;
    private String languages;
    private String imageUrl;
    private String customImageUrl;
    private String userName;
    /**
     * Copied by newInstance and left as is by clearInfo.
     */
    private String password;
    private String email;
    /**
     * Neither copied by newInstance nor touched by clearInfo.
     */
    private Map<String, String> auth;
    private boolean isJuridicUser = false;
    private String phoneNumber;
    private String countryCode;
    private boolean phoneVerified = false;
    private boolean emailVerified = false;
    private String idFb;
    private boolean fbVerified = false;
    private boolean googleVerified = false;
    private boolean twitterVerified = false;
    private boolean paidVerified = false;
    private int verified;
    /**
     * Stored as the reference given; the setter does not copy the map.
     */
    private Map<String, Double> geopoint;
    private String traveledCountries;
    private Date createdAt;
    private Date updatedAt;
    private boolean isDelete = false;
    /**
     * Payment ids, copied by newInstance and set to null by clearInfo.
     */
    private String payuClientId;
    private String payuSubscriptionId;

    /**
     * clearInfo sets every one of these address fields to "" except countryName, which it keeps.
     */
    private String address;
    private String city;
    private String countryName;
    private String fullAddress;
    private String nit;
    private String state;
    private String streetAddress;
    private String zipCode;

    public User() {
    }

    /**
     * Sets only the id; booleans stay false, verified stays 0 and every other field stays null.
     */
    public User(String id) {
        this.id = id;
    }

    /**
     * Copies every field except auth into a new User. The Country, the geopoint map and the Date
     * objects are shared references, so a change made through one user shows up in the other. The
     * verified value copied is the count that getVerified computes.
     */
    public User newInstance() {

        User user = new User();
        user.setId(getId());
        // Reads imageUrl through the default accessor, because getImageUrl would substitute the
        // custom URL.
        user.setDefaultImageUrl(getDefaultImageUrl());
        user.setCustomImageUrl(getCustomImageUrl());
        user.setName(getName());
        user.setUserName(getUserName());
        user.setEmail(getEmail());
        user.setPassword(getPassword());
        user.setAbout(getAbout());
        user.setCountry(getCountry());
        user.setDateBirth(getDateBirth());
        user.setGender(getGender());
        user.setLanguages(getLanguages());
        user.setTraveledCountries(getTraveledCountries());
        user.setCountryCode(getCountryCode());
        user.setPhoneNumber(getPhoneNumber());
        user.setJuridicUser(isJuridicUser());
        user.setIdFb(getIdFb());
        user.setEmailVerified(isEmailVerified());
        user.setFbVerified(isFbVerified());
        user.setGoogleVerified(isGoogleVerified());
        user.setPhoneVerified(isPhoneVerified());
        user.setTwitterVerified(isTwitterVerified());
        user.setPaidVerified(isPaidVerified());
        user.setPayuClientId(getPayuClientId());
        user.setPayuSubscriptionId(getPayuSubscriptionId());
        user.setVerified(getVerified());
        user.setGeopoint(getGeopoint());
        user.setCreatedAt(getCreatedAt());
        user.setUpdatedAt(getUpdatedAt());
        user.setIsDelete(isDelete());
        user.setAddress(getAddress());
        user.setCity(getCity());
        user.setCountryName(getCountryName());
        user.setFullAddress(getFullAddress());
        user.setNit(getNit());
        user.setState(getState());
        user.setStreetAddress(getStreetAddress());
        user.setZipCode(getZipCode());

        return user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getDateBirth() {
        return dateBirth;
    }

    public void setDateBirth(Date dateBirth) {
        this.dateBirth = dateBirth;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public boolean isJuridicUser() {
        return isJuridicUser;
    }

    public void setJuridicUser(boolean juridicUser) {
        isJuridicUser = juridicUser;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getIdFb() {
        return idFb;
    }

    public void setIdFb(String idFb) {
        this.idFb = idFb;
    }

    public boolean isFbVerified() {
        return fbVerified;
    }

    public void setFbVerified(boolean fbVerified) {
        this.fbVerified = fbVerified;
    }

    public boolean isTwitterVerified() {
        return twitterVerified;
    }

    public void setTwitterVerified(boolean twitterVerified) {
        this.twitterVerified = twitterVerified;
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

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean delete) {
        isDelete = delete;
    }

    /**
     * Complete once a country is set and the user is not marked deleted; no other field is
     * checked.
     */
    public boolean isProfileComplete() {
        return getCountry() != null && !isDelete();
    }

    public boolean isGoogleVerified() {
        return googleVerified;
    }

    public void setGoogleVerified(boolean googleVerified) {
        this.googleVerified = googleVerified;
    }

    public boolean isPaidVerified() {
        return paidVerified;
    }

    public void setPaidVerified(boolean paidVerified) {
        this.paidVerified = paidVerified;
    }

    public String getPayuClientId() {
        return payuClientId;
    }

    public void setPayuClientId(String payuClientId) {
        this.payuClientId = payuClientId;
    }

    public String getPayuSubscriptionId() {
        return payuSubscriptionId;
    }

    public void setPayuSubscriptionId(String payuSubscriptionId) {
        this.payuSubscriptionId = payuSubscriptionId;
    }

    /**
     * Counts the five sign-in verifications, giving a value from 0 to 5; paidVerified is not
     * counted. A user with email and phone verified gives 2.
     */
    public int getVerified() {
        int iVerified = 0;
        if (isFbVerified()) iVerified++;
        if (isEmailVerified()) iVerified++;
        if (isPhoneVerified()) iVerified++;
        if (isGoogleVerified()) iVerified++;
        if (isTwitterVerified()) iVerified++;

        return iVerified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    /**
     * True exactly when getVerified would return more than zero; paidVerified alone does not make
     * a user verified.
     */
    public boolean isVerified() {
        return (emailVerified || phoneVerified || fbVerified || googleVerified || twitterVerified);
    }

    public String getDefaultImageUrl() {
        return imageUrl;
    }

    /**
     * Writes the imageUrl field that getImageUrl falls back to.
     */
    public void setDefaultImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Prefers the custom URL unless it is null or empty, so a custom value of "" falls back to
     * imageUrl.
     */
    public String getImageUrl() {
        return (customImageUrl != null && !customImageUrl.equals("")) ? customImageUrl : imageUrl;
    }

    public String getCustomImageUrl() {
        return customImageUrl;
    }

    public void setCustomImageUrl(String customImageUrl) {
        this.customImageUrl = customImageUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Map<String, Double> getGeopoint() {
        return geopoint;
    }

    public void setGeopoint(Map<String, Double> geopoint) {
        this.geopoint = geopoint;
    }

    public String getTraveledCountries() {
        return traveledCountries;
    }

    public void setTraveledCountries(String traveledCountries) {
        this.traveledCountries = traveledCountries;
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

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Resets profile, contact, verification, payment and address data, but keeps id, name, email,
     * password, country, dateBirth, countryName, auth and the deleted flag. Several text fields
     * become "" rather than null, and createdAt is set to the current time. Code that reads these
     * fields after a wipe sees empty strings, not nulls.
     */
    public void clearInfo() {
        setDefaultImageUrl(null);
        setCustomImageUrl(null);
        setUserName("");
        setAbout("");
        setGender(null);
        setLanguages(null);
        setTraveledCountries(null);
        setCountryCode(null);
        setPhoneNumber(null);
        setJuridicUser(false);
        setIdFb(null);
        setEmailVerified(false);
        setFbVerified(false);
        setGoogleVerified(false);
        setPhoneVerified(false);
        setTwitterVerified(false);
        setPaidVerified(false);
        setPayuClientId(null);
        setPayuSubscriptionId(null);
        // Sets the stored field to 0; getVerified already returns 0 once the flags above are
        // false.
        setVerified(0);
        setGeopoint(null);
        setCreatedAt(new Date());
        setUpdatedAt(null);
        setAddress("");
        setCity("");
        setCountryCode("");
        setFullAddress("");
        setNit("");
        setState("");
        setStreetAddress("");
        setZipCode("");
    }
}
