/*
 * Abstract base activity for form screens: onCreate inflates the shared form layout, reads the
 * form id from the launching intent and creates a SimpleFormAdapter bound to that id and this
 * activity. Subclasses supply setFormItemValue, formBuilt and closeFormScreen, and must let
 * onCreate run before touching mainLayout, tabsLayout, simpleFormAdapter or drawSubtitleBar, since
 * all of them are set there.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SimpleFormAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public abstract class SimpleFormScreen extends BaseActivity {

    public static final String FORM_ID = "form_id";
    public boolean showSaveQuestionDialog = true;
    public boolean userDoNotWantSaveData = false;
    public boolean saveFormAlways = false;
    public LinearLayout mainLayout;
    public LinearLayout tabsLayout;
    protected int formId;
    protected SimpleFormAdapter simpleFormAdapter;
    private ImageView subRepBar;

    public abstract void setFormItemValue(SimpleFormItem formItem);

    public abstract void formBuilt();

    public abstract void closeFormScreen(Vector<SimpleFormItem> cFormItems);

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_form);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        Intent intent = getIntent();

        // A missing FORM_ID extra yields form id 0, which is still passed to the adapter.
        formId = intent.getIntExtra(FORM_ID, 0);

        mainLayout = (LinearLayout) findViewById(R.id.simpleFormMainLayout);
        tabsLayout = (LinearLayout) findViewById(R.id.simpleFormTabsLayout);

        simpleFormAdapter = new SimpleFormAdapter(formId, this);

        subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);

    }

    /**
     * Uses subRepBar as found in onCreate; before onCreate the field is still null when handed to
     * the drawing helper.
     */
    protected void drawSubtitleBar() {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }
}
