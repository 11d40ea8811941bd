/*
 * Place code and name; toString returns Name, so ArrayAdapter rows show it.
 */
package com.obvevo.nigeriadatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
