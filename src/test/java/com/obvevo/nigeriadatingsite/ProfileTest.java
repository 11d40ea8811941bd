package com.obvevo.nigeriadatingsite;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;

public class ProfileTest extends AppTestBase {

    @Test
    public void showsAnotherUsersProfileFromTheServer() throws Exception {
        logIn("viewer");
        StubServers.User ada = StubServers.createUser(unique("ada"), "pw");
        ada.bio = "Loves jollof";
        ada.gender = "f";
        ada.place = "2";
        ada.birthDate = "1990-01-01";

        Intent intent = new Intent().putExtra("username", ada.username);
        ShowProfileActivity activity = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        TextView description = (TextView) activity.findViewById(R.id.textViewDescription);
        await(() -> description.length() > 0);

        assertEquals("Loves jollof", ((TextView) activity.findViewById(R.id.textViewBio)).getText().toString());
        assertEquals("Female, " + Helper.BirthDateToAge("1990-01-01") + ", Abuja", description.getText().toString());
    }
}
