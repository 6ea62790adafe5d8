// Stand-in for the platform's Kerberos principal name, which is not here: splits name/instance@REALM.
package com.ibm.security.krb5;

public final class PrincipalName {

    private final String[] nameStrings;

    public PrincipalName(String name, int nameType) {
        int at = name.lastIndexOf('@');
        nameStrings = (at < 0 ? name : name.substring(0, at)).split("/");
    }

    // The /-separated name components, without the realm.
    public String[] getNameStrings() {
        return nameStrings.clone();
    }
}
