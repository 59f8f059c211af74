/*
 * Measures wall-clock milliseconds between successive lap calls; restart moves the reference point
 * without returning a value.
 */
package telviro;

final public class ElapsedTimer {
    private long currentTime = System.currentTimeMillis();
    private long previousTime;

    public ElapsedTimer() {}

    public long lap() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();

        return currentTime - previousTime;
    }

    public void restart() {
        currentTime = System.currentTimeMillis();
    }
}
