/*
 * Immutable holder for one device's id, phone number and password; CallReceiver uses the phone
 * number getter to match incoming callers.
 */
package belremex.security;

public class DeviceProfiles {

    private final String deviceID;
    private final String devicePhoneNumber;
    private final String devicePassword;

    public DeviceProfiles(String deviceID, String devicePhoneNumber, String devicePassword) {
        this.deviceID = deviceID;
        this.devicePhoneNumber = devicePhoneNumber;
        this.devicePassword = devicePassword;
    }

    public String getdeviceID() { return this.deviceID; }

    public String getdevicePhoneNumber() { return this.devicePhoneNumber; }

    public String getdevicePassword() { return this.devicePassword; }

}
