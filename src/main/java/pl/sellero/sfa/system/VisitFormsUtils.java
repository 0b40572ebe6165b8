/*
 * Builds the list of UI forms offered at rep level or customer level from the local database, then
 * flags each form and filters it. The flags cover new, edited, mandatory, signature, visit-only
 * and once-only, and the filters are rep and customer group membership and one-time fills.
 * filterCyclicForms and verifyFormShouldBeMandatory apply the form's UI_HARMONOGRAM schedule. They
 * count fills made in visits since the start of the relevant cycle to decide whether the form is
 * still due. Registry settings and the persisted rep_id feed the queries, and every lookup opens
 * and closes its own cursor.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Months;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.CycleData;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.exceptions.BeginDataNotFoundException;

public class VisitFormsUtils {

	private static final String TAG = "VisitFormsUtils";

	/**
	 * Bit flags tested against Schedule.calc in getFilterQuery: bit 1 limits fill counts to the
	 * current rep's visits, bit 2 to the given customer's visits, and 3 applies both.
	 */
	private static final int CALC_PH = 1;

	private static final int CALC_VISIT = 2;

	/**
	 * Numeric location codes; getValue exposes the integer form of each constant.
	 */
	public static enum FormLocation {

		// new forms list used in rep-level
		REP_LOCATION(1),

		// new forms list used in customer level
		VISIT_LOCATION(2);

		private int code;

		private FormLocation(int value) {
			code = value;
		}

		public int getValue() {
			return code;
		}
	}

	/** Used in rep-level */
	public static List<CustomerVisitItem> getNewForms(int enumMiejsce, String idRefRep) {
		// Rep-level call: no UIS_NUM1 filter, no customer, and today's date. The one-time check
		// therefore looks at the rep's work-day fills, and the customer group check is skipped.
		return getNewForms(enumMiejsce, idRefRep, null, null, new Date());
	}

	/** Used in customer level */
	public static List<CustomerVisitItem> getNewForms(int enumMiejsce, String idRefRep, String idOption,
			String idZbKli, Date formsInitDate) {
		List<CustomerVisitItem> formList = new ArrayList<CustomerVisitItem>();

		// The registry value is a semicolon-separated list of form ids; entries are trimmed and
		// blanks dropped, so "12; 7;;" yields ["12","7"] and an empty setting blocks nothing.
		String blockidsa = SysRegistryUtils.getInstance().getStringRegistryValue(
				"blokada_wybranych_aspektow_wizyty_ui_form", "");
		ArrayList<String> ids = new ArrayList<String>();
		String[] blockforms = blockidsa.split("\\;");
		for (int k = 0; k < blockforms.length; k++) {
			String trim = blockforms[k].trim();
			if (!trim.equals("")) {
				ids.add(trim);
			}
		}

		// The same yyyy-MM-dd format binds the SQL date parameters and parses NEW_UNTIL, so
		// comparisons in SQL are plain string comparisons of ISO-ordered dates.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String stringDate = simpleDateFormat.format(formsInitDate);
		String sql = null;
		String[] params = null;
		// A form is shown when UIS_WIDOK_OD is set and earlier than the date, or when it holds the
		// text 'null' and the date lies within UIS_WAZNE_OD..UIS_WAZNE_DO inclusive. NEW_UNTIL is
		// UIS_WAZNE_OD plus UIS_NOWY_DNI days.
		if (idOption == null) {
			params = new String[] { "" + enumMiejsce, stringDate, stringDate, stringDate };
			sql = "select UIF_ID, UIF_NAZWA, UIF_RODZAJ, UIS.*, date(uis_wazne_od,'+'||uis_nowy_dni||' days') as NEW_UNTIL"
					+ " from "
					+ "UI_FORMULARZ"
					+ " UIF"
					+ " left join "
					+ "UI_PRZYPISANIE"
					+ " UIS on UIF.UIF_ID = UIS.UIS_ID_FORM where (UIF_RODZAJ = "
					+ CustomerVisitItem.TYPE_NEW_FORM
					+ " or UIF_RODZAJ = "
					+ CustomerVisitItem.TYPE_FS_FORM
					+ ") and UIS_ENUM_MIEJSCE = ? "
					+ "and UIS_AKTYW = 1 and UIF_AKTYW = 1 "
					+ " and ((UIS_WIDOK_OD < ? and UIS_WIDOK_OD <> 'null') "
					+ "or (UIS_WIDOK_OD = 'null' and UIS_WAZNE_OD <= ? and UIS_WAZNE_DO >= ?)) "
					+ "order by UIS_SORT";
		} else {
			// Same query with a fifth parameter matching UIS_NUM1 to idOption; parameter order
			// must follow the placeholders.
			params = new String[] { "" + enumMiejsce, stringDate, stringDate, stringDate, idOption };
			sql = "select UIF_ID, UIF_NAZWA, UIF_RODZAJ, UIS.*, date(uis_wazne_od,'+'||uis_nowy_dni||' days') as NEW_UNTIL"
					+ " from "
					+ "UI_FORMULARZ"
					+ " UIF"
					+ " left join "
					+ "UI_PRZYPISANIE"
					+ " UIS on UIF.UIF_ID = UIS.UIS_ID_FORM where (UIF_RODZAJ = "
					+ CustomerVisitItem.TYPE_NEW_FORM
					+ " or UIF_RODZAJ = "
					+ CustomerVisitItem.TYPE_FS_FORM
					+ ") and UIS_ENUM_MIEJSCE = ? "
					+ "and UIS_AKTYW = 1 and UIF_AKTYW = 1 "
					+ " and ((UIS_WIDOK_OD < ? and UIS_WIDOK_OD <> 'null') "
					+ "or (UIS_WIDOK_OD = 'null' and UIS_WAZNE_OD <= ? and UIS_WAZNE_DO >= ?)) "
					+ "AND UIS_NUM1 = ? order by UIS_SORT";
		}

		Cursor cursorFA = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery(sql, params);
		// The finally block closes the cursor even if a membership or fill check throws.
		try {
		while (cursorFA.moveToNext()) {
			int idForm = cursorFA.getInt(cursorFA.getColumnIndex("UIF_ID"));
			CustomerVisitItem item = new CustomerVisitItem(idForm, cursorFA.getString(cursorFA
					.getColumnIndex("UIF_NAZWA")), cursorFA.getInt(cursorFA
					.getColumnIndex("UIF_RODZAJ")), 0);

			try {
				final String newUntil = cursorFA.getString(cursorFA
						.getColumnIndex("NEW_UNTIL"));
				// The item is new while NEW_UNTIL is strictly after formsInitDate: valid from day
				// D with 3 new days gives NEW_UNTIL D+3 at midnight, so the flag shows on D
				// through D+2.
				Date newUntilDate = simpleDateFormat.parse(newUntil);
				if (newUntilDate.after(formsInitDate)) {
					item.setNew(true);
				}

			} catch (ParseException e) {
				// nie ustawiam flagi nowe
			}

			// Uses idRefRep as the reference and the location code as the reference enum, so
			// results stored for another reference or location do not count.
			item.setWasEdited(wasFormEdited(item.getId(), idRefRep, enumMiejsce, item.getType()));
			// znalezc najlepsze miejsce na ten kod
			setFormItemStatus(item, cursorFA.getInt(cursorFA
					.getColumnIndex("UIS_ENUM_STATUS")));

			// forms listed in the registry can be edited only within a visit
			if (ids.contains(String.valueOf(item.getId()))) {
				item.setNeedVisitToEdit(true);
			}

			// form without modification rights can be filled only once
			if (cursorFA.getInt(cursorFA.getColumnIndex("UIS_MODYF")) == 0) {
				item.setEditedOnlyOnce(true);
			}

			boolean wypelnione = false;
			// UIS_JEDEN = 1 means the form may be filled once. Any matching PRODINFO_FORM row
			// hides the form from the list.
			if (cursorFA.getInt(cursorFA.getColumnIndex("UIS_JEDEN")) == 1) {

				String reprid = SFARuntime.getInstance().getSfaPersistence()
						.getString("rep_id", "");
				Hashtable<String, String> table;
				// At customer level only fills in this rep's earlier visits to this customer
				// count, that is visits dated before formsInitDate's day.
				if (idZbKli != null) {
					String sqlcheck = ("select WIZ_ID from " + "WIZYTA"
							+ " left join " + "PRODINFO_FORM"
							+ " on WIZ_ID = PIF_ID_REF where PIF_ID_FORM = " + item.getId()
							+ " and WIZ_ID_REP = " + reprid + " and WIZ_ID_KLIENT = " + idZbKli
							+ " and WIZ_DZIEN < '" + simpleDateFormat.format(formsInitDate) + "'");
					table = SFARuntime.getInstance().getSfaDb().selectRowQuery(sqlcheck, null);
				} else {
					// Rep-level fills refer to the rep's work day.
					String sqlcheck = ("select PIF_ID FROM " + "PRODINFO_FORM"
							+ " join " + "DZIENPRACY" + " on DZP_ID = PIF_ID_REF"
							+ " where PIF_ID_FORM = " + item.getId() + " and PIF_ENUM_REF = 1 and DZP_ID_REP = "
							+ reprid);
					table = SFARuntime.getInstance().getSfaDb().selectRowQuery(sqlcheck, null);
				}

				if (table.size() > 0) {
					wypelnione = true;
				}
			}

			// Rep group membership is always checked; customer group membership only when a
			// customer id is given, otherwise it stays true.
			boolean allowedRep = GroupMembershipUtils.checkAllowedRep(
					cursorFA.getInt(cursorFA.getColumnIndex("UIS_ENUM_REP")),
					cursorFA.getString(cursorFA.getColumnIndex("UIS_ID_ZB_REP")));
			boolean allowedKli = true;
			if (idZbKli != null) {
				allowedKli = GroupMembershipUtils.checkAllowedCustomers(
						idZbKli,
						cursorFA.getInt(cursorFA.getColumnIndex("UIS_ENUM_KLI")),
						cursorFA.getString(cursorFA.getColumnIndex("UIS_ID_ZB_KLI")));
			}

			if (!wypelnione && allowedRep && allowedKli) {
				formList.add(item);
			}
		}
		} finally {
			cursorFA.close();
		}
		return formList;
	}

	/**
	 * Only sets flags to true and never clears them, so status 0, 1 or any unlisted value leaves
	 * the item unchanged.
	 */
	public static void setFormItemStatus(CustomerVisitItem itemForm, int enumStatus) {
		// Czy pobieramy podpis?
		switch (enumStatus) { // jakis podpis na formularzu?
		case 0: // nie pobieramy podpisu,nie obowiaz. wypełnienia
		case 1:
			break;
		case 2: // nie pobieramy podpisu,obowiaz. wypełnienia
			itemForm.setMandatory(true);
			break;
		case 3: // pobieramy podpis,nie obowiaz. wypełnienia
			itemForm.setIsSignatureObligatory(true);
			break;
		case 4: // pobieramy podpis,obowiaz. wypełnienia
			itemForm.setMandatory(true);
			itemForm.setIsSignatureObligatory(true);
			break;
		}
	}

	/**
	 * Checks whether results of the form exist for the given reference.
	 */
	public static boolean wasFormEdited(int idForm, String idRefRep, int enumRef, int type) {
		// The first lookup depends on the type: new forms check UI_FORM_WYNIK, FS forms check
		// UI_FS_WYNIK, and any other type goes straight to the PRODINFO_FORM lookup below.
		boolean wypelnione = false;
		if (type == CustomerVisitItem.TYPE_NEW_FORM) {
			Cursor form_wynik_cursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from " + "UI_FORM_WYNIK"
									+ " where UFW_ID_REF = ? and UFW_ID_FORM  = ? AND UFW_ENUM_REF = ?",
							new String[] { idRefRep, String.valueOf(idForm), String.valueOf(enumRef) });
			wypelnione = form_wynik_cursor.getCount() > 0;
			form_wynik_cursor.close();
		} else if (type == CustomerVisitItem.TYPE_FS_FORM) {
			Cursor form_wynik_cursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from " + "UI_FS_WYNIK"
									+ " where FSW_ID_REF = ? and FSW_ID_FORM  = ? AND FSW_ENUM_REF = ?",
							new String[] { idRefRep, String.valueOf(idForm), String.valueOf(enumRef) });
			wypelnione = form_wynik_cursor.getCount() > 0;
			form_wynik_cursor.close();
		}

		// A PRODINFO_FORM row with the same reference, form and reference enum also counts as
		// filled.
		if (!wypelnione) {
			String sql = "select * from " + "PRODINFO_FORM" + " where PIF_ID_REF = "
					+ idRefRep + " and PIF_ID_FORM = " + idForm + " AND PIF_ENUM_REF = " + enumRef;
			Hashtable<String, String> table = SFARuntime.getInstance().getSfaDb()
					.selectRowQuery(sql, null);
			if (table.size() > 0)
				wypelnione = true;
		}
		return wypelnione;
	}

	/*
	 * Filters forms by their schedules; mandatory scheduled forms are marked as
	 * mandatory when not yet done.
	 */
	public static Vector<CustomerVisitItem> filterCyclicForms(Vector<CustomerVisitItem> itemsForm,
			String clientReferenceId, Date currentData) {
		// Unscheduled forms are always kept. Schedule types 1 and 2 are always kept too and may be
		// flagged mandatory. Other scheduled forms stay only if already edited or still due in the
		// current cycle.
		Vector<CustomerVisitItem> finalItemsForm = new Vector<CustomerVisitItem>();
		Calendar currentDataWithOutTime = Calendar.getInstance();
		currentDataWithOutTime.setTime(currentData);
		// Time is zeroed so comparisons with schedule dates, which are parsed at midnight, work by
		// day.
		currentDataWithOutTime = setCalendarTimeToZero(currentDataWithOutTime);

		for (CustomerVisitItem item : itemsForm) {
			// justMandatory is false here, so the first active schedule of any type is used.
			Schedule schedule = getSchedule(item.getId() + "", item.getType(), false);
			// Formularz nie posiada harmonogramu. Dodajemy go do listy
			if (schedule == null) {
				finalItemsForm.add(item);
			} else if (schedule.sheduleType == 1 || schedule.sheduleType == 2) {

				// Processing mandatory forms
				boolean checkMandatory = shouldCheckMandatoryForCusotmer(clientReferenceId,
						currentData);

				if (checkMandatory
						&& isCyclicFormNotDone(schedule, clientReferenceId, item.getId(),
								item.getType(), currentDataWithOutTime)) {
					item.setMandatory(true);
				}

				finalItemsForm.add(item);
			} else if (item.wasEdited()
					|| isCyclicFormNotDone(schedule, clientReferenceId, item.getId(),
							item.getType(), currentDataWithOutTime)) {
				// Aktualnie oblugujemy cykliczne formularze
				finalItemsForm.add(item);
			}
		}

		return finalItemsForm;
	}

	/** verify if form which should be MANDATORY is edited in current visit */
	private static boolean isCyclicFormNotDone(Schedule schedule, String clientReferenceId,
			int formId, int formType, Calendar currentDataWithOutTime) {
		// Returns false outside the schedule window, or when the end-after limit is already
		// reached. Otherwise it counts fills since the current cycle start and reports whether
		// that count is still below schedule.count.
		Date currentData = currentDataWithOutTime.getTime();
		if (
		// Przypadek 1 => schedule.dateBegin > currentData
		schedule.dateBegin.after(currentData)
				// Przypadek 2 => schedule.dateEnd < currentData.dateBegin
				|| (schedule.dateEnd != null && schedule.dateEnd.before(currentData))) {
			return false;
		}

		String queryFilter = getFilterQuery(schedule.calc, clientReferenceId);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		String idWizyta = null;
		if (schedule.sheduleType == 1 || schedule.sheduleType == 2) {
			// For types 1 and 2 the checked day becomes an exclusive upper bound in getCountQuery,
			// so only visits dated before that day are counted.
			idWizyta = simpleDateFormat.format(currentDataWithOutTime.getTime());
		}

		// Jeżeli end after mieści się w przedziale przez ktory liczymy
		// zdaazenia to liczymy czy mamy tyle wykonan pozniej nie ma sensu
		// liczyc ....
		if (!schedule.infiniteEndAfter) {
			// Other types count end-after fills from dateBegin. Types 1 and 2 count from a window
			// as long as the schedule, and getStartDateForWholeMandatoryPeriod returns null when
			// there is no end date, which skips this limit.
			Date startDataCheckEndAfter = schedule.dateBegin;

			if (schedule.sheduleType == 1 || schedule.sheduleType == 2) {
				// Pobieramy date poczatku cyklu
				startDataCheckEndAfter = getStartDateForWholeMandatoryPeriod(schedule,
						currentDataWithOutTime.getTime());
			}

			if (startDataCheckEndAfter != null) {
				String queryCount = getCountQuery(formId, formType,
						simpleDateFormat.format(startDataCheckEndAfter), queryFilter, idWizyta);
				Hashtable<String, String> tab = SFARuntime.getInstance().getSfaDb()
						.selectRowQuery(queryCount, null);
				int ileEndAfter = Integer.valueOf(tab.get("count(*)"));
				// Jezeli osiagnieto limit wykonan przed zakresem czasowym
				// to dla tej daty formularza bedzie dostepna
				if (ileEndAfter >= schedule.endAfter) {
					return false;
				}
			}
		}

		Date calculatedTermDate;
		// For other types, the loop steps from dateBegin by repetitions weeks or months while not
		// after the checked day. Weekly with repetitions 2 from day 0 gives starts 0, 14, 28, so
		// day 20 yields day 14.
		if (schedule.sheduleType == 1 || schedule.sheduleType == 2) {
			calculatedTermDate = getStartDateForMandatoryCycle(schedule,
					currentDataWithOutTime.getTime());
		} else {
			// start of the last cycle not later than the checked day
			calculatedTermDate = null;
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTime(schedule.dateBegin);
			if (schedule.cycle == 2) { // weekly cycle
				while (tempCalendar.compareTo(currentDataWithOutTime) <= 0) {
					calculatedTermDate = tempCalendar.getTime();
					tempCalendar.add(Calendar.DATE, schedule.repetitions * 7);
				}
			} else if (schedule.cycle == 3) { // monthly cycle
				while (tempCalendar.compareTo(currentDataWithOutTime) <= 0) {
					calculatedTermDate = tempCalendar.getTime();
					tempCalendar.add(Calendar.MONTH, schedule.repetitions);
				}
			}
		}

		// Liczymy liczbe ankiet w okresie
		String queryCount = getCountQuery(formId, formType,
				simpleDateFormat.format(calculatedTermDate), queryFilter, idWizyta);
		Hashtable<String, String> tab = SFARuntime.getInstance().getSfaDb()
				.selectRowQuery(queryCount, null);
		int count = Integer.valueOf(tab.get("count(*)"));

		// With count 2 required and 1 fill in the period, the form is still not done and returns
		// true.
		return count < schedule.count;
	}

	/**
	 * Only schedules with UIH_NUM1 = 1 are read here. It returns false when the customer is
	 * skipped by card age or when no such schedule exists.
	 */
	public static boolean verifyFormShouldBeMandatory(int formId, int formType,
			Date currentDataTime, String formClientReferenceId) {
		if (!shouldCheckMandatoryForCusotmer(formClientReferenceId, currentDataTime)) {
			return false;
		}

		Schedule schedule = getSchedule(formId + "", formType, true);
		if (schedule == null) {
			return false;
		}

		Calendar currentDataWithOutTime = Calendar.getInstance();
		currentDataWithOutTime.setTime(currentDataTime);
		currentDataWithOutTime = setCalendarTimeToZero(currentDataWithOutTime);

		boolean isNotDoen = isCyclicFormNotDone(schedule, formClientReferenceId, formId, formType,
				currentDataWithOutTime);
		return isNotDoen;
	}

	/**
	 * When the registry flag is 0, the check always applies. Otherwise it applies only when the
	 * card creation date is strictly before the check time minus the day limit (default 30), and a
	 * missing or unparsable date also lets it apply.
	 */
	private static boolean shouldCheckMandatoryForCusotmer(String formClientReferenceId,
			Date currentDataTime) {
		if (SysRegistryUtils.getInstance().getRegistryValue("form_scheduler_skip_customers_by_age",
				0) == 0) { // if by age filter is excluded by registry then
							// return true
			return true;
		}

		int clientAgeLimitInDays = SysRegistryUtils.getInstance().getRegistryValue(
				"form_scheduler_skip_customers_age_day", 30);
		String fieldNumber = SysRegistryUtils.getInstance().getStringRegistryValue(
				"customer_card_creation_date_field_no", "903");

		String stringDateCardCreation = CustomersList.getInstance().getCustomerFieldValue(
				formClientReferenceId, fieldNumber);
		Date dateCardCreation;
		try {
			dateCardCreation = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
					.parse(stringDateCardCreation);
		} catch (Exception e) {
			return true;
		}
		Calendar dateCardCreationWithLimitInCals = Calendar.getInstance();
		dateCardCreationWithLimitInCals.setTime(currentDataTime);
		// Example: limit 30, card created 10 days before the check time, so the creation date is
		// later than the limit and the method returns false.
		dateCardCreationWithLimitInCals.add(Calendar.DATE, -clientAgeLimitInDays);
		int dataLimitFilterResult = dateCardCreation.compareTo(dateCardCreationWithLimitInCals
				.getTime());
		return dataLimitFilterResult < 0;
	}

	/**
	 * Funckja zwraca pierwszu dzień okresu takiego zeby był obowiazkowo wypełnić tylke ankiet
	 * jest cykliczne aby wypełnić
	 */
	private static Date getStartDateForMandatoryCycle(Schedule schedule, Date currentData) {
		Date startDate = schedule.dateBegin;

		Calendar currentDateCalendar = Calendar.getInstance();
		currentDateCalendar.setTime(currentData);

		if (schedule.sheduleType == 1) {
			if (schedule.cycle == 2) { // weekly cycle
				currentDateCalendar.add(Calendar.DATE, -schedule.repetitions * 7);
				startDate = currentDateCalendar.getTime();
			} else if (schedule.cycle == 3) { // monthly cycle
				currentDateCalendar.add(Calendar.MONTH, -schedule.repetitions);
				currentDateCalendar.add(Calendar.DATE, 1);
				startDate = currentDateCalendar.getTime();
			}
		} else if (schedule.sheduleType == 2) {
			startDate = getBeginData(schedule).getTime();
		}
		return startDate;
	}

	/**
	 * Returns the start of the schedule cycle containing the current day.
	 */
	private static Calendar getBeginData(Schedule schedule) {
		List<CycleData> list = new ArrayList<>();
		if (schedule.cycle == 2) { // weekly cycle
			list = getCycleDataByWeeks(schedule);
		} else if (schedule.cycle == 3) { // monthly cycle
			list = getCycleDataByMonths(schedule);
		}

		Calendar currentDate = Calendar.getInstance();
		currentDate = getCalendarWithoutTime(currentDate);
		for (CycleData cycleData : list) {
			Calendar startCycle = getCalendarWithoutTime(cycleData.getStartCycle());
			Calendar endCycle = getCalendarWithoutTime(cycleData.getEndCycle());
			boolean sCgtST = currentDate.compareTo(startCycle) > 0;
			boolean sCltET = currentDate.compareTo(endCycle) < 0;
			boolean sCeST = currentDate.compareTo(startCycle) == 0;
			boolean sCeET = currentDate.compareTo(endCycle) == 0;

			// Equivalent to start <= current <= end.
			if ((sCgtST && sCltET) || sCeST || sCeET) {
				return cycleData.getStartCycle();
			}
		}
		throw new BeginDataNotFoundException("Begin data is not found");
	}

	/**
	 * Changes the given calendar in place and returns the same instance.
	 */
	private static Calendar getCalendarWithoutTime(Calendar currentCal) {
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		return currentCal;
	}

	/**
	 * Each cycle spans repetitions*7 days inclusive, and each later cycle starts the day after the
	 * previous end. With repetitions 1 from day 0 this gives [0,6], [7,13] and so on.
	 */
	private static List<CycleData> getCycleDataByWeeks(Schedule schedule) {
		List<CycleData> list = new ArrayList<>();
		int daysCycle = schedule.repetitions * 7;
		daysCycle -= 1;
		Calendar cycleStart = Calendar.getInstance();
		Calendar cycleEnd = Calendar.getInstance();

		for (int i = 0; i < getCycleNumberByWeeks(schedule); i++) {
			if (i == 0) {
				cycleStart.setTime(schedule.dateBegin);
				cycleEnd.setTime(schedule.dateBegin);
				cycleEnd.add(Calendar.DAY_OF_MONTH, daysCycle);
			} else {
				cycleStart = Calendar.getInstance();
				cycleStart.setTime(list.get(i - 1).getEndCycle().getTime());
				cycleStart.add(Calendar.DAY_OF_MONTH, 1);
				cycleEnd = Calendar.getInstance();
				cycleEnd.setTime(list.get(i - 1).getEndCycle().getTime());
				cycleEnd.add(Calendar.DAY_OF_MONTH, daysCycle + 1);
			}
			list.add(new CycleData(i, cycleStart, cycleEnd));
		}
		return list;
	}

	/**
	 * Divides the days since dateBegin by repetitions*7-1 and adds 2 so the list reaches past the
	 * current day. With repetitions 1 and 20 days, 20/6 = 3, giving 5 weekly cycles that cover
	 * days 0 to 34.
	 */
	private static int getCycleNumberByWeeks(Schedule schedule) {
		Calendar currentDate = Calendar.getInstance();

		Calendar startDate = Calendar.getInstance();
		startDate.setTime(schedule.dateBegin);
		long timeDiff = currentDate.getTime().getTime() - startDate.getTime().getTime();
		int diff = (int) (TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS));

		int repetitions = schedule.repetitions * 7 - 1;
		int result = diff / repetitions;
		return result + 2;
	}

	/**
	 * Each cycle starts repetitions months after the previous start and ends the day before the
	 * next start. With repetitions 3 from the 1st of a month, the first cycle ends on the last day
	 * of the third month.
	 */
	private static List<CycleData> getCycleDataByMonths(Schedule schedule) {
		List<CycleData> list = new ArrayList<>();
		int monthInCycle = schedule.repetitions;
		Calendar cycleStart = Calendar.getInstance();
		Calendar cycleEnd = Calendar.getInstance();
		for (int i = 0; i < getCycleNumberByMonths(schedule); i++) {
			if (i == 0) {
				cycleStart.setTime(schedule.dateBegin);
				cycleEnd.setTime(schedule.dateBegin);
				cycleEnd.add(Calendar.MONTH, monthInCycle);
				cycleEnd.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				cycleStart.setTime(list.get(i - 1).getStartCycle().getTime());
				cycleStart.add(Calendar.MONTH, monthInCycle);

				cycleEnd.setTime(list.get(i - 1).getStartCycle().getTime());
				cycleEnd.add(Calendar.MONTH, monthInCycle);
				cycleEnd.add(Calendar.DAY_OF_MONTH, -1);
			}

			list.add(new CycleData(i, cycleStart, cycleEnd));
		}

		return list;
	}

	/**
	 * Whole months since dateBegin, divided by repetitions, plus 1. With 7 months and repetitions
	 * 3 this gives 3 cycles covering 9 months.
	 */
	private static int getCycleNumberByMonths(Schedule schedule) {
		Calendar currentDate = Calendar.getInstance();
		DateTime start = new DateTime(schedule.dateBegin);
		DateTime end = new DateTime(currentDate.getTime());
		int months = Months.monthsBetween(start, end).getMonths();
		int result = (months / schedule.repetitions);
		return result + 1;
	}

	/**
	 * Returns a window as long as the schedule that ends at currentDate. A schedule 30 days long,
	 * checked on day D, gives D-29.
	 */
	private static Date getStartDateForWholeMandatoryPeriod(Schedule schedule, Date currentDate) {
		if (schedule.dateEnd == null) {
			return null;
		}

		int daysBetween = (int) (TimeUnit.DAYS.convert(
				schedule.dateEnd.getTime() - schedule.dateBegin.getTime(), TimeUnit.MILLISECONDS));
		Calendar currentDateCalendar = Calendar.getInstance();
		currentDateCalendar.setTime(currentDate);
		currentDateCalendar.add(Calendar.DATE, -daysBetween + 1);
		return currentDateCalendar.getTime();
	}

	/**
	 * calc 0 adds no condition, so visits of every rep and customer count. The ids are appended as
	 * unquoted numbers.
	 */
	private static String getFilterQuery(int calcType, String clientReferenceId) {
		String filterQuery = "";
		if ((calcType & CALC_PH) != 0) {
			String employeeReferenceId = SFARuntime.getInstance().getSfaPersistence()
					.getString("rep_id", "");
			filterQuery += " and " + "WIZYTA" + ".WIZ_ID_REP="
					+ employeeReferenceId;
		}
		if ((calcType & CALC_VISIT) != 0) {
			filterQuery += " and " + "WIZYTA" + ".WIZ_ID_KLIENT="
					+ clientReferenceId;
		}
		return filterQuery;
	}

	// wyzerowuje calendar ze wzgledu na date
	private static Calendar setCalendarTimeToZero(Calendar currentCal) {
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.set(Calendar.MINUTE, 0);
		currentCal.set(Calendar.SECOND, 0);
		currentCal.set(Calendar.MILLISECOND, 0);
		return currentCal;
	}

	/**
	 * New and FS forms are looked up with UIH_ENUM_FORM "2", every other type with "1". Only the
	 * first matching row is read, and null is returned when none matches.
	 */
	private static Schedule getSchedule(String formId, int formType, boolean justMandatory) {
		Schedule schedule = null;
		String formTypeCode = "";
		if (formType == CustomerVisitItem.TYPE_NEW_FORM
				|| formType == CustomerVisitItem.TYPE_FS_FORM) {
			formTypeCode = "2";
		} else {
			formTypeCode = "1";
		}

		String sqlChedule = null;
		if (justMandatory) {
			sqlChedule = "select * from " + "UI_HARMONOGRAM"
					+ " where UIH_ID_FORM =? AND UIH_ENUM_FORM = ? AND UIH_AKTYWNY = 1"
					+ " AND UIH_NUM1 = 1";
		} else {
			sqlChedule = "select * from " + "UI_HARMONOGRAM"
					+ " where UIH_ID_FORM =? AND UIH_ENUM_FORM = ? AND UIH_AKTYWNY = 1";
		}
		
		Cursor sheduleCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery(sqlChedule, new String[] { formId, formTypeCode });
		if (sheduleCursor.moveToNext()) {
			schedule = new Schedule();
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				String dateBegin = sheduleCursor.getString(sheduleCursor
						.getColumnIndex("UIH_DATA_POCZ"));
				schedule.dateBegin = simpleDateFormat.parse(dateBegin);

				String dataKoniec = sheduleCursor.getString(sheduleCursor
						.getColumnIndex("UIH_DATA_KONIEC"));
				// An end date stored as the text 'null' is treated like a missing one, leaving
				// dateEnd null.
				if (dataKoniec != null && !dataKoniec.equals("null")) {
					schedule.dateEnd = simpleDateFormat.parse(dataKoniec);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			schedule.cycle = sheduleCursor.getInt(sheduleCursor
					.getColumnIndex("UIH_ENUM_CYKL"));

			if (!sheduleCursor.isNull(sheduleCursor.getColumnIndex("UIH_CYKL_POWT"))) {
				schedule.repetitions = sheduleCursor.getInt(sheduleCursor
						.getColumnIndex("UIH_CYKL_POWT"));
			}

			schedule.calc = sheduleCursor.getInt(sheduleCursor
					.getColumnIndex("UIH_ENUM_KALK"));

			// A null or 'null' UIH_KONIEC_PO means no end-after limit. Other nullable columns keep
			// their default 0 when null.
			if (sheduleCursor.isNull(sheduleCursor.getColumnIndex("UIH_KONIEC_PO"))
					|| sheduleCursor.getString(
							sheduleCursor.getColumnIndex("UIH_KONIEC_PO")).equalsIgnoreCase("null")) {
				schedule.infiniteEndAfter = true;
			} else {
				schedule.endAfter = sheduleCursor
						.getInt(sheduleCursor.getColumnIndex("UIH_KONIEC_PO"));
			}

			if (!sheduleCursor.isNull(sheduleCursor.getColumnIndex("UIH_CYKL_LICZBA"))) {
				schedule.count = sheduleCursor.getInt(sheduleCursor
						.getColumnIndex("UIH_CYKL_LICZBA"));
			}

			if (!sheduleCursor.isNull(sheduleCursor.getColumnIndex("UIH_NUM1"))) {
				schedule.sheduleType = sheduleCursor.getInt(sheduleCursor
						.getColumnIndex("UIH_NUM1"));
			}
		}
		sheduleCursor.close();

		return schedule;
	}

	/**
	 * Counts fills joined to WIZYTA on or after startDate. New forms count PRODINFO_FORM rows, FS
	 * forms count UI_FS_WYNIK rows, and any other type counts PRODINFO_MERCH rows with PIM_NR = 1.
	 */
	private static String getCountQuery(int formId, int type, String startDate,
			String queryFilter, String endDate) {
		String queryCount = "";
		if (type == CustomerVisitItem.TYPE_NEW_FORM) {
			queryCount = "SELECT COUNT(*) FROM PRODINFO_FORM join " + "WIZYTA"
					+ " on PIF_ID_REF = " + "WIZ_ID" + " where " + "WIZYTA" + "."
					+ "WIZ_DZIEN" + " >= '" + startDate + "' " + queryFilter
					+ " and PIF_ID_FORM=" + formId;

		} else if (type == CustomerVisitItem.TYPE_FS_FORM) {

			queryCount = "select COUNT(*) from " + "UI_FS_WYNIK" + " join "
					+ "WIZYTA" + " on " + "FSW_ID_REF" + " = "
					+ "WIZ_ID" + " where "
					+ "WIZYTA" + "." + "WIZ_DZIEN" + " >= '"
					+ startDate + "' " + queryFilter + " and " + "FSW_ID_FORM" + "  = "
					+ formId;

		} else {
			queryCount = "SELECT COUNT(*) FROM PRODINFO_MERCH join " + "WIZYTA"
					+ " on PIM_ID_WIZYTA = " + "WIZ_ID" + " where " + "WIZYTA" + "."
					+ "WIZ_DZIEN" + " >= '" + startDate + "' " + queryFilter
					+ " and PIM_ID_UIN=" + formId + " AND PIM_NR = 1";
		}
		// A non-null endDate adds an exclusive upper bound on the visit day.
		if (endDate != null) {
			queryCount += " AND " + "WIZYTA" + "." + "WIZ_DZIEN"
					+ " < '" + endDate + "'";

		}
		return queryCount;
	}

	/**
	 * Holds one UI_HARMONOGRAM row. cycle 2 is weekly and 3 is monthly, and dateBegin and dateEnd
	 * are parsed at midnight.
	 */
	private static class Schedule {
		Date dateBegin = null;
		Date dateEnd = null;

		// Rodzaj cyklu, 0.cykl nie okreslony
		int cycle = 0;

		// Liczba powtórzen
		int repetitions = 0;

		// Liczoba wykonania
		int count = 0;

		// Kalkulacja: bit 1 - PH, bit 2 - klient wizyty
		int calc = 0;

		// Zakoncz po; brak UIH_KONIEC_PO oznacza brak limitu
		boolean infiniteEndAfter = false;
		/**
		 * Used only when infiniteEndAfter is false; compared with fills counted since the start of
		 * the period.
		 */
		int endAfter = 0;

		/**
		 * Taken from UIH_NUM1: 1 selects the rolling-window start, 2 the fixed-cycle start, and
		 * other values the plain cyclic handling.
		 */
		int sheduleType = 0;
	}

}
