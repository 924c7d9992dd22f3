// Stand-in for the maker's PakBus library: opens the device description files that a URL names.
package com.calrivik.pakbus;

import java.io.InputStream;
import java.net.URL;

public interface DevconfigUrlOpener {
    /** The stream of the file, or null when it can't be opened. */
    InputStream open_input(URL url);
}
