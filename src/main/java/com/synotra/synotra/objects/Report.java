package com.synotra.synotra.objects;

/**
 * One cleared code: id is the time of the clearing in ms, value the voucher's set name and price
 * the voucher's value.
 */
public class Report {

    private long id;
    private String value;
    private double price;
    private String code;

    public Report(long id, String value, double price, String code) {
        this.id = id;
        this.value = value;
        this.price = price;
        this.code = code;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public double getPrice() {
        return price;
    }

    public String getCode() {
        return code;
    }
}
