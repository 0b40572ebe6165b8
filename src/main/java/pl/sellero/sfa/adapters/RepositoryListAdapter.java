/*
 * Lists repository entries as three-line rows, with header, second line and third line. The data
 * is set after construction through setItemList; until then the list is null and shows no rows.
 */
package pl.sellero.sfa.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.RepoRowItem;

public class RepositoryListAdapter extends BaseAdapter{
    
    private Activity act;
    private List<RepoRowItem> itemList;

    public RepositoryListAdapter(Activity context){
        act = context;
    }

    public void setItemList(List<RepoRowItem> data){
        itemList = data;
    }

    public List<RepoRowItem> getItemList(){
        return itemList;
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        return position < this.getCount() ? itemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View youRow = convertView;
        // A recycled row is reused as it is, and all three text fields are rewritten below.
        if( youRow == null ){
            youRow = act.getLayoutInflater().inflate(R.layout.repository_row, null);
        }
  
        ((TextView)youRow.findViewById(R.id.headerText)).setText(itemList.get(position).header);
        ((TextView)youRow.findViewById(R.id.extraText1)).setText(itemList.get(position).secondLine);
        ((TextView)youRow.findViewById(R.id.extraText2)).setText(itemList.get(position).thirdLine);

      return youRow;
    }
}
