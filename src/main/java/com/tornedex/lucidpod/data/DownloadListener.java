/*
 * Callback reporting a download lifecycle change for one episode.
 */
package com.tornedex.lucidpod.data;

public interface DownloadListener
{
    public enum Event { STARTED, PROGRESS_UPDATE, COMPLETED, FAILED, DELETED }

    void onDownloadEvent(Episode episode, Event event);
}
