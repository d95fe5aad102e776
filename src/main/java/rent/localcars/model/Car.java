/*
 * Holds one car listing as plain data: make and model, price, location by country, two cities,
 * address and coordinates, colour fields, technical details, the owner as a User, and lists of
 * images, price tiers and blocked date ranges. The id comes from the Collection base class. Each
 * getter returns the stored reference and each setter stores its argument as given, with no
 * checks, copies or derived values. Java serialization of a Car also writes every nested object,
 * so each type held in these fields must be Serializable or writing fails with
 * NotSerializableException.
 */
package rent.localcars.model;

import java.io.Serializable;
import java.util.List;

/**
 * Информация об авто
 */

public class Car extends Collection implements Serializable {
    private String make; // марка
    /**
     * Kept beside make with nothing here tying the two together, so setting one leaves the other
     * as it was.
     */
    private Integer make_id; // идентификатор марки
    private String model; // модель

    /**
     * Boxed Double, null until set; the per-tier prices in prices are Integers, and nothing here
     * computes this total from them.
     */
    private Double total_price; // цена
    private Integer state; // состояние
    private String country_code; // код страны
    private String country_id; // идентификатор страны
    private String country_name; // название страны
    /**
     * city and city2 are separate id/name pairs; setting one pair leaves the other untouched, and
     * either pair may stay null.
     */
    private String city_id; // идентификатор города 1
    private String city_name; // название города 1
    private String city2_id; // идентификатор города 2
    private String city2_name; // название города 2

    /**
     * A Time, which stores a Long in $date; null until setColorTime is called.
     */
    private Time color_time; // дата окончания действия "цвета"

    private String address; // адрес авто
    /**
     * Latitude and longitude are boxed and start null, so unboxing either before it is set throws
     * NullPointerException.
     */
    private Double latitude; // широта
    private Double longitude; // долгота
    private Integer vehicle_type; // тип транспорта
    private Integer color; // цвет
    private Integer color_top; // топ. цвет

    private User user;

    /**
     * images and prices start null, not empty; getImages and getPrices return null until a list is
     * set, so callers must check before iterating.
     */
    private List<Image> images = null;
    private List<Price> prices = null;
    private String license_plate; // номерной знак
    private String additional_info; // дополнительное описание
    private Integer air_condition; // кондиционер
    private Integer bags; // количество сумок
    private Integer fuel; // топливо
    /**
     * seats and doors are held as text, unlike bags and the other counts, so no numeric range is
     * enforced on them.
     */
    private String seats; // количество сидений
    private String doors; // количество дверей
    private Integer transmission; // коробка передач
    private String engine; // двигатель

    /**
     * Also null until set, like the other lists.
     */
    private List<UnavailableDates> unavailable_dates; // недоступные даты

    /**
     * Read through getViews but written through setViewsCount, so the getter and setter names do
     * not pair up.
     */
    private Integer views; // количество просмотров

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getAirCondition() {
        return air_condition;
    }

    public void setAirCondition(Integer air_condition) {
        this.air_condition = air_condition;
    }

    public Integer getBags() {
        return bags;
    }

    public void setBags(Integer bags) {
        this.bags = bags;
    }

    public Integer getFuel() {
        return fuel;
    }

    public void setFuel(Integer fuel) {
        this.fuel = fuel;
    }

    public String getSeats() {
        return seats;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    public String getDoors() {
        return doors;
    }

    public void setDoors(String doors) {
        this.doors = doors;
    }

    public Integer getTransmission() {
        return transmission;
    }

    public void setTransmission(Integer transmission) {
        this.transmission = transmission;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }


    /**
     * Returns the list itself, so adding to or removing from it changes this Car.
     */
    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCity2Id() {
        return city2_id;
    }

    public void setCity2Id(String city2_id) {
        this.city2_id = city2_id;
    }

    public String getCityId() {
        return city_id;
    }

    public void setCityId(String city_id) {
        this.city_id = city_id;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public String getLicensePlate() {
        return license_plate;
    }

    public void setLicensePlate(String license_plate) {
        this.license_plate = license_plate;
    }

    public String getAdditionalInfo() {
        return additional_info;
    }

    public void setAdditionalInfo(String additional_info) {
        this.additional_info = additional_info;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getCountryCode() {
        return country_code;
    }

    public void setCountryCode(String country_code) {
        this.country_code = country_code;
    }

    public String getCountryId() {
        return country_id;
    }

    public void setCountryId(String country_id) {
        this.country_id = country_id;
    }

    public String getCountryName() {
        return country_name;
    }

    public void setCountryName(String country_name) {
        this.country_name = country_name;
    }

    public String getCityName() {
        return city_name;
    }

    public void setCityName(String city_name) {
        this.city_name = city_name;
    }

    public String getCity2Name() {
        return city2_name;
    }

    public void setCity2Name(String city2_name) {
        this.city2_name = city2_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getMakeId() {
        return make_id;
    }

    public void setMakeId(Integer make_id) {
        this.make_id = make_id;
    }

    public List<UnavailableDates> getUnavailableDates() {
        return unavailable_dates;
    }

    public void setUnavailableDates(List<UnavailableDates> unavailable_dates) {
        this.unavailable_dates = unavailable_dates;
    }

    public Double getTotalPrice() {
        return total_price;
    }

    public void setTotalPrice(Double total_price) {
        this.total_price = total_price;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Time getColorTime() {
        return color_time;
    }

    public void setColorTime(Time color_time) {
        this.color_time = color_time;
    }

    public Integer getColorTop() {
        return color_top;
    }

    public void setColorTop(Integer color_top) {
        this.color_top = color_top;
    }

    public Integer getVehicleType() {
        return vehicle_type;
    }

    public void setVehicleType(Integer vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public Integer getViews() {
        return views;
    }

    public void setViewsCount(Integer views) {
        this.views = views;
    }
}
