/*
 * Plain fields of one notification; NotificationAdapter displays Text and CreatedAt.
 */
package com.obvevo.nigeriadatingsite;

public class Notification {
    public String Text;
    public String ClickType;
    public String ClickValue;
    public String CreatedAt;
}
