/*
 * Runs a report job in the background when an intent asks for it. It loads a stored SQL script,
 * splits it into statements, fills in placeholders and executes them against the app's SQLite
 * database. Some statements are directives rather than SQL. $ExecuteScript(...)$ runs another
 * stored script, @CalculatePlanDefExecution(...)@ builds customer lists for matching plan
 * definitions, and DecodeProdInfo* expands encoded product-info text into a RESULTPRODINFO_*
 * table. The ReportProgressTimer singleton's executing flag stops a second run from starting while
 * one is in progress and schedules the next run, while the CustomersList singleton's filter is
 * swapped and restored around plan calculations.
 */
package pl.sellero.sfa.system;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFilterItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * As an IntentService it handles queued intents one at a time on a worker thread, so the static
 * helpers below run off the main thread.
 */
public class BarReportService extends IntentService
{
	/**
	 * Return code from processSql; once a nested script returns it, the remaining statements of
	 * the calling script are skipped.
	 */
	private static final int RESULT_FAIL = -1;
	private static final int RESULT_OK = 1;
	/**
	 * Used both as the worker thread name passed to super and as the log tag.
	 */
	private static final String TAG = BarReportService.class.getSimpleName();
	
	public BarReportService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only intents carrying ReportProgressTimer=true do anything; any other intent is ignored.
		if(intent.getBooleanExtra("ReportProgressTimer", false))
		{
			// If a run is already flagged as executing, no second report is produced; the timer is
			// just cleared and restarted with 60000 as its argument.
			if(ReportProgressTimer.getInstance().isBarReportExecuting())
			{
				ReportProgressTimer.getInstance().clearTimer();
				ReportProgressTimer.getInstance().startTimer(60000);
			}
			else
			{
				// The flag is raised before any work and lowered only after the timer is
				// rescheduled, so a trigger arriving mid-run takes the branch above.
				ReportProgressTimer.getInstance().setBarReportExecuting(true);
				// With the empty default, the lookup in prepareReport finds no row and only logs.
				String uir_id = SysRegistryUtils.getInstance().getStringRegistryValue("widget_task_exec_report_id", "");
				try
				{
					prepareReport(uir_id);
				}
				catch (RuntimeException e)
				{
					Bpower2Logs.Companion.i(TAG, "report error:"+e.getMessage());
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// The last generation time is stored at minute precision in the yyyy-MM-dd HH:mm
				// form, whether or not the report succeeded.
				SFARuntime.getInstance().getSfaPersistence().setString("report_preferences_last_progress_generation", sdf.format(new Date()));
				ReportProgressTimer.getInstance().clearTimer();
				ReportProgressTimer.getInstance().startTimer();
				ReportProgressTimer.getInstance().setBarReportExecuting(false);
			}
		}
		
	}
	
	/**
	 * Joins UI_RAPORT to SQL_ZAPYTANIE through UIR_SP_NAZWA and runs the first matching script
	 * with an empty plan definition id, so $PlanDefID$ is simply removed. Its result code is not
	 * checked.
	 */
	private static void prepareReport(String uir_id)
	{
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from UI_RAPORT join SQL_ZAPYTANIE on UIR_SP_NAZWA = SQLZ_ID where UIR_ID = ?", new String[]{uir_id});
		if(c.moveToFirst())
			processSql(c.getString(c.getColumnIndex("SQLZ_ZAPYTANIE")), "");
		else
			Bpower2Logs.Companion.i(TAG, "No report with ID:"+uir_id);
		c.close();
	}
	
	/**
	 * Splits a script on semicolons and handles each non-blank statement in order, either as a
	 * nested-script directive or through executeSqlScript. A semicolon inside a string literal
	 * also splits the statement, because the split is purely textual. Returns RESULT_OK unless a
	 * SQLException occurs here or in a nested script.
	 */
	private static int processSql(String sqlScript, String plan_def_id)
	{
		int result = RESULT_OK;
		// For example, "a; b;" becomes "a" and " b"; String.split drops trailing empty pieces, and
		// blank ones in the middle are skipped below.
		String[] queryScripts = sqlScript.split("\\;");
		SQLiteDatabase dbw = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		try
		{
			// Checking the result in the loop condition stops processing after the first failing
			// nested script.
			for(int i = 0; i < queryScripts.length && result == RESULT_OK; i++)
			{
				if(!queryScripts[i].trim().equals(""))
				{
					String query = queryScripts[i].trim();
					// The directive can appear anywhere in the statement; the whole statement is
					// replaced by the referenced script, and any other text in it is ignored.
					if(query.indexOf("$ExecuteScript") > -1)
					{
						// $ExecuteScript(<SQLZ_ID>)$ runs another stored script
						String scriptId = query.substring(query.indexOf("$ExecuteScript(")+15);
						scriptId = scriptId.substring(0, scriptId.indexOf(")$"));
						Bpower2Logs.Companion.i(TAG, "Getting other script with ID:"+scriptId);
						Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from SQL_ZAPYTANIE where SQLZ_ID = ?", new String[]{scriptId});
						if(c.moveToFirst())
							query = c.getString(c.getColumnIndex("SQLZ_ZAPYTANIE"));
						else
						{
							Bpower2Logs.Companion.i(TAG, "No sql script with ID: "+scriptId);
							// An empty query makes the recursive call below see only a blank
							// piece, so a missing script counts as success.
							query = "";
						}
						c.close();
						// The nested script receives the same plan definition id, and its failure
						// propagates through the loop condition.
						result = processSql(query, plan_def_id);
					}
					else
					{
						executeSqlScript(query, dbw, plan_def_id);
						Bpower2Logs.Companion.i(TAG, "Report query executed");
					}
				}
			}
		}
		catch (SQLException e)
		{
			// A SQL error ends the whole script rather than just this statement.
			Bpower2Logs.Companion.i(TAG, "report SQL exception:"+e.getMessage());
			result = RESULT_FAIL;
		}
		return result;
	}
	
	private static void executeSqlScript(String statement, SQLiteDatabase dbw, String plan_def_id)
	{
		String s = formatSql(statement, plan_def_id);
		String str = s.length() > 100 ? s.substring(0, 100) : s; 
		if(s.indexOf("@PlanCustomersList") == -1)
		{
			// The DecodeProdInfo check comes first, so a statement naming both directives is
			// treated as a decode.
			if(s.indexOf("DecodeProdInfo") >= 0)
			{
				decodeProdInfo(s, dbw);
			}
			else if(s.indexOf("@CalculatePlanDefExecution") >= 0)
			{
				calculateCollectiveDpcf(s);
			}
			else
			{
				dbw = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
				dbw.execSQL(s);
			}
			Bpower2Logs.Companion.i(TAG, "Done");
		}
	}
	
	/**
	 * The parameters are read as executor id, date from, date to and plan type. At least four
	 * comma-separated values are needed. Each plan definition matching them is calculated under
	 * its own customer filter.
	 */
	private static void calculateCollectiveDpcf(String statement)
	{
		// 27 is the length of "@CalculatePlanDefExecution(". For "@CalculatePlanDefExecution(7, A,
		// B, 3)@" the text after it becomes "7, A, B, 3" once ")@" is removed.
		String params = statement.substring(statement.indexOf("@CalculatePlanDefExecution(")+27);
		params = params.replace(")@", "");
		String[] paramTable = params.split("\\,");
		for(int p = 0; p < paramTable.length; p++)
			paramTable[p] = paramTable[p].trim();
		String plan_def_slo_typ = paramTable[3];
				
		Bpower2Logs.Companion.i(TAG, "calculateCollectiveDpcf params "+paramTable[0]+" "+paramTable[3]+" "+paramTable[1]+" "+paramTable[2]);
		
		SQLiteDatabase dbr = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor c = dbr.rawQuery("select PLD_ID from PLAN_DEF where PLD_ID_WYKONAWCA=? and PLD_SLO_TYP=? and PLD_DATA_OD=? and PLD_DATA_DO=?", new String[]{paramTable[0],paramTable[3],paramTable[1],paramTable[2]});
		// The user's current customer filter is saved once before the loop and restored after it,
		// because each plan below overwrites the active filter.
		CustomersList.getInstance().backUpFilter();
		while(c.moveToNext())
		{
			String plan_def_id = c.getString(0);
			// The plan's profile rows become the active filter, so the getCustomersToShow call in
			// calculateDpcf returns only that plan's customers.
			CustomersList.getInstance().setActiveListFilter(prepareClientsFiltersForDpcf(plan_def_id));
			System.err.println("calculateDpcf for "+plan_def_id);
			calculateDpcf(plan_def_slo_typ, false, plan_def_id);
		}
		CustomersList.getInstance().applyBackupFilter();
		c.close();
	}
	
	/**
	 * Substitutes $RepID$, the date placeholders and $PlanDefID$. $DateFrom$/$PlanDefDateFrom$ get
	 * the first day of the current month and $DateTo$/$PlanDefDateTo$ its last day, both as
	 * yyyy-MM-dd. Any other $...$ text is left in place.
	 */
	private static String formatSql(String sql, String plan_def_id)
	{
		String rslt = sql.replace("$RepID$", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		String dateFrom = sdf.format(cal.getTime());
		// getActualMaximum gives the real month length, so in February the end date is the 28th or
		// 29th.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		String dateTo = sdf.format(cal.getTime());

		if(dateFrom != null)
			rslt = rslt.replace("$DateFrom$", dateFrom).replace("$PlanDefDateFrom$", dateFrom);
		if(dateTo != null)
			rslt = rslt.replace("$DateTo$", dateTo).replace("$PlanDefDateTo$", dateTo);
		if(plan_def_id != null)
		{
			if(rslt.indexOf("$PlanDefID$") > -1)
				if(plan_def_id.length() == 0)
				{
					System.err.println("replace plan def " + rslt.indexOf("$PlanDefID$") + " | "+plan_def_id);
				}
			// An empty plan_def_id, as passed by prepareReport, simply deletes the placeholder.
			rslt = rslt.replace("$PlanDefID$", plan_def_id);
		}
		// Text from the first remaining "$" onward is printed to stderr as a diagnostic only; a
		// "$" at index 0 is not reported.
		int pos = rslt.indexOf("$");
		if(pos > 0)
		{
			System.err.println("replace param " +rslt.substring(pos, rslt.length()));
		}
		return rslt;
	}

	/**
	 * Rebuilds the plan_def_customers_list and plan_def_pt_customers_list tables for one plan,
	 * then runs the script configured for the plan type. The caller must set the customer filter
	 * first, because the customer rows come from whatever CustomersList currently shows.
	 */
	private static void calculateDpcf(String plan_def_slo_typ, boolean isNextMonth, String plan_def_id)
	{		
		// For plan type 3 the key is "plan_def_execution_type_id_3_script_id"; with no entry,
		// nothing is rebuilt.
		String planScriptId = SysRegistryUtils.getInstance().getStringRegistryValue("plan_def_execution_type_id_"+plan_def_slo_typ+"_script_id", "");
		System.err.println("calculateDpcf planScriptId "+planScriptId+" for pldSloTyp "+plan_def_slo_typ);
		if(!planScriptId.equals(""))
		{
			String repId = "";
			if(isNextMonth)
				repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
			else
				repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
			// The whole rebuild is collected into one semicolon-separated script and run by
			// processSql, which splits it again. The tables are dropped each time, so they only
			// hold the last plan calculated.
			String query = "drop table if exists plan_def_customers_list; ";
			query += "create table plan_def_customers_list(plan_def_id int, customer_id int, rep_id int, is_mandatory int); ";
			query += "drop table if exists plan_def_pt_customers_list; ";
			query += "create table plan_def_pt_customers_list(plan_def_pt_id int, customer_id int, rep_id int, is_mandatory int); ";
				
			// Customers explicitly linked to the plan get is_mandatory 1 below; all others get 0.
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select PLKL_ID_KLIENT, PLKL_WARTOSC from PLAN_DEF_KLIENT where PLKL_ID_PLAN_DEF = ?", new String[]{plan_def_id});
			ArrayList<String> planRelatedClients = new ArrayList<String>();
			while(c.moveToNext())
				planRelatedClients.add(c.getString(0));
			c.close();
			
			List<String> filteredCustomersToShow = CustomersList.getInstance().getCustomersToShow(null);
			System.err.println("planRelatedClients size " + planRelatedClients.size() + " filteredCustomersToShow size"+filteredCustomersToShow.size());
				
			// For example, if the filter shows customers 101 and 102 and the plan lists 102, this
			// adds (plan,101,rep,0) and (plan,102,rep,1). The ids are concatenated into the SQL
			// text, so they must be valid SQL literals.
			for(int i = 0; i < filteredCustomersToShow.size(); i++)
			{
				query += "insert into plan_def_customers_list(plan_def_id, customer_id, rep_id, is_mandatory) values (";
				query += plan_def_id+","+filteredCustomersToShow.get(i)+","+repId;
						
				if(planRelatedClients.contains(filteredCustomersToShow.get(i)))
					query += ",1)";
				else
					query += ",0)";
				query += "; ";
			}

			// Each extra filter is applied in turn, and its visible customers are written to the
			// pt table with the filter id as plan_def_pt_id. The outer filter is restored
			// afterwards.
			Set<Integer> extraFiltersIds = CustomersList.getInstance().getExtraFiltersIds();
			if(extraFiltersIds != null && extraFiltersIds.size() > 0)
			{
				CustomersList.getInstance().backUpFilter();
				Iterator<Integer> it = CustomersList.getInstance().getExtraFiltersIds().iterator();
				while(it.hasNext())
				{
					Integer efId = it.next();
					CustomersList.getInstance().applyExtraFilter(efId);
					filteredCustomersToShow = CustomersList.getInstance().getCustomersToShow(null);
					for(int i = 0; i < filteredCustomersToShow.size(); i++)
					{
						query += "insert into plan_def_pt_customers_list(plan_def_pt_id, customer_id, rep_id, is_mandatory) values (";
						query += efId+","+filteredCustomersToShow.get(i)+","+repId;
						
						if(planRelatedClients.contains(filteredCustomersToShow.get(i)))
							query += ",1)";
						else
							query += ",0)";
						query += "; ";
					}
				}
				CustomersList.getInstance().applyBackupFilter();
			}
				
			// The plan-type script runs only if the customer tables were built successfully. It
			// receives plan_def_id so its $PlanDefID$ placeholders resolve.
			int result = processSql(query, plan_def_id);
			if(result == RESULT_OK)
			{
				c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from SQL_ZAPYTANIE where SQLZ_ID = ?", new String[]{planScriptId});
				if(c.moveToFirst())
					processSql(c.getString(c.getColumnIndex("SQLZ_ZAPYTANIE")), plan_def_id);
				else
					Bpower2Logs.Companion.i(TAG, "No sql script with ID: "+planScriptId);
				c.close();
			}
			else
				Bpower2Logs.Companion.i(TAG, "Problem with plan_def_customers_list table creation");
		}
		else
			Bpower2Logs.Companion.i(TAG, "No sql script for this kind of plan");
	}
	
	/**
	 * Turns a plan's PLAN_DEF_PROFIL rows into a filter map keyed by PLPR_ID, built from field
	 * number, operator and field value. A repeated id overwrites the earlier entry, and a plan
	 * without profile rows yields an empty map.
	 */
	private static Hashtable<String, CustomerFilterItem> prepareClientsFiltersForDpcf(String plan_def_id)
	{
		Hashtable<String, CustomerFilterItem> rslt = new Hashtable<String, CustomerFilterItem>();
		SQLiteDatabase dbr = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor c = dbr.rawQuery("select PLPR_ID, PLPR_POLE_NR, PLPR_POLE_OPERATOR, PLPR_POLE_WARTOSC, PLPR_ENUM_WARTOSC, PLPR_WARTOSC, PLPR_ID_TWORCA" +
								" from PLAN_DEF_PROFIL where PLPR_ID_PLAN_DEF = ?", new String[]{plan_def_id});
		while(c.moveToNext())
			rslt.put(c.getString(0), new CustomerFilterItem(c.getString(1), c.getString(2),  c.getString(3), true));
		c.close();
		return rslt;
	}
	
	/**
	 * Parses a DecodeProdInfo directive, recreates the matching result table and fills it from
	 * encoded product-info text. The ForCustomers variants are tested before the shorter names
	 * because each short name is a prefix of the long one.
	 */
	private static void decodeProdInfo(String sql, SQLiteDatabase dbw)
	{
		Bpower2Logs.Companion.i(TAG, "decodeProdInfo:"+sql);
		int forCustomers = 0;
		String rslttbl = null;
		String params = "";
		if(sql.indexOf("DecodeProdInfoMerchForCustomers") > -1)
		{
			// 33 is the length of "@DecodeProdInfoMerchForCustomers(". The other offsets below are
			// likewise the length of each directive name plus its "(".
			params = sql.substring(sql.indexOf("@DecodeProdInfoMerchForCustomers")+33);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_MERCH";
			forCustomers = 1;
		}
		else if(sql.indexOf("DecodeProdInfoZSForCustomers") > -1)
		{
			params = sql.substring(sql.indexOf("@DecodeProdInfoZSForCustomers")+30);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_ZS";
			forCustomers = 1;
		}
		else if(sql.indexOf("DecodeProdInfoDMForCustomers") > -1)
		{
			params = sql.substring(sql.indexOf("@DecodeProdInfoDMForCustomers")+30);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_DM";
			forCustomers = 1;
		}
		else if(sql.indexOf("DecodeProdInfoMerch") > -1)
		{
			params = sql.substring(sql.indexOf("@DecodeProdInfoMerch")+21);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_MERCH";
			forCustomers = 0;
		}
		else if(sql.indexOf("DecodeProdInfoZS") > -1)
		{
			params = sql.substring(sql.indexOf("@DecodeProdInfoZS")+18);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_ZS";
			forCustomers = 0;
		}
		else if(sql.indexOf("DecodeProdInfoDM") > -1)
		{
			params = sql.substring(sql.indexOf("@DecodeProdInfoDM")+18);
			params = params.replace(")@", "");
			rslttbl = "RESULTPRODINFO_DM";
			forCustomers = 0;
		}
		
		if(rslttbl != null)
		{
			// Parameters: 0 and 1 are the date range, 2 is the rep id and 3 is the form id.
			// Parameter 4 is the customer for the five-parameter MERCH customer variant and the
			// document type for ZS/DM, and parameter 5 is the customer for the six-parameter ZS/DM
			// variants. This parsing sits outside the try below, so a too-short list or
			// non-numeric form id propagates up to onHandleIntent.
			String[] paramTable = params.split("\\,");
			Bpower2Logs.Companion.i(TAG, "params len:"+paramTable.length);
			paramTable[0] = paramTable[0].trim();
			paramTable[1] = paramTable[1].trim();
			int dataFormId = Integer.parseInt(paramTable[3].trim());
			String repId = paramTable[2].trim();
			Bpower2Logs.Companion.i(TAG, "dataFormId:"+dataFormId);
			Vector<SimpleFormItem> prodInfoDataForm = new Vector<SimpleFormItem>();
			// The form items fetched for dataFormId set both the result table's columns and how
			// the text is decoded in insertValues.
			SimpleFormBuilderTask.buildFormItems(dataFormId, prodInfoDataForm);
			Bpower2Logs.Companion.i(TAG, "prodInfoDataForm len:"+prodInfoDataForm.size());
			String query = makeBuildTableQuery(rslttbl, prodInfoDataForm);
			try
			{
				SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL("drop table if exists "+rslttbl);
				SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(query);
				Bpower2Logs.Companion.i(TAG, "Result table "+rslttbl+" created");
				String docIDFieldName = null;
				String pim_txt_field = null;
				String clientIdFieldName = null;
				String selectQuery = null;
				String[] param = null;
				if(rslttbl.equals("RESULTPRODINFO_MERCH"))
				{
					docIDFieldName = "WIZ_ID";
					pim_txt_field = "PIM_TXT";
					clientIdFieldName = "WIZ_ID_KLIENT";
					if(forCustomers != 0)
					{
						// With an explicit customer parameter, only that customer's documents are
						// read; otherwise every customer linked to the rep through R1KLI_REP is
						// included.
						if(paramTable.length == 5)
						{
							selectQuery = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID left join UI_NAZWA on PIM_ID_UIN = UIN_ID where d between ? and ? and WIZ_ID_KLIENT = ? and PIM_ID_UIN = ? order by PIM_ID_WIZYTA, PIM_NR";
							param = new String[] {paramTable[0].trim(), paramTable[1].trim(), paramTable[4].trim(), String.valueOf(dataFormId)};
						}
						else
						{
							Bpower2Logs.Companion.e(TAG, "decode prodinfo for customer 4 param "+paramTable[0].trim() + " " + paramTable[1].trim()+" "+repId+" "+dataFormId);
							selectQuery = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID inner join R1KLI_REP on R1KR_ID_KLIENT = WIZ_ID_KLIENT left join UI_NAZWA on PIM_ID_UIN = UIN_ID where d between ? and ? and R1KR_ID_REP = ? and PIM_ID_UIN = ? order by PIM_ID_WIZYTA, PIM_NR";
							param = new String[] {paramTable[0].trim(), paramTable[1].trim(), repId, String.valueOf(dataFormId)};
						}
					}
					else
					{
						// The non-customer variants filter on the document's own rep column
						// instead of the customer-rep link.
						selectQuery = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID left join UI_NAZWA on PIM_ID_UIN = UIN_ID where d between ? and ? and WIZ_ID_REP = ? and PIM_ID_UIN = ? order by PIM_ID_WIZYTA, PIM_NR";
						param = new String[] {paramTable[0].trim(), paramTable[1].trim(), repId, String.valueOf(dataFormId)};
					}
				}
				else if(rslttbl.equals("RESULTPRODINFO_ZS"))
				{
					docIDFieldName = "ZSP_ID";
					pim_txt_field = "PIZ_TXT";
					clientIdFieldName = "ZSP_ID_KLIENT";
					if(forCustomers != 0)
					{
						if(paramTable.length == 6)
						{
							System.err.println("orders for customers param 6");
							selectQuery = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID left join UI_NAZWA on PIZ_ID_UIN = UIN_ID where d between ? and ? and ZSP_ID_KLIENT = ? and PIZ_ID_UIN = ? and ZSP_SLO_DOK_TYP = ? order by PIZ_ID_ZLECENIE_SP, PIZ_NR";
							param = new String[] {paramTable[0].trim(), paramTable[1].trim(), paramTable[5], String.valueOf(dataFormId), paramTable[4]};
						}
						else
						{
							System.err.println("orders for customers param 5");
							selectQuery = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID inner join R1KLI_REP on R1KR_ID_KLIENT = ZSP_ID_KLIENT left join UI_NAZWA on PIZ_ID_UIN = UIN_ID where d between ? and ? and R1KR_ID_REP = ? and PIZ_ID_UIN = ? and ZSP_SLO_DOK_TYP = ? order by PIZ_ID_ZLECENIE_SP, PIZ_NR";
							param = new String[] {paramTable[0], paramTable[1], repId, String.valueOf(dataFormId), paramTable[4]};
						}
					}
					else
					{
						selectQuery = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID left join UI_NAZWA on PIZ_ID_UIN = UIN_ID where d between ? and ? and ZSP_ID_REP = ? and PIZ_ID_UIN = ? and ZSP_SLO_DOK_TYP = ? order by PIZ_ID_ZLECENIE_SP, PIZ_NR";
						param = new String[] {paramTable[0], paramTable[1], repId, String.valueOf(dataFormId), paramTable[4]};
					}
				}
				else if(rslttbl.equals("RESULTPRODINFO_DM"))
				{
					docIDFieldName = "DMG_ID";
					pim_txt_field = "PIG_TXT";
					clientIdFieldName = "DMG_ID_KLIENT";
					if(forCustomers != 0)
					{
						if(paramTable.length == 6)
						{
							selectQuery = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID left join UI_NAZWA on PIG_ID_UIN = UIN_ID where d between ? and ? and PIG_ID_UIN = ? and DMG_SLO_DOK_TYP = ? and DMG_ID_KLIENT = ? order by PIG_ID_DOK_MAG, PIG_NR";
							param = new String[] {paramTable[0], paramTable[1], String.valueOf(dataFormId), paramTable[4], paramTable[5]};
						}
						else
						{
							selectQuery = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID inner join R1KLI_REP on R1KR_ID_KLIENT = DMG_ID_KLIENT left join UI_NAZWA on PIG_ID_UIN = UIN_ID where d between ? and ? and PIG_ID_UIN = ? and DMG_SLO_DOK_TYP = ? and R1KR_ID_REP = ? order by PIG_ID_DOK_MAG, PIG_NR";
							param = new String[] {paramTable[0], paramTable[1], String.valueOf(dataFormId), paramTable[4], repId};
						}
					}
					else
					{
						// Warehouse documents match the rep through either DMG_ID_REP or
						// DMG_ID_REP1, so the rep id is bound twice.
						selectQuery = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID left join UI_NAZWA on PIG_ID_UIN = UIN_ID where d between ? and ? and (DMG_ID_REP = ? or DMG_ID_REP1 = ?) and PIG_ID_UIN = ? and DMG_SLO_DOK_TYP = ? order by PIG_ID_DOK_MAG, PIG_NR";
						param = new String[] {paramTable[0], paramTable[1], repId, repId, String.valueOf(dataFormId), paramTable[4]};
					}
				}
					
				Cursor cursor;
				String prodInfoTxt = "";
				String prevDocId = "";
				cursor = dbw.rawQuery(selectQuery, param);
				try
				{
				String docId;
				String prevClientId = "";
				int uin2 = 0;
				// Rows of one document are concatenated; a row is inserted when the document changes or at the end
				while(cursor.moveToNext())
				{
					docId = cursor.getString(cursor.getColumnIndex(docIDFieldName));
					
					// Because rows are ordered by document and then field number, each document's
					// rows are adjacent. For documents A, A, B, A's joined text is flushed when B
					// appears, and B is flushed as the last row; a single-row result is flushed at
					// once.
					if(prevDocId.equals("") || prevDocId.equals(docId))
					{
						prodInfoTxt += cursor.getString(cursor.getColumnIndex(pim_txt_field));
						if(cursor.isLast())
						{
							String clientId = cursor.getString(cursor.getColumnIndex(clientIdFieldName));
							
							uin2 = cursor.getInt(cursor.getColumnIndex("UIN_NUM2"));
							insertValues(rslttbl, docId, repId, clientId, prodInfoTxt, prodInfoDataForm, uin2, dbw);
						}
					}
					else
					{
						insertValues(rslttbl, prevDocId, repId, prevClientId, prodInfoTxt, prodInfoDataForm, uin2, dbw);
						prodInfoTxt = cursor.getString(cursor.getColumnIndex(pim_txt_field));
						if(cursor.isLast())
						{
							String clientId = cursor.getString(cursor.getColumnIndex(clientIdFieldName));
							
							uin2 = cursor.getInt(cursor.getColumnIndex("UIN_NUM2"));
							insertValues(rslttbl, docId, repId, clientId, prodInfoTxt, prodInfoDataForm, uin2, dbw);
						}
					}
					// These are read after any flush, so on the next document change they still
					// describe the previous document.
					prevClientId = cursor.getString(cursor.getColumnIndex(clientIdFieldName));
					uin2 = cursor.getInt(cursor.getColumnIndex("UIN_NUM2"));
					prevDocId = docId;
				}
				}
				finally
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
				// Any failure while creating or filling the table is only logged, so processSql
				// still treats the directive as successful.
				Bpower2Logs.Companion.i(TAG, "Creating result table error:"+e.getMessage());
			}
		}
		else
			Bpower2Logs.Companion.i(TAG, "Unknown PRODINFO type");
	}
	
	/**
	 * Builds the CREATE TABLE statement. It has four fixed id columns named for the table kind,
	 * then one col<fieldNum> column per form item, typed by item type. For items (1, type 1) and
	 * (2, type 15) on the ZS table this yields "create table RESULTPRODINFO_ZS(SalesDocID int,
	 * RepID int, CustomerID int, ProductID int default 0, col1 int, col2 text)".
	 */
	private static String makeBuildTableQuery(String tableName, Vector<SimpleFormItem> prodInfoDataForm)
	{
		String query = "create table "+tableName+"(";
		if(tableName.equals("RESULTPRODINFO_MERCH"))
			query += "VisitID int, RepID int, CustomerID int, ProductID int default 0";
		else if(tableName.equals("RESULTPRODINFO_ZS"))
			query += "SalesDocID int, RepID int, CustomerID int, ProductID int default 0";
		else if(tableName.equals("RESULTPRODINFO_DM"))
			query += "WhsDocID int, RepID int, CustomerID int, ProductID int default 0";
		for(int i = 0; i < prodInfoDataForm.size(); i++)
		{
			query += ", col"+prodInfoDataForm.get(i).getFieldNum();
			// column type by form field type
			switch (prodInfoDataForm.get(i).getType())
			{
				case 1:
				case 2:
				case 3:
				case 6:
				case 10:
				case 11:
				case 12:
				case 18:
				case 19:
				case 20:
				case 23:
				case 99:
					query +=" int";
					break;
				case 15:
					query += " text";
					break;
				case 5:
				case 7:
				case 8:
					query += " timestamp";
					break;
				case 9:
					query += " float";
					break;
				case 4:
				case 28:
					query += " varchar(255)";
					break;
				// Unlisted types produce a column with no declared type, which SQLite accepts.
				default:
					break;
			}
		}
		query += ")";
		return query;
	}
	
	/**
	 * Decodes one document's text into product id → rows of field-number values and inserts one
	 * result row per decoded row. A failed insert is logged and the remaining rows still go in.
	 */
	private static void insertValues(String rslttbl, String docId, String repId, String clientId, String prodInfoTxt, Vector<SimpleFormItem> prodInfoDataForm, int uin2, SQLiteDatabase dbw)
	{
		String insertQuery = "insert into "+rslttbl+"(";
		// These three placeholders plus the one added per row cover doc, rep, client and product
		// ids, in that order in bindArgs.
		String valuesQuery = " values(?,?,?";
		if(rslttbl.equals("RESULTPRODINFO_MERCH"))
			insertQuery += "VisitID, RepID, CustomerID, ProductID";
		else if(rslttbl.equals("RESULTPRODINFO_ZS"))
			insertQuery += "SalesDocID, RepID, CustomerID, ProductID";
		else if(rslttbl.equals("RESULTPRODINFO_DM"))
			insertQuery += "WhsDocID, RepID, CustomerID, ProductID";
		String pidr;
		Map<String, Vector<Hashtable<Integer, String>>> decodedProdInfoTable = ProdInfoParser.changeProdInfoDataToReadableForm(new StringBuilder(prodInfoTxt), uin2, prodInfoDataForm);
		Iterator<String> it = decodedProdInfoTable.keySet().iterator();
		while(it.hasNext())
		{
			String productId = it.next();
			Vector<Hashtable<Integer, String>> pidrParsedDataArray = decodedProdInfoTable.get(productId);
			for(int row = 0; row < pidrParsedDataArray.size(); row++)
			{
				Hashtable<Integer, String> pidrParsedData = pidrParsedDataArray.get(row);
				String vq = valuesQuery+", ?";
				String iq = insertQuery;
				List<Object> bindArgs = new ArrayList<Object>();
				bindArgs.add(docId);
				bindArgs.add(repId);
				bindArgs.add(clientId);
				bindArgs.add(productId);
				for(int i = 0; i < prodInfoDataForm.size(); i++)
				{
					// Fields numbered 50 to 97 are never written, so those columns created by
					// makeBuildTableQuery stay null.
					if(prodInfoDataForm.get(i).getFieldNum() < 50 || prodInfoDataForm.get(i).getFieldNum() > 97)
					{
						iq += ", col"+prodInfoDataForm.get(i).getFieldNum();
						pidr = pidrParsedData.get(prodInfoDataForm.get(i).getFieldNum());
						switch (prodInfoDataForm.get(i).getType())
						{
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 18:
							case 19:
							case 20:
							case 23:
							case 99:
								// Numeric and date-like fields with an empty decoded value are
								// stored as "0" instead of an empty string.
								if(pidr.equals(""))
									pidr = "0";
								vq += ", ?";
								bindArgs.add(pidr);
								break;
							default:
								vq += ", ?";
								bindArgs.add(String.valueOf(pidr));
								break;
						}
					}
				}
				iq += ")";
				vq += ")";
				try
				{
					SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(iq+vq, bindArgs.toArray());
				}
				catch (Exception e)
				{
					Bpower2Logs.Companion.i(TAG, "Error executing sql:"+iq+vq);
				}
			}
		}
	}
}
