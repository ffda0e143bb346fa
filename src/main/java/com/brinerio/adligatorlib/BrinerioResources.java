package com.brinerio.adligatorlib;

/**
 * Bundled frame images as base64 PNGs, used while the server sends no frames of its own.
 * Placeholders: a blue portrait frame (60x80), a green landscape frame (80x60) and a red close
 * button (48x48) with "Close" on it.
 */
public class BrinerioResources
{
    public static String FRAME_PORTRAIT;
    public static String FRAME_LANDSCAPE;
    public static String FRAME_CLOSE;


    public static void initAll()
    {
        FRAME_PORTRAIT = "iVBORw0KGgoAAAANSUhEUgAAADwAAABQCAYAAABFyhZTAAAAdklEQVR4Xu3PIQEAIADAMJIQjMS0Ak+EcTFz9zHXPj8Zb9A1rGtY17CuYV3DuoZ1Desa1jWsa1jXsK5hXcO6hnUN6xrWNaxrWNewrmFdw7qGdQ3rGtY1rGtY17CuYV3DuoZ1Desa1jWsa1jXsK5hXcO6hnUN6y7tox+3SeE/ogAAAABJRU5ErkJggg==";
        FRAME_LANDSCAPE = "iVBORw0KGgoAAAANSUhEUgAAAFAAAAA8CAYAAADxJz2MAAAAmUlEQVR4Xu3QoQHAIADAMC7hpp3Ip+DnoDYiprJjrm/zbvwDdwyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDIwMjAyMDnY3dfuYVZUWAAAAAElFTkSuQmCC";
        FRAME_CLOSE = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAABSklEQVR4Xu2RWw6DQAhFu5TufzXdUZvYjMEjKDojYOJNzgePgUvm9Xr01+f9/h6FM8JFQz1w9qXi8pFw11Bx2ZVwd7e4IAJ6OC0OjoReDosDM6AntzgoE3rbFQdUgB5N8WEl6HUlPqgIPS/E5orQ8yw2VobeJ7GpMvR+K/ON54Bsusw3MR/N5gGaWOObaMwDNIMy1uoZqAd4zGk9mqx3Vt3b0xh2AGMtx7jlGMsc6yT9gK1+KydZmfc80noY7+U8NSnub4T+AGGdsQf1AGuYjFlnrOX26ls5GUvMA+QwKda8/VYP696exuYBd+A5IJvpgLseMZt/DkhiccDdjqD3SWyqDL3PYmNF6HkhNleEnlfig0rQqyk+rAA97ooDMqE3tzgoA3o6LA6MhF5Oi4MjoIduccGVcPdQcdlIuOtScXkPnB0uGvLAGWf0AzDgVn2Hc5Z2AAAAAElFTkSuQmCC";
    }
}
