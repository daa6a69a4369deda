package pl.elnobex.lbx_android.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.DigitalClock;

import unnamed.TrackDatabase;
import pl.elnobex.lbx_android.model.LBDevice;
import unnamed.DataReceiver;
import unnamed.TimePickerHelper;
import unnamed.DateButtonListener;
import unnamed.TimeButtonListener;
import unnamed.WriteSettingsCallback;
import unnamed.StartMeasurementRunnable;
import unnamed.HideAnimationListener;
import unnamed.MainTimerThread;
import unnamed.CloseReceiver;
import unnamed.ClockClickListener;
import unnamed.StartClickListener;
import unnamed.ReportClickListener;
import unnamed.SettingsClickListener;
import unnamed.OkClickListener;
import unnamed.InputCancelClickListener;
import unnamed.DatePickerHelper;
import unnamed.PrefsSyncMode;
import unnamed.AppBuildConfig;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;

/**
 * Main screen: up to four sensor tiles in a 2x2 grid, the start/stop button, and a panel for
 * entering ride data before a registration starts. Helper classes reach its private state and
 * methods only through the static accessors at the end of the class.
 */
public class MainActivity extends AppCompatActivity {
    private static LBTrack track = null;
    /**
     * These static flags are shared by every instance and helper class, and outlive a single
     * activity instance.
     */
    public static boolean inForeground = false;             // pokazana aktywnosc
    public static boolean measuring = false;                // trwa rejestrowanie pomiarow
    public static boolean connected = true;             // status komunikacji
    public static long lastUpdateMillis;
    private ProgressBar progressBar;                        // wskaznik postepu uruchamiania przejazdu

    public static pl.elnobex.lbx_android.activity.MainActivity.BoundedList<LBData> sharedBuffer = new pl.elnobex.lbx_android.activity.MainActivity.BoundedList<>(4);
    private ProgressDialog progressDialog;                  // dialog z oknem postepu (wyswietlany podczas zapisu)

    private DigitalClock[] clocks = new DigitalClock[4];    // elementy wyświetlające dane z 4 czujników
    private TextView infoView;                              // wskazuje informacje o komunikacji z urządzeniem lub jego błąd
    private ImageView statusImage;                          // obrazek statusu komunikacji
    private Button startButton;                             // przycisk rozpoczecia i zakonczenia przejazdu
    private Button reportButton;                            // przycisk wyswietlenia listy raportow
    private Button settingsButton;                          // przycisk do wyswietlenia ustawien
    private MenuItem menuItem;                              // opcja menu (informacja o statusie)

    private Thread timerThread;                             // wątek liczący czas trwania przejazdu
    private long startTimestamp = 0;                        // czas startu przejazdu wyswietlany na ekranie
    private long lastDataTime = 0;                          // czas ostatniej sesji komunikacji
    private boolean timerActive = false;                    // przetrzymuje status watku licznika czasu

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault());  //format daty wyswietlanej razem z danymi

    private BroadcastReceiver dataReceiver = new DataReceiver(this);
    private BroadcastReceiver closeReceiver = new CloseReceiver(this);  //receiver reagujacy na prosbe o zakonczenie aplikacji

    private View.OnClickListener clockClickListener = new ClockClickListener(this); //listener obslugujacy nacisniecie okien wyswietlajacych dane

    private ScrollView inputView;                       // panel wyswietlajacy pola danych wejsciowych przejazdu (indentyfikator przejazdu, alarmy) + wybor czasu start przejazdu
    private boolean startPending = false;               // okresla czy zostalo juz zlecone uruchomienie przejazdu
    private LinearLayout dateLayout;                    // panel wyboru czasu uruchomienia przejazdu
    private TextInputEditText carIdEdit;                    // pole do wprowadzenia identyfikatora przejazdu (pojazd)
    private TextInputEditText trackIdEdit;                  // pole do wprowadzenia identyfikatora przejazdu (trasa)
    private TextInputEditText dateEdit;                     // pole tekstowe z data uruchomienia przejazdu
    private TextInputEditText timeEdit;                     // pole tekstowe z czasem uruchomienia przejazdu
    private TextInputEditText alarmLowEdit;                 // pole tekstowe ze wartoscia temperatury alarmowej dolnej progowej
    private TextInputEditText alarmHighEdit;                // pole tekstowe ze wartoscia temperatury alarmowej gornej progowej
    private TextInputEditText doorTimeEdit;                 // czas otwarcia drzwi po ktorym generowany jest alarm

    //czas uruchomienia przejazdu
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private int registrationType;       // 1 - rejestracja od ustawionego czasu
    private int connectionMode;         // tryb komunikacji odczytany z ustawien

    private MessageDialog confirmDialog;
    private TextView appTitleView;
    private TextView licenseView;

    private ArrayList ignoredDevices;                           //lista wykluczonych czujnikow

    /**
     * Funkcja ładująca aktywność i inicjjalizujaca elementy interfejsu
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ustawienie flag okna
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_main_b);

        //umiesczenie na pasku w prawej czesci napisu z nazwa aplikacji
        View view = View.inflate(this, R.layout.title_view, null);
        appTitleView = view.findViewById(R.id.textViewTitleMain);
        licenseView = view.findViewById(R.id.textViewTitleMain2);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }

        // Receivers are registered here and unregistered only in onDestroy. These calls must stay
        // paired, because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered.
        registerReceivers();
        requestStatus(); // request status of a service
        loadConnectionMode();

        GridLayout gridLayout = findViewById(R.id.gridView);
        progressBar = findViewById(R.id.progressBar);

        //utworzenie widokow wyswietlajacych dane z czujnikow
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = (DigitalClock) View.inflate(this, R.layout.digital_clock, null);
            clock.titleView = clock.findViewById(R.id.carInfo);
            clock.hoursView = clock.findViewById(R.id.carTemp);
            clock.minutesView = clock.findViewById(R.id.carTemp2);
            clock.secondsView = clock.findViewById(R.id.carTime);
            clock.iconView = clock.findViewById(R.id.carIcon);
            clock.clockView = clock.findViewById(R.id.clockView);
            clock.dayView = clock.findViewById(R.id.timeProgress2);
            clock.monthView = clock.findViewById(R.id.timeProgress3);
            clock.yearView = clock.findViewById(R.id.timeProgress4);
            clock.settingsButton = clock.findViewById(R.id.settingsButton);
            clock.iconView.setVisibility(View.INVISIBLE);
            clock.clockView.setVisibility(View.INVISIBLE);
            clock.dayView.setVisibility(View.INVISIBLE);
            clock.monthView.setVisibility(View.INVISIBLE);
            clock.yearView.setVisibility(View.INVISIBLE);
            // The tag carries the tile index 0..3 as a string.
            clock.settingsButton.setTag("" + i);
            clock.settingsButton.setOnClickListener(clockClickListener);
            clocks[i] = clock;

            // parametry dla gridview (ktora czesc siatki)
            // wiersz/kolumna, rozmiar, waga
            GridLayout.Spec rowSpec = GridLayout.spec(i / 2, 1, 1f);
            GridLayout.Spec colSpec = GridLayout.spec(i % 2, 1, 1f);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);
            lp.width = 0;
            lp.height = 0;

            gridLayout.addView(clock, lp);
        }

        //inicjalizacja przyciskow
        statusImage = findViewById(R.id.imageViewLBXStatus);    // obrazek statusu polaczenia
        infoView = findViewById(R.id.textViewInfo);             // tekst z informacja o stanie komunikacji lub bledzie

        //utworzenie przyciskow
        startButton = findViewById(R.id.buttonStart);           //rejestrowanie pomiarow
        startButton.setOnClickListener(new StartClickListener(this));

        reportButton = findViewById(R.id.buttonReport);         //lista raportow
        reportButton.setOnClickListener(new ReportClickListener(this));

        settingsButton = findViewById(R.id.buttonSettings);     //ustawienia
        settingsButton.setOnClickListener(new SettingsClickListener(this));

        //inicjalizacja obszaru wyswietlajacego dane wprowadzane do urzadzenia
        inputView = findViewById(R.id.inputView);
        // Starts transparent and gone so that showInputPanel can fade it in from alpha 0.
        inputView.setAlpha(0f);
        inputView.setVisibility(View.GONE);

        //inicjalizacja elementow wewnatrz wyswietlajaego panelu wprowadzania danych przejazdu
        carIdEdit = findViewById(R.id.editTextCarID);
        trackIdEdit = findViewById(R.id.editTextTrackID);
        alarmLowEdit = findViewById(R.id.editTextAL);
        alarmHighEdit = findViewById(R.id.editTextAH);
        doorTimeEdit = findViewById(R.id.editTextDoorTime);

        //inicjalizacja elementow dotyczacych wprowadzania daty startu przejazdu
        dateLayout = findViewById(R.id.linearDate);
        dateEdit = findViewById(R.id.editTextDate);
        timeEdit = findViewById(R.id.editTextTime);

        //utworzenie przyciskow rejestrowania pomiarow
        Button applyButton = findViewById(R.id.buttonOK);
        applyButton.setOnClickListener(new OkClickListener(this));
        Button cancelButton = findViewById(R.id.buttonInputCancel);
        cancelButton.setOnClickListener(new InputCancelClickListener(this));

        DatePickerHelper datePickerHelper = new DatePickerHelper(this);
        TimePickerHelper timePickerHelper = new TimePickerHelper(this);

        //obsluga nacisniecia przycisku wyboru daty
        Button buttonDate = findViewById(R.id.buttonChooseDate);
        if (buttonDate != null)
            buttonDate.setOnClickListener(new DateButtonListener(this, datePickerHelper));

        Button buttonTime = findViewById(R.id.buttonChooseTime);
        if (buttonTime != null)
            buttonTime.setOnClickListener(new TimeButtonListener(this, timePickerHelper));

        refreshStartButton();
        loadInputs(); // load all configuration from memory into edit fields
        // Called by hand because the system calls onConfigurationChanged only on a change, not at
        // startup. It must run after the clocks array is filled, since applyOrientation reads all
        // four tiles.
        onConfigurationChanged(getResources().getConfiguration()); // update layout of clocks after configuration change

        // mniejsza czcionka opisu i daty, gdy wymaga tego urzadzenie
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];

            if (DeviceUtils.isSmallScreen()) {
                clock.titleView.setTextSize(13);
                clock.secondsView.setTextSize(13);
            }
        }

        //sprawdzenie licencja i uruchomienie sprawdzenia uprawnien
        if (checkLicense()) {
            checkPermissions();
        }
    }

    /**
     * Funkcja zamykajaca aktywnosc
     */
    @Override
    public void finish() {
        // Back and home close only the input panel while it is visible. finish() checks
        // visibility, not alpha.
        if (inputView.getVisibility() == View.VISIBLE) {
            hideInputPanel();   //gdy wyswietlony jest panel wprowadzania danych - tylko go zamknij
        } else {
            super.finish();     //w innym przypadku zamknij aktywnosc
            overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);  //animacja
        }
    }

    /**
     * Funkcja wykonywana przy usuwaniu aktywnosci - dezaktywuje receivery i animacje
     */
    @Override
    protected void onDestroy() {
        unregisterReceivers(); //wyrejestrowanie receiverow

        //odlaczenie animacji
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];

            if (clock != null) {
                clock.clockView.running = false;
                clock.clockView.animator = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Funkcja wykonywana przy powrocie do aktywnosci z innej
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadInputs(); // reload all configuration from memory into edit fields

        //odswiez liczbe wyswietlanych zegarow (w zaleznosci od liczby podlaczonych urzadzen)
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        // devicesCount (default 1) must stay within 0..4, since the loop below indexes clocks
        // directly. All tiles are hidden first, then the first devicesCount are shown, e.g. 2
        // shows tiles 0 and 1.
        int devicesCount = pref.getInt("devicesCount", 1);

        for(int i=0; i<clocks.length; i++){
            clocks[i].setVisibility(View.INVISIBLE);
        }
        for(int i=0; i<devicesCount; i++){
            clocks[i].setVisibility(View.VISIBLE);
        }

        // tell service that activity is active
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "isActive");
        intent.putExtra("status", true);
        startService(intent);

        // aktywnosc jest na pierwszym planie
        inForeground = true;
        loadConnectionMode(); //odczytywany z ustawien

        // The timer is restarted only while measuring. onPause always stops it.
        if (measuring)
            startTimer(); //wystartowanie zegara

        //uruchomienie sprawdzenia uprawnien
        if (checkLicense()) {
            checkPermissions();
        }
    }

    /**
     * Funkcja uruchomiana po pauzowaniu aktywnosci
     */
    @Override
    protected void onPause() {
        super.onPause();

        inForeground = false;       //aktywnosc nie jest juz na pierwszym planie

        // tell service that activity is inactive
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "isActive");
        intent.putExtra("status", false);
        startService(intent);

        stopTimer();        //zatrzymanie zegara
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                return;
        }
    }

    /**
     * Funkcja tworzaca opcje menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // Index 0 is the info item and index 1 the extras item. show/hideInputPanel use menuItem,
        // so they rely on the menu having been created first.
        menuItem = menu.getItem(0);

        if (!AppBuildConfig.DEBUG && !"beta".equals(AppBuildConfig.BUILD_TYPE)) {
            MenuItem extraMenuItem = menu.getItem(1);
            extraMenuItem.setVisible(false);
        }

        return true;
    }

    /**
     * Funkcja wykonywana po wybraniu pozycji menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through finish(), so an open input panel is closed instead of leaving the
                // screen.
                finish();
                return true;

            case R.id.info:
                Intent intent = new Intent(this, StatusActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                break;

            case R.id.extras:
                Intent extrasIntent = new Intent(this, ExtrasActivity.class);
                startActivity(extrasIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Funkcja wykonywana przy zmianie konfiguracji (rotacja ekranu)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /**
     * Funkcja sprawdzajaca czy jest mozliwosc zapisywania ustawien systemowych
     */
    private void checkWriteSettings() {
        // The previous dialog is dismissed so that repeated checks on each resume do not stack
        // dialogs.
        if (confirmDialog != null)
            confirmDialog.dismiss();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                confirmDialog = new MessageDialog(new WriteSettingsCallback(this), getString(R.string.alert_system_write_settings), getString(R.string.no), getString(R.string.yes));
                confirmDialog.show(getFragmentManager(), "Dialog");
            }
        }
    }

    /**
     * Prosi o wylaczenie optymalizacji baterii dla aplikacji
     */
    private void checkBatteryOptimization(){
        // isIgnoringBatteryOptimizations needs API 23. The system prompt is opened on every check
        // until the app is exempt.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // already ignoring
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));

                startActivity(intent);
            }
        }
    }

    /**
     * Funkcja sprawdzajaca uprawnienia - do zapisu na karcie SD i lokalizacji
     */
    //gdy trzeba zapytaj o pozwolenia
    private void checkPermissions() {
        // Permissions are requested one at a time: storage with request code 1, then location with
        // code 2. The write-settings and battery prompts come only after both are granted.
        // onRequestPermissionsResult takes no action; the check runs again on the next resume.
        // Below API 23, this goes straight to the else branch.
        if (!DeviceUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else if (!DeviceUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            checkWriteSettings(); //sprawdzenie uprawnien
            checkBatteryOptimization(); //optymalizacja baterii
        }
    }

    /**
     * Funckja sprawdzajaca licencje aplikacji po uruchominiu aplikacji
     */
    private boolean checkLicense() {
        // checkStatus returns 1 for a valid license, -1 when the license has expired and -2 when
        // the app has expired. Any other value also clears the license and opens LoginActivity,
        // just without a toast.
        boolean valid = true;

        License license = new License(this);
        int result = license.checkStatus(false);

        if (result != 1) {
            License.getPreferences(this).edit().remove("key").commit();
            valid = false;

            if (result == -1) //licence expired
                Toast.makeText(this, getString(R.string.incorrect_license_date), Toast.LENGTH_SHORT).show();
            if (result == -2) //app expired
                Toast.makeText(this, getString(R.string.incorrect_license_app_date), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else { //licence is valid
            appTitleView.setText(getString(R.string.app_name));
            licenseView.setText(getString(R.string.license_valid_for, license.formatExpiryDate()));
        }

        return valid;
    }

    /**
     * Funkcja wyswietlajaca listę raportow
     */
    private void openReports() {
        TrackDatabase reportData = new TrackDatabase(this); //wczytaj bazę danych raportów
        ArrayList recordList = reportData.loadAllTracks(); //odczytaj liste zapisanych raportow
        reportData.close();

        //sprawdz czy cokolwiek zostalo zapisane
        if (recordList.size() > 0) {
            //startuj nową aktywnoś z listą zapisanych raportow
            Intent intent = new Intent(this, ReportsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        } else {
            Toast.makeText(this, getString(R.string.no_reports), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Funkcja otwierajaca nową aktywnoś z ustawieniami aplikacji
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    /**
     * Funkcja wczytujaca tryb polaczenia
     */
    private void loadConnectionMode() {
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        connectionMode = pref.getInt("mode", 0);
    }

    /**
     * Funkcja zapisuje preferencje dotyczace danych wprowadzanych przed rozpoczeciem rejestrowania
     */
    private void saveInputs() {
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        SharedPreferences.Editor editor = pref.edit();

        // Values are stored trimmed, and the trimmed text is written back so the fields match what
        // was saved.
        editor.putString("carID", carIdEdit.getText().toString().trim());
        editor.putString("trackID", trackIdEdit.getText().toString().trim());

        carIdEdit.setText(carIdEdit.getText().toString().trim());
        trackIdEdit.setText(trackIdEdit.getText().toString().trim());
        // commit is synchronous, so the values are on disk before syncPreferences reads them.
        editor.commit();
        DeviceUtils.syncPreferences(pref, PrefsSyncMode.TRACK_SETTINGS); //zapis tych preferencji
    }

    /**
     * Funkcja wczytuje dane wprowadzane podczas startu przejazdu
     */
    private void loadInputs() {
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        carIdEdit.setText(pref.getString("carID", ""));
        trackIdEdit.setText(pref.getString("trackID", ""));

        // -1000 marks an alarm that was never set and shows an empty field. A door time of 0 does
        // the same.
        int tempAlarmLow = pref.getInt("alarmL", -1000);
        alarmLowEdit.setText((tempAlarmLow == -1000) ? "" : String.format("%d", tempAlarmLow));

        int tempAlarmHigh = pref.getInt("alarmH", -1000);
        alarmHighEdit.setText((tempAlarmHigh == -1000) ? "" : String.format("%d", tempAlarmHigh));

        int tempAlarmDoor = pref.getInt("alarmDoor", 0);
        doorTimeEdit.setText("" + ((tempAlarmDoor != 0) ? tempAlarmDoor : ""));
    }

    /**
     * Funkcja uruchamia zapisywanie danych
     */
    private void startMeasurement() {
        // The checks run in this order: ride identifiers, start date (only for registration type
        // 1), alarms, then Wi-Fi. Each failure returns before anything is started.
        if (carIdEdit.length() == 0 || trackIdEdit.length() == 0) {
            Toast.makeText(this, getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
            return;
        }

        if (registrationType == 1) {
            // check fields
            if (dateEdit.length() == 0 || timeEdit.length() == 0) {
                Toast.makeText(this, getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                return;
            }

            // start datetime
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so month must already be in 0..11. Seconds and
            // milliseconds keep the current time's values here. beginMeasurement sets seconds to
            // 0.
            calendar.set(year, month, day, hour, minute);

            Date now = new Date();
            Date datetime = calendar.getTime();

            // reject a start date in the future
            if (datetime.compareTo(now) > 0) {
                Toast.makeText(this, getString(R.string.alert_date_is_after), Toast.LENGTH_SHORT).show();
                return;
            }

            // reject a start date too far in the past
            Date minAfter = DeviceUtils.shiftDate(datetime, 2);
            if (minAfter.compareTo(now) <= 0) {
                Toast.makeText(this, getString(R.string.alert_date_is_to_low), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // validate alarms
        if (!validateAndSaveAlarms() || startPending) { return; }

        // Mode 1 requires the configured SSID to be a network saved on the phone. Otherwise the
        // user is sent to the Wi-Fi dialog and nothing starts.
        if(connectionMode == 1) {
            SharedPreferences pref = DeviceUtils.getSharedSettings(this);
            if (!DeviceUtils.isNetworkSaved((WifiManager) getSystemService(WIFI_SERVICE), pref.getString("ssid", ""))) {
                SettingsActivity.showCantRemoveWifiDialog(this);
                return;
            }
        }

        // block start button
        startPending = true;
        new Handler().postDelayed(new StartMeasurementRunnable(this), 100);

        // hide keyboard
        DeviceUtils.hideKeyboard(this);
    }

    /**
     * wyswietla wprowadzone dane do rozpoczecia rejestrowania
     */
    private void showInputPanel() {
        inputView.setFocusable(true);
        menuItem.setVisible(false);
        startButton.setFocusable(false);
        reportButton.setFocusable(false);
        settingsButton.setFocusable(false);

        //wylaczenie kilkiniecia na znajdujace sie elementy jak tylko wyswietlimy panel
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];
            clock.settingsButton.setFocusable(false);
        }

        // Reopening the panel clears startPending, which allows a new start.
        startPending = false;
        inputView.setVisibility(View.VISIBLE);

        // Fades from the current alpha, so an interrupted fade continues from where it stopped.
        // The duration is 100 ms.
        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(inputView, "alpha", inputView.getAlpha(), 1f);
        valueAnimator.setupStartValues();
        valueAnimator.setDuration(100);
        valueAnimator.start();
        carIdEdit.setFocusable(true);
    }

    /**
     * chowa panel wprowadzania danych przed uruchomieniem rejestracji pomiarow
     */
    private void hideInputPanel() {
        inputView.setFocusable(false);
        menuItem.setVisible(true);
        startButton.setFocusable(true);
        reportButton.setFocusable(true);
        settingsButton.setFocusable(true);

        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];
            clock.settingsButton.setFocusable(true);
        }
        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(inputView, "alpha", inputView.getAlpha(), 0f);
        valueAnimator.setupStartValues();
        valueAnimator.setDuration(100);
        valueAnimator.start();
        valueAnimator.addListener(new HideAnimationListener(this));
    }

    /**
     * Dopasowuje ekran do orientacji (wertykalnej/horyzontalnej)
     */
    private void applyOrientation(int orientation) {
        for(int i=0; i<4; i++) {
            DigitalClock clock = clocks[i];

            // Landscape uses one line for title and date, portrait three. Only a tile still
            // showing one of the two waiting messages gets the variant for the new orientation;
            // tiles with values are left alone.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                clock.titleView.setLines(1);
                clock.secondsView.setLines(1);

                if (clock.minutesView.getText().toString().compareTo(getString(R.string.awaiting_for_data)) == 0 ||
                        clock.minutesView.getText().toString().compareTo(getString(R.string.awaiting_for_data2)) == 0) {
                    clock.hoursView.setText("");
                    clock.minutesView.setText(getString(R.string.awaiting_for_data));
                }
            } else {
                clock.titleView.setLines(3);
                clock.secondsView.setLines(3);

                if (clock.minutesView.getText().toString().compareTo(getString(R.string.awaiting_for_data)) == 0 ||
                        clock.minutesView.getText().toString().compareTo(getString(R.string.awaiting_for_data2)) == 0) {
                    clock.hoursView.setText("");
                    clock.minutesView.setText(getString(R.string.awaiting_for_data2));
                }
            }
        }
    }

    /**
     * Reset clocks to default state
     */
    private void resetClocks() {
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];

            clock.hoursView.setText("");
            clock.minutesView.setText(getString(R.string.click_start));
            clock.titleView.setText("");
            clock.secondsView.setText("");

            // Small screens get 10 here, while onCreate sets 13 for title and date.
            if (DeviceUtils.isSmallScreen())
                clock.titleView.setTextSize(10);

            clock.titleView.setTextColor(Color.BLACK);
            clock.hoursView.setTextColor(Color.BLACK);
            clock.secondsView.setTextColor(Color.BLACK);

            clock.iconView.setVisibility(View.INVISIBLE);
            clock.clockView.setVisibility(View.INVISIBLE);
            clock.monthView.setVisibility(View.INVISIBLE);
            clock.yearView.setVisibility(View.INVISIBLE);
            clock.dayView.setVisibility(View.INVISIBLE);

            clock.setBackgroundColor(getResources().getColor(R.color.data_normal_frame));
        }

        infoView.setText(getString(R.string.awaiting_for_data));
    }

    /**
     * Funkcja wyswietlajaca dane czujnika w zegarze o podanym indeksie
     */
    private void updateClock(LBData data, int index) {
        // Data arriving while not measuring is dropped, so tiles already reset by showSavingDialog
        // keep their default text.
        if (!measuring)
            return;

        DigitalClock clock = clocks[index];

        // Outdated data dims the tile to half opacity and fills the door indicator. The while loop
        // always breaks after one pass, so it acts as an if: fresh data fades the tile back to
        // full opacity over 500 ms.
        if (data.pendingReset) {
            clock.setAlpha(0.5f);
            clock.clockView.primaryProgress = 1.0f;
            clock.clockView.secondaryProgress = 1.0f;
        } else while (clock.getAlpha() != 1) {  //przywrocenie pelnej widocznosci
            ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(clock, "alpha", clock.getAlpha(), 1f);
            valueAnimator.setDuration(500);
            valueAnimator.start();
            break;
        }
        clock.minutesView.setText("");

        // Formatted with the default locale, e.g. 21.5 prints as "21.5°C", or with a comma where
        // the locale uses one.
        String temperature = String.format("%.1f\u00B0C", data.temps[0]); //wyswietlenie temperatury

        clock.hoursView.setText(temperature);

        //ustaw numer czujnika (index + 1), nazwe i numer urzadzenia
        String title = "T" + (index + 1) + ": " + data.name + ", Nr " + data.deviceId;

        clock.titleView.setText(title);

        // show date time
        String date = dateFormat.format(new Date(data.timestamp));

        clock.secondsView.setText(date);

        clock.iconView.setVisibility(View.VISIBLE);

        //ikona stanu baterii
        int batteryIcon;
        // Battery level mapping: 3 or less gives 1, 4 gives 2, 5 gives 3, 6 and above gives 4.
        // Drawables battery1 to battery4 are looked up by name and must exist.
        if(data.batteryLevel <= 3) batteryIcon = 1;
        else if(data.batteryLevel == 4) batteryIcon = 2;
        else if(data.batteryLevel == 5) batteryIcon = 3;
        else batteryIcon = 4;

        int battery = this.getResources().getIdentifier("battery" + batteryIcon, "drawable", this.getPackageName());
        clock.iconView.setImageResource(battery);

        //w stanie alarmu zmien kolor ramki i tekstu
        if (data.aboveLimit[0] || data.belowLimit[0]) {
            clocks[index].setBackgroundColor(getResources().getColor(R.color.data_alarm_frame));

            clock.titleView.setTextColor(Color.WHITE);
            clock.hoursView.setTextColor(Color.WHITE);
            clock.secondsView.setTextColor(Color.WHITE);
            clock.iconView.setColorFilter(Color.WHITE);
        } else {
            clocks[index].setBackgroundColor(getResources().getColor(R.color.data_normal_frame));

            clock.titleView.setTextColor(Color.BLACK);
            clock.hoursView.setTextColor(Color.BLACK);
            clock.secondsView.setTextColor(Color.BLACK);
            clock.iconView.setColorFilter(null);
        }

        clock.clockView.setVisibility(View.VISIBLE);
        // The door indicator is advanced only for fresh door readings. Outdated data keeps the
        // full indicator set above.
        if (data.timerEnabled && !data.pendingReset) {  //odswiez wskaznik otwartia drzwi
            clock.clockView.startTime = data.receivedAt;
            clock.clockView.periodMillis = data.intervalMs;
            clock.clockView.running = true;
            if (clock.clockView.animator == null) {
                clock.clockView.animator = clock.clockView.new UpdateThread();
                clock.clockView.animator.start();
            }
        }

        clock.dayView.setVisibility(View.VISIBLE);

        // Ponizej ta czesc odpowiada za odswiezenie danych dotyczacych czasu otwarcia drzwi

        float timeLeft = data.intervalMs / 1000f / 60f;     // milisekundy na minuty
        String doorTimeStr;

        if (data.intervalMs / 1000 % 60 == 0) {
            doorTimeStr = String.format("%d", (int) timeLeft);      // pomijanie wartosci po przecinku, gdy jest ich 0
        } else {
            doorTimeStr = String.format("%.1f", timeLeft);      //jedna wartosc po przecinku
        }

        clock.dayView.setText(doorTimeStr);

        //false, gdy czujnik jest na liscie wykluczonych
        boolean notIgnored = true;

        if (this.ignoredDevices != null) {
            for (Integer device : (ArrayList<Integer>) this.ignoredDevices) {
                if (device == data.deviceId) {
                    notIgnored = false;
                    break;
                }
            }
        }

        //dla wykluczonego czujnika bez poprawnej komunikacji ukryj status drzwi
        if (data.deviceType != LBDevice.TERMODOORMETER && !notIgnored) {
            ViewGroup.LayoutParams params = clocks[index].monthView.getLayoutParams();
            ViewGroup.LayoutParams iparams = clocks[index].yearView.getLayoutParams();

            params.width = 0;
            iparams.width = 0;

            clocks[index].monthView.setLayoutParams(params);
            clocks[index].yearView.setLayoutParams(iparams);

            clock.monthView.setVisibility(View.INVISIBLE);
            clock.yearView.setVisibility(View.INVISIBLE);
        } else {
            ViewGroup.LayoutParams params = clocks[index].monthView.getLayoutParams();
            ViewGroup.LayoutParams iparams = clocks[index].yearView.getLayoutParams();

            // Widths are restored here because the other branch sets them to 0. Without this, a
            // tile could never get its blocks back.
            params.width = getResources().getDimensionPixelSize(R.dimen.small_block_size);
            iparams.width = getResources().getDimensionPixelSize(R.dimen.small_block_size);

            clocks[index].monthView.setLayoutParams(params);
            clocks[index].yearView.setLayoutParams(iparams);

            clock.monthView.setVisibility(View.VISIBLE);
            clock.yearView.setVisibility(View.INVISIBLE);
            clock.monthView.setTextColor(Color.BLACK);

            if (data.doorStates[0] != 0) {
                // drzwi otwarte
                clock.monthView.setText("O");
                clock.monthView.setBackgroundColor(getResources().getColor(R.color.door_opened));
            } else {
                // drzwi zamkniete
                clock.monthView.setText("Z");
                clock.monthView.setBackgroundColor(getResources().getColor(R.color.door_closed));
            }

            //zmien kolor okna z statusem drzwi gdy drzwi byly otwarte dluzej niz ustawiona wartosc alarmowa
            if (data.doorAlarms[0]) {
                clock.monthView.setTextColor(Color.WHITE);
                clock.monthView.setBackgroundColor(getResources().getColor(R.color.door_opened_too_long));
            }

            // czujnik spoza listy wykluczonych
            if (notIgnored) {
                clock.yearView.setVisibility(View.VISIBLE);

                // bez poprawnej komunikacji ukryj status drzwi
                if (data.deviceType != LBDevice.TERMODOORMETER) {
                    clock.monthView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Funkcja rejestrujaca receiver DataReceiver i CloseReceiver
     **/
    private void registerReceivers() {
        // From API 33 an app-internal receiver must be registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, new IntentFilter("event-data-trans"), Context.RECEIVER_NOT_EXPORTED); //uruchom DataReceiver
            registerReceiver(closeReceiver, new IntentFilter("event-close-trans"), Context.RECEIVER_NOT_EXPORTED); //uruchom CloseReceiver
        } else {
            registerReceiver(dataReceiver, new IntentFilter("event-data-trans"), "pl.elnobex.lbx_android.permission.EVENTS", null); //uruchom DataReceiver
            registerReceiver(closeReceiver, new IntentFilter("event-close-trans"), "pl.elnobex.lbx_android.permission.EVENTS", null); //uruchom CloseReceiver
        }
    }

    /**
     * funkcja wyrejestrowywujaca receiver DataReceiver i CloseReceiver
     */
    private void unregisterReceivers() {
        unregisterReceiver(dataReceiver); //zatrzymaj odbior danych
        unregisterReceiver(closeReceiver); //zatrzymaj odbior informacji o zakonczeniu
    }

    /**
     * Funkcja wyswietlajaca komunikat o statusie komunikacji
     */
    private void showApClientMessage() {
        progressBar.setVisibility(View.GONE);

        // The dialog is shown only in the foreground, since showing a fragment dialog after the
        // state is saved throws IllegalStateException.
        if (inForeground) {
            MessageDialog dialog = new MessageDialog(null, getString(R.string.alert_ap_client), "OK", null);
            dialog.show(getFragmentManager(), "MessageDialog");
        }
    }

    /**
     * Zamiana napisu "kliknij start" na komunikat oczekiwania na dane
     */
    private void resetWaitingClocksText() {
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];
            String clockText = clock.minutesView.getText().toString();

            // Only tiles still showing the start hint are switched to the waiting message.
            if (clockText.compareTo(getString(R.string.click_start)) == 0) {
                clock.hoursView.setText("");

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    clock.minutesView.setText(getString(R.string.awaiting_for_data));
                } else {
                    clock.minutesView.setText(getString(R.string.awaiting_for_data2));
                }
            }
        }
    }

    /**
     * Ustawia na przycisku STOP lub START
     */
    private void refreshStartButton() {
        startButton.setAlpha(1.0f); //transparency of button
        if (measuring) {
            startButton.setText(getString(R.string.stop));
            startButton.setBackgroundResource(R.drawable.button_red);

            resetWaitingClocksText();
        } else {
            startButton.setText(getString(R.string.start));
            startButton.setBackgroundResource(R.drawable.button_blue);

            // The start hint contains line breaks for the tiles. They are replaced with spaces for
            // the one-line info view.
            infoView.setText(getString(R.string.click_start).replace("\n", " "));
        }
    }

    /**
     * Zmiana koloru obrazka komunikacji - zielony gdy komunikacja jest aktywna, czerwony gdy nie
     */
    private void updateStatusIcon() {
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        String lbxIp = pref.getString("lbxIp", null);

        // White while not measuring or when no lbxIp is set, even if it is saved as empty.
        // Otherwise green or red follows the static connected flag.
        if (measuring && lbxIp != null && lbxIp.compareTo("") != 0) {
            if (connected) {
                statusImage.setColorFilter(Color.GREEN); //zielony - komunikacja przebiega poprawnie
            } else {
                statusImage.setColorFilter(Color.RED); //czerwony - bledy komunikacji
            }
        } else {
            statusImage.setColorFilter(Color.WHITE); //bialy - brak rejestracji lub nie ustawiono adresu
        }
    }

    /**
     * Konczy rejestracje w interfejsie i wyswietla komunikat o trybie komunikacji
     */
    private void finishMeasurement() {
        // show saving dialog
        showSavingDialog();

        //wyswietlenie info o komunikacji
        showApClientMessage();
    }

    /**
     * Gdy trwa rejestrowanie danych zatrzymuje je. W innym przypadku wyswietla dane wprowadzane przed uruchomieniem
     */
    private void toggleMeasurement() {
        if (measuring)
            stopMeasurement();
        else
            showInputPanel();
    }

    /**
     * Funkcja wykonywana po kliknieciu START -> stan przycisku zmienia sie ze start na STOP
     */
    private void beginMeasurement() {
        // komunikat oczekiwania na dane
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = clocks[i];

            clock.hoursView.setText("");

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                clock.minutesView.setText(getString(R.string.awaiting_for_data));
            } else {
                clock.minutesView.setText(getString(R.string.awaiting_for_data2));
            }
        }

        // Set before startTimer and refreshStartButton, because both read measuring.
        measuring = true;
        startTimestamp = System.currentTimeMillis();
        // The ignored-sensor list is emptied for each new run. It is the same list object handed
        // in through setIgnoredDevices.
        if (ignoredDevices != null)
            ignoredDevices.clear();

        if (registrationType == 1) {
            Calendar calendar = Calendar.getInstance();
            // Seconds are set to 0 but milliseconds keep the current value, e.g. 14:05 becomes
            // 14:05:00.xxx.
            calendar.set(year, month, day, hour, minute, 0);

            startTimestamp = calendar.getTime().getTime();
        }

        // start timer
        startTimer();

        // refresh
        refreshStartButton();
        updateStatusIcon();

        // show searching devices
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * gdy zatrzymano proces rejestrowania pomiarow
     */
    private void showSavingDialog() {
        // reset
        measuring = false;

        // stop timer
        stopTimer();

        // reset info
        resetClocks();

        // refresh button (stop > start)
        refreshStartButton();

        // hide searching devices
        progressBar.setVisibility(View.GONE);

        // unblock clocks
        for(int i=0; i<4; i++)
            clocks[i].setAlpha(1f);

        // wyswietlenie info o zapisie
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Prosi DataService o status
     */
    private void requestStatus() {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "status");
        this.startService(intent);
    }

    /**
     * Uruchamia DataService w celu rejestrowania pomiarow
     */
    private void startDataService() {
        // The UI is switched first because beginMeasurement fixes startTimestamp, and that value
        // is put into the intent further down. Swapping the order would send the previous run's
        // timestamp.
        beginMeasurement(); //dostosuj interfejs

        SharedPreferences pref = DeviceUtils.getSharedSettings(this);

        // utworzenie serwisu komunikacji z wykorzystaniem zebranych parametrow
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "start");
        intent.putExtra("mode", connectionMode);
        // These defaults apply only when a key was never saved. loadInputs treats a missing alarm
        // differently, showing an empty field instead of -20/20.
        intent.putExtra("port", pref.getString("port", "2000")); // default
        intent.putExtra("alarmL", pref.getInt("alarmL", -20)); // default
        intent.putExtra("alarmH", pref.getInt("alarmH", 20)); // default
        intent.putExtra("alarmDoor", pref.getInt("alarmDoor", 1));
        intent.putExtra("wakeup", pref.getInt("wakeup", 5)); // default
        intent.putExtra("step", pref.getInt("step", 5)); // default
        intent.putExtra("samp", pref.getInt("samp", 5)); // default
        intent.putExtra("userCarId", carIdEdit.getText().toString());
        intent.putExtra("userTrackId", trackIdEdit.getText().toString());
        intent.putExtra("ssid", pref.getString("ssid", ""));
        intent.putExtra("deviceName", pref.getString("name", ""));

        //gdy tryb AP dodaj nazwe ssid
        if (connectionMode == 0) {
            WifiConfiguration wifiConfig = DeviceUtils.getWifiApConfiguration((WifiManager) getSystemService(WIFI_SERVICE));
            if (wifiConfig != null)
                intent.putExtra("ssid", wifiConfig.SSID);
            else
                intent.putExtra("ssid", "");
        }

        String lbxIp = pref.getString("lbxIp", null);
        String lbxPort = pref.getString("lbxPort", null);

        intent.putExtra("password", pref.getString("password", ""));
        intent.putExtra("gateway", pref.getString("gateway", "192.168.43.2"));
        intent.putExtra("lbxIp", lbxIp);
        intent.putExtra("lbxPort", lbxPort);
        intent.putExtra("proxyLogin", pref.getString("proxyLogin", null));
        intent.putExtra("proxyPassword", pref.getString("proxyPassword", null));
        intent.putExtra("startTimestamp", startTimestamp);
        intent.putExtra("registrationType", registrationType);
        intent.putExtra("devicesCount", pref.getInt("devicesCount", 1));
        // The systemId must be numeric once dashes are removed, and must fit in an int, or
        // parseInt throws. For example "12-34" becomes 1234. A missing value falls back to "0".
        intent.putExtra("deviceId", Integer.parseInt(License.getPreferences(this).getString("systemId", "0").replace("-", "")));

        startService(intent);
    }

    /**
     * Wysyla do DataService komende o zatrzymaniu
     */
    private void stopMeasurement() {
        // measuring is cleared before the stop command. showSavingDialog clears it again and
        // resets the UI.
        measuring = false;

        // zatrzymanie DataService
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "stop");
        this.startService(intent);

        // show saving dialog
        showSavingDialog();
    }

    /**
     * Uruchamia watek licznika czasu
     */
    private void startTimer() {
        timerActive = true;
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);

        updateStatusIcon();

        // At most one thread is created while the reference is held. stopTimer only clears
        // timerActive and drops the reference, never interrupting the thread, so the next
        // startTimer creates a new one.
        if (timerThread == null) {
            timerThread = new MainTimerThread(this, pref);
            timerThread.setName("MainTimerThread");
            timerThread.start();
        }
    }

    /**
     * Zatrzymuje watek licznika czasu
     */
    private void stopTimer() {
        if (!measuring)
            statusImage.setColorFilter(Color.WHITE);

        timerActive = false;
        timerThread = null;
    }

    /**
     * Funkcja wyswietlajaca dialog informacyjny
     */
    private void showDialog(String message) {
        MessageDialog dialog = new MessageDialog(null, message, null, "OK");

        // A failure to show the dialog is swallowed so that validation still returns its result.
        try {
            dialog.show(getFragmentManager(), "Dialog");
        } catch (Exception ignored) {
        }
    }

    /**
     * Sprawdzanie wprowadzonych parametrow alarmowych (gorne i dolne) oraz czasu drzwi
     */
    private boolean validateAndSaveAlarms() {
        SharedPreferences pref = DeviceUtils.getSharedSettings(this);
        SharedPreferences.Editor editor = pref.edit(); //wskaznik zapisywania danych

        //zmienne przechowywujace wartosc tekstowa pobrana z pola edycyjnego
        String alarmLowString = alarmLowEdit.getText().toString();
        String alarmHighString = alarmHighEdit.getText().toString();
        String doorTimeString = doorTimeEdit.getText().toString();

        int tempAlarmDoor = 0;

        // check if alarm is differnt than ""
        if (alarmLowString.length() == 0 || alarmHighString.length() == 0 || doorTimeString.length() == 0) {
            showDialog(getString(R.string.alert_fill_data));
            return false;
        }

        int tempAlarmLow = -20;
        int tempAlarmHigh = 20;

        try {
            tempAlarmDoor = Integer.parseInt(doorTimeString);
            tempAlarmLow = Integer.parseInt(alarmLowString);
            tempAlarmHigh = Integer.parseInt(alarmHighString);

            // Rules: low must not exceed high, low must be at least -100, and high at most 250.
            // For example, low 5 with high 2 is rejected.
            if (tempAlarmLow > tempAlarmHigh) {
                showDialog(getString(R.string.dialog_alarm));
                return false;
            }
            if (tempAlarmLow < -100) {
                showDialog(getString(R.string.error_temperatur_value_l, -100));
                return false;
            }
            if (tempAlarmHigh > 250) {
                showDialog(getString(R.string.error_temperatur_value_h, 250));
                return false;
            }

            editor.putInt("alarmL", tempAlarmLow);
            editor.putInt("alarmH", tempAlarmHigh);
            editor.putInt("alarmDoor", tempAlarmDoor);
        } catch (NumberFormatException nfe) {
            editor.putInt("alarmL", tempAlarmLow);
            editor.putInt("alarmH", tempAlarmHigh);
            editor.putInt("alarmDoor", tempAlarmDoor);
            showDialog(getString(R.string.error_temperatur_value));
            return false;
        }

        // Committed only once every check has passed.
        editor.commit();
        DeviceUtils.syncPreferences(pref, PrefsSyncMode.TRACK_SETTINGS);
        return true;
    }

    // dostep do pol i funkcji aktywnosci dla klas pomocniczych

    public static int setRegistrationType(MainActivity activity, int registrationType) {
        activity.registrationType = registrationType;
        return registrationType;
    }

    public static long setStartTimestamp(MainActivity activity, long startTimestamp) {
        activity.startTimestamp = startTimestamp;
        return startTimestamp;
    }

    public static ProgressDialog setProgressDialog(MainActivity activity, ProgressDialog dialog) {
        activity.progressDialog = dialog;
        return dialog;
    }

    public static ProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    public static ArrayList setIgnoredDevices(MainActivity activity, ArrayList ignoredDevices) {
        activity.ignoredDevices = ignoredDevices;
        return ignoredDevices;
    }

    public static void updateClockOf(MainActivity activity, LBData data, int index) {
        activity.updateClock(data, index);
    }

    public static int setYear(MainActivity activity, int year) {
        activity.year = year;
        return year;
    }

    public static long setLastDataTime(MainActivity activity, long lastDataTime) {
        activity.lastDataTime = lastDataTime;
        return lastDataTime;
    }

    public static void refreshStartButtonOf(MainActivity activity) {
        activity.refreshStartButton();
    }

    /**
     * Month is zero-based, as Calendar.set expects.
     */
    public static int setMonth(MainActivity activity, int month) {
        activity.month = month;
        return month;
    }

    public static void updateStatusIconOf(MainActivity activity) {
        activity.updateStatusIcon();
    }

    public static int setDay(MainActivity activity, int day) {
        activity.day = day;
        return day;
    }

    public static void finishMeasurementOf(MainActivity activity) {
        activity.finishMeasurement();
    }

    public static int setHour(MainActivity activity, int hour) {
        activity.hour = hour;
        return hour;
    }

    public static void startTimerOf(MainActivity activity) {
        activity.startTimer();
    }

    public static int setMinute(MainActivity activity, int minute) {
        activity.minute = minute;
        return minute;
    }

    public static ProgressDialog getProgressDialog(MainActivity activity) {
        return activity.progressDialog;
    }

    public static void toggleMeasurementOf(MainActivity activity) {
        activity.toggleMeasurement();
    }

    public static LinearLayout getDateLayout(MainActivity activity) {
        return activity.dateLayout;
    }

    public static TextInputEditText getDateEdit(MainActivity activity) {
        return activity.dateEdit;
    }

    public static TextInputEditText getTimeEdit(MainActivity activity) {
        return activity.timeEdit;
    }

    public static void openReportsOf(MainActivity activity) {
        activity.openReports();
    }

    public static void openSettingsOf(MainActivity activity) {
        activity.openSettings();
    }

    public static void startMeasurementOf(MainActivity activity) {
        activity.startMeasurement();
    }

    public static void hideInputPanelOf(MainActivity activity) {
        activity.hideInputPanel();
    }

    public static void resetWaitingClocksTextOf(MainActivity activity) {
        activity.resetWaitingClocksText();
    }

    public static void saveInputsOf(MainActivity activity) {
        activity.saveInputs();
    }

    public static void startDataServiceOf(MainActivity activity) {
        activity.startDataService();
    }

    public static ScrollView getInputView(MainActivity activity) {
        return activity.inputView;
    }

    public static boolean isTimerActive(MainActivity activity) {
        return activity.timerActive;
    }

    public static long getLastDataTime(MainActivity activity) {
        return activity.lastDataTime;
    }

    public static long getStartTimestamp(MainActivity activity) {
        return activity.startTimestamp;
    }

    public static TextView getInfoView(MainActivity activity) {
        return activity.infoView;
    }

    /**
     * Funkcja zwracajaca obiekt track
     */
    public static LBTrack getTrack() {
        return track;
    }

    /**
     * Funkcja ustawiajaca wlasciwy obiekt track
     */
    public static LBTrack setTrack(LBTrack newTrack) {
        return track = newTrack;
    }
}
