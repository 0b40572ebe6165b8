package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.fragments.NewFormGrid;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormFieldFocusListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener
{

	private static final String TAG;

	private int mode = 0;
	private NewFormData data;
	private Vector<FormTab> formContent;
	private Hashtable<String, Boolean> wasTabCreatedData;
	private int tableColumnWidth = 0;
	private Activity parentActivity = null;
	private int[] focusedFieldIds = null;
	private int[] scannedFieldIds = null;
	private List<MoreColumnsIndicator> columnsIndicatorSet;
	private List<NewFormGrid> formGridsList;
	private boolean hasFloatingLabel = false;
	private boolean noEditAllowed;
	private int formId = -1;

    /**
     * Receives callbacks from the table grids and records the grid field's ids the same way single
     * fields do, so focus and scan results are routed to the right cell.
     */
    public class GridListener {
        public void onGridFieldFocused(int[] fieldIds) {
            focusedFieldIds = fieldIds;
        }

        public void onScanBtnPressed(int[] fieldIds) {
            scannedFieldIds = fieldIds;
            startScanAppForField();
        }
    }

    /**
     * Pairs a table's arrow image with the column count used to decide whether the arrow is
     * needed.
     */
    private class MoreColumnsIndicator {
        private int numberOfColumns = 0;
        private ImageView indicator = null;

        public  MoreColumnsIndicator(int col, ImageView img) {
            this.numberOfColumns = col;
            this.indicator = img;
        }

        public int getNumberOfColumns() {
            return numberOfColumns;
        }

        public ImageView getIndicator() {
            return indicator;
        }
    }

	private class BuildNewFormTask extends AsyncTask<Void, Void, Void> {

		private Map<Integer, Map<Integer, List<SimpleFormItem>>> dependentFieldsMap;
		protected boolean error = false;
		protected Activity act;

        public BuildNewFormTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            if(parentActivity != null && parentActivity.isFinishing()) {
                showProgress();
            }
        }

	}

	/**
	 * Builds a tab's content when the TabHost asks for it, matching the tag against each FormTab's
	 * id as a string.
	 */
	private class TabBuilder implements TabHost.TabContentFactory
	{

		@Override
		public View createTabContent(String tag)
		{
            Bpower2Logs.Companion.i(TAG, "createTabContent:" + tag);


            LinearLayout ll = new LinearLayout(parentActivity);

			FormTab tab = null;
			for (int i = 0; i < formContent.size(); i++)
			{
				if (tag.equals(String.valueOf(formContent.get(i).getTabId())))
				{
					tab = formContent.get(i);
					// Marks this tab as built. If no tab id matches the tag, an empty LinearLayout
					// is returned and nothing is marked.
					wasTabCreatedData.put(tag, true);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "SIZE: " + wasTabCreatedData.size());
					break;
				}
			}

			if (tab != null)
			{
				NestedScrollView nsv = new NestedScrollView(parentActivity);
				nsv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Lets the field views inside take focus before the scroll view itself.
				nsv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

				LinearLayout mainSV = new LinearLayout(parentActivity);
				mainSV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				mainSV.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < tab.getGroups().size(); i++)
				{

					createGroupView(tab.getGroups().get(i), mainSV, tab.getTabId(), tab.getDependencyChildren(), tab.getVisibilityChildren());

				}
				// Runs only after every group of the tab is built, so these functions can reach
				// any field view of the tab.
				executeAfterDataLoadedFunctions();

				nsv.addView(mainSV);
				ll.addView(nsv);
			}
			return ll;
		}

		private void createGroupView(final TabGroup group, LinearLayout mainSV, final int tabId, Hashtable<String, Vector<SimpleFormItem>> depFields,
		  Hashtable<String, Vector<SimpleFormItem>> visFields)
		{

			LinearLayout groupHolder = new LinearLayout(parentActivity);
			groupHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupHolder.setOrientation(LinearLayout.VERTICAL);

			LinearLayout groupControlHolder = new LinearLayout(parentActivity);
			groupControlHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.setOrientation(LinearLayout.HORIZONTAL);

			final ImageButton visibilityImageBtn = new ImageButton(parentActivity);
			if (group.isOpen())
			{
				visibilityImageBtn.setImageResource(R.drawable.minus);
			}
			else
			{
				visibilityImageBtn.setImageResource(R.drawable.plus);
			}
			visibilityImageBtn.setBackgroundDrawable(null);
			visibilityImageBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.addView(visibilityImageBtn);

			final TextView groupLabel = new TextView(parentActivity);
			groupLabel.setText(group.getTitle());
			groupLabel.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			groupLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.addView(groupLabel);

			LinearLayout groupContentHolder = new LinearLayout(parentActivity);
			groupContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupContentHolder.setOrientation(LinearLayout.VERTICAL);

            for(int i = 0; i < group.getGroupTables().size(); i++) {
                GroupTable tempTable = group.getGroupTables().get(i);
                if(tempTable.getType() == 1) {
                    for(int j = 0; j < tempTable.getTableRows().size(); j++) {
                        TableRowContainer tempTableRowContainer = tempTable.getTableRows().get(j);

                        // Type 1 tables use only the first field of each row, so a row with an
                        // empty field list throws here.
                        SimpleFormItem item = tempTableRowContainer.getRowFields().get(0);
                        if (item.isVisible())
                        {
                            setFieldValue(item, String.valueOf(group.getTabId()), String.valueOf(group.getGroupId()), String.valueOf(tempTable.getTableId()), String.valueOf(tempTableRowContainer.getRowId()),
                                    item.getFieldNum());

                            final TextView label = new TextView(parentActivity);
                            label.setText(item.getLabel());
                            label.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));

                            String rowHeaderText = tempTableRowContainer.getTitle();
                            // The label text comes from the field, but it is shown only when the
                            // row has a non-empty title.
                            if (rowHeaderText == null || rowHeaderText.equals(""))
                            {
                                label.setVisibility(View.GONE);
                            }

                            // Visibility and dependency children are keyed by the field number as
                            // a string.
                            if (visFields.get(String.valueOf(item.getFieldNum())) != null)
                            {
                                item.setVisibilityChildren(visFields.get(String.valueOf(item.getFieldNum())));
                            }

                            if (depFields.get(String.valueOf(item.getFieldNum())) != null)
                            {
                                item.setDependentChildren(depFields.get(String.valueOf(item.getFieldNum())));
                            }

                            item.setLabelView(label);

                            groupContentHolder.addView(label);
                            // Limit text is added only in mode 1 and never for type 28. A null
                            // limit means no extra view is created.
                            if (mode == 1 && item.getType() != 28)
                            {
                                String limitString = getWppFieldLimit(item.getUipBdNr() + "");
                                if (limitString != null)
                                {
                                    TextView limitInfoView = new TextView(parentActivity);
                                    limitInfoView.setText(limitString);
                                    item.setLimitLabelView(limitInfoView);

                                    groupContentHolder.addView(limitInfoView);
                                }
                            }

                            View itemView = item.buildView(parentActivity);
                            final int fi = j;

                            // Field address as {tabId, groupId, tableId, row position j, 0,
                            // fieldNum}. The fourth entry is the row's index in the table, not its
                            // rowId, and the fifth is always 0 for single fields.
                            final int[] newFormFieldIds = {tabId, group.getGroupId(), tempTable.getTableId(), fi, 0, item.getFieldNum()};

                            itemView.setOnFocusChangeListener(new FormFieldFocusListener(newFormFieldIds)
                            {

                                @Override
                                public void onFocusChange(View v, boolean hasFocus)
                                {
                                    // Set on both gaining and losing focus, and the options menu
                                    // is rebuilt from it.
                                    focusedFieldIds = newFormFieldIds;
                                    parentActivity.invalidateOptionsMenu();
                                    Timber.tag("LOL").i("changing field focus");

                                    if (!hasFocus)
                                    {
                                        Timber.tag("LOL").i("loosing field focus");
                                        // The field runs its own lost-focus action first, so the
                                        // form-wide comparison sees the updated value.
                                        item.doOnFocusLostAction();
                                        compareAndHighlightDifferenceForAllFormItem();
                                    }
                                    else
                                    {
                                        // Clears the grid's focus ids so the screen does not keep
                                        // a stale grid focus next to this field.
                                        if (getLifecycleActivity() instanceof MonitoringHeaderScreen)
                                        {
                                            MonitoringHeaderScreen mhs = ((MonitoringHeaderScreen)getLifecycleActivity());
                                            mhs.clearGridFocusIds();
                                        }
                                    }
                                }


                            });

                            // Wrapping happens before the scan button is added, so the button ends
                            // up next to the TextInputLayout rather than the bare EditText.
                            if (itemView instanceof EditText && hasFloatingLabel && !noEditAllowed)
                            {
                                TextInputLayout atv = new TextInputLayout(parentActivity);
                                atv.addView(itemView);
                                atv.setHintTextAppearance(android.R.style.TextAppearance_Holo_Medium);
                                atv.setHintEnabled(true);
                                atv.setHintAnimationEnabled(false);
                                itemView = atv;
                            }

                            if(item.isShowScanBtn() && !noEditAllowed)
                            {

                                // Records this field's ids before scanning starts, so the scan
                                // result is written to this field.
                                itemView = FormUtils.addScanBtn(getLifecycleActivity(), itemView, (View view) -> {
                                    scannedFieldIds = newFormFieldIds;
                                    startScanAppForField();
                                });

                                // The scan button is found by the tag FormUtils puts on it, and
                                // the item keeps it for later use.
                                View scanBtn = itemView.findViewWithTag("form_utils_scan_button_tag");
                                item.setScanBtn(scanBtn);
                            }

                            groupContentHolder.addView(itemView);

                            // hidden marker view tagged with the field number
                            TextView tag = new TextView(parentActivity);
                            tag.setTag(item.getFieldNum());
                            tag.setVisibility(View.GONE);
                            groupContentHolder.addView(tag);

                            if (item.getDependantFieldsList() != null)
                            {

                                for (SfiDependency sfd : item.getDependantFieldsList())
                                {
                                    if (sfd.actionOnViewCreated != null)
                                    {
                                        SfiFunction sf = SfiFunctionFactory.getFunction(item, sfd, sfd.actionOnViewCreated, getContext());

                                        // A failing on-view-created function is only logged. The
                                        // remaining dependencies and fields are still built.
                                        try
                                        {
                                            sf.executeFunction(SfiFunctionParser.getArgString(sfd.actionOnViewCreated));
                                        }
                                        catch (Exception e)
                                        {
                                            Bpower2Logs.Companion.e(TAG, "sfi test Parsing function exception " + e.getMessage());
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                else if(tempTable.getType() == 0) {
                    // inflate table header
                    LinearLayout tableHeader = new LinearLayout(parentActivity);
                    // The header is three column widths wide: two for the title and one for the
                    // arrow.
                    tableHeader.setLayoutParams(new TableRow.LayoutParams(tableColumnWidth*3, ViewGroup.LayoutParams.WRAP_CONTENT));

                    TableRow.LayoutParams labelParams = new TableRow.LayoutParams(tableColumnWidth*2, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TableRow.LayoutParams imageParams = new TableRow.LayoutParams(tableColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                    TextView tableTitle = new TextView(parentActivity);
                    if (tempTable.getTableName() != null && !tempTable.getTableName().equals(""))
                    {
                        tableTitle.setText(tempTable.getTableName());
                    }
                    tableTitle.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
                    tableTitle.setLayoutParams(labelParams);

                    tableHeader.addView(tableTitle);
                    // The arrow appears only for tables with more than two columns.
                    if(tempTable.getTableColumns().size()>2) {
                        ImageView extendDetect = new ImageView(parentActivity);
                        extendDetect.setImageResource(R.drawable.arrow_right_small);
                        extendDetect.setLayoutParams(imageParams);
                        tableHeader.addView(extendDetect);

                        // Stores columns + 1, the same width count used in the check below.
                        MoreColumnsIndicator mci = new MoreColumnsIndicator(tempTable.getTableColumns().size() + 1, extendDetect);

                        columnsIndicatorSet.add(mci);

                        Display display = ((WindowManager)parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        // The arrow is hidden only in landscape when all columns fit. For example,
                        // 4 columns at width 200 need 5 × 200 = 1000 px, so on a 1280 px wide
                        // screen it is hidden.
                        if(display.getWidth() > display.getHeight() && (tempTable.getTableColumns().size() + 1) * tableColumnWidth <= display.getWidth()) {
                            extendDetect.setVisibility(View.INVISIBLE);
                        }
                    }

                    // add header to the group
                    groupContentHolder.addView(tableHeader);

                    for (TableRowContainer rowItem : tempTable.getTableRows()) {
                        // get table columns and fill with data.
                        for (int i2 = 0; i2 < rowItem.getRowFields().size(); i2++) {
                            SimpleFormItem tableColumnItem = rowItem.getRowFields().get(i2);
                            // Field i2 of a row belongs to column i2, so a row with more fields
                            // than the table has columns throws here.
                            TableColumnContainer columnContainer = tempTable.getTableColumns().get(i2);

                            setFieldValue(tableColumnItem, String.valueOf(group.getTabId()), String.valueOf(group.getGroupId()), String.valueOf(tempTable.getTableId()), String.valueOf(rowItem.getRowId()), columnContainer.getColumnId());

                            executeFieldAfterLoadedFunctions(tableColumnItem);
                        }
                    }

                    // Row, column and field entries start at 0; the grid reports the real cell ids
                    // through GridListener.
                    final int[] newFormFieldIds = {tabId, group.getGroupId(), tempTable.getTableId(), 0, 0, 0};
                    // hands all data to inflate view of a table grid.
                    NewFormGrid grid = new NewFormGrid(tempTable.getTableColumns(), tempTable.getTableRows(), data.formId, !noEditAllowed);
                    // Created on first use. Grids from all tabs are collected in this one list.
                    if(formGridsList == null) {
                        formGridsList = new ArrayList<>();
                    }
                    formGridsList.add(grid);
                    groupContentHolder.addView(grid.inflate(parentActivity, new GridListener(), newFormFieldIds));
                }
            }

			// The starting visibility follows isOpen, matching the plus or minus icon set above.
			if (group.isOpen())
			{
                groupContentHolder.setVisibility(View.VISIBLE);
			}
			else
			{
                groupContentHolder.setVisibility(View.GONE);
			}

			View.OnClickListener visibilityClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					// Clicks do nothing when the group forbids state changes. The toggle reads the
					// view's current visibility, not group.isOpen().
					if (group.isAllowStateChange())
					{
					    if (groupContentHolder.getVisibility() == View.GONE)
						{
							visibilityImageBtn.setImageResource(R.drawable.minus);
                            groupContentHolder.setVisibility(View.VISIBLE);
						}
						else
						{
							visibilityImageBtn.setImageResource(R.drawable.plus);
                            groupContentHolder.setVisibility(View.GONE);
						}
					}

				}
			};

			visibilityImageBtn.setOnClickListener(visibilityClickListener);
			groupLabel.setOnClickListener(visibilityClickListener);

			groupHolder.addView(groupControlHolder);
			groupHolder.addView(groupContentHolder);

			mainSV.addView(groupHolder);

			// Runs again after each group is added, so highlighting covers the fields built so
			// far.
			compareAndHighlightDifferenceForAllFormItem();

		}
	}
}
