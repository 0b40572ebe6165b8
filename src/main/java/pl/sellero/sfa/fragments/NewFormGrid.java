/*
 * Builds a table view with a pinned first column, a horizontally scrollable body and a header row
 * whose column widths the user can drag to change. The constructor stores the columns and rows.
 * inflate must then run before refreshGrid or any resize, because it creates the views, the
 * adapters and the widths. inflate runs the first row's creation actions, gives both RecyclerViews
 * the shared filteredRows list and loads widths from activity preferences keyed by form id. It
 * then builds the header, caps the list heights and links the two lists' vertical scrolling.
 * hideEmptyRows refills filteredRows in place, and refreshGrid rebinds both adapters.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.NewFormGridAdapter;
import pl.sellero.sfa.adapters.NewFormGridLabelsAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.CustomHorizontallScrollView;
import pl.sellero.sfa.system.FlingDetector;
import pl.sellero.sfa.system.ScrollChangedListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormGrid
{
	private Activity mActivity;
	private View formGridView;
	private CustomHorizontallScrollView mainHScroll;
	/**
	 * Lower bound in pixels for any column after a drag resize, read from a dimension resource in
	 * inflate.
	 */
	int minWidth;
	private LinearLayout headerLayout;
	private LinearLayout fixedCellHeader;
	private SyncRecyclerView mainRecyclerView;
	private SyncRecyclerView fixedColumnView;
	private NewFormGridLabelsAdapter fixedColumnAdapter;
	private RecyclerView.Adapter mainRecyclerAdapter;
	private List<TableColumnContainer> columns;
	/**
	 * The same list object is handed to both adapters; it is only ever cleared and refilled, never
	 * reassigned after construction.
	 */
	private List<TableRowContainer> filteredRows = null;
	private List<TableRowContainer> allRows;
	/**
	 * Main column keys are this prefix plus "_formId_index"; the fixed column uses
	 * "_formId_FIXED_COLUMN", so widths are stored per form.
	 */
	private static final String PREFERENCE_COLUMN_WIDTH_NAME = "new_form_grid_column_width";
	private int formId;
	private int fixedColumnWidth;
	/**
	 * One pixel width per entry of columns, in the same order; header cells and resizers index
	 * into it by column position.
	 */
	private List<Integer> columnsWidth;
	boolean editable;

	public NewFormGrid(List<TableColumnContainer> columns, List<TableRowContainer> allRows, int formId, boolean editable)
	{
		this.columns = columns;
		this.allRows = allRows;
		// A copy, so filtering in hideEmptyRows never changes allRows.
		this.filteredRows = new ArrayList<>(allRows);
		this.formId = formId;
		this.editable = editable;
	}

	/**
	 * Order matters here: fixedColumnAdapter must exist before initColumnsWidth calls
	 * setColumnWidth on it, mainHScroll must be found before initStaticComponents sets its
	 * listener, and widths must be loaded before makeTableHeader reads them.
	 */
	public View inflate(Activity mActivity, NewFormFragment.GridListener listener, int[] necessaryEditFields)
	{
		this.mActivity = mActivity;
		formGridView = this.mActivity.getLayoutInflater().inflate(R.layout.new_form_grid, null);
		minWidth = this.mActivity.getResources().getDimensionPixelSize(R.dimen.monitoring_cell_minimum_width);
		// Runs before any adapter or view is created.
		executeActionOnTableCreation();
		
		headerLayout = (LinearLayout) formGridView.findViewById(R.id.monitoringHeaderLayout);
		fixedCellHeader = (LinearLayout) formGridView.findViewById(R.id.fixed_cell);
		mainRecyclerView = (SyncRecyclerView) formGridView.findViewById(R.id.recycler);
		fixedColumnView = (SyncRecyclerView) formGridView.findViewById(R.id.fixed_column_list);
		fixedColumnAdapter = new NewFormGridLabelsAdapter(filteredRows, this.mActivity);
		fixedColumnView.setAdapter(fixedColumnAdapter);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.mActivity);
		((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
		fixedColumnView.setHasFixedSize(true);
		fixedColumnView.setLayoutManager(mLayoutManager);

		initColumnsWidth();
		mainRecyclerAdapter = new NewFormGridAdapter(filteredRows, this.mActivity, columnsWidth, listener, necessaryEditFields, editable);
		mainRecyclerView.setAdapter(mainRecyclerAdapter);
		RecyclerView.LayoutManager mainLayoutManager = new LinearLayoutManager(this.mActivity);
		((LinearLayoutManager) mainLayoutManager).setOrientation(RecyclerView.VERTICAL);
		mainRecyclerView.setHasFixedSize(true);
		mainRecyclerView.setLayoutManager(mainLayoutManager);
		mainHScroll = (CustomHorizontallScrollView) formGridView.findViewById(R.id.main_horizontal_scroll);
		initStaticComponents(formGridView);
		makeTableHeader();
		setRecyclerWidth(this.mActivity);
		syncScrollEvent(mainRecyclerView, fixedColumnView);
		return formGridView;
	}

	private void executeActionOnTableCreation()
	{
		// Nothing runs when allRows is empty. Only the first row's fields run their
		// actionOnTableCreation. A failing action is logged and the loop goes on with the next
		// one.
		if (allRows.isEmpty()) return;
		for (SimpleFormItem sfi:allRows.get(0).getRowFields()){
			if (sfi.getDependantFieldsList()!=null){
				for (SfiDependency dependency:sfi.getDependantFieldsList()){
					if (dependency.actionOnTableCreation!=null){
						SfiFunction function = SfiFunctionFactory.getFunction(sfi, dependency, dependency.actionOnTableCreation);
						if (function!=null){
							try {
								function.executeFunction(SfiFunctionParser.getArgString(dependency.actionOnTableCreation));
							} catch (Exception e) {
								Bpower2Logs.Companion.e(NewFormGrid.class.getSimpleName(), e.getMessage());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Climbs the parent chain until it finds a direct NestedScrollView parent and passes the flag
	 * to it; it stops quietly once a parent is null or not a View, such as the window root.
	 */
	private void requestDisallowParentInterceptTouchEvent(View view, Boolean bool)
	{
		if (view.getParent() == null || !(view.getParent() instanceof View))
			return;
		View v = (View) view.getParent();
		if (view.getParent() instanceof NestedScrollView)
		{
			view.getParent().requestDisallowInterceptTouchEvent(bool);
		}
		else
		{
			requestDisallowParentInterceptTouchEvent(v, bool);
		}
	}

	private void initStaticComponents(View monitoringGridView)
	{
		// Disabled so the header does not scroll on its own; it only follows mainHScroll through
		// the scrollTo in the listener below.
		final CustomHorizontallScrollView headerScroll = (CustomHorizontallScrollView) monitoringGridView.findViewById(R.id.header_row);
		headerScroll.setEnabled(false);
		mainHScroll.setListener(new ScrollChangedListener()
		{
			@Override
			public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
			{
				View currentFocus = mActivity.getCurrentFocus();
				// While a text field has focus, a horizontal scroll hides the keyboard and moves
				// focus to the field's parent, which is first made focusable in touch mode so
				// requestFocus can take it.
				if (currentFocus instanceof EditText && (currentFocus.getParent() instanceof View))
				{
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mActivity.getWindow().getCurrentFocus().getWindowToken(), 0);
					((View) currentFocus.getParent()).setFocusableInTouchMode(true);
					((View) currentFocus.getParent()).requestFocus();
				}
				// Only the x offset is mirrored; the header row has no vertical scroll.
				headerScroll.scrollTo(scrollX, 0);
			}
		});
	}

	/**
	 * Rebuilds every header cell from scratch, both on inflate and after each resize, so
	 * removeAllViews is needed to avoid duplicate cells. The pinned header cell has no text. Its
	 * width and the pinned list's width are both set to fixedColumnWidth.
	 */
	private void makeTableHeader()
	{
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout.removeAllViews();
		fixedCellHeader.removeAllViews();

		TextView fixedColumn = makeTableHeaderField(mActivity, fixedColumnWidth);
		fixedCellHeader.addView(fixedColumn);
		fixedCellHeader.getLayoutParams().width = fixedColumnWidth;
		fixedColumnView.getLayoutParams().width = fixedColumnWidth;
		fixedColumn.setOnTouchListener(new FixedColumnResizer());
		for (int i = 0; i < this.columns.size(); i++)
		{
			TextView currTextView = makeTableHeaderField(mActivity, columnsWidth.get(i));
			currTextView.setText(this.columns.get(i).getTitle());
			// Each header cell gets its own resizer bound to its column index, and that index
			// selects both the width entry and the preference key.
			currTextView.setOnTouchListener(new MainColumnResizer(i));
			headerLayout.addView(currTextView);
		}
	}

	private TextView makeTableHeaderField(Activity activity, int newWidth)
	{
		TextView currTextView = new TextView(activity);
		currTextView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		currTextView.setTextSize(14f);
		currTextView.setGravity(Gravity.CENTER);
		// Exactly two lines for every title keeps the header height the same whatever the title
		// length.
		currTextView.setMaxLines(2);
		currTextView.setMinLines(2);
		return currTextView;
	}

	private void setRecyclerWidth(Activity activity)
	{
		// With no filtered rows nothing is resized.
		if (filteredRows.size()>0)
		{
			int recyclerWidth = 0;
			for (int k = 1; k < filteredRows.get(0).getRowFields().size(); k++)
			{
				if (filteredRows.get(0).getRowFields().get(k).isVisible())
					recyclerWidth += 150;
			}
			System.err.println("recycler width " + recyclerWidth);
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			System.err.println("screen width " + size.x);
			if (size.x - 150 > recyclerWidth)
				recyclerWidth = size.x;
	
			// This approach is to determine in dp for the screen densities
			final float scale = activity.getResources().getDisplayMetrics().density;
			int recyclerHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			// Height is 40 dp per row, capped at the display height; for example, density 2 and 5
			// rows give 400 px, which is kept on a 1920 px tall display.
			int height = (int) (40 * scale * filteredRows.size());
			if (height <= recyclerHeight)
				recyclerHeight = height;
	
			// Both lists get the same height so their rows stay level.
			fixedColumnView.getLayoutParams().height = recyclerHeight;
			mainRecyclerView.getLayoutParams().height = recyclerHeight;
		}

	}

	private void syncScrollEvent(final SyncRecyclerView leftList, final SyncRecyclerView rightList)
	{
		/*
		 * Add two scroll listener to each RecyclerView So scroll event of list A effect to list B and list B effect to list A
		 * Whenever any user interaction over any list, listener will syncup
		 */

		leftList.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// Syncing happens only while this list is being dragged or flung; a list moved by
				// scrollBy stays idle, so its own listener does not push back.
				if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
				{
					int leftCurrentOffset = leftList.computeVerticalScrollOffset();
					int rightCurrentOffset = rightList.computeVerticalScrollOffset();
					// Sync only when the offsets differ, to avoid a scroll loop
					if ((leftCurrentOffset != rightCurrentOffset))
					{
						// The follower moves by the offset difference; for example, left at 300
						// and right at 280 scrolls right by 20.
						rightList.scrollBy(dx, leftCurrentOffset - rightCurrentOffset);
					}
				}
			}
		});

		rightList.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
				{
					int leftCurrentOffset = leftList.computeVerticalScrollOffset();
					int rightCurrentOffset = rightList.computeVerticalScrollOffset();
					if (leftCurrentOffset != rightCurrentOffset)
					{
						leftList.scrollBy(dx, rightCurrentOffset - leftCurrentOffset);
					}
				}
			}
		});

		// One detector instance is shared by both lists.
		GestureDetectorCompat mDetector = new GestureDetectorCompat(mActivity, new FlingDetector(mActivity));
		leftList.setmDetector(mDetector);
		rightList.setmDetector(mDetector);
	}

	private void initColumnsWidth()
	{
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// Defaults to a third of the shorter display side, and to half again as much when there
		// are fewer than 3 columns; for example, 1080x1920 gives 360, or 540 with 2 columns.
		int defaultWidth = display.getWidth() < display.getHeight() ? display.getWidth() / 3 : display.getHeight() / 3;
		defaultWidth = columns.size() < 3 ? defaultWidth * 3 / 2 : defaultWidth;
		SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
		columnsWidth = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++)
		{
			// A stored width for this form and index overrides the default.
			int columnWidth = settings.getInt(getPreferenceColumnWidthName(i), defaultWidth);
			columnsWidth.add(columnWidth);
		}

		// The pinned column falls back to the same default as the main columns.
		fixedColumnWidth = settings.getInt(PREFERENCE_COLUMN_WIDTH_NAME + "_" + formId + "_FIXED_COLUMN", defaultWidth);
		fixedColumnAdapter.setColumnWidth(fixedColumnWidth);
	}

	private String getPreferenceColumnWidthName(int idx)
	{
		// For example, form 7 and index 2 give "new_form_grid_column_width_7_2".
		return PREFERENCE_COLUMN_WIDTH_NAME + "_" + this.formId + "_" + idx;
	}

	/**
	 * A drag resizes a column: DOWN records x and UP applies the difference, while the moves in
	 * between are ignored. Returning true on DOWN is what lets the listener receive the rest of
	 * the gesture.
	 */
	private abstract class ResizeListener implements View.OnTouchListener
	{
		float startX = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				startX = event.getX();
				return true;
			}
			else
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					this.countWidth(event);
					// The header is rebuilt with the new widths before the adapter rebinds. This
					// also replaces the listeners, so startX starts fresh for the next drag.
					makeTableHeader();
					notifyDataContainer();
					return true;
				}
			}
			return false;
		}

		// detects dx and counts new value width
		abstract void countWidth(MotionEvent event);

		// to let know the data container we have modified the weight of the cell
		abstract void notifyDataContainer();
	};

	public class MainColumnResizer extends ResizeListener
	{
		private int idx;

		public MainColumnResizer(int idx)
		{
			this.idx = idx;
		}

		@Override
		void countWidth(MotionEvent event)
		{
			float x = event.getX();
			// The width grows by (x - startX); for example, width 300 with DOWN at 50 and UP at
			// 120 gives dx -70 and a new width of 370. The result is clamped only from below, at
			// minWidth.
			int dx = (int) (startX - x);
			int newColumnWidth = columnsWidth.get(this.idx) - dx;
			if (newColumnWidth < minWidth)
			{
				newColumnWidth = minWidth;
			}
			columnsWidth.set(this.idx, newColumnWidth);
			SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(getPreferenceColumnWidthName(idx), newColumnWidth);
			// apply writes asynchronously, and the in-memory columnsWidth already holds the new
			// value.
			editor.apply();
		}

		@Override
		void notifyDataContainer()
		{
			// Rebinds every row of the body so cells are laid out again after the width change.
			mainRecyclerAdapter.notifyDataSetChanged();
		}
	}

	private class FixedColumnResizer extends ResizeListener
	{
		@Override
		void countWidth(MotionEvent event)
		{
			float x = event.getX();
			int dx = (int) (startX - x);
			// Same arithmetic as the main columns, but stored in fixedColumnWidth under the
			// FIXED_COLUMN key.
			int newColumnWidth = fixedColumnWidth - dx;
			if (newColumnWidth < minWidth)
			{
				newColumnWidth = minWidth;
			}
			fixedColumnWidth = newColumnWidth;
			SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREFERENCE_COLUMN_WIDTH_NAME + "_" + formId + "_FIXED_COLUMN", newColumnWidth);
			editor.apply();
		}

		@Override
		void notifyDataContainer()
		{
			// The pinned adapter receives the new width explicitly before it rebinds.
			fixedColumnAdapter.setColumnWidth(fixedColumnWidth);
			fixedColumnAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True only if every requested id is a column id; an empty array gives true, and duplicate ids
	 * make no difference.
	 */
	private boolean hasFields(int[] necessaryEditFields)
	{
		List<Integer> columnIds = new ArrayList<>();
		for (TableColumnContainer column : columns)
		{
			columnIds.add(column.getColumnId());
		}
		List<Integer> fields = new ArrayList<>(necessaryEditFields.length);
		for (int i : necessaryEditFields)
		{
			fields.add(i);
		}
		return columnIds.containsAll(fields);
	}

	/**
	 * Hide rows that have all given field ids empty
	 *
	 * @param necessaryEditFields ids of fields that are checked if has empty values
	 */
	public void hideEmptyRows(int[] necessaryEditFields)
	{
		// If any requested id is not a column, filteredRows is left unchanged. An empty array
		// passes this check, and then hideRow hides every row.
		if (!hasFields(necessaryEditFields)) return;
		List<TableRowContainer> rows = new ArrayList<>();
		List<Integer> fields = new ArrayList<>(necessaryEditFields.length);
		for (int i : necessaryEditFields)
		{
			fields.add(i);
		}
		for (TableRowContainer row : allRows)
		{
			boolean hide = hideRow(fields, row);
			if (!hide)
				rows.add(row);
		}
		// Refilled in place so the adapters keep the same list; they are not notified here, which
		// refreshGrid does.
		filteredRows.clear();
		filteredRows.addAll(rows);
	}

	/**
	 * Keeps the row as soon as one listed field (matched by getFieldNum) is non-empty; a row with
	 * none of the listed fields is hidden.
	 */
	private boolean hideRow(List<Integer> necessaryEditFields, TableRowContainer row)
	{
		for (SimpleFormItem field : row.getRowFields())
		{
			if (necessaryEditFields.contains(field.getFieldNum()) && !isFieldEmpty(field))
			{
				return false;
			}
		}
		return true;
	}

	private boolean isFieldEmpty(SimpleFormItem field)
	{
		// Null or "" counts as empty for any type.
		if (field.getValue() == null || field.getValue().isEmpty()) return true;
		// for field types 1 and 99 the value "0" also counts as empty
		if (field.getType() != 1 && field.getType() != 99)
			return false;
		// Only the exact string "0" matches, so "0.0" or " 0" count as filled.
		return field.getValue().equals("0");
	}

	/**
	 * Refresh Grid
	 */
	public void refreshGrid()
	{
		mainRecyclerAdapter.notifyDataSetChanged();
		fixedColumnAdapter.notifyDataSetChanged();
	}

}
