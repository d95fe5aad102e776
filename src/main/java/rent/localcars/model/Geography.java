package rent.localcars.model;

import java.io.Serializable;

/**
 * Base of Country and City (lookup lists show them by name).
 */

public class Geography extends Collection implements Serializable {
    private String name; // название

    public Geography(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
