/*
 * Receives a feed task's items and its end, on the main thread.
 */
package com.tornedex.lucidpod.search;

public interface FeedListener<E>
{
    void onItem(E item);
    void onItemAt(E item, int index);
    void onFinish(boolean canceled, int rowId);
}
