package weldalix.com.vitamindthirty;

// This class is used to store latitude
// and longitude.

public class WorkingLocation {
    public double Latitude;
    public double Longitude;
}
