/* Stand-in for the BLE library's scan callback, which LanleBexPlugin calls a6.f_2. */
package a6;

public abstract class f_2<T> {
    /** The scan started. */
    public void a() {
    }

    public abstract void a(T device, int rssi, byte[] scanRecord);

    /** The scan period ran out and the scan stopped. */
    public void c() {
    }
}
