/*
 * Plays short tones on a background thread through one ToneGenerator in two modes. In COUNTER
 * mode, callers queue beeps with addBeep and the run loop plays one tone per queued beep, sleeping
 * on a shared lock while none are queued. In FINDER mode the loop repeats a tone at the rate held
 * in rate until paused or stopped. stopBeeping ends either loop, and the thread must be started
 * before queued beeps play.
 */
package tagreader;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BeepPlayer extends Thread{

    /**
     * Values are beeps per second in FINDER mode, e.g. HIGH (4) gives one tone every 250 ms;
     * EMPTY's -1 means silence and matches the initial rate, so 1000/value is never computed for
     * it.
     */
    public enum BeepRate {
        EMPTY(-1),
        LOW(1),
        MID(2),
        HIGH(4),
        FULL(8),
        ;
        int value;
        BeepRate(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public enum BeepMode {
        COUNTER,
        FINDER
    }

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Count of queued beeps; -1 is a stop marker set by stopBeeping so the waiting run loop can
     * tell a stop from a beep.
     */
    private final AtomicInteger pendingBeeps = new AtomicInteger(0);
    private final AtomicInteger rate = new AtomicInteger(-1);
    private ToneGenerator toneGenerator;
    private BeepMode mode;
    private int frequency;
    private int duration;
    private int volume;
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object lock = new Object();

    public BeepPlayer(int frequency, int duration, int volume){
        this.frequency = frequency;
        this.duration = duration;
        this.volume = volume;
        // The generator's release is called at the end of run, once the outer loop sees stopped.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, this.volume);
        mode = BeepMode.COUNTER;
    }

    public void addBeep() {
        // Outside COUNTER mode beeps are dropped rather than queued.
        if(!mode.equals(BeepMode.COUNTER)){
            return;
        }
        pendingBeeps.incrementAndGet();
        // Notifying under the lock pairs with the re-check before wait in run, so a beep added
        // just before the wait is not lost.
        synchronized(lock){
            lock.notify();
        }
    }

    public void stopBeeping() {
        stopped.set(true);
        // -1 rather than 0 lets run, once woken, reset it with compareAndSet and loop back to see
        // stopped.
        pendingBeeps.getAndSet(-1);
        synchronized(lock){
            lock.notify();
        }
    }

    @Override
    public void run(){
        while (!stopped.get()) {
            if(mode.equals(BeepMode.COUNTER)) {
                if (pendingBeeps.get() < 1) {
                    synchronized (lock) {
                        try {
                            // Checked again under the lock: a beep or stop that came since has
                            // already notified, and waiting would miss it.
                            if (pendingBeeps.get() < 1 && !stopped.get()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Woken by stopBeeping: the marker is reset to 0 and the outer condition then
                    // exits instead of playing a tone.
                    if (pendingBeeps.compareAndSet(-1, 0)) {
                        continue;
                    }
                }

                // startTone returns at once, so stopping first cuts a tone still playing from the
                // previous pass; back-to-back queued beeps restart rather than overlap.
                toneGenerator.stopTone();
                toneGenerator.startTone(frequency, duration);
                pendingBeeps.getAndDecrement();
            } else { // mode.equals(BeepMode.FINDER)
                while(!stopped.get()){
                    if(paused.get()) {
                        synchronized (lock) {
                            try {
                                toneGenerator.stopTone();
                                // Waits until some notify on lock, such as stopBeeping's; the
                                // stopped check then decides whether to return or resume.
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(stopped.get()){
                            return;
                        }
                    }

                    // With EMPTY the finder stays silent and polls every 100 ms, so a change to
                    // rate or to stopped is noticed.
                    if(rate.get() == BeepRate.EMPTY.getValue()) {
                        toneGenerator.stopTone();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        toneGenerator.startTone(frequency, duration);
                        try {
                            Thread.sleep(1000/rate.get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Reached only when the outer loop sees stopped; the generator is not used after this.
        toneGenerator.release();
    }

}
