/*
 * Wraps one identifier string in the field $oid; the only constructor takes that string.
 */
package rent.localcars.model;

import java.io.Serializable;

public class Id implements Serializable {
    private String $oid;

    public Id(String $oid) {
        this.$oid = $oid;
    }

    public String get$oid() {
        return $oid;
    }

    public void set$oid(String $oid) {
        this.$oid = $oid;
    }
}
