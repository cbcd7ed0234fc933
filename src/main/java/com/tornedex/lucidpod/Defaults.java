/*
 * Holds app-wide default values in a lazily created shared instance; limit is fixed at 12.
 */
package com.tornedex.lucidpod;

public class Defaults
{
    private static Defaults instance = null;

    public final int limit;

    public Defaults()
    {
        limit = 12;
    }

    public static Defaults getInstance()
    {
        if (instance == null) {
            instance = new Defaults();
        }

        return instance;
    }
}
