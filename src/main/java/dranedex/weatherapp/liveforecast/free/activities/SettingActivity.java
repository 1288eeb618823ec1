/*
 * Shows the settings screen where the user picks units for temperature, time format,
 * precipitation, wind speed and pressure, and switches the lock screen, daily notifications and
 * the ongoing notification on or off. onCreate either sends the user straight on to MainActivity
 * when a remembered flag is stored, or it wires the views and listeners and then calls
 * loadSettings to fill the in-memory Settings object and the labels from preferences. Each unit
 * row opens a tooltip dropdown. Opening one first closes any other, and each dropdown field is
 * null whenever its tooltip is not shown. Choices only change the in-memory Settings until Done,
 * which writes everything to preferences, schedules or cancels the alarms and finishes.
 */
package dranedex.weatherapp.liveforecast.free.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.Calendar;
import java.util.Random;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.ConnectionChecker;
import dranedex.weatherapp.liveforecast.free.utils.DisplayUtils;
import dranedex.weatherapp.liveforecast.free.models.LocationNetwork;
import dranedex.weatherapp.liveforecast.free.models.Settings;
import dranedex.weatherapp.liveforecast.free.network.LocationFetcher;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.service.AlarmService;
import dranedex.weatherapp.liveforecast.free.service.NotificationService;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Any scroll of this view closes the open dropdown (see the scroll listener in onCreate).
     */
    private ScrollView scrollView;

    /**
     * Each unit setting uses a trio of fields: the label that shows the chosen unit, the dropdown
     * that is non-null only while its tooltip is on screen, and the row layout whose click opens
     * or closes that dropdown. The time, precipitation, wind speed and pressure groups below
     * follow the same pattern.
     */
    private TextView temperatureText;
    private ToolTipView temperatureDropdown;
    private LinearLayout temperatureSettingLayout;

    private TextView timeText;
    private ToolTipView timeDropdown;
    private LinearLayout timeSettingLayout;

    private TextView precipitationText;
    private ToolTipView precipitationDropdown;
    private LinearLayout precipitationSettingLayout;

    private TextView windSpeedText;
    private ToolTipView windSpeedDropdown;
    private LinearLayout windSpeedSettingLayout;

    private TextView pressureText;
    private ToolTipView pressureDropdown;
    private LinearLayout pressureSettingLayout;

    /**
     * onActivityResult unchecks this toggle when overlay permission is still missing, and that
     * change also goes through its listener into settings.
     */
    private ToggleButton lockScreenToggle;
    /**
     * Both notification toggles are made clickable only if connectionChecker reports notifications
     * enabled when the screen is created.
     */
    ToggleButton dailyNotificationToggle;
    ToggleButton ongoingNotificationToggle;
    /**
     * Created in onCreate after the redirect check. It gates the notification toggles and the
     * alarm work done on Done.
     */
    private ConnectionChecker connectionChecker;

    /**
     * Host layout for every dropdown tooltip. Each tooltip is anchored to the dropdown icon of its
     * row.
     */
    private ToolTipRelativeLayout popupParent;

    /**
     * Working copy of all choices. loadSettings fills it, toggles and dropdown clicks change it,
     * and only the Done handler persists it. Leaving by back or close drops any changes.
     */
    private Settings settings = new Settings();
    /**
     * True only when the starting intent carries key_resetting_unit as true. It skips the
     * remembered redirect, hides the lock screen, notification and status bar sections, shows the
     * toolbar, and adds CLEAR_TOP and SINGLE_TOP to the Done intent.
     */
    private boolean isResettingUnit = false;
    /**
     * Instance used for the boolean get and save calls. String, int and object values go through
     * the static PreferenceHelper methods instead.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * mainView, toolbar and statusBarOverlay are sized or shown by loadSettings, depending on
     * isResettingUnit.
     */
    private LinearLayout mainView;
    private Toolbar toolbar;
    private LinearLayout statusBarOverlay;

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        // The contains test is a plain substring check, so responses without that text are never
        // handed to Gson.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                Gson gson = new Gson();
                // The response is parsed into a JsonObject tree first, and that tree is then
                // mapped onto LocationNetwork through a TypeToken.
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                LocationNetwork locationNetwork = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                }.getType());
                String country_code = locationNetwork.country_code;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTip) {
        // The tapped tooltip is matched by reference and only its field is cleared, without
        // calling remove(). A later click on that row then opens a fresh dropdown instead of
        // trying to close this one.
        if (temperatureDropdown == toolTip) {
            temperatureDropdown = null;
        } else if (timeDropdown == toolTip) {
            timeDropdown = null;
        } else if (precipitationDropdown == toolTip) {
            precipitationDropdown = null;
        } else if (windSpeedDropdown == toolTip) {
            windSpeedDropdown = null;
        } else if (pressureDropdown == toolTip) {
            pressureDropdown = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1102) {
            // Runs for request code 1102. If overlay permission was not granted, unchecking the
            // toggle fires its listener with false, which sets settings.isLockScreen back to false
            // without asking for permission again.
            if (!AppUtils.hasOverlayPermission(SettingActivity.this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Leaves without saving. Only the Done handler writes preferences.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        try {
            // A translucent status bar and a transparent colour let content draw behind the status
            // bar. loadSettings adds padding or an overlay of status-bar height to make room for
            // it. Failures here are printed and the screen still loads.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_setting);
        try {
            // getExtras() returns null when the intent has no extras. The resulting exception is
            // caught and isResettingUnit stays false.
            isResettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception ignored) {
        }
        // This check runs before any view lookup. When the redirect fires, the activity is already
        // finishing, so returning skips all wiring. In resetting mode the redirect is skipped, so
        // the screen shows even after setup was remembered.
        if (!isResettingUnit && redirectIfRemembered()) {
            return;
        }
        connectionChecker = new ConnectionChecker(getContext());
        TextView setting_done = (TextView) findViewById(R.id.tvDone);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        temperatureSettingLayout = (LinearLayout) findViewById(R.id.layout_temp_setting);
        timeSettingLayout = (LinearLayout) findViewById(R.id.layout_time_setting);
        precipitationSettingLayout = (LinearLayout) findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedSettingLayout = (LinearLayout) findViewById(R.id.layout_wind_speed_setting_setting);
        pressureSettingLayout = (LinearLayout) findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);
        temperatureText = (TextView) findViewById(R.id.txt_temp_setting);
        timeText = (TextView) findViewById(R.id.txt_time_setting);
        precipitationText = (TextView) findViewById(R.id.txt_precipitation_setting);
        windSpeedText = (TextView) findViewById(R.id.txt_wind_speed_setting);
        pressureText = (TextView) findViewById(R.id.txt_pressure_setting);
        scrollView = (ScrollView) findViewById(R.id.setting_scroll);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainView = (LinearLayout) findViewById(R.id.main_view);
        statusBarOverlay = (LinearLayout) findViewById(R.id.status_bar_overlay);

        // Checking the toggle without overlay permission starts the permission request, but
        // settings records true at once. onActivityResult reverts it if permission is still
        // missing.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (!AppUtils.hasOverlayPermission(SettingActivity.this)) {
                        AppUtils.requestOverlayPermission(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Flipping either notification toggle also closes any open dropdown.
                dismissDropdowns();
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                dismissDropdowns();
                settings.isOngoingNotification = isChecked;
            }
        });

        // setClickable(false) blocks taps only. loadSettings still calls setChecked with the
        // stored values, so a disabled toggle can show as on.
        if (connectionChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        // Done persists every choice, then acts on the notification settings, and finally finishes
        // this screen.
        setting_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getContext(), MainActivity.class);
                // Opened from the home screen's drawer: Done brings that home screen back.
                if (isResettingUnit) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                startActivity(mainIntent);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                // KEY_REMEMBER set to "true" is what redirectIfRemembered reads, so later launches
                // go straight to MainActivity unless resetting mode is asked for.
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getAppContext());
                // The whole Settings object is stored under KEY_SETTINGS, but loadSettings reads
                // the separate keys below. Booleans stored as strings become "true" or "false"
                // through string concatenation, and Boolean.parseBoolean reads back anything other
                // than "true" (case ignored) as false.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getAppContext());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", BaseActivity.getAppContext());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getAppContext());
                // Lock screen and ongoing notification are stored as real booleans, while daily
                // notification is stored as a string. The reads in loadSettings must use the
                // matching type for each key.
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + settings.isDailyNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // Unit indices match the dropdown order and loadSettings. Precipitation: 0 mm, 1
                // inch. Wind speed: 0 km, 1 mi, 2 m/s. Pressure: 0 mmHg, 1 hPa, 2 atm, 3 mbar.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);
                // When notifications are disabled, alarms are neither scheduled nor cancelled, so
                // earlier ones stay as they were. The same check below then shows the toast a
                // second time.
                if (connectionChecker.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // Turning the setting off cancels the half-hourly alarm and starts the service
                // once more (see cancelOngoingNotification).
                if (connectionChecker.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                BannerHolder.thirdBanner.reset();
                BannerHolder.secondBanner.reset();
                BannerHolder.firstBanner.reset();
                // MainActivity was started above, so finishing here leaves it on top. The slide
                // animation replaces the one set just after startActivity.
                SettingActivity.this.finish();
                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }
        });
        popupParent = (ToolTipRelativeLayout) findViewById(R.id.popup_parrent);
        // The tooltip host must be visible for the dropdowns to show.
        popupParent.setVisibility(View.VISIBLE);
        temperatureSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A closed dropdown opens after any other is closed, keeping at most one open. An
                // open one is removed and its field set to null, so the row click toggles it.
                if (temperatureDropdown == null) {
                    dismissDropdowns();
                    showTemperatureDropdown();
                } else {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;
                }
            }
        });

        timeSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timeDropdown == null) {
                    dismissDropdowns();
                    showTimeFormatDropdown();
                } else {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });

        precipitationSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (precipitationDropdown == null) {
                    dismissDropdowns();
                    showPrecipitationDropdown();
                } else {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });

        windSpeedSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (windSpeedDropdown == null) {
                    dismissDropdowns();
                    showWindSpeedDropdown();
                } else {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        pressureSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pressureDropdown == null) {
                    dismissDropdowns();
                    showPressureDropdown();
                } else {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        // Tapping empty space in the main layout closes any open dropdown.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDropdowns();
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // A callback that will be invoked when the scroll changes.
            @Override
            public void onScrollChanged() {
                // Closing on every scroll change keeps a dropdown from staying open while its row
                // moves away under it.
                dismissDropdowns();
            }

        });
        // Called after all listeners are attached, so each setChecked in loadSettings that changes
        // a toggle's state fires its listener. A stored lock screen value of true without overlay
        // permission therefore asks for permission as soon as the screen opens.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Location detection starts on every resume, and its result comes back through
        // onSuccess.
        super.onResume();
        // A new fetcher is made on every resume, with this activity as the target of
        // detectLocation.
        LocationFetcher locationFetcher = new LocationFetcher(this);
        locationFetcher.detectLocation(this);
    }

    /**
     * Repeats every day from today at hour:minute:second. A time that has already passed today is
     * moved to tomorrow, as AlarmManager treats a past trigger time as due at once. Setting
     * an alarm with an equal PendingIntent replaces the earlier one, so saving again does not
     * stack alarms.
     */
    private void scheduleAlarm(int id, int hour, int minute, int second) {
        Intent intentAlarm = new Intent(getContext(), AlarmService.class);
        // The extra carries the hour passed in. Intent equality for PendingIntent ignores extras,
        // so the request code id is what tells the three daily alarms apart.
        intentAlarm.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same id and intent
        // before the new one is made.
        PendingIntent alarmintent = PendingIntent.getService(this, id, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        // The calendar starts at the current date and time. Only hour, minute and second are set,
        // so the current milliseconds stay in the trigger time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Example: at 14:30, hour 12 gives 12:mm today, which has passed, so it moves to tomorrow.
        // Hour 18 stays today.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmintent);
    }

    private void scheduleDailyAlarms() {
        // The minute offset is 0 to 4, and nextInt(59) gives a second from 0 to 58. All three
        // alarms share the same minute and second: values 3 and 40 give 06:09:40, 12:09:40 and
        // 18:09:40.
        int minuteOffset = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        // Alarms fire at 6, 12 and 18 o'clock, between minute 6 and 10
        int minute = minuteOffset + 6;
        scheduleAlarm(111, 6, minute, second);
        scheduleAlarm(112, 12, minute, second);
        scheduleAlarm(113, 18, minute, second);
    }

    /**
     * Rebuilds PendingIntents with request codes 111, 112 and 113 and an AlarmService intent.
     * Intent equality ignores the missing HOUR_OF_DAY extra, so these match the alarms set by
     * scheduleAlarm and cancel them.
     */
    private void cancelDailyAlarms() {
        Intent intentAlarm = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    private void startOngoingNotification() {
        // Uses request code 0 for the NotificationService alarm. cancelOngoingNotification depends
        // on the same code and an equal intent.
        Intent intentNotification = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmintent = PendingIntent.getService(getContext(), 0, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger is now, so the service runs right away and then about every half hour.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmintent);
    }

    private void cancelOngoingNotification() {
        Intent intentNotification = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The cancel matches the alarm from startOngoingNotification through the same request code
        // 0 and an equal intent.
        alarmManager.cancel(PendingIntent.getService(getContext(), 0, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT));
        // With the setting saved off, the service removes the notification already shown.
        getContext().startService(intentNotification);
    }

    /**
     * Removes every open tooltip and nulls its field, keeping the rule that a non-null dropdown
     * field means its tooltip is on screen.
     */
    private void dismissDropdowns() {
        if (temperatureDropdown != null) {
            temperatureDropdown.remove();
            temperatureDropdown = null;
        }
        if (timeDropdown != null) {
            timeDropdown.remove();
            timeDropdown = null;
        }
        if (precipitationDropdown != null) {
            precipitationDropdown.remove();
            precipitationDropdown = null;
        }
        if (windSpeedDropdown != null) {
            windSpeedDropdown.remove();
            windSpeedDropdown = null;
        }
        if (pressureDropdown != null) {
            pressureDropdown.remove();
            pressureDropdown = null;
        }
    }

    private boolean redirectIfRemembered() {
        // KEY_REMEMBER is written as "true" by the Done handler. Any other stored text, or none,
        // counts as false here.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", SettingActivity.this));
        if (isRemember) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK and CLEAR_TOP are set first. NO_ANIMATION is added below with addFlags, so
            // all three apply.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A KEY_LOCATION_WIDGET extra on the starting intent is passed on to MainActivity,
            // together with KEY_HAS_WIDGET set to true.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);
            SettingActivity.this.finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        } else {
            // Runs when nothing is remembered, before the settings screen is built.
            AppUtils.setupFirstLaunch(getContext());
        }
        // Returns true when the activity has already started MainActivity and finished, which
        // tells onCreate to stop.
        return isRemember;
    }

    private void loadSettings() {
        // When keys are missing, the defaults are Celsius, 24-hour time, mm, km (index 0) and hPa.
        // Pressure is the only int read whose default is 1 rather than 0.
        Boolean isTemperatureFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", SettingActivity.this));
        temperatureText.setText(getString(isTemperatureFahrenheit ? R.string.F : R.string.C));
        this.settings.isTemperatureF = isTemperatureFahrenheit;
        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", SettingActivity.this));
        timeText.setText(getString(isTimeFormat12 ? R.string.TwelveHour : R.string.TwentyFourHour));
        this.settings.isTimeFormat12 = isTimeFormat12;
        int precipitationIndex = PreferenceHelper.getIntSPR("key_precipitation_unit", SettingActivity.this, 0);
        precipitationText.setText(getString(precipitationIndex == 0 ? R.string.mm_str : R.string.inch_str));
        this.settings.precipitationUnit = precipitationIndex;
        int windSpeedIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", SettingActivity.this, 0);
        String windSpeedUnit = getString(R.string.distance_km);
        // A stored wind index other than 1 or 2 shows the km label but is kept unchanged in
        // settings.
        if (windSpeedIndex == 1) {
            windSpeedUnit = getString(R.string.distance_mi);
        } else if (windSpeedIndex == 2) {
            windSpeedUnit = getString(R.string.distance_mpers);
        }
        windSpeedText.setText(windSpeedUnit);
        this.settings.windSpeedUnit = windSpeedIndex;
        int pressureIndex = PreferenceHelper.getIntSPR("key_pressure_unit", SettingActivity.this, 1);
        String pressureUnit = getString(R.string.hpa_str);
        // A stored pressure index outside 0 to 3 shows hPa but is kept unchanged in settings. For
        // example, index 3 shows mbar.
        if (pressureIndex == 0) {
            pressureUnit = getString(R.string.mmhg_str);
        } else if (pressureIndex == 1) {
            pressureUnit = getString(R.string.hpa_str);
        } else if (pressureIndex == 2) {
            pressureUnit = getString(R.string.atm_str);
        } else if (pressureIndex == 3) {
            pressureUnit = getString(R.string.mbar_str);
        }
        pressureText.setText(pressureUnit);
        this.settings.pressureUnit = pressureIndex;
        Boolean isNoti = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", SettingActivity.this));
        dailyNotificationToggle.setChecked(isNoti);
        this.settings.isDailyNotification = isNoti;
        Boolean isOngoingNoti = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", SettingActivity.this);
        ongoingNotificationToggle.setChecked(isOngoingNoti);
        this.settings.isOngoingNotification = isOngoingNoti;
        Boolean isLockscreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", SettingActivity.this);
        lockScreenToggle.setChecked(isLockscreen);
        this.settings.isLockScreen = isLockscreen;
        // Resetting mode hides the lock screen, notification and status bar sections, sizes the
        // overlay to the status bar height, and shows a toolbar whose navigation button acts like
        // back.
        if (isResettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = DisplayUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);

            mainView.setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onBackPressed();
                }
            });
        } else {
            // Outside resetting mode there is no toolbar, so the top padding keeps content clear
            // of the translucent status bar. Both modes pad the bottom by the navigation bar
            // height.
            mainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, DisplayUtils.getNavigationBarHeight(this));
        }
    }

    /**
     * Builds a vertical list of option TextViews inside a tooltip anchored to the precipitation
     * dropdown icon. The option order matches the stored indices 0 and 1. Each click updates the
     * label and settings, then closes the tooltip.
     */
    private void showPrecipitationDropdown() {
        LinearLayout linearLayout = new LinearLayout(SettingActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView mm = new TextView(SettingActivity.this);
        mm.setText(getString(R.string.mm_str));
        mm.setTextColor(Color.parseColor("#dd781d"));
        // TextView.setPadding takes pixels, so the option spacing is in pixels and does not scale
        // with screen density.
        mm.setPadding(50, 10, 50, 10);
        linearLayout.addView(mm);
        mm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(mm.getText());
                settings.precipitationUnit = 0;
                // The null check covers the case where the field was already cleared, for example
                // by dismissDropdowns or onToolTipViewClicked.
                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });

        final TextView inch = new TextView(SettingActivity.this);
        inch.setText(getString(R.string.inch_str));
        inch.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(inch);
        inch.setPadding(50, 10, 50, 10);
        inch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(inch.getText());
                settings.precipitationUnit = 1;
                if (precipitationDropdown != null) {
                    precipitationDropdown.remove();
                    precipitationDropdown = null;
                }
            }
        });

        com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip();
        toolTip.withContentView(linearLayout);
        // The returned view is kept in the field, which marks this dropdown as open until
        // something removes it and sets the field to null.
        precipitationDropdown = popupParent.showToolTipForView(toolTip, findViewById(R.id.img_precipitation_dropdown));
        // Registers this activity, so a tap on the tooltip itself clears the field through
        // onToolTipViewClicked.
        precipitationDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Same layout as the precipitation dropdown, with three options in index order 0 km, 1 mi and
     * 2 m/s.
     */
    private void showWindSpeedDropdown() {
        LinearLayout linearLayout = new LinearLayout(SettingActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView km = new TextView(SettingActivity.this);
        km.setText(getString(R.string.distance_km));
        km.setTextColor(Color.parseColor("#dd781d"));
        km.setPadding(50, 10, 50, 10);
        linearLayout.addView(km);
        km.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(km.getText());
                // Only the index is stored. The label text is copied from the option, so it always
                // matches what loadSettings shows for the same index.
                settings.windSpeedUnit = 0;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        final TextView mi = new TextView(SettingActivity.this);
        mi.setText(getString(R.string.distance_mi));
        mi.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(mi);
        mi.setPadding(50, 10, 50, 10);
        mi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(mi.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        final TextView ms = new TextView(SettingActivity.this);
        ms.setText(getString(R.string.distance_mpers));
        ms.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(ms);
        ms.setPadding(50, 10, 50, 10);
        ms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(ms.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedDropdown != null) {
                    windSpeedDropdown.remove();
                    windSpeedDropdown = null;
                }
            }
        });

        com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip();
        toolTip.withContentView(linearLayout);
        windSpeedDropdown = popupParent.showToolTipForView(toolTip, findViewById(R.id.img_wind_speed_dropdown));
        windSpeedDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Four options in index order 0 mmHg, 1 hPa, 2 atm and 3 mbar, matching the branches in
     * loadSettings.
     */
    private void showPressureDropdown() {
        LinearLayout linearLayout = new LinearLayout(SettingActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView mmhg = new TextView(SettingActivity.this);
        mmhg.setText(getString(R.string.mmhg_str));
        mmhg.setTextColor(Color.parseColor("#dd781d"));
        mmhg.setPadding(50, 10, 50, 10);
        linearLayout.addView(mmhg);
        mmhg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(mmhg.getText());
                settings.pressureUnit = 0;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });
        final TextView hpa = new TextView(SettingActivity.this);
        hpa.setText(getString(R.string.hpa_str));
        hpa.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(hpa);
        hpa.setPadding(50, 10, 50, 10);
        hpa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(hpa.getText());
                settings.pressureUnit = 1;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        final TextView atm = new TextView(SettingActivity.this);
        atm.setText(getString(R.string.atm_str));
        atm.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(atm);
        atm.setPadding(50, 10, 50, 10);
        atm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(atm.getText());
                settings.pressureUnit = 2;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        final TextView mbar = new TextView(SettingActivity.this);
        mbar.setText(getString(R.string.mbar_str));
        mbar.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(mbar);
        mbar.setPadding(50, 10, 50, 10);
        mbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(mbar.getText());
                settings.pressureUnit = 3;
                if (pressureDropdown != null) {
                    pressureDropdown.remove();
                    pressureDropdown = null;
                }
            }
        });

        com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip();
        toolTip.withContentView(linearLayout);
        pressureDropdown = popupParent.showToolTipForView(toolTip, findViewById(R.id.img_pressure_dropdown));
        pressureDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Two options that set the boolean isTimeFormat12 rather than an index. The Done handler
     * stores it as the string "true" or "false".
     */
    private void showTimeFormatDropdown() {
        LinearLayout linearLayout = new LinearLayout(SettingActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView format12 = new TextView(SettingActivity.this);
        format12.setText(getString(R.string.TwelveHour));
        format12.setTextColor(Color.parseColor("#dd781d"));
        format12.setPadding(50, 10, 50, 10);
        linearLayout.addView(format12);
        format12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(format12.getText());
                settings.isTimeFormat12 = true;
                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });
        final TextView format24 = new TextView(SettingActivity.this);
        format24.setText(getString(R.string.TwentyFourHour));
        format24.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(format24);
        format24.setPadding(50, 10, 50, 10);
        format24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(format24.getText());
                settings.isTimeFormat12 = false;
                if (timeDropdown != null) {
                    timeDropdown.remove();
                    timeDropdown = null;
                }
            }
        });
        com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip();
        toolTip.withContentView(linearLayout);
        timeDropdown = popupParent.showToolTipForView(toolTip, findViewById(R.id.img_time_dropdown));
        timeDropdown.setOnToolTipViewClickedListener(this);
    }

    /**
     * Celsius sets isTemperatureF to false and Fahrenheit sets it to true. Done stores it under
     * KEY_FAHRENHEIT_TEMPERATURE as a string.
     */
    private void showTemperatureDropdown() {
        LinearLayout linearLayout = new LinearLayout(SettingActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView celsius = new TextView(SettingActivity.this);
        celsius.setText(getString(R.string.C));
        celsius.setTextColor(Color.parseColor("#dd781d"));
        celsius.setPadding(50, 10, 50, 10);
        linearLayout.addView(celsius);
        celsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(celsius.getText());
                settings.isTemperatureF = false;
                if (temperatureDropdown != null) {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;
                }
            }
        });

        final TextView fahrenheit = new TextView(SettingActivity.this);
        fahrenheit.setText(getString(R.string.F));
        fahrenheit.setTextColor(Color.parseColor("#dd781d"));
        linearLayout.addView(fahrenheit);
        fahrenheit.setPadding(50, 10, 50, 10);
        fahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(fahrenheit.getText());
                settings.isTemperatureF = true;
                if (temperatureDropdown != null) {
                    temperatureDropdown.remove();
                    temperatureDropdown = null;
                }
            }
        });
        com.nhaarman.supertooltips.ToolTip toolTip = new com.nhaarman.supertooltips.ToolTip();
        toolTip.withContentView(linearLayout);
        temperatureDropdown = popupParent.showToolTipForView(toolTip, findViewById(R.id.img_temp_dropdown));
        temperatureDropdown.setOnToolTipViewClickedListener(this);
    }

    @Override
    protected synchronized void onCloseRequested() {
        super.onCloseRequested();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
