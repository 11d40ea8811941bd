/*
 * Static date helper; ResultProfileAdapter uses it to turn a profile's BirthDate into the age it
 * shows.
 */
package com.obvevo.nigeriadatingsite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Helper {

    /**
     * The age in whole years, today, of a birth date as the Simple API gives it (yyyy-MM-dd); "" when it can't be read.
     */
    public static String BirthDateToAge(String birthDate) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate));
        } catch (ParseException e) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts one while this year's birthday is still ahead. For example, a birth on day 15
        // of a month, checked on day 14 of that same month with a year difference of 24, gives 23.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
            age--;
        return String.valueOf(age);
    }
}
