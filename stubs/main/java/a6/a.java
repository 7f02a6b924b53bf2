/* Stand-in for the BLE library's connect callback, which LanleBexPlugin calls a6.a. */
package a6;

public abstract class a<T> {
    /** The device's connection state changed. */
    public abstract void b(T device);

    /** A connect attempt failed (2521) or an established connection went down (2523). */
    public void a(T device, int exception) {
    }

    /** The connect timeout ran out. */
    public void a(T device) {
    }
}
