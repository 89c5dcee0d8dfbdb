/*
 * Account fields moved to and from the store; valid marks a complete load.
 */
package com.dorvolio.rms;

public class StoreData {

    public boolean valid = false;
    public String userName;
    public String password;
    public boolean autoLogin;
}
