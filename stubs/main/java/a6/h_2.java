/* Stand-in for the BLE library's write callback, which LanleBexPlugin calls a6.h_2. */
package a6;

public abstract class h_2<T> {
    /** Share of the data written so far, after each packet. */
    public abstract void a(double progress);

    /** A packet could not be written. */
    public abstract void b();

    /** All packets written. */
    public abstract void c();

    /** The device disconnected before the write ended. */
    public abstract void a();
}
