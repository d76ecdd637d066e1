package de.ixrolor.baselib.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.ListIterator;

public abstract class TafAlarm extends BroadcastReceiver {

    protected abstract void onAlarmReceived(Context context, String id, long when, String data);

    protected abstract void startAlarm(Context context, Alarm alarm);

    /**
     * Insert an alarm into the alarm list sorted by date.
     *
     */
    public void setAlarm(Context context, String id, long when, Object data) {

        // get list of set alarms
        ArrayList<Alarm> mAlarms = getAlarmList(context);

        if (mAlarms == null) {
            mAlarms = new ArrayList<Alarm>();
        } else {
            // check if there are expired alarms
            long currentTime = System.currentTimeMillis();
            ListIterator<Alarm> iterator = mAlarms.listIterator();
            while (iterator.hasNext()) {
                if (currentTime > iterator.next().when) {
                    iterator.remove();
                }
            }
        }

        // create the new alarm
        Alarm alarm = new Alarm(id, when, new Gson().toJson(data));

        // insert sorted by date
        int tmpInteger = 0;
        if (mAlarms.size() > 0) {
            for (; tmpInteger < mAlarms.size(); tmpInteger++) {
                if (!(alarm.when < mAlarms.get(tmpInteger).when)) {
                    continue;

                }
                break;
            }
        }

        // ensure that no alarm has the same trigger time, if exists increase time by 1 sec
        if (mAlarms.size() > 0) {
            if (mAlarms != null && tmpInteger > 0 && alarm.when == mAlarms.get(tmpInteger - 1).when) {
                alarm.when = alarm.when + 1000;
                while (tmpInteger < mAlarms.size() && !(alarm.when < mAlarms.get(tmpInteger).when)) {
                    if (alarm.when == mAlarms.get(tmpInteger).when) {
                        alarm.when = alarm.when + 1000;
                    }
                    tmpInteger++;
                }
            }

        }
        mAlarms.add(tmpInteger, alarm);

        // save new list of alarms
        BaseApp.getInstance().getPrefUtility().writeStringArrayToPreferences("ixrolor_prefs", "listOfAlarms", getArrayListFromAlarms(mAlarms));

        // if first alarm needs to be set -> start it
        if (tmpInteger == 0) {
            startAlarm(context, alarm);
        }
    }

    /**
     * Removes the alarm with the defined id from the alarm list.
     *
     */
    protected void cancelAlarm(Context context, String id) {
        ArrayList<Alarm> mAlarms = getAlarmList(context);
        if (mAlarms == null) {
            return;
        }

        int tmpInteger = 0;
        int index = -1;
        for (Alarm tmpAlarm : mAlarms) {
            if (tmpAlarm.id.equalsIgnoreCase(id)) {
                index = tmpInteger;
                break;
            }
            tmpInteger++;
        }

        if (index > -1) {
            mAlarms.remove(index);

            // if first alarm removed -> start next one
            if (index == 0 && mAlarms.size() > 0) {
                startAlarm(context, mAlarms.get(0));

            }

            // save new list of alarms
            BaseApp.getInstance().getPrefUtility().writeStringArrayToPreferences("ixrolor_prefs", "listOfAlarms", getArrayListFromAlarms(mAlarms));

        }
    }

    /**
     * Handles a triggered alarm: notifies children if it is the first stored alarm,
     * otherwise restarts the first stored alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // get list of set alarms
        ArrayList<Alarm> mAlarms = getAlarmList(context);

        // if no alarm -> ignore
        if (mAlarms.size() > 0) {
            Alarm firstAlarm = mAlarms.get(0);

            // check if triggered alarm is the same
            Log.i("TAF_ALARM", "alarm received with id: " + intent.getStringExtra("id"));

            if (intent.getStringExtra("id").equalsIgnoreCase(firstAlarm.id)) {
                // notify children
                onAlarmReceived(context, firstAlarm.id, firstAlarm.when, firstAlarm.data);

                // clean up
                cancelAlarm(context, mAlarms.get(0).getId());
            } else {
                startAlarm(context, firstAlarm);

            }

        }
    }

    /**
     * Returns true if an alarm with the specific id is set.
     */
    public boolean isAlarm(Context context, String id) {

        // get list of set alarms
        ArrayList<Alarm> mAlarms = getAlarmList(context);

        if (mAlarms != null) {
            for (Alarm tmpAlarm : mAlarms) {
                if (tmpAlarm.id.equalsIgnoreCase(id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the list of set alarms.
     */
    protected static ArrayList<Alarm> getAlarmList(Context context) {
        ArrayList<String> tmpList = BaseApp.getInstance().getPrefUtility().getStringArrayFromPreferences("ixrolor_prefs", "listOfAlarms");

        ArrayList<Alarm> aList = new ArrayList<Alarm>();

        if (tmpList != null) {
            for (String tmpString : tmpList) {
                aList.add(convertStringToAlarm(tmpString));
            }
        }

        return aList;
    }

    /**
     * Return an Alarm object of the String stored in the preferences
     */
    protected static Alarm convertStringToAlarm(String alarmAsString) {

        String id = alarmAsString.split("#")[0];
        long when = Long.valueOf(alarmAsString.split("#")[1]);
        String data = alarmAsString.split("#", 3)[2];

        Alarm mAlarm = new Alarm(id, when, data);

        return mAlarm;
    }


    /**
     * Return a String representation of the Alarm object
     */
    protected static String convertAlarmToString(Alarm tmpAlarm) {

        return new StringBuilder().append(tmpAlarm.id).append("#").append(tmpAlarm.when).append("#").append(tmpAlarm.data).toString();
    }

    /**
     * Converts the ArrayList of alarms to a String ArrayList.
     */
    protected static ArrayList<String> getArrayListFromAlarms(ArrayList<Alarm> alarmList) {
        ArrayList<String> tmpList = new ArrayList<String>();

        for (Alarm tmpAlarm : alarmList) {
            tmpList.add(convertAlarmToString(tmpAlarm));
        }

        return tmpList;
    }



    /**
     * class for alarm objects.
     */
    public static class Alarm {
        private String id;
        private long when;
        private String data;

        public Alarm(String id, long when, String data) {
            this.id = id;
            this.when = when;
            this.data = data;

        }

        public String getId() {
            return id;
        }

        public long getWhen() {
            return when;
        }

        public String getData() {
            return data;
        }

    }
}
