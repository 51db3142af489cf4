/*
 * Shows a 24-hour time picker preset to two hours and, on click, hands the picked duration in
 * milliseconds to the current PlayService timer before closing.
 */
package by.renvitro.radio.shaman;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

public class TimeActivity extends Activity implements View.OnClickListener{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer);
        TimePicker timePicker = findViewById(R.id.time_picker);
        // With the preset 2:00 left unchanged, a click yields (0+2*60)*60000 = 7,200,000 ms.
        timePicker.setCurrentHour(2);
        timePicker.setCurrentMinute(0);
        timePicker.setIs24HourView(true);
    }

    public void onClick(View view) {
        TimePicker timePicker = findViewById(R.id.time_picker);
        // Picked hours and minutes as a duration in milliseconds
        long time = (timePicker.getCurrentMinute()+timePicker.getCurrentHour()*60)*60000;
        PlayService service = PlayService.getService();
        // Without a running service the duration is dropped, but the activity still finishes.
        if(service != null)
            service.setTimer(time);
        finish();
    }
}
