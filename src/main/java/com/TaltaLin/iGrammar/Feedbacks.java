/*
 * Shows a web feedback page in a WebView and lists the locally stored questions of one set (wrong
 * answers or favourites, chosen by the "stype" preference) from the "igrammars" table.
 * loadsubjects rebuilds listItem from the database on every call, and the delete, clear-all and
 * switch actions all call it again so the list matches the table. listItem order is the adapter
 * order, so a context-menu position maps straight to a row's _id. typeLabel is set during a load
 * and reused by the clear-all confirmation text.
 */
package com.TaltaLin.iGrammar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.TaltaLin.TaltaLinActivity;
import com.TaltaLin.dbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Feedbacks extends TaltaLinActivity {
	private ListView lv;
	private TextView tv;
	private RadioButton rb1, rb2;
	private String typeLabel;
	private ArrayList<HashMap<String, Object>> listItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbacks);

		WebView webview = (WebView) findViewById(R.id.webview3);
		webview.getSettings().setJavaScriptEnabled(true);
		String url;
		// The stored "imei" preference is appended unencoded as the only query parameter of the
		// feedback page.
		url="http://s.example/igrammar/feedbacks.php?imei="+getprefer("imei");
		  webview.setWebViewClient(
		new WebViewClient() {//引用的是WebViewClient子类，在shouldOverrideUrlLoading方法处理url
          public boolean shouldOverrideUrlLoading(WebView view, String url) {//重写方法
              view.loadUrl(url); //使用当前WebView加载网页
              return true; //返回false系统会去找可以打开它的第三方程序（浏览器）
          }
		}
	);
		  webview.loadUrl(url);
	}
	
	/**
	 * Public and taking the clicked View, like the other click handlers here; finishing the
	 * activity returns to the previous screen.
	 */
	public void back(View v) {
		this.finish();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			   dbHelper dbsearch = new dbHelper(
        		       this,
        		       getString(R.string.ctrl),
        		       null, 1);
			   // menuInfo.position indexes listItem, whose "_id" value is concatenated into the
			   // where clause; reloading afterwards keeps positions aligned with rows.
			   dbsearch.delete("igrammars", "_id="+listItem.get(menuInfo.position).get("_id").toString() );
			   dbsearch.close();
			loadsubjects();
			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	public void more(View v) {
		this.openOptionsMenu();
	}

	private void loadsubjects() {
		int i = 0;
		// Only "e" means the wrong-answer set; any other stored value, including none, is treated
		// as favourites.
		if (getprefer("stype").equals("e")) typeLabel="错题";
		else typeLabel="收藏题";
		rb2.setText("清除所有"+typeLabel);
		String stype=getprefer("stype");
		dbHelper dbsearch = new dbHelper(
     		       this,
     		       getString(R.string.ctrl),
     		       null, 1);
		Cursor cursor=dbsearch.select("igrammars", "stype='"+stype+"'");
		progressDialog = ProgressDialog.show(Feedbacks.this, "提示","加载...", true, true);
		listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map ;
		if (getprefer("stype").equals("e")) tv.setText("您一共做错了"+cursor.getCount()+"道题");
		else tv.setText("您一共收藏了"+cursor.getCount()+"道题");
		// i counts in cursor order, but add(0, map) puts each row first, so with three rows the
		// list shows "3.", "2.", "1." from the top.
		while (cursor.moveToNext()) {
			i++;
			map = new HashMap<String, Object>();
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("ItemTitle", i+"."+cursor.getString(cursor.getColumnIndex("question")));
			// With options x, y, z, w this gives "a.x  b.y  c.z  d.w", followed by the correct
			// answer and explanation on new lines.
			String answers="a."+cursor.getString(cursor.getColumnIndex("a"))+
					   "  b."+cursor.getString(cursor.getColumnIndex("b"))+
					   "  c."+cursor.getString(cursor.getColumnIndex("c"))+
					   "  d."+cursor.getString(cursor.getColumnIndex("d"));
			map.put("answers", answers+ "\n正确答案是:"+ cursor.getString(cursor.getColumnIndex("answer"))+
				    "\n"+cursor.getString(cursor.getColumnIndex("explanation")));
			map.put("selected", "您选择了:"+cursor.getString(cursor.getColumnIndex("selected")));
			listItem.add(0,map);
		}

		//1.生成适配器的Item和动态数组对应的元素
		SimpleAdapter listItemAdapter = new SimpleAdapter(
			   this,
              listItem,// 数据来源 
              R.layout.category_lv,// ListItem的XML 实现

              //动态数组与ListItem对应的子项
              new String[] {"ItemTitle", "answers", "selected"}, 
              
              //ListItem的XML文件里面的TextView ID
              new int[] {R.id.textView1, R.id.textView2,R.id.textView3 }
          );
		//添加并且显示
		lv.setAdapter(listItemAdapter);
		// Every value was copied into listItem's strings, so the cursor and database can be closed
		// after the adapter is set.
		cursor.close();
		dbsearch.close();
		progressDialog.dismiss();
	}
	/**
	 * Uses the typeLabel from the last load, so the prompt names the set currently shown.
	 */
	public void cleanall(View v) {
		new AlertDialog.Builder(this)
		.setTitle("提示").setMessage("确认清除所有"+typeLabel+"?").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dbHelper dbsearch = new dbHelper(
    		       				Feedbacks.this,
    		       				getString(R.string.ctrl),
    		       				null, 1);
						// Removes every row of the current stype, not just the visible ones, then
						// reloads to show the empty list.
						dbsearch.delete("igrammars", "stype='"+getprefer("stype")+"'" );
						dbsearch.close();
						loadsubjects();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	/**
	 * Flips between "e" and "f"; the button text then names the other set, the one a further click
	 * would switch to.
	 */
	public void switchto(View v) {
		if (getprefer("stype").equals("e")) {
			setprefer("stype","f");
			rb1.setText("切换到错题集");
		}
		else {
			setprefer("stype","e");
			rb1.setText("切换到收藏题集");
		}
		loadsubjects();
	}

}
