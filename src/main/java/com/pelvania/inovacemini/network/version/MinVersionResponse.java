/*
 * Gson target for the response body, holding only its version object.
 */
package com.pelvania.inovacemini.network.version;

import java.io.Serializable;

public class MinVersionResponse implements Serializable {
    public Version version;
}
