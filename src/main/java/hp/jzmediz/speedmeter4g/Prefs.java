package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Klasa zapisująca ustawenia aplikacji
 *
 */
public class Prefs {

    /**
     * pobranie czasu animacji przejścia (włączona lub nie)
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca czas animacji (ms)
     */
    public static int getAnimationDuration(Context context) {
        // Returns 100 ms when animationCbx is checked, which is the default, and 500 ms when it is
        // not.
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animationCbx", true) ? 100 : 500);
    }

    /**
     * zapisuje timeout dla połączenia socket'owego
     * @param context  kontekst aktualnej aktywności
     * @param value  mnożnik timeout'u dla połączenia
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie false
     */
    public static boolean setSocketTimeout(Context context, float value) {
        // Every setter uses commit(), which writes synchronously and returns false if the write
        // failed.
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores a multiplier, not milliseconds. ServerPinger multiplies 3000 ms by this value.
        editor.putFloat("sockettimeout", value);
        return editor.commit();
    }

    /**
     * zapisuje czas opóźnienia między dialogiem zachęcającym do oceniania aplikcji w sklepie
     * @param context  kontekst aktualnej aktywności
     * @param value  czas między dialogami zachęcającymi do oceniania
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie false
     */
    public static boolean setVoteInterval(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("voteinterval", value);
        return editor.commit();
    }

    /**
     * zapisuje ostatnio używany test na serwerze
     * @param context  kontekst aktualnej aktywności
     * @param value  wartość testu
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie false
     */
    public static boolean setTestsServer(Context context, String value) {
        // The same "myPrefs" file is opened with MODE_PRIVATE here and with MODE_MULTI_PROCESS
        // elsewhere.
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tests_server", value);
        return editor.commit();
    }

    /**
     * zapisuje czy aplikacja został oceniona w sklepie
     * @param context  kontekst aktualnej aktywności
     * @param value  true jeśli aplikacja została oceniona, w przeciwnym razie false
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie false
     */
    public static boolean setVoteAndRemoveClicked(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("vote_and_remove_clicked", value);
        return editor.commit();
    }

    /**
     * pobiera czas opóźnienia między dialogiem zachęcającym do oceniania aplikcji w sklepie
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca wartość wybranego czasu opóźnienia (jeśli czas opóźnienia nie został wcześniej wybrany zwraca domyślną wartość - 3)
     */
    public static int getVoteInterval(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        // Returns 3 when no value has been saved.
        return sharedPreferences.getInt("voteinterval", 3);
    }

    /**
     * zapisuje ilość wykonanych testów
     * @param context  kontekst aktualnej aktywności
     * @param value  ilość testów
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie wartość false
     */
    public static boolean setTestsCounter(Context context, int value) {
        // Stores the value as given. Any increment is left to the caller.
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("testsCounter", value);
        return editor.commit();
    }

    /**
     * zapisuje dane inicjalizacyjne aplikacji
     * @param context  kontekst aktualnej aktywności
     * @param data  dane do zapisania
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie wartość false
     */
    public static boolean setInitData(Context context, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("init_data", data);
        return editor.commit();
    }

    /**
     * pobiera timeout dla połączenia socket'owego
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca wartość wybranego timeout'a dla połączenia socket'owego (jeśli nie został wcześniej wybrany zwraca domyślną wartość - 1.0)
     */
    public static float getSocketTimeout(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);

        // Returns 1.0 when no value has been saved, which gives a 3000 ms connect timeout in
        // ServerPinger.
        return sharedPreferences.getFloat("sockettimeout", 1.0f);
    }

    /**
     * zapisuje ilość wykonanych testów po której reklamy zostaną usunięte
     * @param context  kontekst aktualnej aktywności
     * @param value  ilość testów
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie wartość false
     */
    public static boolean setSmartAdsRemove(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("smart_ads_remove", value);
        return editor.commit();
    }

    /**
     * pobiera ilość wykonanych testów po której uprawniającą do usunięcia reklam
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca ilość testów uprawniających do usunięcia reklam
     */
    public static int getSmartAdsRemove(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);

        // Returns 0 when no value has been saved.
        return sharedPreferences.getInt("smart_ads_remove", 0);
    }

    /**
     * pobiera ilość wykonanych testów po której pierwsze reklamy zostaną usunięte
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca zapisaną ilość testów (domyślnie 0)
     */
    public static int getSmartAdsFirst(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);

        // Returns 0 when no value has been saved.
        return sharedPreferences.getInt("smart_ads_first", 0);
    }

    /**
     * zapisuje ilość wykonanych testów po której pierwsze reklamy zostaną usunięte
     * @param context  kontekst aktualnej aktywności
     * @param value  ilość testów
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie wartość false
     */
    public static boolean setSmartAdsFirst(Context context, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("smart_ads_first", value);
        return editor.commit();
    }

    /**
     * pobiera informację, czy aplikacja została oceniona w sklepie
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca true jeśli aplikacja została oceniona, w przeciwnym razie false
     */
    public static boolean getVoteAndRemoveClicked(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        // Returns false until setVoteAndRemoveClicked has stored a value.
        return sharedPreferences.getBoolean("vote_and_remove_clicked", false);
    }

    /**
     * pobiera dane inicjalizacyjne aplikacji
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca zapisane dane lub pusty string
     */
    public static String getInitData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        // Returns an empty string when nothing has been saved, so callers must handle an empty
        // value.
        return sharedPreferences.getString("init_data", "");
    }

    /**
     * pobiera zapisane dane o serwerach
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca zapisane dane o serwerach lub pusty string
     */
    public static String getUserServersData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

        // Returns an empty string when no servers have been saved.
        return sharedPreferences.getString("user_servers_data", "");
    }

    /**
     * zapisuje dane o serwerach
     * @param context  kontekst aktualnej aktywności
     * @param data  string z danymi o serwerach
     *
     * @return zwraca true jeśli dane zostały poprawnie zapisane, w przeciwnym razie wartość false
     */
    public static boolean setUserServersData(Context context, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_servers_data", data);
        return editor.commit();
    }

    /**
     * pobiera informację, czy wysyłanie statystyk wyników testów jest włączone w ustawieniach
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca wartość true - gdy dane mają być wysłane (wybrane w ustawieniach), w przeciwnym razie false
     */
    public static boolean getSentStatistics(Context context) {
        // Unlike most keys, this one is read from the default preferences file, where the settings
        // screen checkbox stores it, and not from "myPrefs". It defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentStatisticsCbx", true);
    }

    /**
     * pobiera ilość wykonanych testów
     * @param context  kontekst aktualnej aktywności
     *
     * @return zwraca ilość wykonanych testów
     */
    public static int getTestsCounter(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "myPrefs", Context.MODE_PRIVATE);

        // Returns 0 when no value has been saved.
        return sharedPreferences.getInt("testsCounter", 0);
    }

}
