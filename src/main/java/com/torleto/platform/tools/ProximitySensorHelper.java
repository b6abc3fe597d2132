/*
 * Decides from a sensor event whether something is close to the proximity sensor. A process-wide
 * counter gates the decision: callers raise it with increment and clear it with reset, and once it
 * reaches 7, every event reads as not near.
 */
package com.torleto.platform.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class ProximitySensorHelper {
    private static int count = 0;
    public static void reset(){
        count = 0;
    }
    public static void increment(){
        count++;
    }
    public static boolean isUnderLimit(){
        return count < 7;
    }

    public static boolean isNearSensor(SensorEvent event) {
        if (event != null) {
            Sensor sensor = event.sensor;
            if(sensor!=null)
            {
                float[] values = event.values;

                if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    if(isUnderLimit()){
                        float distance = sensor.getMaximumRange();
                        // Sensors with a maximum range of 1 or less are treated as binary, so only
                        // a reading of exactly 0 counts as near. Other sensors count readings from
                        // 0 to 3 inclusive as near; for example, with range 5 a reading of 2.5 is
                        // near and 5 is not.
                        if (distance <= 1) {

                            if (values[0] == 0) {

                                return true;
                            } else {

                                return false;
                            }
                        } else {
                            if (values[0] >= 0 && values[0] <= 3) {

                                return true;
                            } else {

                                return false;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }
}
