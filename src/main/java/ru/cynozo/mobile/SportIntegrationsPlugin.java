/*
 * Exposes two native actions to the web layer: sharing event text through the system chooser, and
 * opening the calendar insert screen prefilled with an event. Both check their input on the
 * calling thread and reject at once when it is missing. Otherwise they launch the activity on the
 * UI thread and resolve with opened true once startActivity returns.
 */
package ru.cynozo.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SportIntegrations")
public class SportIntegrationsPlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text");
        // Blank text such as three spaces is rejected, because trim leaves it empty, while the
        // title may be omitted.
        if (text == null || text.trim().isEmpty()) {
            call.reject("Нет текста события");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "CynoZo"));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // If no activity can handle the intent, startActivity throws and the call is
                // rejected instead of resolved.
                getActivity().startActivity(Intent.createChooser(intent, "Поделиться событием"));
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (ActivityNotFoundException error) {
                call.reject("Нет приложения для отправки");
            }
        });
    }

    @PluginMethod
    public void addToCalendar(PluginCall call) {
        Long start = call.getLong("start");
        Long end = call.getLong("end");
        // start and end are epoch milliseconds passed straight to the calendar extras; an end
        // equal to or before the start, for example start 1000 and end 1000, is rejected.
        if (start == null || end == null || end <= start) {
            call.reject("Дата события не указана");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(
                    CalendarContract.Events.CONTENT_URI
                );
                intent.putExtra(CalendarContract.Events.TITLE, call.getString("title", "CynoZo"));
                intent.putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    call.getString("text", "")
                );
                intent.putExtra(
                    CalendarContract.Events.EVENT_LOCATION,
                    call.getString("location", "")
                );
                // A missing title, text or location falls back to its default, and allDay defaults
                // to false, so events are timed unless asked otherwise.
                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_ALL_DAY,
                    call.getBoolean("allDay", false)
                );
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.longValue());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.longValue());
                getActivity().startActivity(intent);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (ActivityNotFoundException error) {
                call.reject("На телефоне не найден календарь");
            }
        });
    }
}
