/*
 * Holds one day's WiFi, 3G-used and 3G-saved amounts as ints, with getters, setters and a debug
 * string.
 */
package gardarix.com.model;

public class DataUsageDay {
	 
	private int mWiFiData;
    private int m3gDataUsed;
    private int m3gDataSaved;
     
    public DataUsageDay(){}
    
    public DataUsageDay(int wiFiData, int m3gDataUsed, int m3gDataSaved) {
        super();
        this.mWiFiData = wiFiData;
        this.m3gDataUsed = m3gDataUsed;
        this.m3gDataSaved = m3gDataSaved;
    }
 
    public int getWiFiData() {
        return mWiFiData;
    }
    public void setWiFiData(int wiFiData) {
        this.mWiFiData = wiFiData;
    }
    public int get3gDataUsed() {
        return m3gDataUsed;
    }
    public void set3gDataUsed(int used) {
        this.m3gDataUsed = used;
        // Setting the used amount also overwrites saved with a third of it, truncated: used 10
        // gives 10/3f = 3.33, cast to 3. Call set3gDataSaved afterwards to keep a different value.
        this.m3gDataSaved = (int) (used / 3f);
    }
    public int get3gDataSaved() {
        return m3gDataSaved;
    }
    public void set3gDataSaved(int saved) {
        this.m3gDataSaved = saved;
    }
    
    public String toString() {
    	return "\nWiFi: " + mWiFiData + " 3G: " + m3gDataUsed + " 3Gsaved: " + m3gDataSaved ;
    }
    
}
