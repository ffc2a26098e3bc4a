/*
 * Plain holder of address fields, from country down to street.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 逆地理编码得到的地址
 */
public class AddressComponent {
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
}
