/*
 * Plain data holder for a city: an id, English and Bulgarian names and an interval string, with
 * getters, setters, a debug string and a Bulgarian-name summary.
 */
package com.calsaro.islyamapp.model;

public class City {
    
    public static int DEFAULT_CITY_ID = 1;
    
    int _id;
    String _name_en;
    String _interval;
    String _name_bg;
    
    public City() {
    }
    
    /**
     * Arguments come as id, English name, Bulgarian name, interval, which differs from the field
     * declaration order.
     */
    public City(int id, String name_en, String name_bg, String interval) {
        this._id = id;
        this._name_en = name_en;
        this._name_bg = name_bg;
        this._interval = interval;
    }
    
    public int getID() {
        return this._id;
    }
    
    public void setID(int id) {
        this._id = id;
    }
    
    public void setNameEn(String name_en) {
        this._name_en = name_en;
    }
    
    public String getNameEn() {
        return this._name_en;
    }
    
    public void setNameBg(String name_bg) {
        this._name_bg = name_bg;
    }
    
    public String getNameBg() {
        return this._name_bg;
    }
    
    public void setInterval(String interval) {
        this._interval = interval;
    }
    
    public String getInterval() {
        return this._interval;
    }
    
    /**
     * Omits the id.
     */
    public String toString() {
        return "City Object-> name en:" + this.getNameEn() + ", name bg:" + this.getNameBg() + ", interval:" + this.getInterval();
    }
    
    /**
     * Returns only the Bulgarian name; a null city throws NullPointerException.
     */
    public static String summary(City city) {
        return city.getNameBg();
    }
}
