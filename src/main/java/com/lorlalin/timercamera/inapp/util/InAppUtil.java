package com.lorlalin.timercamera.inapp.util;

public class InAppUtil {

    // The product id of the Pro upgrade in the store
    public static final String upgradepro_id = "timercamera_upgrade_pro";

    // The app's licence key from the store's console is not part of the project:
    // with none, no purchase's signature verifies.
    public static final String base64EncodedPublicKey = "";
}
