/*
 * Holds the fixed version string "18" that version() returns.
 */
package com.cydalor.axact;

@SuppressWarnings("CanBeFinal")
class CydalorBase {
    private final String VERSION = "18";

    public String version()
    {
        return VERSION;
    }
}
