/*
 * Shows contact persons as name-and-surname plus position rows, optionally with a selection
 * checkbox per row. The checked state lives in checkboxstatus, a list kept index-aligned with
 * persons, not in the views. getView copies that state into recycled views and click listeners
 * write it back. getOnlyCheckedActions and delandRefresh read those flags to collect or remove the
 * selected persons. When isCheck is false the checkbox is hidden, the status getters return null
 * or false, and deletion does nothing.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.PersonRowItem;

/**
 * Lista kontaktow - uproszczona
 */
public class PersonsListAdapter extends BaseAdapter {
	private List<PersonRowItem> persons;
	/**
	 * One flag per person, matched by index; it must always be as long as persons, because every
	 * lookup uses a person's position.
	 */
	private List<Boolean> checkboxstatus = new ArrayList<>();
    private Context context;
    /**
     * Holds the checkbox of the most recently inflated row; it is used only while a new holder is
     * being built.
     */
    private CheckBox checkBox;
    private boolean isCheck;


    Locale plLocale = new Locale("pl", "PL");
	 
    public PersonsListAdapter(Context context,
                              ArrayList<PersonRowItem> persons, boolean isCheck) {
         this.context = context;
         this.persons = persons;
         this.isCheck=isCheck;

        // Starts every person unchecked; persons must not be null here.
        for (int i=0;i <= persons.size()-1; i++) {
             checkboxstatus.add(false);
        }
     }
	 
    /**
     * Serves both as the separator between name and surname and as the placeholder for missing
     * fields.
     */
    private static final String SPACE = " ";

    private class ViewHolder {
         TextView nameandsurname,job;
         CheckBox checkaction;
     }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         View vi=convertView;
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewHolder holder;
         if (vi == null) {
         vi = inflater.inflate(R.layout.contact_person_row, null);
             holder = new ViewHolder();
             checkBox = vi.findViewById(R.id.deleteperson_Check);

             if (!isCheck) {
                 checkBox.setVisibility(View.GONE);
             } else {
                 checkBox.setVisibility(View.VISIBLE);
             }

             holder.checkaction = checkBox;
             holder.nameandsurname = vi.findViewById(R.id.imienazwisko_Text);
             holder.job = vi.findViewById(R.id.stanowisko_Text);

             vi.setTag(holder);

         } else {
             holder = (ViewHolder) vi.getTag();
         }
         PersonRowItem item = (PersonRowItem) getItem(position);

         // Nulls are replaced in the item itself, so the stored object changes; for example, name
         // null and surname "Nowak" becomes " " and displays as two spaces followed by "Nowak".
         if (item.name == null) item.name = SPACE;
         if (item.surname == null) item.surname = SPACE;
         if (item.position == null) item.position = SPACE;

         holder.nameandsurname.setText(item.name + SPACE + item.surname);
         holder.job.setText(item.position);

        // A recycled view still shows the previous row's check state, so it is set explicitly from
        // the flag list on every bind.
        if (checkboxstatus.get(position)) {
            holder.checkaction.setChecked(true);
        } else {
            holder.checkaction.setChecked(false);
        }

        // Listeners are reattached on every bind so that the captured position matches the row the
        // view now shows.
        if (isCheck) {
            // Jesli chodzi o zaznaczanie całych wierszy
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row toggles the box by hand, then stores the new state.
                    holder.checkaction.setChecked(!holder.checkaction.isChecked());
                    if (holder.checkaction.isChecked())
                        checkboxstatus.set(position, true);
                    else
                        checkboxstatus.set(position, false);
                }
            });
            // A tap on the box itself has already toggled it, so this listener only stores the
            // result.
            holder.checkaction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.checkaction.isChecked())
                        checkboxstatus.set(position, true);
                    else
                        checkboxstatus.set(position, false);
                }
            });
        }

     return vi;
     }
     
     /**
      * Przekazanie dataset-u do widoku listy
      */

	public void setPersonsTable(List<PersonRowItem> tableToSet)
 
	{
         // Replacing the data resets every flag to false, so earlier selections are lost.
         persons=tableToSet;
             checkboxstatus=new ArrayList<>();
         for (int i=0;i <= persons.size()-1; i++)
             {
                 checkboxstatus.add(false);
             }
     }

    /**
     * Pobranie tablicy statusu checkboxów
     */
    public List<Boolean> getCheckboxstatusArray(){
        // Returns the live flag list, so any change the caller makes to it alters the adapter's
        // state.
        if (isCheck) {
            return checkboxstatus;
        }
        return null;
    }

    /**
     * Ustalenie tablicy checkboxów
     */
    public void setCheckboxstatusArray(ArrayList<Boolean> tableCheckboxstatus){
        if (isCheck) {
            // The replacement list must be the same size as persons, since getView and the
            // selection methods index it by person position.
            checkboxstatus = tableCheckboxstatus;
        }
    }

    /**
     * Pobranie całości danych
     */
    public List<PersonRowItem> getPersons(){
         return  persons;
    }

    /**
     * Pobiera zaznaczone checkboxy
     */
    public boolean getCheckboxstatus(int position){
        if (isCheck) {
            return checkboxstatus.get(position);
        }
        return false;
    }

    @Override
	public int getCount() {
		 return persons.size();
    }

    @Override
	public Object getItem(int position) {
		 return persons.get(position);
     }

    @Override
	public long getItemId(int position) {
		return position;
     }

    /**
     * Zwraca tablicę tylko z zaznaczonymi akcjami, Tylko gdy właczona opcja check-boxów
     */
    public ArrayList<PersonRowItem> getOnlyCheckedActions(){
        // Walks every index and collects the persons whose flag is true, keeping list order.
        if (isCheck) {
        ArrayList<PersonRowItem> PersonowychRowItemow = new ArrayList<PersonRowItem>();

        PersonRowItem selectedActionForDelete;
        int jj=persons.size();

        for (int i=0;i <= jj-1; i++) {
            if (checkboxstatus.get(i)) {

                // Operation initialization
                selectedActionForDelete = (PersonRowItem) getItem(i);

                //Adding new selectedActionForDelete to the arraylist
                PersonowychRowItemow.add(selectedActionForDelete);
            }
        }
        return PersonowychRowItemow;
        }
        return null;
    }

    /**
     * Usuniecie zaznaczonych wierszy i odswiezenie wierszy, tylko gdy właczona opcja check-boxów
     */
    public void delandRefresh(){
        if (isCheck) {
        // Removing from the end backwards keeps the indices still to be visited valid; for
        // example, flags [true, false, true] remove index 2, then index 0, and leave the middle
        // person.
        int mm=persons.size();

        //Usuwanie zaznaczonych wierszy wraz z ich statusami, od konca listy
        for (int i = mm - 1; i >= 0; i--) {
            if (checkboxstatus.get(i)) {
                // Person and flag are removed together to keep both lists aligned; the persons
                // list is the one passed in, so the caller's list shrinks too.
                persons.remove(i);
                checkboxstatus.remove(i);
            }
        }

        //Odświeżenie widoku listy
        notifyDataSetChanged();
    }
    }
}
