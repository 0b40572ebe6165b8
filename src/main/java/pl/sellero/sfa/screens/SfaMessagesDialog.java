/*
 * Stacks a list of title and content pairs in one non-cancelable dialog that either of two OK
 * buttons closes. After layout, a listener compares the content height with 80% of the display
 * height and shows either the buttons right below the text or a bar pinned at the bottom. Any
 * button calls the optional close listener and then dismisses.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SfaDialogItem;

public class SfaMessagesDialog extends Dialog implements View.OnClickListener
{
	private Activity act;
	/**
	 * Each item adds a title view and a content view, in list order.
	 */
	private List<SfaDialogItem> collectiveMessages;
	
	private Button okButton1;
	private Button okButton2;
	
	private RelativeLayout buttonLayoutBelow;
	private RelativeLayout buttonLayoutBottom;
	
	private LinearLayout mainLayout;
	
	private DialogCloseListener closeListener;

	public SfaMessagesDialog(Activity act, List<SfaDialogItem> collectiveMessages, DialogCloseListener closeListener)
	{
		super(act);
		this.act = act;
		this.collectiveMessages = collectiveMessages;
		
		this.closeListener = closeListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sfa_messages_dialog);
		    
		setTitle(act.getString(R.string.collective_message_dialog_title));
		setCancelable(false);
		
		okButton1 = (Button) findViewById(R.id.sfa_dialog_ok_button1);
		okButton1.setOnClickListener(this);
		
		okButton2 = (Button) findViewById(R.id.sfa_dialog_ok_button2);
		okButton2.setOnClickListener(this);
		
		buttonLayoutBelow = (RelativeLayout) findViewById(R.id.button_layout_below);
		buttonLayoutBottom = (RelativeLayout) findViewById(R.id.button_layout_bottom);
		
		mainLayout = (LinearLayout) findViewById(R.id.dialog_content_layout);
		for(int i = 0; i < collectiveMessages.size(); i++)
		{
			SfaDialogItem item = collectiveMessages.get(i);
			// Every message after the first gets 50 px of top padding on its title to set it apart
			// from the one before.
			addMessage(item.title, item.content, mainLayout, i != 0);
		}
		// Heights are known only after layout, so button placement is decided in this callback,
		// which also runs on later layout passes.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener( new OnViewGlobalLayoutListener(mainLayout) );
	}
	
	private class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private View view;
		
		public OnViewGlobalLayoutListener(View view)
		{
			this.view = view;
		}
		
		@Override
		public void onGlobalLayout()
		{
			// For example, a display 2000 px tall gives a limit of 1600 px.
			int maxHeightLimit = (int) (0.8 * act.getWindow().getWindowManager().getDefaultDisplay().getHeight());
			if(view.getHeight() > maxHeightLimit)
			{
				// Padding the content by the bar height keeps the last lines from being hidden
				// under the pinned buttons.
				int buttonLayoutHeight = act.getResources().getDimensionPixelSize(R.dimen.messages_dialog_button_height);
				buttonLayoutBottom.setVisibility(View.VISIBLE);
				buttonLayoutBelow.setVisibility(View.GONE);
				mainLayout.setPadding(0, 0, 0, buttonLayoutHeight);
			}
			else
			{
				buttonLayoutBelow.setVisibility(View.VISIBLE);
				buttonLayoutBottom.setVisibility(View.GONE);
			}
		}
	}
	
	private void addMessage(String title, String content, LinearLayout parentLayout, boolean addTopMargins)
	{
		TextView titleTextView = new TextView(act);
		titleTextView.setText(title);
		int textAppearance = android.R.style.TextAppearance_Medium;
		 // The setTextAppearance variant without a context exists from API 23; older versions use
		 // the one taking a context.
		 if (Build.VERSION.SDK_INT > 22)
             titleTextView.setTextAppearance(textAppearance);
		else
             titleTextView.setTextAppearance(act, textAppearance);		 
		int topPadding = addTopMargins ? 50 : 0;
		titleTextView.setPadding(5, topPadding, 5, 0);
		parentLayout.addView(titleTextView);
		
		TextView contentTextView = new TextView(act);
		contentTextView.setText(content);		
		
		parentLayout.addView(contentTextView);
		
	}
	@Override
	public void onClick(View view)
	{
		// The listener is optional; the dialog closes with or without one.
		if(closeListener != null)
			closeListener.onClose();
		dismiss();
	}
	
	public interface DialogCloseListener
	{
		public void onClose();
	}
}
