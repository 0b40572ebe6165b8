/*
 * Lets the user browse external storage folder by folder and pick one file whose extension and
 * size fit the chosen mode, then either hands its path to PhotoManager or returns it as the
 * activity result. The open directory is kept as a static list of path segments; showFileList
 * joins them into currentPath and rebuilds the row list that ExplorerAdapter draws from. Setup
 * runs once, after the storage permission is held, through proceedStart from onStart or from the
 * permission callback. Row clicks descend into folders or remember a file, while the back key and
 * the ".." row pop one segment.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PhotoManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.PermissionManager;

/**
 * Prosty eksplorer. Wybranu plik zwraca do {@link #onActivityResult} pod kluczem {@link #SELECTED_FILE_PATH}
 *
 *
 */

public class SfaFileExplorer extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private TextView filePath;
	
	private Button acceptButton;
	private Button cancelButton;
	
	private ExplorerAdapter explorerAdapter;
	private ListView explorerListView;
	
	/**
	 * Backing list of ExplorerAdapter; loadFileList clears it and showFileList refills it and
	 * notifies the adapter.
	 */
	private List<FileRow> item = null;
	/**
	 * Static, so it outlives the activity and a new explorer opens in the folder the previous one
	 * was showing. The first segment is the storage root and each later one is a single folder
	 * name.
	 */
	private static List<String> path = null;
	
	private String root;
	/**
	 * Full directory path with a trailing slash, e.g. segments [root, "DCIM"] give root +
	 * "/DCIM/"; file names are appended to it directly.
	 */
	private String currentPath = null;
	/**
	 * Name of the chosen file inside currentPath; null or empty means nothing is chosen, and
	 * accept then only shows a message.
	 */
	private String selectedFile;
	
	public static final String SELECTED_FILE_PATH = "sfaFileExplorer_selected_file_path";
	public static final String PARENT_DIRECTORY = "..";
	
	public static final String BINARYFILE_LISTENER_ID = "binaryfile_listener_id";
	/**
	 * When set, the accepted path goes to PhotoManager under this id instead of into the activity
	 * result.
	 */
	private String binaryFileListenerId;
	
	public static final String EXPLORER_EXTENSION_MODE = "explorer_extension_mode";
	public int explorerMode;	
	
	public static final int PHOTO_MODE = 1;
	public static final int BINARY_MODE = 2;
	
	private Set<String> extensionSet;
	/**
	 * Position of the last clicked row, reset to -1 whenever the list is rebuilt.
	 */
	int currentSelection = -1;
	
	/**
	 * Stays 0 when the mode is neither PHOTO_MODE nor BINARY_MODE, since prepareFirstStart sets it
	 * only for those two.
	 */
	private int fileMaxSize;//limit w bajtach
	/**
	 * Makes prepareFirstStart run once per instance, although onStart and a granted permission can
	 * both reach proceedStart.
	 */
	private boolean firstStart = true;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sfa_file_explorer);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayUseLogoEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setIcon(R.drawable.ic_launcher);
		
		// The mode defaults to 0 when the extra is absent, which matches neither PHOTO_MODE nor
		// BINARY_MODE.
		binaryFileListenerId = getIntent().getStringExtra(BINARYFILE_LISTENER_ID);
		explorerMode = getIntent().getIntExtra(EXPLORER_EXTENSION_MODE,0);		
		item = new ArrayList<FileRow>();
		
		
		// The static list is created once and then kept for later instances.
		if(path == null)
			path = new ArrayList<String>();
		
		filePath = (TextView) findViewById(R.id.fileExplorerPath);
		
		acceptButton = (Button) findViewById(R.id.fileExplorerOkButton);
		acceptButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.fileExplorerCancelButton);
		cancelButton.setOnClickListener(this);
		
		explorerListView = (ListView) findViewById(R.id.fileExplorerList);
		explorerAdapter = new ExplorerAdapter(this, R.layout.sfa_file_explorer_row, item);
		explorerListView.setAdapter(explorerAdapter);
		explorerListView.setOnItemClickListener(this);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The request code must match the case in onRequestPermissionsResult, which calls
		// proceedStart once access is granted.
		if(PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)){
			proceedStart();
		}
	}
	
	private void proceedStart(){
		if(firstStart)
		{
			firstStart = false;
			
			prepareFirstStart();
		}
	}
	
	private void prepareFirstStart()
	{		

		// Registry values are semicolon-separated patterns such as "*.jpg;*.jpeg;" that are
		// matched literally, so letter case must agree with the file name.
		String showExtensions = "";
		if (explorerMode == PHOTO_MODE) {
			showExtensions = SysRegistryUtils.getInstance().getStringRegistryValue("file_explorer_show_extensions_utb29", "*.jpg;*.jpeg;");
			
			String filesizeLimitString = SysRegistryUtils.getInstance().getStringRegistryValue("file_explorer_filesize_limit_mb_utb29", "0.75");
			try
			{
				// The limit is given in megabytes and multiplied by 1e6, e.g. "0.75" gives 750000
				// bytes.
				fileMaxSize = (int) (1e6*Double.parseDouble(filesizeLimitString));
			}
			catch(NumberFormatException nfe)
			{
				//domyślne 750kb
				fileMaxSize = (int) (1e6*0.75d);
			}
		} else if (explorerMode == BINARY_MODE) {
			showExtensions = SysRegistryUtils.getInstance().getStringRegistryValue("file_explorer_show_extensions_utb30","*.doc;*.docx;*.xls;*.xlsx;*.pdf;");
			
			String filesizeLimitString = SysRegistryUtils.getInstance().getStringRegistryValue("file_explorer_filesize_limit_mb_utb30", "1.5");
			try
			{
				fileMaxSize = (int) (1e6*Double.parseDouble(filesizeLimitString));
			}
			catch(NumberFormatException nfe)
			{
				//domyślne 1.5 mb
				fileMaxSize = (int) (1e6*1.5d);
			}
			
		}
	
		// split drops trailing empty strings, so the final semicolon adds no entry; for an unknown
		// mode the set holds only "" and no file can match.
		extensionSet = new HashSet<String>(Arrays.asList(showExtensions.split(";")));		
		
		root = Environment.getExternalStorageDirectory().getPath();
		
		// The root is pushed only when no path survives from an earlier instance; otherwise the
		// saved folder is shown again.
		if (path.size() == 0) {
			loadFileList(root);
		} 
		showFileList();		
	}
	
	/**
	 * Clears the rows and pushes one segment without listing anything, so showFileList must
	 * follow.
	 */
	private void loadFileList(String p) {
		item.clear();
		path.add(p);
	}
	
	/**
	 * Builds rows for the folder named by path: a ".." row unless at the root, then readable,
	 * non-hidden subfolders, then files whose last extension is in extensionSet, each group sorted
	 * ignoring case. It appends to item, relying on the caller to have cleared it.
	 */
	private void showFileList() {
		currentPath = "";
		for(String row : path)
			currentPath += row+"/";
		
		filePath.setText(currentPath);
		
		File fileObj = new File(currentPath);
		File[] arrFile = fileObj.listFiles();		
		
		if (!currentPath.equals(root + "/")) 
			item.add(new FileRow(FileRow.TYPE_UP, PARENT_DIRECTORY));
		
		// listFiles gives null when the folder cannot be listed, and this shows it as empty
		// instead.
		if (arrFile == null)
			arrFile = new File[0];
		
		List<String> subDirectories = new LinkedList<String>();
		List<String> files = new LinkedList<String>();
		
		for(File file : arrFile)
		{
			if(file.isHidden() || !file.canRead())
				continue;
			
			if (file.isDirectory())
			{
				subDirectories.add(file.getName());
			}
			else 
			{
				String fileNameString = file.getName();	
				// Only the text after the last dot counts: "scan.final.PDF" is tested as "*.PDF",
				// and a name with no dot is tested whole, e.g. "README" as "*.README".
				String[] nameSplit = fileNameString.split("\\.");
				
				if( nameSplit != null && nameSplit.length > 0)
				{
					if(extensionSet.contains("*."+nameSplit[nameSplit.length-1]))
						files.add(file.getName());
				}
			}
		}
		
		Collections.sort(subDirectories, new FileNameComparator());
		Collections.sort(files, new FileNameComparator());
		
		for(String subDirectory : subDirectories)
		{
			item.add(new FileRow(FileRow.TYPE_DIRECTORY, subDirectory));
		}
		
		for(String fileName : files)
		{
			item.add(new FileRow(FileRow.TYPE_FILE, fileName));
		}
		
		currentSelection = -1;
		explorerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View vieww)
	{
		if(vieww == acceptButton)
		{
			if(selectedFile != null && selectedFile.length() != 0)
			{
				// Size is checked only on accept; with the 0.75 default an 800000-byte file is
				// refused and the message reads 750 KB.
				if(new File(currentPath+selectedFile).length() > fileMaxSize)
					Toast.makeText(this, getString(R.string.selected_file_too_big).replace("[SIZE]", (fileMaxSize/1000)+" KB"), Toast.LENGTH_LONG).show();
				else
				{
					// This branch finishes without setting any activity result.
					if(binaryFileListenerId != null && binaryFileListenerId.length() > 0)
					{
						PhotoManager.getInstance().savedBinaryFile(binaryFileListenerId, currentPath + selectedFile);
						finish();
					}
					else
					{
						Intent fileIntent = new Intent();
						fileIntent.putExtra(SELECTED_FILE_PATH, currentPath+ selectedFile);
						setResult(RESULT_OK, fileIntent);
						finish();
					}
				}
			}
			else
				Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_LONG).show();
		}
		else if(vieww == cancelButton)
			finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		view.setSelected(true);
		String clickedFile = item.get(position).getFileName();
		currentSelection = position;
		if (clickedFile == PARENT_DIRECTORY) 
			goUp();
		else 
		{
			File sel = new File(currentPath + clickedFile);

			if(sel.isDirectory() && sel.canRead())
			{
				// Entering a folder drops any earlier file choice, so accept cannot return a name
				// from another folder.
				selectedFile = "";
				// Pushes the clicked name as a new segment, and showFileList then lists the deeper
				// folder.
				loadFileList(clickedFile);
				showFileList();
			}
			else
				selectedFile = clickedFile;
		}
	}
	
	/**
	 * Draws each FileRow as its name plus one of three icons chosen by its type, reusing the
	 * recycled row view when one is given.
	 */
	public class ExplorerAdapter extends ArrayAdapter<FileRow>
	{
		private Activity act;
		List<FileRow> listItems;
		
		public ExplorerAdapter(Activity act, int row, List<FileRow> listItems)
		{
			super(act, row, listItems);
			this.act = act;
			this.listItems = listItems;
		}

		@Override
		public View getView(int pos, View convert, ViewGroup parent)
		{
			View view = convert;
	        if(view == null) 
	        {
	            view = act.getLayoutInflater().inflate(R.layout.sfa_file_explorer_row, null);
	        }

	        if(listItems !=null)
	        {
	            TextView txt = (TextView) view.findViewById(R.id.fileExplorerRowText);
	            txt.setText(listItems.get(pos).getFileName());
	            int type = listItems.get(pos).getType();
	            
	            ImageView dir = (ImageView) view.findViewById(R.id.fileExplorerRowDirectory);
	            ImageView file = (ImageView) view.findViewById(R.id.fileExplorerRowFile);
	            ImageView up = (ImageView) view.findViewById(R.id.fileExplorerRowUp);
	            
	            if(type == FileRow.TYPE_UP)
	            {
	            	dir.setVisibility(View.GONE);
	            	file.setVisibility(View.GONE);
	            	up.setVisibility(View.VISIBLE);
	            }
	            else if(type == FileRow.TYPE_FILE)
	            {
	            	dir.setVisibility(View.GONE);
	            	file.setVisibility(View.VISIBLE);
	            	up.setVisibility(View.GONE);
	            }
	            else if(type == FileRow.TYPE_DIRECTORY)
	            {
	            	dir.setVisibility(View.VISIBLE);
	            	file.setVisibility(View.GONE);
	            	up.setVisibility(View.GONE);
	            }
	        }
	        return view;
		}
	}
	
	/**
	 * Drops the last path segment and relists. For [root, A, B] (size 3): removing index 2 gives
	 * [root, A], loadFileList appends A to give [root, A, A], and removing index 1 leaves [root,
	 * A] with item cleared. It needs at least two segments; the ".." row appears only below the
	 * root and onBackPressed checks for one segment.
	 */
	private void goUp()
	{
		selectedFile = "";
		int pathSize = path.size();
		path.remove(pathSize-1);
		loadFileList(path.get(pathSize-2));
		
		path.remove(pathSize-2);
		showFileList();
	}
	
	@Override
	public void onBackPressed()
	{
		// A single segment means the root is shown, so back closes the screen instead of going up.
		if(path.size() == 1)
			finish();
		else
		{
			goUp();
		}
	}
	
	/**
	 * Orders names ignoring case, so "beta" sorts before "Gamma".
	 */
	public class FileNameComparator implements Comparator<String>
	{
		@Override
		public int compare(String first, String second) 
		{
			return first.compareToIgnoreCase(second);
		}
	}

	/**
	 * Row model holding a type constant (up, directory or file) and the displayed name.
	 */
	private class FileRow
	{
		public static final int TYPE_UP = 0;
		public static final int TYPE_DIRECTORY = 1;
		public static final int TYPE_FILE = 2;
		
		private int type;
		
		private String fileName;
		
		public FileRow(int type, String fileName)
		{
			this.type = type;
			this.fileName = fileName;
		}
		
		public int getType()
		{
			return type;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}

	
	
	/**
	 * A granted storage permission runs the one-time setup, while an empty or denied result closes
	 * the explorer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// external storage permission request
			case PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					proceedStart();
				} else {
					finish();
				}
				return;
			}
		}
	}
}
