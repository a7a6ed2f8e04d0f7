/*
 * Hands fetched weather sections, or an error text, to a receiver.
 */
package callback;

public interface WeatherCallback {
    void showWeather(String header, String de, String north, String south, String notes, String error);
}
