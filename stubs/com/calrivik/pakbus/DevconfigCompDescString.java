// Stand-in for the maker's PakBus library: the description of a text component, which may be a password.
package com.calrivik.pakbus;

public class DevconfigCompDescString extends DevconfigCompDescBase {
    public boolean password;
}
