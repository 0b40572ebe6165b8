/*
 * Finds which of the rep's clients with a visit on a given day still have mandatory forms left
 * unfilled. The constructor collects the client ids. areVisitFinished walks those ids and stops at
 * the first unfinished client, while getNotDoneClients walks all of them and collects every
 * unfinished one. Both walks advance the shared clientListIdx and recurse from inside an
 * asynchronous-style callback. Each client is judged by two flag pairs, one for old forms checked
 * against stored results and one for new forms checked through VisitFormsUtils and
 * AuditFormFilter; each pair means {anything filled, all required filled}.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SysRegistryUtils;

public class UnfinishedVisits
{
    /**
     * Shared position of both walks; it is only ever incremented, so a fresh walk needs a new
     * instance.
     */
    private int clientListIdx = 0;
    /**
     * Filled only by getNotDoneClients and handed to the callback when that walk ends.
     */
    private List<Integer> unfinishedVisitsClientsIds = new ArrayList<>();


    private UnfinishedVisitsCallback unfinishedVisitsCallback;
	private Date day;
	private List<Integer> clientsWithVisit;

    public UnfinishedVisits(Date day, UnfinishedVisitsCallback unfinishedVisitsCallback)
    {
		this.day = day;
        this.unfinishedVisitsCallback = unfinishedVisitsCallback;
		// Copied from a HashSet, so several visits of one client count once and the walk order is
		// unspecified.
		clientsWithVisit = new ArrayList<>(getClientsWithTodayVisit());
    }

    public void areVisitFinished()
    {
        if(clientListIdx < clientsWithVisit.size() )
        {
            final Integer clientId = clientsWithVisit.get(clientListIdx);
            final boolean[] oldFormRes = checkMandatoryOldFormData(clientId);
            checkMandatoryNewFormData(clientId, new UnfinishedFormsCallback()
			{
                @Override
                public void onResult(boolean[] newFormRes)
                {
					// A visit counts as finished when nothing was filled in either kind, or when
					// both kinds are fully filled. For example, old {true,false} with new
					// {false,true} is unfinished, because something was filled yet old forms
					// remain.
					boolean finished = (!oldFormRes[0] && !newFormRes[0]) || (oldFormRes[1] && newFormRes[1]);
					if(finished)
                    {
                        //take next one
                        clientListIdx++;
                        // The recursion happens inside the callback; if the filter calls back
                        // synchronously, the stack deepens with each finished client.
                        areVisitFinished();
                    }
					else {
                        //first unfinished client
                        List<Integer> unfinisedClientIds = new ArrayList<Integer>();
                        unfinisedClientIds.add(clientId);
                        // Reports a list holding only this client, and clientListIdx is left
                        // pointing at it.
                        unfinishedVisitsCallback.onResult(unfinisedClientIds);
                    }
                }
            });
        }
		else
        {
            // An empty list means every client passed, which includes the case of no clients at
            // all.
            unfinishedVisitsCallback.onResult(new ArrayList<Integer>());
        }
    }


    //go recursively over clients which have today visit and prepare list of unfinished ones
    public void getNotDoneClients()
	{
        if (clientListIdx < clientsWithVisit.size())
		{
            final Integer clientId = clientsWithVisit.get(clientListIdx);
            final boolean[] oldFormRes = checkMandatoryOldFormData(clientId);

            checkMandatoryNewFormData(clientId, new UnfinishedFormsCallback() {
                @Override
                public void onResult(boolean[] newFormRes)
				{
                    // This is the exact negation of the test in areVisitFinished, so both walks
                    // judge each client the same way.
                    boolean unfinished = (oldFormRes[0] || newFormRes[0]) && (!oldFormRes[1] || !newFormRes[1]);
                    if(unfinished)
                    {
                        unfinishedVisitsClientsIds.add(clientId);
                    }
                    clientListIdx++;
                    getNotDoneClients();
                }
            });

        }
		else
		{
            // Called once, at the end, with the unfinished clients in walk order; the list is
            // empty when there are none.
            unfinishedVisitsCallback.onResult(unfinishedVisitsClientsIds);
        }
    }

    private Set<Integer> getClientsWithTodayVisit()
    {
		// WIZ_DZIEN is matched as a yyyy-MM-dd string built in the default time zone.
		String dayDbString = new SimpleDateFormat("yyyy-MM-dd").format(this.day);
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);

		SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String clientsWithVisitsQuery = "select WIZ_ID_KLIENT from WIZYTA where WIZ_DZIEN = ? and WIZ_ID_REP = ?";

		//check if client is assigned to user to prevent incompatible clients to appear in unfinished list
		Cursor clientVisitsCursor = sfaDb.rawQuery(clientsWithVisitsQuery, new String[]{dayDbString, repId});
		Set<Integer> cientsIds = new HashSet<>();
		while(clientVisitsCursor.moveToNext())
		{
			try
			{
				// Used only as a membership test: an exception here is what leaves the client out,
				// and the returned form is discarded.
				CustomersList.getInstance().getCustomerForm(clientVisitsCursor.getString(0));
				cientsIds.add(clientVisitsCursor.getInt(0));
			}
			catch(Exception ex)
			{
				Log.d(UnfinishedVisits.class.getSimpleName(), ex.getMessage());

			}
		}
		clientVisitsCursor.close();

		return cientsIds;
	}


    /**
     * Returns {anyFilled, allFilled}; with no applicable old forms, the result is {false, true}.
     */
    private boolean[] checkMandatoryOldFormData(final int clientId)
    {
        List<CustomerVisitItem> oldMandatoryForms = getOldMandatoryForms(clientId);
		boolean oldFilledOk = true;
		boolean oldAnyFilledOk = false;

        if(oldMandatoryForms.size() > 0)
        {
			// A registry value below 2 (default 0) checks results in PRODINFO_MERCH; any other
			// value checks UI_MERCH_WYNIK.
			if(SysRegistryUtils.getInstance().getRegistryValue("system_save_ui_form_result",0) < 2)
			{
				boolean[] res = checkProdinfoMerchData(oldMandatoryForms, clientId);
				oldAnyFilledOk = res[0];
				oldFilledOk = res[1];
			}
			else
			{
				boolean[] res = checkUiMerchData(oldMandatoryForms, clientId);
				oldAnyFilledOk = res[0];
				oldFilledOk = res[1];
			}
        }

        return new boolean[]{oldAnyFilledOk, oldFilledOk};
    }

    /**
     * Delivers {anyEdited, allEdited} through the callback instead of returning it, because
     * AuditFormFilter hands back its result through its own callback.
     */
    private void checkMandatoryNewFormData(final int clientId, final UnfinishedFormsCallback callback)
	{

		List<CustomerVisitItem> newForms = VisitFormsUtils.getNewForms(VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(), "0", null, "" + clientId, day);
		boolean newFormalFinished = false;
		CustomerVisit customerVisit = new CustomerVisit(clientId, day);

		for (Iterator<CustomerVisitItem> visitFormsIterator = newForms.iterator(); visitFormsIterator.hasNext(); )
		{
			CustomerVisitItem customerVisitFormItem = visitFormsIterator.next();
			// Drops forms that are neither flagged mandatory nor judged mandatory for this day and
			// client; each remaining form gets its edited flag from stored results for this
			// client's visit.
			if (!customerVisitFormItem.isMandatory() && !VisitFormsUtils.verifyFormShouldBeMandatory(customerVisitFormItem.getId(), customerVisitFormItem.getType(), day, "" + clientId))
			{
				visitFormsIterator.remove();
			}
			else
			{
				boolean wasUiFormEdited = VisitFormsUtils.wasFormEdited(customerVisitFormItem.getId(),
						"" + customerVisit.getVisitId(),
						VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(),
						customerVisitFormItem.getType());

				customerVisitFormItem.setWasEdited(wasUiFormEdited);

				if(wasUiFormEdited)
				{
					// One edited form sets the "anything filled" flag, and it is counted before
					// the cyclic and audit filtering runs.
					newFormalFinished = true;
				}
			}
		}

		Vector<CustomerVisitItem> customerVisitItems = new Vector<CustomerVisitItem>(newForms);
		customerVisitItems = VisitFormsUtils.filterCyclicForms(customerVisitItems, "" + clientId, day);


		// Effectively-final copy so the anonymous callback can capture it.
		boolean finalNewFormalFinished = newFormalFinished;

		AuditFormFilter auditFormFilter = new AuditFormFilter("" + clientId, new AuditFormFilter.AuditFormFilterCallback() {
			@Override
			public void onFiltered(Vector<CustomerVisitItem> customerVisitItems)
			{
				// Starts true, so an empty filtered list counts as fully filled.
				boolean finalFinishedForms = true;
				CustomerVisitItem form;
				for(Iterator<CustomerVisitItem> customerVisitItemIterator = customerVisitItems.iterator(); customerVisitItemIterator.hasNext();)
				{
					form = customerVisitItemIterator.next();
					if (!form.wasEdited())
					{
						finalFinishedForms = false;
						break;
					}
				}
				callback.onResult(new boolean[]{finalNewFormalFinished, finalFinishedForms});
			}
		});
		// The result arrives only through the callback above, after the filter finishes.
		auditFormFilter.filter(customerVisitItems);
    }


    /**
     * Only rows with PIM_NR = 1 count as a filled result.
     */
    private boolean[] checkProdinfoMerchData(List<CustomerVisitItem> mandatoryForms, int clientId)
    {
        String query = "select PIM_ID_UIN from PRODINFO_MERCH join WIZYTA on PIM_ID_WIZYTA = WIZ_ID where WIZ_DZIEN = ? and WIZ_ID_REP = ? and " +
                "WIZ_ID_KLIENT = ? and PIM_NR = 1 and PIM_ID_UIN IN(%s)";
        return checkMandatoryData(query, mandatoryForms, clientId);
    }

    private boolean[] checkUiMerchData(List<CustomerVisitItem> mandatoryForms, int clientId)
    {
        String query = "select UMW_ID_UIN from UI_MERCH_WYNIK join WIZYTA on UMW_ID_WIZYTA = WIZ_ID where WIZ_DZIEN = ? and WIZ_ID_REP = ? and " +
                "WIZ_ID_KLIENT = ? and UMW_ID_UIN IN(%s)";
        return checkMandatoryData(query, mandatoryForms, clientId);
    }

    /**
     * Shared by both old-form checks. The %s in the query is replaced by the form ids, the day,
     * rep and client are bound as arguments, and each returned id counts as filled.
     */
    private boolean[] checkMandatoryData(String query, List<CustomerVisitItem> mandatoryForms, int clientId)
    {
        StringBuilder inSet = new StringBuilder();
        Set<Integer> mandatoryFormIds = new HashSet<>();
        for (CustomerVisitItem customerVisitFormItem : mandatoryForms)
        {
            mandatoryFormIds.add(customerVisitFormItem.getId());
            inSet.append(customerVisitFormItem.getId());
            inSet.append(", ");
        }
        // Strips the trailing ", " so that ids 5 and 9 give "5, 9". The list must not be empty,
        // and the only caller passes it only when at least one form exists.
        query = String.format(query, inSet.substring(0, inSet.length() - 2));
		String dayDbString = new SimpleDateFormat("yyyy-MM-dd").format(this.day);
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);

        SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor currentVisitFinishedCursor = sfaDb.rawQuery(query, new String[]{ dayDbString, repId, "" + clientId });
		Set<Integer> leftMandatoryFormIds = new HashSet<Integer>(mandatoryFormIds);
        // Becomes true if any result row exists or any header form was edited.
        boolean mandatoryFormEdited = false;

		while(currentVisitFinishedCursor.moveToNext())
		{
		    leftMandatoryFormIds.remove(currentVisitFinishedCursor.getInt(0));
            mandatoryFormEdited = true;
		}
		currentVisitFinishedCursor.close();

        CustomerVisit customerVisit = new CustomerVisit(clientId, day);
        for (Iterator<Integer> leftMandatoryFormIdIterator = leftMandatoryFormIds.iterator(); leftMandatoryFormIdIterator.hasNext(); )
        {
            int leftMandatoryFormId = leftMandatoryFormIdIterator.next();
            // A remaining form can still be satisfied by an edited header form whose id the
            // registry holds under a key built from this form's id; 0 means there is no header
            // form.
            int headerFormId = SysRegistryUtils.getInstance().getRegistryValue("form_monitoring_header_uinid" + leftMandatoryFormId + "_uifid", 0);
			final boolean wasFormEdited;
			if(headerFormId != 0)
			{
				wasFormEdited = VisitFormsUtils.wasFormEdited(headerFormId,
						String.valueOf(customerVisit.getVisitId()),
						VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(),
						CustomerVisitItem.TYPE_NEW_FORM); //header form type
			}
			else
			{
				wasFormEdited = false;
			}

			if(wasFormEdited)
			{
			    mandatoryFormEdited = true;
			    // Removing through the iterator avoids a ConcurrentModificationException while the
			    // set is being walked.
			    leftMandatoryFormIdIterator.remove();
			}
			else
			{
				// A remaining form without an edited header stays in the set, and the walk moves on
				// to the next one.
				continue;
			}

        }

        // Maps the leftover ids back to their form objects, keeping the order of mandatoryForms.
        List<CustomerVisitItem> leftMandatoryForms = new ArrayList<>();
        for(CustomerVisitItem mandMustForm : mandatoryForms)
        {
            if(leftMandatoryFormIds.contains(mandMustForm.getId()))
            {
                leftMandatoryForms.add(mandMustForm);
            }
        }
        // Leftover forms removed by cyclic filtering do not block completion.
        List<CustomerVisitItem> filteredLeftmandForms = VisitFormsUtils.filterCyclicForms(new Vector<CustomerVisitItem>(leftMandatoryForms), "" + clientId, day);

        System.err.println("checkMandatoryData " + clientId + " mandatoryFormEdited " + mandatoryFormEdited + " leftovers " + Arrays.toString(filteredLeftmandForms.toArray()));

        // For example, forms 5 and 9 with only 5 in the results and no header form for 9 give
        // {true, false}, unless filtering drops form 9.
        return new boolean[]{mandatoryFormEdited, filteredLeftmandForms.isEmpty()};
    }

	/**
	 * Considers active forms of kind 3 or 5. A form that has assignment rows is judged by those
	 * rows, and any other form by its registry settings.
	 */
	private List<CustomerVisitItem> getOldMandatoryForms(int clientId)
	{
		SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb()
				.getReadableDatabase();

		Cursor cursor;
		String selectSql = "select UIN_ID, UIN_NAZWA, UIN_RODZAJ, UIN_NUM2 from "
			+ "UI_NAZWA"
			+ " where (UIN_RODZAJ = 3 or UIN_RODZAJ = 5) and UIN_AKTYW = 1";

		cursor = sfaDb.rawQuery(selectSql, null);
        List<CustomerVisitItem> list = new ArrayList<CustomerVisitItem>();
		while (cursor.moveToNext())
		{
			int id = cursor.getInt(0);
			int type = cursor.getInt(2);
            boolean visible = false;
			if(isOldFormAssigned(id))
			{
                visible = checkAssignedFormPermission(clientId, id, day, type);
			}
			else if(isOldMandatoryFormVisible(clientId, id, type, day)){
                visible = true;
            }

			if(visible) {
                CustomerVisitItem item = new CustomerVisitItem(id, cursor.getString(1), type, cursor.getInt(3));
                list.add(item);
            }
		}
		cursor.close();
        return list;
	}

    /**
     * A form is visible when the registry type is 2 or 4 or the form must be mandatory on that
     * date, and it is not hidden. If its channel list comes from entry source 2 and is non-empty,
     * the client's KLI_SLO_TYP must also equal one of the comma-separated entries; for example,
     * "A,B" with type "B" passes. Entries are not trimmed.
     */
    private static boolean isOldMandatoryFormVisible(int customerId, int formId, int formType, Date date)
    {
		int typeValue = SysRegistryUtils.getInstance().getRegistryValue("typ_formularz_" + formId, 0);
		
		boolean result = false;
		if(typeValue == 2 || typeValue == 4 || VisitFormsUtils.verifyFormShouldBeMandatory(formId, formType, date, "" + customerId))
		{
			SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			String sql = "select KLI_SLO_TYP from KLIENT where KLI_ID = ?";
			String type = "";
			Cursor cursor = sfaDb.rawQuery(sql, new String[]{"" + customerId});
			
			if(cursor.moveToFirst())
			{
			   // A missing client or a NULL type leaves an empty type, which matches no channel.
			   type = cursor.isNull(0) ? "" : cursor.getString(0);
			}
			cursor.close();
			
			int hideForm = SysRegistryUtils.getInstance().getRegistryValue("ukryj_formularz_" + formId, 0);
			
			if(hideForm == 0)
            {
				String channel = SysRegistryUtils.getInstance().getStringRegistryValue("kanal_formularz_" + formId, "");
		        if(SysRegistryUtils.getInstance().getEntrySource("kanal_formularz_" + formId) == 2
						&& channel.length() != 0)
		        {
					String[] channelTypes = channel.split(",");
					for(String channelType : channelTypes)
					{
					   if(type.equals(channelType))
					   {
					       result = true;
					   }
					}
				}
		        else
		        {
		        	result = true;
		        }
			}
		}
		return result;	
    }

    /**
     * True when any assignment row exists for the form, whatever its active flag or dates.
     */
    private static boolean isOldFormAssigned(int formId)
	{
		SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String sql = "select UNP_ID_UIN from UI_NAZWA_PRZYPISANIE where UNP_ID_UIN = ?";
		Cursor cursor = sfaDb.rawQuery(sql, new String[]{String.valueOf(formId)});
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

    /**
     * Only the first matching assignment in UNP_SORT order is used.
     */
    private static boolean checkAssignedFormPermission(int customerId, int formId, Date date, int formType)
    {
        boolean result = false;
		String visitDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        // A row whose UNP_WIDOK_OD is set matches when that date is before the visit date. A row
        // holding the text 'null' there matches when the visit date lies within UNP_WAZNE_OD to
        // UNP_WAZNE_DO.
        String sql = "select UNP.*, date(UNP_WAZNE_OD, '+' ||UNP_NOWY_DNI||' days') as NEW_UNTIL from UI_NAZWA_PRZYPISANIE UNP where UNP_ID_UIN = ? and UNP_ENUM_MIEJSCE = 2 and UNP_AKTYW = 1 " +
                    "and ((UNP_WIDOK_OD < ? and UNP_WIDOK_OD <> 'null') or (UNP_WIDOK_OD = 'null' and UNP_WAZNE_OD <= ? and UNP_WAZNE_DO >= ?))" +
                    " order by UNP_SORT";
        SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = sfaDb.rawQuery(sql, new String[]{formId + "", visitDate, visitDate, visitDate});
        if(cursor.moveToFirst())
        {
            int status = cursor.getInt(cursor.getColumnIndex("UNP_ENUM_STATUS"));
            if(status == 2 || status == 4 || VisitFormsUtils.verifyFormShouldBeMandatory(formId, formType, date, "" + customerId))
            {
                //a one-time form is not added again when it was filled at an earlier visit
                boolean addForm = false;
                // A one-time form counts only if no earlier visit by this rep to this client has a
                // PRODINFO_MERCH row for it.
                if(cursor.getInt(cursor.getColumnIndex("UNP_JEDEN")) == 1)
                {
                    String leftPart = "select WIZ_ID from WIZYTA left join PRODINFO_MERCH on WIZ_ID = PIM_ID_WIZYTA";
                    String rightPart = " where PIM_ID_UIN = " + formId + " and WIZ_ID_REP = " + SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "") + " and WIZ_ID_KLIENT = " + customerId + " and WIZ_DZIEN < '" + visitDate + "'";
                    String query = leftPart + rightPart;
                    if(SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null).size() <= 0)
                    {
                        addForm = true;
                    }
                }
                else
                {
                    addForm = true;
                }
                // Both the client-group check and the rep-group check must pass for a true result.
                if(addForm && GroupMembershipUtils.checkAllowedCustomers("" + customerId, cursor.getInt(cursor.getColumnIndex("UNP_ENUM_KLI")), cursor.getString(cursor.getColumnIndex("UNP_ID_ZB_KLI"))))
                {
                    result = GroupMembershipUtils.checkAllowedRep(cursor.getInt(cursor.getColumnIndex("UNP_ENUM_REP")), cursor.getString(cursor.getColumnIndex("UNP_ID_ZB_REP")));
                }
            }
        }
        cursor.close();
        return result;
    }


	/**
	 * Carries {anyFilled, allFilled} for the new forms of one client.
	 */
	private interface UnfinishedFormsCallback
    {
        void onResult(boolean[] results);
    }

    /**
     * Receives either the first unfinished client alone or all unfinished clients, depending on
     * which walk ran.
     */
    public interface UnfinishedVisitsCallback
    {
        void onResult(List<Integer> unfinishedVisitsClientsIds);
    }
}
