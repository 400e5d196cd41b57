/*
 * Shows the questions stored in the "igrammars" table for the current "stype" preference. That is
 * either the "e" set or the other set, with a count and, for each question, its four options,
 * answer, explanation and the recorded choice. Three actions change the data: deleting one row
 * from the context menu, clearing the whole set after a confirm dialog, and switching the
 * preference between "e" and "f". Each changes the database or preference first and then calls
 * loadsubjects, which rebuilds the list from a fresh query.
 */
package com.TaltaLin.iGrammar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.TaltaLin.TaltaLinActivity;
import com.TaltaLin.dbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Subjects extends TaltaLinActivity {
	private ListView lv;
	private TextView tv;
	/**
	 * Rows in display order; onContextItemSelected reads the "_id" of the row at the clicked
	 * adapter position, so this must be the same list handed to the current adapter.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private RadioButton rb1, rb2;
	/**
	 * Set by loadsubjects and read by the cleanall dialog text, so it names the set shown by the
	 * last load.
	 */
	private String typeLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjects);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setOnCreateContextMenuListener(new android.view.View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Item id 0 is the case handled in onContextItemSelected.
				menu.add(0, 0, 0, "删除");
			}
		});
		tv = (TextView) findViewById(R.id.textView1);
		rb1 = (RadioButton) findViewById(R.id.radio_button1);
		rb2 = (RadioButton) findViewById(R.id.radio_button2);
		// The button is labelled with the set that switchto would change to, not the one being
		// shown.
		if (getprefer("stype").equals("e")) {
			rb1.setText("切换到收藏题集");
		} else {
			rb1.setText("切换到错题集");
		}
		loadsubjects();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			dbHelper mdb = new dbHelper(this, getString(R.string.ctrl), null, 1);
			// Deleting by the row's "_id" and then reloading keeps the list, its numbering and the
			// count text in step with the table.
			mdb.delete("igrammars", "_id=" + listItem.get(info.position).get("_id").toString());
			mdb.close();
			loadsubjects();
			flag = true;
			break;
		default:
			flag = super.onContextItemSelected(item);
		}

		return flag;

	}

	public void more(View v) {
		openOptionsMenu();
	}

	private void loadsubjects() {
		if (getprefer("stype").equals("e")) {
			typeLabel = "错题";
		} else {
			typeLabel = "收藏题";
		}
		rb2.setText("清除所有" + typeLabel);
		String stype = getprefer("stype");
		dbHelper mdb = new dbHelper(this, getString(R.string.ctrl), null, 1);
		Cursor cursor = mdb.select("igrammars", "stype='" + stype + "'");
		// progressDialog is not declared in this class, so it is a member inherited from
		// TaltaLinActivity; it stays up while rows are read and is dismissed at the end of this
		// method.
		progressDialog = ProgressDialog.show(this, "提示", "加载...", true, true);
		listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (getprefer("stype").equals("e")) {
			tv.setText("您一共做错了" + cursor.getCount() + "道题");
		} else {
			tv.setText("您一共收藏了" + cursor.getCount() + "道题");
		}
		// Numbers follow cursor order, starting at 1.
		int i = 0;
		while (cursor.moveToNext()) {
			i++;
			map = new HashMap<String, Object>();
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("ItemTitle", i + "." + cursor.getString(cursor.getColumnIndex("question")));
			String answers = "a." + cursor.getString(cursor.getColumnIndex("a")) + "  b." + cursor.getString(cursor.getColumnIndex("b")) + "  c." + cursor.getString(cursor.getColumnIndex("c")) + "  d."
					+ cursor.getString(cursor.getColumnIndex("d"));
			map.put("answers", answers + "\n正确答案是:" + cursor.getString(cursor.getColumnIndex("answer")) + "\n" + cursor.getString(cursor.getColumnIndex("explanation")));
			map.put("selected", "您选择了:" + cursor.getString(cursor.getColumnIndex("selected")));
			// Inserting at index 0 reverses the cursor order while the numbers keep it: rows read
			// as 1, 2, 3 are shown as 3, 2, 1.
			listItem.add(0, map);
		}
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.category_lv, new String[] { "ItemTitle", "answers", "selected" },
				new int[] { R.id.textView1, R.id.textView2, R.id.textView3 });
		lv.setAdapter(listItemAdapter);
		cursor.close();
		mdb.close();
		progressDialog.dismiss();
	}

	public void cleanall(View v) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确认清除所有" + typeLabel + "?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dbHelper mdb = new dbHelper(Subjects.this, getString(R.string.ctrl), null, 1);
				// Removes every row of the current stype, then reloads so the empty list and a
				// count of 0 appear.
				mdb.delete("igrammars", "stype='" + getprefer("stype") + "'");
				mdb.close();
				loadsubjects();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();

	}

	public void switchto(View v) {
		if (getprefer("stype").equals("e")) {
			// Any value other than "e" switches to "e", so only "e" and "f" are ever written here.
			setprefer("stype", "f");
			rb1.setText("切换到错题集");
		} else {
			setprefer("stype", "e");
			rb1.setText("切换到收藏题集");
		}
		loadsubjects();
	}
}
