/*
 * Base class for stored records, holding their id as an Id wrapper; Car and CarModel extend it.
 */
package rent.localcars.model;

import java.io.Serializable;

public class Collection implements Serializable {
    private Id _id;

    // get & set
    public Id getId() {
        return _id;
    }
    public void setId(Id _id) {
        this._id = _id;
    }
}
