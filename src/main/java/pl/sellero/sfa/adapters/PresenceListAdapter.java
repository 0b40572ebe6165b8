package pl.sellero.sfa.adapters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.PresenceReasonRowItem;

/**
 * Each row holds a presence box, an absence reason spinner and an absence end date button; the
 * spinner and button are enabled only for absent rows.
 */
public class PresenceListAdapter extends BaseAdapter{
    
    private Context activityContext;
    private boolean dataChangedByUser = false;
    List<String[]> reasonsList;                         //the list of the available absence reasons (db_id, reason_name)
    List<String> reasonsNames;                          //similar to reasonsList, however to be bound to the spinner box, this must be simple string-based list
    private List<PresenceReasonRowItem> itemList;

    public PresenceListAdapter(Context context, List<PresenceReasonRowItem> data, List<String[]> reasonsToUse){
            activityContext = context;
            itemList = data;
            reasonsList = reasonsToUse;
            reasonsNames = new ArrayList<String>();
            // reasonsNames keeps reasonsList's order, so spinner position i maps to
            // reasonsList.get(i)[0]; each entry needs at least two elements.
            for(String[] ss : reasonsList){
                reasonsNames.add(ss[1]);
            }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {

        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the row's dayId.
        return itemList.get(position).dayId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PresenceReasonRowItem rw = itemList.get(position);
        View rowView = convertView;
        RowHolder holder;
        if( convertView == null ){
            rowView = LayoutInflater.from(activityContext).inflate(R.layout.presence_reason_row,
                    null);
            holder = new RowHolder();

            //load the fields from the corresponding views
            holder.nameView = rowView.findViewById(R.id.name_view);
            holder.isPresentBox = rowView.findViewById(R.id.is_present_box);
            holder.reasonSpinner = rowView.findViewById(R.id.reason_spinner);
            holder.absenceButton = rowView.findViewById(R.id.date_picker_button);

            //bind the local reason list to the spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext, android.R.layout.
                    simple_spinner_item, reasonsNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.reasonSpinner.setAdapter(adapter);

            rowView.setTag(holder);
        } else {
            holder = (RowHolder) rowView.getTag();
        }

        //now, bind the corresponding event listeners to the fields of the holder
        OnReasonSelectedListener reasonListener = new OnReasonSelectedListener(position);
        holder.reasonSpinner.setOnItemSelectedListener(reasonListener);
        holder.isPresentBox.setOnClickListener(new OnPresenceChangeListener(position, holder.reasonSpinner,
                holder.absenceButton));
        holder.absenceButton.setOnClickListener(new OnAbsenceButtonClickListener(rw));

        //load the fields with the data
        holder.nameView.setText(rw.name);
        holder.isPresentBox.setChecked(rw.isPresent);
        holder.absenceButton.setText(rw.getAbsenceEndString());

        if(!rw.isPresent){
            //we need to sort out the reason code to set the spinner item to the correct value
            for(int i = 0; i < reasonsList.size(); i++){
                if(reasonsList.get(i)[0].equals(rw.reason)){
                    holder.reasonSpinner.setSelection(i);
                    break;
                }
            }
            //..and unlock the spinner and the button
            holder.reasonSpinner.setEnabled(true);
            holder.absenceButton.setEnabled(true);
        } else {
            // Present rows show the first reason and lock both the spinner and the button.
            holder.reasonSpinner.setSelection(0);
            holder.reasonSpinner.setEnabled(false);
            holder.absenceButton.setEnabled(false);
        }
        //the selection made while binding is not a change made by the user
        reasonListener.ignoredSelection = holder.reasonSpinner.getSelectedItemPosition();
        return rowView;
    }

    /**
     * Compares the date object fields representing year, month and day. Returns the
     * positive integer if firstDate is later than secondDate, 0 if they are equal
     * and a negative value otherwise
     */
    private int compareDate(Calendar firstDate, Calendar secondDate){
        // Compares by year, then month, then day, ignoring time of day; both sides use zero-based
        // months, so the sign is correct. Same year, months 3 and 5 give -2.
        int ret = 0;
        if(firstDate.get(Calendar.YEAR) != secondDate.get(Calendar.YEAR)){
            ret = firstDate.get(Calendar.YEAR) - secondDate.get(Calendar.YEAR);
        } else {
            if(firstDate.get(Calendar.MONTH) != secondDate.get(Calendar.MONTH)){
                ret = firstDate.get(Calendar.MONTH) - secondDate.get(Calendar.MONTH);
            } else{
                ret = firstDate.get(Calendar.DAY_OF_MONTH) - secondDate.get(Calendar.DAY_OF_MONTH);
            }
        }
        return ret;
    }

    public void setData(List<PresenceReasonRowItem> data){
        itemList = data;
    }

    public List<PresenceReasonRowItem> getData(){
        return itemList;
    }

    /**
     * This flag indicates whether the data changes were made by the user.
     */
    public boolean getDataChangedByUser(){ return dataChangedByUser; }

    private class RowHolder{
        TextView nameView;
        CheckBox isPresentBox;
        Spinner reasonSpinner;
        Button absenceButton;
    }

    private class OnReasonSelectedListener implements AdapterView.OnItemSelectedListener{

        //index of the list item that the listener is bound to
        int listItemPosition;
        //spinner position set while binding the row; its first callback is skipped
        int ignoredSelection = AdapterView.INVALID_POSITION;

        public OnReasonSelectedListener(int position){
            listItemPosition = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            boolean bindingSelection = i == ignoredSelection;
            ignoredSelection = AdapterView.INVALID_POSITION;
            if(bindingSelection){
                return;
            }
            //when an item in the spinner is selected, immediately assign the data to data
            //elements in the appropriate cell
            if(!itemList.get(listItemPosition).reason.equals(reasonsList.get(i)[0])){
                dataChangedByUser = true;
            }
            itemList.get(listItemPosition).reason = reasonsList.get(i)[0];
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            //intentionally left blank
        }
    }

    //this listener takes care about activating the spinner
    private class OnPresenceChangeListener implements View.OnClickListener{
        int position;
        Spinner reasonSpinner;
        Button absenceButton;

        public OnPresenceChangeListener(int position, Spinner reasonSpinner,
                                        Button absenceButton){
            this.position = position;
            this.reasonSpinner = reasonSpinner;
            this.absenceButton = absenceButton;
        }

        @Override
        public void onClick(View view) {
            boolean checked = ((CheckBox) view).isChecked();
            itemList.get(position).isPresent = checked;
            dataChangedByUser = true;
            itemList.get(position).isPresent = checked;
            // Marking a person present resets the reason to the first entry, locks the inputs and
            // resets the end date to now.
            if(checked) reasonSpinner.setSelection(0);
            reasonSpinner.setEnabled(!checked);
            absenceButton.setEnabled(!checked);
            if(checked){
                //reset the absence end date to the current one
                itemList.get(position).absenceEndDate = new Date();
                absenceButton.setText(itemList.get(position).getAbsenceEndString());
            }
        }
    }

    private class OnAbsenceButtonClickListener implements View.OnClickListener{

        /**
         * Holds the item itself rather than its position.
         */
        private PresenceReasonRowItem item;
        private Calendar cal;

        public OnAbsenceButtonClickListener(PresenceReasonRowItem item){
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            final Button thisButton = (Button)view;
            // The picker opens at the stored end date, so absenceEndDate must be non-null.
            this.cal = Calendar.getInstance();
            cal.setTime(this.item.absenceEndDate);
            DatePickerDialog picker = new DatePickerDialog(activityContext,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year,
                                              int month, int day) {
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DAY_OF_MONTH, day);
                            Calendar tmpCal = Calendar.getInstance();
                            // A day before today is rejected with a toast and replaced by now;
                            // today is accepted because compareDate ignores time.
                            if(PresenceListAdapter.this.compareDate(cal, Calendar.getInstance()) < 0){
                                Toast toast = Toast.makeText(activityContext, R.string.absence_end_date_to_small,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                item.absenceEndDate = tmpCal.getTime();
                            } else {
                                item.absenceEndDate = cal.getTime();
                            }
                            thisButton.setText(item.getAbsenceEndString());
                            // Flags a change even when the chosen date was replaced.
                            dataChangedByUser = true;
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            picker.show();
        }
    }
}
