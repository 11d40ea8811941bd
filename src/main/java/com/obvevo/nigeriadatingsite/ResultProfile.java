/*
 * Plain fields of one listed profile, as ResultProfileAdapter displays them.
 */
package com.obvevo.nigeriadatingsite;

public class ResultProfile {
    public String Username;
    public String Bio;
    public String BirthDate;
    public String Photo;
    public String Place;
}
