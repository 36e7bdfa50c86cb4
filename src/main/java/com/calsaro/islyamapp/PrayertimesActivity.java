/*
 * Shows the prayer times for the chosen city from the local database: the current and next prayer,
 * a live countdown to the next one, and a pager of daily schedules starting today. init() is the
 * central refresh. It reloads the current and next prayer for the present moment and redraws the
 * header; when a next prayer exists, it restarts the CountDownTimer and rebuilds the pager. The
 * timer's onFinish, the city dialog and a successful download all call init() again. The city
 * dialog writes PREF_CITY_ID to the default shared preferences, which updateCityName and getCities
 * read back, and GetPrayertimesTask downloads newer entries, stores them and returns a status code
 * that onPostExecute turns into a toast.
 */
package com.calsaro.islyamapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsaro.islyamapp.base.BaseActivity;
import com.calsaro.islyamapp.handler.DatabaseHandler;
import com.calsaro.islyamapp.handler.ServiceHandler;
import com.calsaro.islyamapp.helper.WeightAnimation;
import com.calsaro.islyamapp.model.City;
import com.calsaro.islyamapp.model.Prayertime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrayertimesActivity extends BaseActivity implements View.OnClickListener {
    // GLOBALS
    // The server's address is the setting islyamapp.server where one is given (runs and tests
    // point it at the stand-in in stubs/), else the app's own server.
    private static String url = System.getProperty("islyamapp.server", "https://islyamapp.example") + "/get.php?" +
            "encryption_key=YOUR_ENCRYPTION_KEY" +
            "&type=prayertimes";

    // JSON node keys
    private static final String TAG_PRAYERTIMES = "prayertimes";
    /**
     * Keys read from each object in the reply's prayertimes array; GetPrayertimesTask passes their
     * values to the Prayertime constructor.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_DATE = "date";
    private static final String TAG_TIME = "time";
    private static final String TAG_TYPE = "type";

    /**
     * Static formatters shared by the activity and the pager fragments; HH:mm is a 24-hour clock,
     * so a stored 17:05 is shown as 17:05, not 5:05.
     */
    static DateFormat time_format = new SimpleDateFormat("HH:mm");
    static DateFormat date_format = new SimpleDateFormat("dd.MM yyyy");

    // _____________________________ CLASS VARIABLES ___________________________________
    Prayertime current_prayertime, next_prayertime;
    /**
     * The moment that the header, elapsed time and progress bar are measured against; init() sets
     * it to now, and the countdown replaces it once a minute with now plus 10 seconds.
     */
    Calendar calendar;
    PagerAdapter pagerAdapter;
    /**
     * Position of the saved city in the list getCities() builds, passed to the dialog as the
     * checked item; -1 until a match is found, and setSingleChoiceItems checks no item for -1.
     */
    int selected_city_index = -1;
    /**
     * Holds the last downloaded array; it is assigned inside doInBackground, on the task's worker
     * thread.
     */
    JSONArray prayertimes_json = null;
    TextView
            textView_nextPrayertimeName,
            textView_currentCityName,
            textView_currentTime,
            textView_currentPrayertimeName,
            textView_currentPrayertimeTimeElapsed,
            textView_nextPrayertimeTimeRemainingHours,
            textView_nextPrayertimeTimeRemainingMinutes,
            textView_nextPrayertimeTimeRemainingSeconds,
            textView_progressCurrentPrayertime;
    ViewPager viewPager;
    /**
     * Only one countdown runs at a time: init() cancels the previous timer before creating the
     * next.
     */
    CountDownTimer timer = null;
    DatabaseHandler db = null;
    private ProgressDialog progress_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and click listeners are bound once here; the later calls to init() only refresh
        // their contents.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayertimes);

        // Runs the BaseActivity version of init() explicitly; the plain init() call at the end of
        // onCreate runs this class's override instead.
        super.init();

        textView_nextPrayertimeName = (TextView) findViewById(R.id.textView_nextPrayertimeName);
        textView_currentCityName = (TextView) findViewById(R.id.textView_currentCityName);
        textView_currentTime = (TextView) findViewById(R.id.textView_currentTime);
        textView_currentPrayertimeName = (TextView) findViewById(R.id.textView_currentPrayertimeName);
        textView_currentPrayertimeTimeElapsed = (TextView) findViewById(R.id.textView_currentPrayertimeTimeElapsed);
        textView_nextPrayertimeTimeRemainingHours = (TextView) findViewById(R.id.textView_nextPrayertimeTimeRemainingHours);
        textView_nextPrayertimeTimeRemainingMinutes = (TextView) findViewById(R.id.textView_nextPrayertimeTimeRemainingMinutes);
        textView_nextPrayertimeTimeRemainingSeconds = (TextView) findViewById(R.id.textView_nextPrayertimeTimeRemainingSeconds);
        textView_progressCurrentPrayertime = (TextView) findViewById(R.id.textView_progressCurrentPrayertime);

        ImageButton button_change_place = (ImageButton) findViewById(R.id.button_change_place);
        ImageButton button_refresh_prayertimes = (ImageButton) findViewById(R.id.button_refresh_prayertimes);
        Button button_goto_first = (Button) findViewById(R.id.button_goto_first);
        ImageButton button_goto_previous = (ImageButton) findViewById(R.id.button_goto_previous);
        ImageButton button_goto_next = (ImageButton) findViewById(R.id.button_goto_next);
        ImageView button_islamio = (ImageView) findViewById(R.id.button_islamio);


        button_change_place.setOnClickListener(this);
        textView_currentCityName.setOnClickListener(this);
        textView_currentTime.setOnClickListener(this);
        button_refresh_prayertimes.setOnClickListener(this);
        button_goto_first.setOnClickListener(this);
        button_goto_previous.setOnClickListener(this);
        button_goto_next.setOnClickListener(this);
        button_islamio.setOnClickListener(this);

        // The handler must exist before init() below, which reads the current and next prayer
        // through it.
        db = new DatabaseHandler(this);

        init();
    }


    @Override
    protected void init() {
        // A fresh Calendar on every call, so the lookups use the actual moment of the refresh.
        calendar = Calendar.getInstance();

        current_prayertime = db.getCurrentPrayertime(calendar);
        next_prayertime = db.getNextPrayertime(calendar);


        updateCityName();
        updateCurrentTime();

        // When the database yields no next prayer, only the city and clock are filled, and neither
        // the countdown nor the pager is set up.
        if (next_prayertime != null) {
            updateCurrentPrayertimeName();
            updateCurrentPrayertimeTime();
            updateNextPrayertimeName();

            // count down time remaining
            long timeRemaining = next_prayertime.getTimeDiff(calendar);
            if (timer != null) timer.cancel();
            // The value from getTimeDiff is treated as seconds and multiplied by 1000 for the
            // timer, which ticks once a second; e.g. 3725 gives a 3,725,000 ms countdown.
            timer = new CountDownTimer(timeRemaining * 1000, 1000) {
                long total_remaining_seconds;
                long remaining_hours, remaining_minutes, remaining_seconds;

                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into hours, minutes and seconds; e.g. 3725 s gives
                    // 3725/3600 = 1 hour, 3725/60 - 60 = 2 minutes and 3725 % 60 = 5 seconds.
                    total_remaining_seconds = millisUntilFinished / 1000;
                    remaining_hours = total_remaining_seconds / 60 / 60;
                    remaining_minutes = total_remaining_seconds / 60 - remaining_hours * 60;
                    remaining_seconds = total_remaining_seconds % 60;

                    // Values below 10 get a leading zero, so the example above shows 01:02:05.
                    textView_nextPrayertimeTimeRemainingHours.setText(
                            (remaining_hours > 9 ? "" : "0") + remaining_hours);
                    textView_nextPrayertimeTimeRemainingMinutes.setText(
                            (remaining_minutes > 9 ? "" : "0") + remaining_minutes);
                    textView_nextPrayertimeTimeRemainingSeconds.setText(
                            (remaining_seconds > 9 ? "" : "0") + remaining_seconds);

                    // The clock and the elapsed time and progress bar are refreshed once a minute,
                    // when the seconds field reaches 59, rather than on every tick.
                    if (remaining_seconds == 59) {
                        calendar = Calendar.getInstance();
                        calendar.add(Calendar.SECOND, 10); // shown time runs 10 seconds ahead
                        updateCurrentTime();
                        updateCurrentPrayertimeTime();
                    }
                }

                // When the countdown ends, the next prayer has become the current one; init()
                // looks both up again and starts a new timer.
                public void onFinish() {
                    // refresh all
                    init();
                    updateBackground();
                }
            }.start();

            // activate pager adapters
            final List<Fragment> fragments_list = new ArrayList<Fragment>();
            // Four pages to begin with, for day offsets 0 to 3 from today; each fragment loads its
            // own day's times from the database.
            fragments_list.add(PrayertimesFragment.newInstance(0));
            fragments_list.add(PrayertimesFragment.newInstance(1));
            fragments_list.add(PrayertimesFragment.newInstance(2));
            fragments_list.add(PrayertimesFragment.newInstance(3));
            pagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments_list);
            viewPager = (ViewPager) findViewById(R.id.pager);

            viewPager.setCurrentItem(0);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A page's position equals its day offset from today, so the date header
                    // follows the page; e.g. position 2 shows the date two days ahead.
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DATE, position);
                    updatePrayertimesDate(day);

                    // add more fragments
                    if (position + 2 == pagerAdapter.getCount()) {
                        pagerAdapter.fragments_list.add(PrayertimesFragment.newInstance(position + 2));
                        pagerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // disable scroll
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch on the pager, so pages change only
                    // through the navigation buttons.
                    return true;
                }
            });

            viewPager.setAdapter(pagerAdapter);
            // The header starts at the date of the moment init() ran, matching page 0.
            updatePrayertimesDate(calendar);
        } // end if next_prayertime != null
    }


    protected void updateCityName() {
        // The city id is stored as a string and defaults to City.DEFAULT_CITY_ID; a non-numeric
        // value, or an id the database returns no city for, leaves the shown name unchanged.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        City current_city = null;
        try {
            int city_id = Integer.parseInt(settings.getString("PREF_CITY_ID", Integer.toString(City.DEFAULT_CITY_ID)));
            current_city = db.getCity(city_id);
        } catch (NumberFormatException nfe) {
        }

        if(current_city!=null)
            textView_currentCityName.setText(current_city.getNameBg());
    }


    protected void updateCurrentTime() {
        // Shows the calendar field, which can run 10 seconds ahead of the device clock after the
        // countdown's once-a-minute update.
        textView_currentTime.setText(time_format.format(calendar.getTime()));
    }


    protected void updateCurrentPrayertimeName() {
        if(current_prayertime != null) {
            // On a Friday the noon prayer gets the djuma label; other types are looked up as
            // string resources named exactly as the type, e.g. type noon uses the string resource
            // noon.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && "noon".equals(current_prayertime.getType())) {
                textView_currentPrayertimeName.setText(R.string.djuma);
            } else {
                textView_currentPrayertimeName.setText(getString(getResources().getIdentifier(current_prayertime.getType(), "string", getPackageName())));
            }
            textView_currentPrayertimeTimeElapsed.setText("+ " + current_prayertime.getStringTimeDiff(calendar));
        }
    }


    protected void updateNextPrayertimeName() {
        // Called only from init() after next_prayertime has been checked for null, so it reads the
        // type directly.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && next_prayertime.getType().equals("noon")) {
            textView_nextPrayertimeName.setText(R.string.djuma);
        } else {
            textView_nextPrayertimeName.setText(getString(getResources().getIdentifier(next_prayertime.getType(), "string", getPackageName())));
        }
    }


    protected void updateCurrentPrayertimeTime() {
        // Before the first stored prayer time there is no current one to measure from.
        if (current_prayertime == null) return;
        textView_currentPrayertimeTimeElapsed.setText("+ " + current_prayertime.getStringTimeDiff(calendar));

        // Share of the interval between the current and next prayer that has passed; e.g. current
        // 12:00, next 15:00 and now 13:30 give 5,400,000 / 10,800,000 ms = 0.5, so 50.
        long current = current_prayertime.getLocCalendar().getTimeInMillis();
        long next = next_prayertime.getLocCalendar().getTimeInMillis();
        int percentage = (int) ((calendar.getTimeInMillis() - current) / (float) (next - current) * 100);

        // The percentage is handed to WeightAnimation on the progress view, animated over 8000 ms.
        WeightAnimation anim = new WeightAnimation(textView_progressCurrentPrayertime, percentage);
        anim.setDuration(8000);
        textView_progressCurrentPrayertime.startAnimation(anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks drawer entry 0 as this screen each time the activity returns to the front.
        drawer_position = 0;
        mDrawerList.setItemChecked(drawer_position, true);
        mDrawerList.setSelection(drawer_position);
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep the closed screen alive and reload it when it ends.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The city name, the clock and the place button all open the city dialog.
        switch (view.getId()) {
            case R.id.textView_currentCityName:
            case R.id.textView_currentTime:
            case R.id.button_change_place:
                FragmentManager fm = getSupportFragmentManager();
                SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
                Bundle data = new Bundle();
                // getCities() runs before selected_city_index is read on the next line, because it
                // recomputes that index from the saved city.
                data.putStringArrayList(SingleChoiceDialogFragment.DATA, getCities());
                data.putInt(SingleChoiceDialogFragment.SELECTED, selected_city_index);
                dialog.setArguments(data);
                dialog.show(fm, "Dialog");
                break;


            case R.id.button_open_drawer:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;


            case R.id.button_refresh_prayertimes:
                // The task's constructor shows the progress dialog at once; execute() then runs
                // the download off the main thread.
                GetPrayertimesTask service = new GetPrayertimesTask(this);
                service.execute();
                break;


            case R.id.button_goto_first:
                viewPager.setCurrentItem(0);
                break;


            case R.id.button_goto_previous:
                // Page 0 is today and there are no earlier pages, so previous stops there.
                if (viewPager.getCurrentItem() != 0)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;


            case R.id.button_goto_next:
                // The page listener keeps appending pages ahead of the selected one, so a next
                // page exists.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;


            case R.id.button_islamio:
                // Opens the link in whichever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse("https://islamio.com/bg/?ref=vmapp");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }


    // ______________________________  METHOD FOR SHOWING CITIES  __________________________________
    private ArrayList<String> getCities() {
        // Names are listed in the database's LinkedHashMap order, the same order the dialog's
        // listener walks to map a clicked position back to a city.
        ArrayList<String> cities = new ArrayList<String>();
        Context mContext = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        DatabaseHandler db = new DatabaseHandler(mContext);
        int current_city_id = City.DEFAULT_CITY_ID;
        City current_city = null;
        try {
            int city_id = Integer.parseInt(settings.getString("PREF_CITY_ID", Integer.toString(City.DEFAULT_CITY_ID)));
            current_city = db.getCity(city_id);

            // If the saved id matches no city, DEFAULT_CITY_ID is kept and matched instead.
            if(current_city!=null)
                current_city_id = current_city.getID();
        } catch (NumberFormatException nfe) {
        }

        LinkedHashMap<String, City> cities_with_id = db.getCities();
        int cities_i = 0;
        for (Map.Entry<String, City> entry : cities_with_id.entrySet()) {
            City city = entry.getValue();
            cities.add(city.getNameBg());
            // e.g. the saved city third in the map sets the index to 2; if no city matches, the
            // index keeps its previous value.
            if (current_city_id == city.getID()) selected_city_index = cities_i;
            cities_i++;
        }

        return cities;
    }
    // ____________________________________________________________________


    public void updatePrayertimesDate(Calendar c) {
        ((TextView) findViewById(R.id.textView_prayertimesDate)).setText(date_format.format(c.getTime()));
        ((TextView) findViewById(R.id.textView_prayertimesDayOfWeek)).setText(getString(Prayertime.getWeekDayResource(c)));
    }


    // ___________________________________ CITY SELECTION DIALOG FRAGMENT ___________________________________

    public static class SingleChoiceDialogFragment extends DialogFragment {
        /**
         * Argument keys for the city names and the index of the item to check.
         */
        public static final String DATA = "items";
        public static final String SELECTED = "selected";
        /**
         * Set in onActivityCreated; the click listener uses it to store the new index and to
         * refresh the screen.
         */
        private PrayertimesActivity activity;
        DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context mContext = getActivity().getApplicationContext();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                DatabaseHandler db = new DatabaseHandler(mContext);

                // Walks the same ordered map as getCities(), so position which names the same city
                // the dialog showed; e.g. which 2 saves the third entry's id.
                LinkedHashMap<String, City> cities_with_id = db.getCities();
                int cities_i = 0;
                for (Map.Entry<String, City> entry : cities_with_id.entrySet()) {
                    if (which == cities_i) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("PREF_CITY_ID", Integer.toString(entry.getValue().getID()));
                        // The new id is saved before the widget, alarm and init() steps below run.
                        editor.commit();
                        activity.selected_city_index = cities_i;
                        break;
                    }
                    cities_i++;
                }


                // Broadcasts ACTION_APPWIDGET_UPDATE to PrayertimesWidgetProvider so the widget
                // can redraw after the city change, then calls AlarmReceiver.setAlarmNotification
                // with the same context.
                Intent intent = new Intent(getActivity(), PrayertimesWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                getActivity().sendBroadcast(intent);
                AlarmReceiver.setAlarmNotification(mContext);
                dialog.dismiss();
                // Reloads the screen for the new city, which restarts the countdown and rebuilds
                // the pager.
                activity.init();
                activity.updateBackground();
            }
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle data = getArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.please_select_city)
                    .setNegativeButton(R.string.cancel, new NegativeButtonClickListener());
            // The names arrive as the ArrayList put under DATA; selected -1 leaves no item
            // checked.
            List<String> cities = (List<String>) data.get(DATA);
            int selected = data.getInt(SELECTED);
            builder.setSingleChoiceItems(cities.toArray(new CharSequence[cities.size()]), selected, selectItemListener);
            return builder.create();
        }


        @Override
        public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);
            // The activity field is taken here, once the hosting activity exists.
            activity = (PrayertimesActivity) getActivity();
        }


        class NegativeButtonClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
    }
    // ____________________________________________________________________


    // ______________________________  PRAYERTIMES PAGER FRAGMENTS  _______________________________
    public class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The same list object that init() builds; onPageSelected appends to it through this field
         * and then calls notifyDataSetChanged.
         */
        private List<Fragment> fragments_list;


        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments_list = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments_list.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments_list.size();
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                super.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }


    public static class PrayertimesFragment extends Fragment {
        /**
         * Argument key for the page's day offset from today.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PrayertimesFragment newInstance(int sectionNumber) {
            // The offset is stored in the arguments rather than in a field, so it is still there
            // when the framework re-creates the fragment.
            PrayertimesFragment fragment = new PrayertimesFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework re-creates fragments through this no-argument constructor.
         */
        public PrayertimesFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());

            View rootView = null;
            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);

            Calendar my_date = Calendar.getInstance();
            // e.g. section 3 opened on a Tuesday loads Friday's times.
            my_date.add(Calendar.DATE, getArguments().getInt(ARG_SECTION_NUMBER));


            HashMap<String, Prayertime> my_prayertimes = db.getPrayertimesForDate(my_date);

            // A day with no stored rows gets the no-data layout instead of the table.
            if (my_prayertimes.isEmpty()) {
                rootView = inflater.inflate(R.layout.fragment_prayertimes_nodata, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_prayertimes, container, false);

                // The map is keyed by prayer type, and these six types fill the six rows of the
                // layout.
                Prayertime dawn_prayertime = my_prayertimes.get("dawn");
                Prayertime sunrise_prayertime = my_prayertimes.get("sunrise");
                Prayertime noon_prayertime = my_prayertimes.get("noon");
                Prayertime afternoon_prayertime = my_prayertimes.get("afternoon");
                Prayertime sunset_prayertime = my_prayertimes.get("sunset");
                Prayertime night_prayertime = my_prayertimes.get("night");

                // Each stored local time is parsed and formatted again as HH:mm; a ParseException
                // ends this block, so later rows and the highlighting are skipped.
                try {
                    ((TextView) rootView.findViewById(R.id.textView_dawnTime)).setText(time_format.format(time_format.parse(dawn_prayertime.getLocTime())));
                    ((TextView) rootView.findViewById(R.id.textView_sunriseTime)).setText(time_format.format(time_format.parse(sunrise_prayertime.getLocTime())));
                    ((TextView) rootView.findViewById(R.id.textView_noonTime)).setText(time_format.format(time_format.parse(noon_prayertime.getLocTime())));
                    ((TextView) rootView.findViewById(R.id.textView_afternoonTime)).setText(time_format.format(time_format.parse(afternoon_prayertime.getLocTime())));
                    ((TextView) rootView.findViewById(R.id.textView_sunsetTime)).setText(time_format.format(time_format.parse(sunset_prayertime.getLocTime())));
                    ((TextView) rootView.findViewById(R.id.textView_nightTime)).setText(time_format.format(time_format.parse(night_prayertime.getLocTime())));


                    // On a Friday the noon row is relabelled djuma.
                    if (my_date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        ((TextView) rootView.findViewById(R.id.textView_noonName)).setText(R.string.djuma);
                    }


                    // Highlighting is done only on the pages for today and tomorrow, compared as
                    // dd.MM yyyy strings.
                    if (date_format.format(my_date.getTime()).equals(date_format.format(today.getTime())) ||
                            date_format.format(my_date.getTime()).equals(date_format.format(tomorrow.getTime()))) {
                        String prayertime_row_id = "";
                        TextView nameTextView;
                        TextView timeTextView;

                        Prayertime current_prayertime = db.getCurrentPrayertime(today);
                        // The current prayer is coloured only on the page whose date matches its
                        // stored date; the row views are found by ids built from its type, e.g.
                        // noon gives textView_noonName and textView_noonTime.
                        if (current_prayertime != null && current_prayertime.getDate().equals(DatabaseHandler.sql_date_format.format(my_date.getTime()))) {
                            Context mContext = getActivity().getApplicationContext();
                            prayertime_row_id = "textView_" + current_prayertime.getType() + "Name";
                            int resID_nameTextView = mContext.getResources().getIdentifier(prayertime_row_id, "id", mContext.getPackageName());

                            prayertime_row_id = "textView_" + current_prayertime.getType() + "Time";
                            int resID_timeTextView = mContext.getResources().getIdentifier(prayertime_row_id, "id", mContext.getPackageName());

                            nameTextView = (TextView) rootView.findViewById(resID_nameTextView);
                            timeTextView = (TextView) rootView.findViewById(resID_timeTextView);
                            nameTextView.setTextColor(mContext.getResources().getColor(R.color.text_prayertimes_current));
                            timeTextView.setTextColor(mContext.getResources().getColor(R.color.text_prayertimes_current));
                        }

                        Prayertime next_prayertime = db.getNextPrayertime(today);
                        // The same lookup for the next prayer, in the next-prayer colour; it lands
                        // on tomorrow's page when its stored date is tomorrow.
                        if (next_prayertime.getDate().equals(DatabaseHandler.sql_date_format.format(my_date.getTime()))) {
                            Context mContext = getActivity().getApplicationContext();
                            prayertime_row_id = "textView_" + next_prayertime.getType() + "Name";
                            int resID_nameTextView = mContext.getResources().getIdentifier(prayertime_row_id, "id", mContext.getPackageName());

                            prayertime_row_id = "textView_" + next_prayertime.getType() + "Time";
                            int resID_timeTextView = mContext.getResources().getIdentifier(prayertime_row_id, "id", mContext.getPackageName());

                            nameTextView = (TextView) rootView.findViewById(resID_nameTextView);
                            timeTextView = (TextView) rootView.findViewById(resID_timeTextView);
                            nameTextView.setTextColor(mContext.getResources().getColor(R.color.text_prayertimes_next));
                            timeTextView.setTextColor(mContext.getResources().getColor(R.color.text_prayertimes_next));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            return rootView;
        }
    }
    // ____________________________________________________________________


    @Override
    protected void updateBackground() {
        super.updateBackground();
    }

    /**
     * The constructor shows a progress dialog that cannot be cancelled and stores it in the
     * activity's progress_dialog field; onProgressUpdate updates its message and onPostExecute
     * dismisses it.
     */
    private class GetPrayertimesTask extends AsyncTask<Void, Integer, Integer> {
        public GetPrayertimesTask(PrayertimesActivity a) {
            progress_dialog = new ProgressDialog(a);
            progress_dialog.setMessage("Зареждане...");
            progress_dialog.setCancelable(false);
            progress_dialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // The application context is used for the database handler.
            Context mContext = getApplicationContext();
            DatabaseHandler db = new DatabaseHandler(mContext);
            ServiceHandler sh = new ServiceHandler();

            int instances_added = 0;

            String request_url = url + "&date_from=" + db.getLastPrayertime().getDate(); // only request prayertimes from the last stored date on

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(request_url, 1);

            // A null or empty reply skips parsing and returns 0, the no-usable-response code.
            if (jsonStr != null && !jsonStr.equals("")) {
                JSONObject jsonObj = null;
                try {
                    // Text that is not valid JSON leaves jsonObj null, which the next block turns
                    // into 0.
                    jsonObj = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (jsonObj == null) return instances_added;

                    try {
                        prayertimes_json = jsonObj.getJSONArray(TAG_PRAYERTIMES);
                    } catch (JSONException e) {
                        // A reply without the list is no usable response.
                        return instances_added;
                    }

                    // looping through All
                    int max_instances = prayertimes_json.length();
                    // The result doubles as a status code for onPostExecute: 0 means no usable
                    // response, 1 means an empty list, and any higher value is one more than the
                    // number of entries processed.
                    instances_added = 1; // with nothing added: reported as up to date
                    // e.g. three entries take the code from 1 to 4; it counts entries reached, so
                    // an entry whose replacePrayertime call throws is skipped by continue but
                    // still counted.
                    for (int i = 0; i < prayertimes_json.length(); i++) {
                        instances_added++;
                        // Progress is the share of entries before this one; e.g. i = 1 of 4 gives
                        // 25.
                        publishProgress((int) (((float) i) / max_instances * 100));

                        // prayertime
                        JSONObject prayertime = prayertimes_json.getJSONObject(i);

                        // A missing or mistyped field throws JSONException out of the loop to the
                        // outer catch, and the code reached so far is returned.
                        Prayertime my_prayertime = new Prayertime(
                                prayertime.getInt(TAG_ID),
                                prayertime.getString(TAG_DATE),
                                prayertime.getString(TAG_TYPE),
                                prayertime.getString(TAG_TIME));


                        // Adding values to data
                        try {
                            db.replacePrayertime(my_prayertime);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return instances_added;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread, replacing the dialog's message with the percentage.
            progress_dialog.setMessage("Зареждане " + progress[0] + "%...");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Context mContext = getApplicationContext();

            // The dialog is dismissed only if it is still showing.
            if (progress_dialog.isShowing()) {
                progress_dialog.dismiss();
            }

            String toast_text = "";

            // These branches read the status code from doInBackground. Only a code above 1, one
            // entry or more, reloads the screen from the database.
            if (result > 1) {
                // Reloads the current and next prayer and the pages from the database that now
                // holds the new entries.
                init();
                toast_text = "Времената за молитва бяха обновени!";
            } else if (result == 1) {
                toast_text = "Времената за молитва са актуални!";
            } else {
                toast_text = "Не могат да се вземат времена за молитва в момента.";
            }

            Toast.makeText(mContext, toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
