/*
 * Exercises MainActivity's account and listing flows against StubServers: sign up, then log out
 * through settings and log in again; refused logins and sign-ups; paging of the latest profiles;
 * filter and username search; and favorites seen from both users, with the notification that
 * adding one creates. Helpers build the activity, fill its form, wait for the next started
 * activity or for the progress bar to hide, and read the usernames in the list adapter.
 * StubServers' users map is static and shared by all tests, so each test makes its own uniquely
 * named users.
 */
package com.obvevo.nigeriadatingsite;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    static String token() {
        // Empty string when no simple token is stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("simple_token", "");
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void fillForm(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(username + "@mail.example");
    }

    // The activity that the app starts next, once it has started one.
    static Intent nextActivity(MainActivity activity) throws InterruptedException {
        // Peeking first leaves the intent queued while waiting. getNextStartedActivity then
        // removes it, so a second call waits for a later start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> shownUsernames(MainActivity activity) {
        // Casts every item to ResultProfile, so it only suits profile lists. The notifications
        // check reads its adapter directly instead.
        Adapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        List<String> usernames = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            usernames.add(((ResultProfile) adapter.getItem(i)).Username);
        return usernames;
    }

    static void awaitLoaded(MainActivity activity) throws InterruptedException {
        // A bar already hidden passes at once, so this marks the end of a load only if the load
        // shows the bar first.
        await(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void signsUpLogsOutThroughSettingsAndLogsInAgain() throws Exception {
        String username = unique("newcomer");
        MainActivity form = start();
        fillForm(form, username, "pass1");
        form.findViewById(R.id.buttonSignup).performClick();
        // The intent the form starts is reused below to build the logged-in MainActivity.
        Intent loggedIn = nextActivity(form);
        assertTrue(token().length() > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, loggedIn).setup().get();
        assertEquals(WSService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        StubServers.User user = StubServers.users.get(username);
        // Waits for both registrations: update_last_seen sets lastSeen and gcmRegId, and
        // update_gcm_id_with_namespace sets melonGcmRegId. Both must carry the one id that
        // GoogleCloudMessaging hands out.
        await(() -> user.lastSeen != null && !user.melonGcmRegId.isEmpty());
        assertEquals(user.gcmRegId, user.melonGcmRegId);

        // The settings item puts a view with id button on screen, which may take a looper pass,
        // hence the wait. Clicking it logs out and starts a new MainActivity.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        await(() -> main.findViewById(R.id.button) != null);
        main.findViewById(R.id.button).performClick();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, nextActivity(main)).setup().get();
        assertEquals("", token());

        fillForm(again, username, "pass1");
        again.findViewById(R.id.buttonLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(again).getComponent().getClassName());
        assertTrue(token().length() > 0);
    }

    @Test
    public void refusesAWrongPasswordAndATakenUsername() throws Exception {
        // Made directly in StubServers, so the name is already taken and the real password is
        // "right".
        StubServers.User taken = StubServers.createUser(unique("taken"), "right");
        MainActivity form = start();
        fillForm(form, taken.username, "wrong");
        form.findViewById(R.id.buttonLogin).performClick();
        // get_user_token answers wrong_username_or_password, and the test relies on the app's
        // exact toast text for it.
        await(() -> "Error, check your username or password.".equals(ShadowToast.getTextOfLatestToast()));

        // create_user refuses the existing name with username_not_available, which the app shows
        // as a dialog.
        form.findViewById(R.id.buttonSignup).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username Not Available", shadowOf(alert).getTitle().toString());
        assertEquals("", token());
    }

    @Test
    public void pagesTheLatestProfilesWithShowMore() throws Exception {
        // PAGE + 2 new users, plus the logged-in one, give more than one page even when the map
        // starts empty. Users from earlier tests only add to the total.
        for (int i = 0; i < StubServers.PAGE + 2; i++)
            StubServers.createUser(unique("latest"), "pw");
        logIn("pager");
        // StubServers keeps users in insertion order and pages from the end. So the reversed key
        // list is the expected newest-first order, headed by the pager user.
        List<String> newestFirst = new ArrayList<String>(StubServers.users.keySet());
        java.util.Collections.reverse(newestFirst);

        MainActivity main = start();
        awaitLoaded(main);
        assertEquals(newestFirst.subList(0, StubServers.PAGE), shownUsernames(main));

        main.findViewById(R.id.buttonShowMore).performClick();
        awaitLoaded(main);
        // Show more must keep the first page and append the next, fetched with offset PAGE. min
        // covers fewer than 2 × PAGE users in all: with 13 users, for example, 13 rows are
        // expected.
        assertEquals(newestFirst.subList(0, Math.min(2 * StubServers.PAGE, newestFirst.size())), shownUsernames(main));
    }

    /**
     * Sets only the fields StubServers' search filter compares. place is a code from PLACES, such
     * as "3".
     */
    static StubServers.User profile(String name, String gender, String lookingForMale, String place, String birthDate) {
        StubServers.User u = StubServers.createUser(unique(name), "pw");
        u.gender = gender;
        u.lookingForMale = lookingForMale;
        u.place = place;
        u.birthDate = birthDate;
        return u;
    }

    @Test
    public void searchesByFiltersAndByUsername() throws Exception {
        // Only match passes every filter: man fails on gender, notlooking on looking for male,
        // elsewhere on place, and older is born before the start date.
        StubServers.User match = profile("match", "f", "1", "3", "1951-06-01");
        profile("man", "m", "1", "3", "1951-06-01");
        profile("notlooking", "f", "0", "3", "1951-06-01");
        profile("elsewhere", "f", "1", "4", "1951-06-01");
        profile("older", "f", "1", "3", "1949-06-01");
        logIn("searcher");
        MainActivity main = start();
        awaitLoaded(main);

        shadowOf(main).clickMenuItem(R.id.action_search);
        // Opening search clears the list before any search runs.
        assertTrue(shownUsernames(main).isEmpty());
        ((android.widget.RadioButton) main.findViewById(R.id.radioFemale)).setChecked(true);
        ((android.widget.CheckBox) main.findViewById(R.id.checkBoxLookingForMale)).setChecked(true);
        android.widget.Spinner places = (android.widget.Spinner) main.findViewById(R.id.spinnerPlace);
        // Places load asynchronously. The spinner holds the five PLACES plus one extra entry, and
        // the test picks position 3 for code "3", the place of match.
        await(() -> places.getCount() == StubServers.PLACES.length + 1);
        places.setSelection(3);
        ((EditText) main.findViewById(R.id.editTextBirthDateStart)).setText("1950-01-01");
        ((EditText) main.findViewById(R.id.editTextBirthDateEnd)).setText("1952-12-31");
        main.findViewById(R.id.buttonSearch).performClick();
        awaitLoaded(main);
        assertEquals(java.util.Collections.singletonList(match.username), shownUsernames(main));
        // With one match the second page, at offset PAGE, is empty, so Show more must add no rows.
        main.findViewById(R.id.buttonShowMore).performClick();
        awaitLoaded(main);
        assertEquals(java.util.Collections.singletonList(match.username), shownUsernames(main));

        shadowOf(main).clickMenuItem(R.id.action_search_username);
        ((EditText) main.findViewById(R.id.editTextUsername)).setText(match.username.toUpperCase());
        main.findViewById(R.id.buttonSearchUsername).performClick();
        awaitLoaded(main);
        assertEquals(java.util.Collections.singletonList(match.username), shownUsernames(main));
    }

    @Test
    public void favoritingAUserListsThemBothWaysAndNotifiesThem() throws Exception {
        StubServers.User bola = StubServers.createUser(unique("bola"), "pw");
        StubServers.User me = logIn("fan");
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class,
                new Intent().putExtra("username", bola.username)).setup().get();
        View add = profile.findViewById(R.id.buttonAddToFavorites);
        // The add button only appears once the profile screen has learned, through is_favorited,
        // that bola is not a favorite yet.
        await(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        await(() -> profile.findViewById(R.id.buttonDeleteFromFavorites).getVisibility() == View.VISIBLE);

        MainActivity main = start();
        awaitLoaded(main);
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        awaitLoaded(main);
        assertEquals(java.util.Collections.singletonList(bola.username), shownUsernames(main));

        // Only the simple token changes, so new activities act as bola on the Simple API without
        // logging in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("simple_token", bola.simpleToken).commit();
        MainActivity theirs = start();
        awaitLoaded(theirs);
        shadowOf(theirs).clickMenuItem(R.id.action_favorited_me);
        awaitLoaded(theirs);
        assertEquals(java.util.Collections.singletonList(me.username), shownUsernames(theirs));

        shadowOf(theirs).clickMenuItem(R.id.action_notifications);
        awaitLoaded(theirs);
        Adapter notifications = ((ListView) theirs.findViewById(R.id.listView)).getAdapter();
        // favorite_add made exactly one notification for bola, with text built from the fan's
        // username.
        assertEquals(1, notifications.getCount());
        assertEquals(me.username + " added you to favorites.", ((Notification) notifications.getItem(0)).Text);

        // The test expects this delete to act for the fan, using the token the profile screen read
        // before the preferences switched to bola's.
        profile.findViewById(R.id.buttonDeleteFromFavorites).performClick();
        await(() -> add.getVisibility() == View.VISIBLE);
        assertTrue(me.favorites.isEmpty());
    }
}
