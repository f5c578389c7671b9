package com.lanteza.gocoder.device;

import com.lanteza.gocoder.logging.Logger;

/**
 * Drains the encoder while recording runs. It then waits for the recorder thread to queue
 * end-of-stream before the final drain.
 */
class EosWaiter implements Runnable {
    final AudioEncoder owner;

    EosWaiter(AudioEncoder audioEncoder) {
        owner = audioEncoder;
    }

    @Override
    public void run() {
        // drain the encoder while recording is running
        while (owner.running.get()) {
            owner.drainEncoder(false);
        }
        // The recorder thread notifies on this lock after queueing the end-of-stream buffer, which
        // may be before this thread gets here.
        synchronized (owner.lock) {
            try {
                while (!owner.eosQueued)
                    owner.lock.wait();
            } catch (InterruptedException e) {
                Logger.warn(owner.tag, "an InterruptedException occurred waiting for audio EOS");
            }
        }
        // The final drain releases the encoder at end-of-stream; what it leaves is released here.
        owner.drainEncoder(true);
        if (owner.encoder != null) {
            try {
                owner.releaseEncoder();
            } catch (Exception e) {
                Logger.exception(owner.tag, "an exception occurred in secondary audio encoder release", e);
            }
        }
    }
}
