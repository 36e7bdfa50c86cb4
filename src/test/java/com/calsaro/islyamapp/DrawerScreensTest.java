/*
 * Drives the drawer, the about and contact screens and the settings screen under Robolectric, then
 * reads back what each shows, starts or stores. Each test builds its activity with
 * Robolectric.buildActivity(...).setup() and acts on its views through performClick or the
 * ListView shadow. It then checks the intents the activity shadow records as started, the latest
 * dialog or toast, the default SharedPreferences, or the next alarm the AlarmManager shadow holds.
 * The main looper is idled after actions whose results are posted rather than applied at once,
 * such as the drawer sliding open and the dialog's button.
 */
package com.calsaro.islyamapp;

import static com.calsaro.islyamapp.TestRows.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * The Robolectric application serves as the Context for system services, the package manager
     * shadow and the default SharedPreferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gathers the text of every TextView under view, depth first, each followed by a newline, so a
     * test can search a whole screen with contains. A view that is neither a TextView nor a
     * ViewGroup adds nothing.
     */
    private static String allText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String text = "";
        // The instanceof check sits in the loop condition, so a leaf view that is not a ViewGroup
        // ends the loop before the first cast could throw.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += allText(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /**
     * Opens the drawer from its button on the about screen, then clicks each of the five entries
     * in turn and records what each one starts.
     */
    @Test
    public void theDrawerOpensFromItsButtonAndItsEntriesOpenTheirScreens() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) about.findViewById(R.id.drawer_layout);
        about.findViewById(R.id.button_open_drawer).performClick();
        // The drawer slides open over time. Idling the looper for a second and then calling
        // computeScroll lets the slide finish, so isDrawerVisible reports the end state.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.LEFT));

        ListView entries = (ListView) about.findViewById(R.id.left_drawer);
        // The about screen is drawer entry 2, the AboutActivity slot of
        // BaseActivity.DRAWER_SCREENS, and shows that entry checked.
        assertEquals(2, entries.getCheckedItemPosition());
        // Expected result by position: a class name for each activity entry and the page's web
        // address for entry 3. Entry 2 expects null, because BaseActivity returns without starting
        // anything when the clicked entry is the open screen's.
        String[] opened = {PrayertimesActivity.class.getName(), PreferencesActivity.class.getName(), null,
                "https://www.facebook.com/000000000000000", ContactActivity.class.getName()};
        for (int position = 0; position < opened.length; position++) {
            shadowOf(entries).performItemClick(position);
            // An intent with a component is compared by its class name and one without by its data
            // string. This lets entry 3's implicit intent and the explicit ones share one array.
            Intent started = shadowOf(about).getNextStartedActivity();
            assertEquals(opened[position], started == null ? null
                    : started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString());
        }
    }

    /**
     * Flattens the whole drawer layout of the about screen, then looks for the app name as a line
     * of its own and for BuildConfig.VERSION_NAME anywhere. The flattened text is the assertion
     * message, so a failure prints what was shown.
     */
    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        String shown = allText(Robolectric.buildActivity(AboutActivity.class).setup().get()
                .findViewById(R.id.drawer_layout));
        assertTrue(shown, shown.contains("Времена за молитва\n") && shown.contains(BuildConfig.VERSION_NAME));
    }

    /**
     * On the first click a mail app resolves, so the screen starts a chooser wrapping a SENDTO
     * intent. The test checks that intent's address and that its mailto query carries the app name
     * with its version.
     */
    @Test
    public void sendEmailOffersAMailtoWithTheVersionOrToastsWithoutAMailApp() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.sendEmail).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Splitting on the question mark keeps only the address part of the mailto URI and drops
        // its query.
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);
        assertTrue(mail.getData().getSchemeSpecificPart().contains("Времена за молитва 1.2.7"));

        // With checkActivities(true) the shadow refuses to start an activity that nothing
        // resolves. The second click therefore takes the no-mail-app path and shows the toast
        // instead.
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.sendEmail).performClick();
        assertEquals("Няма инсталиран имейл клиент.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookOpensInItsAppWhenInstalledElseInTheBrowser() {
        assertEquals("https://www.facebook.com/000000000000000",
                ContactActivity.getOpenFacebookIntent(app).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://profile/000000000000000", ContactActivity.getOpenFacebookIntent(app).getDataString());
    }

    /**
     * Walks the settings screen through the minutes dialog and the afternoon switch, then checks
     * what is stored, what each summary shows and the alarm the stored minutes produce.
     */
    @Test
    public void settingsStoreTheMinutesAndMethodWithTheirSummariesAndScheduleTheAlarm() throws Exception {
        Calendar now = TestRows.storeDays(0, 1);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Preference minutes = settings.findPreference("PREF_PRAYERTIMES_NOTIFICATIONS_TIME");
        ListPreference method = (ListPreference) settings.findPreference("PREF_PRAYERTIMES_NOTIFICATIONS_METHOD");
        // Before any choice the minutes summary reads 0, the default that getPersistedInt(0) gives
        // in SeekBarDialogPreference.setSummary.
        assertEquals("0 мин.", minutes.getSummary());
        assertEquals("Звук", method.getSummary());

        ListView list = settings.getListView();
        // populateItems lays out the preference rows, so getItemAtPosition returns the Preference
        // objects. These are matched by identity to click only the minutes row and the afternoon
        // switch.
        shadowOf(list).populateItems();
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item == minutes || item == settings.findPreference("PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED")) {
                shadowOf(list).performItemClick(position);
            }
        }
        // The latest dialog is the minutes one. Its android.R.id.custom frame holds, as first
        // child, the SeekBar that onCreateDialogView returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(15);
        // The positive button makes onDialogClosed persist the progress, 15, once
        // callChangeListener allows it. The looper is idled before the stored int and the summary
        // are read back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, preferences.getInt("PREF_PRAYERTIMES_NOTIFICATIONS_TIME", 0));
        assertEquals("15 мин.", minutes.getSummary());

        // The value is set directly, without the dialog, and the summary still follows it to the
        // entry of value 2.
        method.setValue("2");
        assertEquals("Вибрация", method.getSummary());

        // Clicking the afternoon row switched that preference from false to true.
        assertTrue(preferences.getBoolean("PREF_PRAYERTIMES_NOTIFICATIONS_AFTERNOON_ENABLED", false));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(
                android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expected trigger is the time TestRows.at gives for day 1 and 180 - 15 * 60 = -720.
        // Both sides are divided by 1000, so only whole seconds decide the comparison.
        assertEquals(at(now, 1, 180 - 15 * 60).getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
    }
}
