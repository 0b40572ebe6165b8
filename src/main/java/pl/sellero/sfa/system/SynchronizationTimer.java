/*
 * The constructor reads the autosync mode from the registry. Mode 2 schedules a one-shot task
 * after a delay given in minutes, and mode 3 schedules a one-shot task at a clock time parsed from
 * a "start,stop" string; any other mode schedules nothing. When a scheduled task fires it only
 * sets the makeSynchronization flag. The chosen next-synchronization time is written to shared
 * preferences, and it is the stop time in mode 3.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/* Schedules automatic synchronization according to the settings given in SysRegistry.
 * After creation timer it automatically store next synchronization time.
 */

public class SynchronizationTimer
{
	/**
	 * Starts false and is set only by TimerAction, which runs on the Timer's own background
	 * thread.
	 */
	private boolean makeSynchronization;
	
	public SynchronizationTimer()
	{
		this.makeSynchronization = false;
		int option = SysRegistryUtils.getInstance().getRegistryValue("autosync_mode", 0);
		switch(option)
		{
			case 2:
				createPeriodTimer();
				break;
			case 3:
				createExactTimer();
				break;	
			default:
				break;	
		}
		
	}
	
	private void createPeriodTimer()
	{
		int timePeriod = SysRegistryUtils.getInstance().getRegistryValue("autosync_every_period", 0);
		long timeToNextSynch;
		
		// A zero or absent period (default 0) schedules nothing and leaves the stored next time
		// unchanged.
		if (timePeriod != 0)
		{
			// Converts minutes to milliseconds; for example, 15 gives 15 * 60 * 1000 = 900000.
			timeToNextSynch = timePeriod * 60 * 1000;
			Timer timer = new Timer();
			timer.schedule(new TimerAction(), timeToNextSynch);
			setNextSynchTime(new Date().getTime() + timeToNextSynch);
		}
	}
	
	private void createExactTimer()
	{
		// The same registry key is read as text here, expected as "start,stop" with each part as
		// "hour:minute", for example "08:30,17:00".
		String exactTimeString = SysRegistryUtils.getInstance().getStringRegistryValue("autosync_every_period", "");
		Calendar startExactTime;
		Calendar stopExactTime;
		try 
		{
			String[] exactTimeArray = exactTimeString.split(",");
			String[] startHourMin = exactTimeArray[0].split(":");
			String[] stopHourMin = exactTimeArray[1].split(":");
			// Both calendars start from the current date and time, and only the hour and minute
			// are replaced, so the seconds and milliseconds of now remain.
			startExactTime = Calendar.getInstance();
			stopExactTime = Calendar.getInstance();
			
			startExactTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startHourMin[0]));
			startExactTime.set(Calendar.MINUTE, Integer.parseInt(startHourMin[1]));

			Timer timer = new Timer();
			// If the start time has already passed today, Timer runs the task immediately because
			// the Date lies in the past.
			timer.schedule(new TimerAction(), startExactTime.getTime());
			
			stopExactTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stopHourMin[0]));
			stopExactTime.set(Calendar.MINUTE, Integer.parseInt(stopHourMin[1]));
			// The stop time, not the start time, is stored as the next synchronization time.
			setNextSynchTime(stopExactTime.getTimeInMillis());
			
		}
		catch(Exception ex)
		{
			// A missing comma or colon or a non-numeric part lands here; if only the stop part is
			// bad, the start task is already scheduled by this point.
			Bpower2Logs.Companion.e("SynchronizationTimer", "createExactTimer ex " + ex.getMessage());
		}
	}
	
	private void setNextSynchTime(long nextSynchTime)
	{
		// apply() writes the value asynchronously to a private preferences file.
		SharedPreferences preferences = SFARuntime.getInstance().getAppContext().getSharedPreferences( "synchronization_preferences_name", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor;
		preferencesEditor = preferences.edit();
		preferencesEditor.putLong("next_scheduled_synchronization", nextSynchTime);
		preferencesEditor.apply();
	}
	
	/**
	 * One-shot task: running it only raises the flag and performs no synchronization itself.
	 */
	private class TimerAction extends TimerTask
	{

		@Override
		public void run() 
		{
			makeSynchronization = true;
		}
		
	}
}
