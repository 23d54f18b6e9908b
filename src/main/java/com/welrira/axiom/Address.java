/*
 * Immutable-apart-from-country value object carrying the seven parts of one postal address between
 * the address entry panel, the database and the lookup that fills the panel in.
 */
package com.welrira.axiom;

/**
 * Title:		Address
 * Description:	Plain holder for the lines of one postal address.
 */
public class Address {

    private String line1;
    private String line2;
    private String line3;
    private String town;
    private String county;
    private String postcode;
    private String country;

    /**
     * Values are kept exactly as passed and may be null; AddressDetails.getAddress passes null for
     * every empty field.
     */
    public Address(String line1, String line2, String line3, String town, String county, String postcode, String country) {
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.town = town;
        this.county = county;
        this.postcode = postcode;
        this.country = country;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getTown() {
        return town;
    }

    public String getCounty() {
        return county;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Country is the only part that can change after construction.
     */
    public void setCountry(String country) {
        this.country = country;
    }
}
