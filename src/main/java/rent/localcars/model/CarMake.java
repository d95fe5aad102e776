package rent.localcars.model;

import java.io.Serializable;

/**
 * Марка авто
 */

public class CarMake extends Collection implements Serializable {
    private String name; // название
    private Integer make_id; // id

    public String getName() {
        return name;
    }

    public Integer getMakeId() {
        return make_id;
    }
}
