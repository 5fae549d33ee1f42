/*
 * A list screen for browsing the filesystem. It starts at the START_PATH extra or "/" and shows a
 * "../" row (except at root), then folders, then files, each group sorted by name. It returns
 * either an existing file's path or a new name joined to the current folder, in the RESULT_PATH
 * extra of the launching intent with RESULT_OK, and otherwise stays RESULT_CANCELED. getDirImpl
 * rebuilds filesList and listItems as parallel lists indexed by row. lastPositions lets a move
 * back up restore the row that was clicked.
 */
package com.blogspot.dordenix.underground.commons;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class FileDialog extends ListActivity {

	/**
	 * The extra key under which the chosen or new path is returned on the launching intent.
	 */
	public static final String RESULT_PATH = "RESULT_PATH";
	private static final String ITEM_IMAGE = "image";
	private static final String ITEM_FLAG = "checkbox";
	public static final String START_PATH = "START_PATH";
	private static final String ITEM_FILENAME = "fname";
	private static final String root = "/";
	/**
	 * Holds full paths in the same order as the rows in listItems; index 0 is the parent folder
	 * whenever the current folder is not root.
	 */
	private List<String> filesList = null;
	private TextView currentPathTextView = null;
	private ArrayList<HashMap<String, Object>> listItems = null;
	private Button selectButton = null;
	/**
	 * Set to the parent of each non-root folder as it is listed; getDir reads it before the next
	 * listing replaces it.
	 */
	private String parentPath = null;
	String currentPath = root;
	File selectedFile = null;
	/**
	 * Maps a folder path to the row last clicked inside it.
	 */
	private final HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		// check for restart
		if (UICommons.isRestartOnDied(this)) {
			// We have to break from normal of onCreate
		} else {
			// The result is canceled up front, so leaving by back reports a cancel.
			setResult(RESULT_CANCELED, getIntent());
			setContentView(R.layout.file_dialog_main);
			currentPathTextView = (TextView) findViewById(R.id.id_file_path);
			selectButton = (Button) findViewById(R.id.id_select_file);
			// Stays disabled until a file row, not a folder, is clicked.
			selectButton.setEnabled(false);
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFile != null) {
						getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			});
			Button newButton = (Button) findViewById(R.id.id_new_file);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final App app = (App) getApplication();
					AlertDialog.Builder builder = new AlertDialog.Builder(FileDialog.this);
					builder.setTitle(R.string.select_file_dlg_new_title);
					final EditText input = new EditText(FileDialog.this);
					input.setBackgroundResource(R.drawable.edit_text_bg);
					input.setLines(1);
					input.setMaxLines(1);
					input.setSingleLine(true);
					// The default name is built from the city name and the SIM operator name,
					// which is "UNKNOWN" unless the SIM is ready.
					TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
					String operatorName = "UNKNOWN";
					if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
						operatorName = tm.getSimOperatorName();
					// Replaces the characters that the name check below rejects, plus any
					// whitespace, with "_". An operator named "My Tel" gives "<city>_My_Tel.xml".
					operatorName = operatorName.replaceAll("[/;,~`!\\^:\\?\\*\\+=\\{\\}\\\\\\|\"<>\\s]", "_");
					input.setText(app.getCity().getName().getName() + "_" + operatorName + ".xml");
					builder.setView(input);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.btn_continue_txt,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									String name = input.getText().toString();
									// Blank names, or names holding any listed character including
									// a space, show an error toast and close only the input
									// dialog, so the file list stays open.
									if ((name == null) || (name.trim().length() == 0) || name.contains("/")
											|| name.contains(";") || name.contains(",") || name.contains("~")
											|| name.contains("`") || name.contains("!") || name.contains("^")
											|| name.contains(":") || name.contains("?") || name.contains("*")
											|| name.contains("+") || name.contains("=") || name.contains("{")
											|| name.contains("}") || name.contains("\\") || name.contains("|")
											|| name.contains("\"") || name.contains("<") || name.contains(">")
											|| name.contains(" ")) {
										UICommons.showErrToast(FileDialog.this, FileDialog.this.getResources()
												.getString(R.string.select_file_dlg_new_wrong_file_name),
												Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
										dialog.dismiss();
									} else {
										// The name is appended to currentPath with a "/"; at root
										// this gives "//name".
										getIntent().putExtra(RESULT_PATH, currentPath + "/" + name);
										setResult(RESULT_OK, getIntent());
										dialog.dismiss();
										finish();
									}
								}
							});
					builder.setNegativeButton(R.string.dialog_downl_map_cancel_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			String startPath = getIntent().getStringExtra(START_PATH);
			if (startPath != null)
				getDir(startPath);
			else
				getDir(root);
		}
	}

	/**
	 * Compares String.hashCode of the first signing certificate's character form against a fixed
	 * constant. Returns false when the package lookup fails, when there are no signatures, or when
	 * the hash differs.
	 */
	public static boolean checkFileNameCorrect(Context ctx) {
		boolean result = false;
		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException e) {
				return result;
			}
			Signature[] sigs = pi.signatures;
			if (sigs != null && sigs.length != 0) {
				Signature sig = sigs[0];
				String strSig = sig.toCharsString();
				if (strSig != null)
					if (strSig.hashCode() == 567436981)
						result = true;
			}
		}
		return result;
	}

	private void getDir(String dirPath) {
		// A shorter target path means moving up. The saved position is looked up by parentPath
		// before getDirImpl replaces it. Example: clicking row 3 in /sdcard stores {"/sdcard":3};
		// listing /sdcard/maps sets parentPath to "/sdcard"; pressing "../" there reselects row 3.
		boolean useAutoSelection = dirPath.length() < currentPath.length();
		Integer position = lastPositions.get(parentPath);
		getDirImpl(dirPath);
		if (position != null && useAutoSelection) {
			getListView().setSelection(position);
		}
	}

	private void getDirImpl(String dirPath) {
		currentPathTextView.setText(getText(R.string.select_file_dlg_path) + ": " + dirPath);
		currentPath = dirPath;
		filesList = new ArrayList<String>();
		listItems = new ArrayList<HashMap<String, Object>>();
		File f = new File(dirPath);
		// listFiles() returns null for unreadable or missing paths; such a folder lists as empty.
		File[] files = f.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// Row and path are added together so that filesList and listItems stay index-aligned.
		if (!dirPath.equals(root)) {
			addItem("../", R.drawable.folder, false);
			filesList.add(f.getParent());
			parentPath = f.getParent();
		}
		// TreeMaps order names by String order, where uppercase sorts before lowercase. Keeping
		// folders and files in separate maps puts every folder ahead of every file.
		SortedMap<String, String> dirsMap = new TreeMap<String, String>();
		SortedMap<String, String> dirsPathMap = new TreeMap<String, String>();
		SortedMap<String, String> filesMap = new TreeMap<String, String>();
		SortedMap<String, String> filesPathMap = new TreeMap<String, String>();
		for (File file : files) {
			if (file.isDirectory()) {
				String dirName = file.getName();
				dirsMap.put(dirName, dirName);
				dirsPathMap.put(dirName, file.getPath());
			} else {
				filesMap.put(file.getName(), file.getName());
				filesPathMap.put(file.getName(), file.getPath());
			}
		}
		// tailMap("") covers the whole map, since "" sorts first. The order matches the addItem
		// loops below, which keeps each row's path at the same index.
		filesList.addAll(dirsPathMap.tailMap("").values());
		filesList.addAll(filesPathMap.tailMap("").values());
		SimpleAdapter fileList = new SimpleAdapter(this, listItems, R.layout.custom_list_row,
				new String[] { ITEM_FILENAME, ITEM_IMAGE, ITEM_FLAG }, new int[] {
						R.id.custom_list_row_text, R.id.custom_list_icon, R.id.custom_list_row_chkbox });
		for (String dir : dirsMap.tailMap("").values())
			addItem(dir, R.drawable.folder, false);
		for (String file : filesMap.tailMap("").values())
			addItem(file, R.drawable.file, false);
		fileList.notifyDataSetChanged();
		setListAdapter(fileList);
	}

	/**
	 * The flag drives the row's radio button through the ITEM_FLAG mapping.
	 */
	private void addItem(String fileName, int imageId, boolean flag) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_FILENAME, fileName);
		item.put(ITEM_IMAGE, imageId);
		item.put(ITEM_FLAG, flag);
		listItems.add(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is valid as an index here only because filesList and listItems are built in
		// the same order.
		File file = new File(filesList.get(position));
		if (file.isDirectory()) {
			selectButton.setEnabled(false);
			if (file.canRead()) {
				// Remembers the clicked row under the current folder before descending into the
				// child, for restoring on the way back up.
				lastPositions.put(currentPath, position);
				getDir(filesList.get(position));
			} else {
				// An unreadable folder only shows an alert; the listing stays where it is.
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("[" + file.getName() + "] ")
						.setMessage(getText(R.string.select_file_dlg_folder_selected))
						.setPositiveButton(R.string.dialog_city_not_sel_ok_btn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			}
		} else {
			// Clears the flag on every row and then sets it on the clicked one, so after the
			// refresh exactly one row is checked.
			selectedFile = file;
			RadioButton checkbox = (RadioButton) v.findViewById(R.id.custom_list_row_chkbox);
			checkbox.setChecked(true);
			for (HashMap<String, Object> tmp : listItems) {
				tmp.put(ITEM_FLAG, false);
			}
			Map<String, Object> tmp = listItems.get(position);
			tmp.put(ITEM_FLAG, true);
			((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
			v.setSelected(true);
			selectButton.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same fade transition as on entry.
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}
}
