package rent.localcars.model;

import java.io.Serializable;

/**
 * Валюта страны; code1 is the ISO 4217 code.
 */

public class Currency implements Serializable {
    private String code1; // код валюты

    public Currency(String code1) {
        this.code1 = code1;
    }

    public String getCode1() {
        return code1;
    }
}
