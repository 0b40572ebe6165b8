/*
 * Lays out a grid of form rows in a RecyclerView, building each field's view on every bind and
 * placing the views side by side with per-column widths. Each field view gets a tag of row
 * position, column index and field number; on focus or a scan-button press that tag is copied into
 * indices 3 to 5 of the shared fieldIds array, which is then passed to the grid listener. Before a
 * field is added, its dependency actions run, and an editable text field with a previousvalue open
 * action is wrapped in a TextInputLayout.
 */
package pl.sellero.sfa.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormGridAdapter extends RecyclerView.Adapter<NewFormGridAdapter.RowHolder> {
    private List<TableRowContainer> rows;
    private Activity mActivity;
    /**
     * One width per column in pixels, indexed by the field's place in the row, so it needs at
     * least as many entries as the widest row has fields.
     */
    List<Integer> columnsWidth;
    private NewFormFragment.GridListener nfListener;

    /**
     * Shared with the caller; this adapter writes only indices 3 to 5, so the array must hold at
     * least six entries or arraycopy throws.
     */
    private int[] fieldIds;
    /**
     * When false, scan buttons are not added, even for fields that ask for one.
     */
    private boolean editable;

    public NewFormGridAdapter(List<TableRowContainer> rows, Activity activity, List<Integer> columnsWidth, NewFormFragment.GridListener gridListener, int[] fieldIds, boolean editable){
        this.rows = rows;
        this.mActivity = activity;
        this.columnsWidth = columnsWidth;
        this.nfListener = gridListener;
        this.fieldIds = fieldIds;
        this.editable = editable;
    }

    @Override
    public RowHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.empyt_row, parent, false);
        return new RowHolder(v);

    }

    @Override
    public void onBindViewHolder(@NotNull RowHolder holder, final int position) {
        TableRowContainer rowItem = rows.get(position);
        // Old field views are cleared because every bind builds the row's views anew.
        holder.mainLayout.removeAllViews();
        // One listener serves the whole row and fires on both gaining and losing focus; it finds
        // the field from the tag on the view it is given. Example: tag {2, 1, 17} makes
        // fieldIds[3], [4] and [5] equal 2, 1 and 17.
        View.OnFocusChangeListener fl = (view, focus) -> {
            int[] tag = (int[]) view.getTag(R.string.grid_field_ids_tag);
            System.arraycopy(tag, 0, fieldIds, 3, 3);
            mActivity.invalidateOptionsMenu();
            nfListener.onGridFieldFocused(fieldIds);

        };
        for(int i = 0; i<(rowItem).getRowFields().size(); i++){
            SimpleFormItem itemfield = rowItem.getRowFields().get(i);
            View fieldView = itemfield.getFormView();
            fieldView = itemfield.buildView(mActivity);
            // A view can have only one parent, so a view still attached to an older row is
            // detached before it is added here.
            if(fieldView.getParent() != null && fieldView.getParent() instanceof ViewGroup){
                ((ViewGroup) fieldView.getParent()).removeView(fieldView);
            }


            // A parent can remain only when that parent is not a ViewGroup; such a field is
            // skipped and logged.
            if(fieldView.getParent()==null){
                // Fields with a scan button get their column width through addScanBtn instead of
                // these layout params.
                if(!itemfield.isShowScanBtn()) {
                    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(columnsWidth.get(i), ViewGroup.LayoutParams.WRAP_CONTENT);
                    slp.gravity = Gravity.CENTER_VERTICAL;
                    fieldView.setLayoutParams(slp);
                }
                int[] tag = new int[3];
                tag[0] = position;
                tag[1] = i;
                tag[2] = itemfield.getFieldNum();
                fieldView.setTag(R.string.grid_field_ids_tag, tag);
                fieldView.setOnFocusChangeListener(fl);

                //if previous value is set, execute it before adding to view
                View pvView = executePreviousValueFunction(itemfield);

                executeOnViewCreatedAction(itemfield);

                if (itemfield.isShowScanBtn() && editable){
                    pvView = FormUtils.addScanBtn(mActivity, pvView, v -> {
                        // Same copy as on focus, but without refreshing the options menu.
                        System.arraycopy(tag, 0, fieldIds, 3, 3);
                        nfListener.onScanBtnPressed(fieldIds);

                    }, columnsWidth.get(i), 3);
                    itemfield.setScanBtn(pvView.findViewWithTag("form_utils_scan_button_tag"));
                }
                // Adds the TextInputLayout wrapper when one was made, and otherwise the field's
                // form view.
                holder.mainLayout.addView(pvView);
            } else{
                System.err.println("recycler item has parent ");
            }

        }

    }

    /**
     * Walks the dependencies in order and runs each one's onViewCreated function. The walk ends at
     * the first dependency whose open action contains previousvalue, in any letter case, if the
     * field is editable; the view is then returned wrapped in a TextInputLayout. Views that are
     * not EditText, and fields without dependencies, come back unchanged.
     */
    private View executePreviousValueFunction (SimpleFormItem item){
        View fieldView = item.getFormView();
        if(fieldView instanceof EditText){
            List<SfiDependency> sfiDepList = item.dependantFieldsList;
            if(sfiDepList != null){
                for(SfiDependency dep : sfiDepList){
                    String func = "";
                    if((func = dep.actionOnOpen) != null && (func.toLowerCase()).contains("previousvalue")  && item.isEditable()) {  // if contains previous value
                        TextInputLayout til = new TextInputLayout(mActivity);
                        til.addView(fieldView);
                        til.setHintTextAppearance(android.R.style.TextAppearance_Holo_Medium);
                        return til;
                    }

                    if((func = dep.actionOnViewCreated) != null){
                        SfiFunction function = SfiFunctionFactory.getFunction(item, dep, dep.actionOnViewCreated);
                        try {
                            function.executeFunction(SfiFunctionParser.getArgString(dep.actionOnViewCreated));
                        } catch (Exception e) {
                            // A failing function is logged, and the next dependency still runs.
                            Bpower2Logs.Companion.e("NewFormGridAdapter", "sfi test Parsing function exception " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return fieldView;
    }

    /**
     * Runs every dependency's onViewCreated function, whatever the view type; each error is
     * logged, and the remaining functions still run.
     */
    private void executeOnViewCreatedAction(SimpleFormItem item){
        List<SfiDependency> sfiDepList = item.dependantFieldsList;
        if (sfiDepList != null) {
            for (SfiDependency dep : sfiDepList) {
                String func = "";
                if ((func = dep.actionOnViewCreated) != null) {
                    SfiFunction function = SfiFunctionFactory.getFunction(item, dep, dep.actionOnViewCreated);
                    try {
                        function.executeFunction(SfiFunctionParser.getArgString(dep.actionOnViewCreated));
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e("NewFormGridAdapter", "sfi test Parsing function exception " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return (rows==null) ? 0 : rows.size();
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        public View convertView;
        public LinearLayout mainLayout;

        public RowHolder(View v){
            super(v);
            this.convertView = v;
            this.mainLayout = (LinearLayout) convertView.findViewById(R.id.empty_row_layout);

        }
    }
}
