package rent.localcars.model;

import java.io.Serializable;

/**
 * Город
 */

public class City extends Geography implements Serializable {
    private String city_id; // идентификатор города
    private String country_code; // код страны

    public City(String name, String cityId, String countryCode) {
        super(name);
        this.city_id = cityId;
        this.country_code = countryCode;
    }

    public String getCity_id() {
        return city_id;
    }
}
