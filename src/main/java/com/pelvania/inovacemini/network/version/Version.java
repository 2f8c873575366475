/*
 * Holds one version string per product key, filled by Gson from matching field names; keys missing
 * from the JSON stay null.
 */
package com.pelvania.inovacemini.network.version;

import java.io.Serializable;

public class Version implements Serializable {
    public String InHRM;

    public String InSales;

    public String MatadorInSales;

    public String GPSmartAttendance;

    public String TipsoiRetail;

    public String TipsoiLite;

    public String TipsoiMiniDesktop;

    public String TipsoiMiniAndroid;
}
