/*
 * Reacts only to system time or timezone change broadcasts. It reads the date of the current rep's
 * most recent DZIENNIK row and records that date through LogBook as a log of kind "8". Any other
 * action is ignored.
 */
package pl.sellero.sfa.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SystemDateChangedReceiver extends BroadcastReceiver
{

	private static final String TAG = SystemDateChangedReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))
		{
			Bpower2Logs.Companion.i(TAG, "System date/time changed");
			
			// Stays empty when the rep has no DZIENNIK rows, and the empty value is still logged.
			String newDate = "";
			try
			{
				String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
				SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
				// The row with the highest DZN_ID is taken as the latest entry for the rep.
				String selectSql = "select DZN_DATA from DZIENNIK where DZN_ID_REP = ? order by DZN_ID desc limit 1";
				
				Cursor cursor = db.rawQuery(selectSql, new String[]{repId});
				if(cursor.moveToFirst())
				{
					newDate = cursor.getString(0);
				}
				
				cursor.close();
				
				Bpower2Logs.Companion.i(TAG, "Old system date:" + newDate);
				
				LogBook.getInstance().storeLog("8", null, newDate);
			}
			catch(Exception e)
			{
				// A failure is only logged, so no record of the change is kept for this broadcast.
				Bpower2Logs.Companion.e(TAG, "Saving date/time change log exception:" + e.getMessage());
			}
		}
			

	}
}
