/*
 * For a test only: a switch that keeps a stand-in's work waiting while it is on, as a slow network
 * would. PodcastHosts holds its feeds with one, DownloadManagerStandIn its downloads.
 */
package com.tornedex.lucidpod.standin;

final class Hold {
    private boolean held = false;

    synchronized void set(boolean hold) {
        held = hold;
        notifyAll();
    }

    synchronized void waitWhileHeld() throws InterruptedException {
        while (held) {
            wait();
        }
    }
}
