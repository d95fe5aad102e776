package rent.localcars.model;

import java.io.Serializable;

/**
 * Пользователь; field names are the JSON keys, as in Car.
 */

public class User implements Serializable {
    private String firebase_id; // идентификатор Firebase
    private String name; // имя
    private String email; // e-mail
    private String photo_url; // фото
    private Country country; // страна
    private City city; // город 1
    private City city2; // город 2
    private String address; // адрес
    private Double rating; // рейтинг
    private Integer orders; // количество заказов
    private Integer feedbacks; // количество отзывов

    public String getFirebase_id() {
        return firebase_id;
    }

    public void setFirebase_id(String firebase_id) {
        this.firebase_id = firebase_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoUrl() {
        return photo_url;
    }

    public void setPhotoUrl(String photo_url) {
        this.photo_url = photo_url;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public City getCity2() {
        return city2;
    }

    public void setCity2(City city2) {
        this.city2 = city2;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getRating() {
        return rating;
    }

    public Integer getOrders() {
        return orders;
    }

    public Integer getFeedbacks() {
        return feedbacks;
    }
}
