package com.legame.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing library (see README). It sends no message and bills nothing: each
 * `send` answers its listener from a new thread, after a short wait so that the sending screen
 * shows, and the answer is unpaid. Only a test's own call to `answerPaidForTest` makes it answer
 * paid.
 */
public class SmsSender {
    private static boolean paid = false;
    private SenderListener listener;

    public SmsSender(MIDlet midlet) {
    }

    /** For tests only: what the next sends answer. */
    public static void answerPaidForTest(boolean value) {
        paid = value;
    }

    public void SetListener(SenderListener listener) {
        this.listener = listener;
    }

    public void send(final int kind) {
        final SenderListener target = listener;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                if (target != null) {
                    target.sendFinish(paid, kind);
                }
            }
        }).start();
    }
}
