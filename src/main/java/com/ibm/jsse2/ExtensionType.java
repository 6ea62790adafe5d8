/*
 * Maps hello extension ids to shared constants with printable names, and get builds a type_<id>
 * object for any id outside its table, so an unknown id still yields a type.
 */
package com.ibm.jsse2;

final class ExtensionType
{

    final int id;

    final String name;

    private ExtensionType(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    static final ExtensionType SERVER_NAME = new ExtensionType(0, "server_name");
    static final ExtensionType ELLIPTIC_CURVES = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    /**
     * The ids that get searches; a constant left out of this array would not be returned by get
     * for its id.
     */
    private static final ExtensionType known[] = {
        SERVER_NAME, ELLIPTIC_CURVES, EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO
    };

    // The constant for a known id, so that callers may compare with ==; a new type for any other id.
    static ExtensionType get(int id)
    {
        for (ExtensionType type : known) {
            if (type.id == id)
                return type;
        }
        // Each call for an unlisted id builds a new object, so get(35) twice gives two type_35
        // instances that are not ==, and such types must be compared by id.
        return new ExtensionType(id, "type_" + id);
    }

    public String toString()
    {
        return name;
    }
}
