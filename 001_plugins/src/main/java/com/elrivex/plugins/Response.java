/*
 * Holds one JSON reply of the IP lookup service as Gson maps it, including the host-ip flag that
 * decides a kick and the location details.
 */
package com.elrivex.plugins;

import com.google.gson.annotations.SerializedName;

public class Response {

    String		status;
    String		msg;

    @SerializedName("package")
    String 		packageName;

    String		remaining_requests;

    String		ipaddress;

    @SerializedName("host-ip")
    boolean 	hostip;

    String		org;

    CS			country;
    CS			subdivision;

    String		city;
    String		postal;

    latlon		location;

    public class CS {

        String	name;
        String	code;

    }

    public class latlon {

        double	lat;

        /**
         * Mapped from the JSON key long, which cannot be a Java field name.
         */
        @SerializedName("long")
        double	lon;

    }

}
