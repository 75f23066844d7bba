/*
 * Holds one position as strings: latitude, longitude and the provider name or "error" from
 * CydalorLocation.
 */
package com.cydalor.axact;

@SuppressWarnings("CanBeFinal")
class CydalorLocationData {
    String latitude;
    String longitude;
    String measureType;

    CydalorLocationData(String latitude, String longitude, String measureType)
    {
       this.latitude = latitude;
       this.longitude = longitude;
       this.measureType = measureType;
    }

}
