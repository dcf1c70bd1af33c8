package com.legame.sms;

/**
 * Stand-in for the SMS billing library's callback (see README): told when a send has ended.
 */
public interface SenderListener {
    void sendFinish(boolean ok, int kind);
}
