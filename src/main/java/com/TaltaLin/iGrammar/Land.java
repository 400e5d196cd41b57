/*
 * Runs a ten-question multiple-choice grammar quiz. A selector dialog with three spinners saves
 * the level, type and test name as preferences. Confirming posts them to the server, and
 * itesthandler replaces the local rows whose stype is 'c' with the reply. showthetest then shows
 * the row whose id equals the "current_test_id" preference. submit grades the checked letter,
 * updates "score" and marks wrong rows with stype 'e'. next advances the id, and report summarises
 * the score after question 10.
 */
package com.TaltaLin.iGrammar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.TaltaLin.TaltaLinActivity;
import com.TaltaLin.dbHelper;
import com.ralrorix.ad.RalrorixAdsManager;
import com.waps.AppConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Land extends TaltaLinActivity{
	
 	/**
 	 * The wake lock is created once in onCreate, acquired in onResume and released in onPause, so
 	 * each release matches an earlier acquire.
 	 */
 	PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null ;
    
    TextView tvexplanation;
    TextView tv4;
    String explanation;
    
    AlertDialog selectordialog;
    RadioButton rb1;
    RadioButton rb2;
    RadioButton rb3;
    RadioButton rb4;
    RadioButton rb5;
    
    
    Button submit;
    Button next;
    Button ireturn;
    Button report;
    
    
    Spinner levelsp;
    Spinner itypesp;
    Spinner itestsp;
    
    ProgressBar progressBar1;
    
    /**
     * Holds "x" while no answer has been submitted, "nil" when submit ran with no choice checked,
     * and otherwise the letter "a" to "d" that was checked.
     */
    String result;
    /**
     * The correct letter, in lowercase, read from the current row; submit compares it with result.
     */
    String answer;
    
    /**
     * The row's "_id" column, not its 1-to-10 "id"; inserterrors and insertfav update the row by
     * this value.
     */
    int subjectid;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.main);      

        initwaps();

        initkuguo();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard lit while the quiz is in the foreground.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        tvexplanation=(TextView)findViewById(R.id.tvexplanation);
        tv4=(TextView)findViewById(R.id.textView4);
        
        // These layout ids are RadioButtons, which extend Button, so the casts hold; the four act
        // as the bottom navigation buttons.
        submit=(RadioButton)findViewById(R.id.radio_button1);
        next=(RadioButton)findViewById(R.id.radio_button2);
        report=(RadioButton)findViewById(R.id.radio_button3);
        ireturn=(RadioButton)findViewById(R.id.radio_button4);
        progressBar1=(ProgressBar)findViewById(R.id.progressBar1);
        // Must run after the four buttons are found, because it sizes them directly.
        setbtnsize();
        
        // Branches on the "registed" preference being exactly "true"; any other value takes the
        // else branch.
        if(getprefer("registed").equals("true")){
            RalrorixAdsManager.getInstance().receivePushMessage(this,false);
            RalrorixAdsManager.getInstance().removeRalrorixSprite(this, 0); 
        } else {
        	RalrorixAdsManager.getInstance().receivePushMessage(this,true);
            RalrorixAdsManager.getInstance().showRalrorixSprite(this, 0);
        }
        
        LinearLayout adlayout=(LinearLayout)findViewById(R.id.ymadl);
        showad(adlayout);
        
        rb1=(RadioButton)findViewById(R.id.radioButton1);
        rb2=(RadioButton)findViewById(R.id.radioButton2);
        rb3=(RadioButton)findViewById(R.id.radioButton3);
        rb4=(RadioButton)findViewById(R.id.radioButton4);
        rb5=(RadioButton)findViewById(R.id.radioButton5);
        // rb5 stays hidden and checked, so none of the four visible choices starts selected;
        // submit then sees nothing checked.
        rb5.setVisibility( View.GONE);
        rb5.setChecked(true);
        result="x";
        
        submit.setVisibility(View .GONE);
        next.setVisibility(View .GONE);
        ireturn.setVisibility(View .VISIBLE);
        report.setVisibility(View .GONE);
        
        //首次进入
        setprefer("isnew","true");
        showselector();
    }
	


    @Override  
    protected void onResume() {  
        super.onResume();  
        // Pairs with the release in onPause; a release without a held lock would throw.
        wakeLock.acquire();          
     }  
    @Override  
    protected void onPause() {  
        super.onPause();  
        wakeLock.release();             
    }

	   
    
    
  //收藏代码
    public void fav(View v){
    		// Before submit, result is "x", so the row is saved with selected "x"; after submit it
    		// holds the chosen letter.
    		insertfav(subjectid,result);
    		t("收藏本题成功");
    }
    
    
    
    //设定按钮
    private void setbtnsize(){
    	// Both the width and the height come from heightPixels: on an 800-pixel-high screen each
    	// button is 100 high and 200 wide.
    	DisplayMetrics  displaysMetrics  = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
        
        submit.setHeight(displaysMetrics.heightPixels/8);
        next.setHeight(displaysMetrics.heightPixels/8);
        ireturn.setHeight(displaysMetrics.heightPixels/8);
        report.setHeight(displaysMetrics.heightPixels/8);
        
        submit.setWidth(displaysMetrics.heightPixels/4);
        next.setWidth(displaysMetrics.heightPixels/4);
        ireturn.setWidth(displaysMetrics.heightPixels/4);
        report.setWidth(displaysMetrics.heightPixels/4);
        
    }
    
    
    
    
  //初始化KUGUOAPI 参数
	private void initkuguo() {
	    RalrorixAdsManager.getInstance();
	}
	
	
	
  //初始化WAPSAPI 参数
	private void initwaps() {
		AppConnect.getInstance(this);
		AppConnect.getInstance(this).initAdInfo();	
	}
	
	
	
	
	
	
	//初始化题型
	private void iinitsp(final LinearLayout l){
		// A stored value of "nil" is treated as unset here, and defaults are written before any
		// spinner reads them.
		if(getprefer("level").equals("nil")){
			setprefer("level", "mm");
		}
		if(getprefer("itype").equals("nil")){
			setprefer("itype", "nolimit");
		}
		if(getprefer("itest").equals("nil")){
			setprefer("itest", "nolimit");
		}

		//难度
		levelsp=(Spinner)l.findViewById(R.id.spinner1);
		itypesp=(Spinner)l.findViewById(R.id.spinner2);

		
		// The level list and its index positions are fixed; "level_id" stores the position, so
		// reordering these entries changes which saved level is restored.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    	HashMap<String, String> map;
    	map = new HashMap<String, String>();map.put("name", "初中");list.add(map);
    	map = new HashMap<String, String>();map.put("name", "高中");list.add(map);
    	map = new HashMap<String, String>();map.put("name", "CET-4");list.add(map);
    	map = new HashMap<String, String>();map.put("name", "CET-6");list.add(map);
    	
    	final SimpleAdapter listAdapter = new SimpleAdapter(
		                this,
		                list,
		                R.layout.onetextv,            
		                new String[] { "name"},
		                new int[] { R.id.textView1}
        );
		levelsp.setAdapter(listAdapter);
		
		 levelsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap<String, String> levelname;
					levelname = (HashMap<String, String>)listAdapter.getItem(position);
					setprefer("level",levelname.get("name"));
					setprefer("level_id",String.valueOf(position));
					
					// Changing the level resets the test index to 0, because the test list rebuilt
					// below depends on the level and type.
					setprefer("itest_id",String.valueOf(0));
					refreshitest(l);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
		
		});
		 
			// Restores the saved position, which may also fire the listener above and rewrite the
			// same preferences.
			if(!getprefer("level_id").equals("nil")){
				levelsp.setSelection(Integer.valueOf(getprefer("level_id")), true);
			}

		//类型
			
			
		ArrayList<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();
    	HashMap<String, String> map1;
    	map1 = new HashMap<String, String>();	map1.put("name", "不限");list1.add(map1);
    	map1 = new HashMap<String, String>();	map1.put("name", "词汇");list1.add(map1);
    	map1 = new HashMap<String, String>();	map1.put("name", "语法");list1.add(map1);
    	
    	final SimpleAdapter listAdapter2 = new SimpleAdapter(
		                this,
		                list1,
		                R.layout.onetextv,            
		                new String[] { "name"},
		                new int[] { R.id.textView1}
        );
		itypesp.setAdapter(listAdapter2);
		
		itypesp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> typename;
				typename = (HashMap<String, String>)listAdapter2.getItem(position);
				setprefer("itype",typename.get("name"));
				setprefer("itype_id",String.valueOf(position));
				// As with level, a type change resets "itest_id" and rebuilds the test spinner.
				setprefer("itest_id",String.valueOf(0));
				refreshitest(l);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	
	    });
		if(!getprefer("itype_id").equals("nil")){
			itypesp.setSelection(Integer.valueOf(getprefer("itype_id")), true);
		}
		
		
		//测试名称
		refreshitest(l);
		
	}	
	
	
	public void test(View v){
		t("test");
	}

	/**
	 * Rebuilds the third spinner each time from the local "itests" table, filtered by the saved
	 * level and type, then restores the saved test index.
	 */
	public void refreshitest(LinearLayout l){
		itestsp=(Spinner)l.findViewById(R.id.spinner3);
		
		dbHelper db=new dbHelper(this, getString(R.string.ctrl),null,1);
		
		// The saved preference strings are joined straight into the WHERE clause.
		String strWhere="level='"+getprefer("level")+"' and " +"itype='"+getprefer("itype")+"'";
		Cursor c=db.select("itests",strWhere);
    	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    	HashMap<String, String> map;
    	
		while (c.moveToNext())
		{
			map = new HashMap<String, String>();
        	map.put("name", c.getString(c.getColumnIndex("itest")));
        	list.add(map);
		}

		c.close();
		db.close();
		
		// An empty result gives an empty spinner, and the "itest" preference keeps its earlier
		// value.
		final SimpleAdapter listAdapter = new SimpleAdapter(
		                Land.this,
		                list,
		                R.layout.onetextv,            
		                new String[] { "name"},
		                new int[] { R.id.textView1}
        );
		itestsp.setAdapter(listAdapter);
		
		 itestsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap<String, String> testname;
					testname = (HashMap<String, String>)listAdapter.getItem(position);
					setprefer("itest",testname.get("name"));
					setprefer("itest_id",String.valueOf(position));
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
		 });
		 // "itest_id" is reset to 0 whenever level or type changes, so a rebuilt list starts at
		 // its first test.
		 if(!getprefer("itest_id").equals("nil")){
			itestsp.setSelection(Integer.valueOf(getprefer("itest_id")), true);
		 }
		 
		 
	}
	
	
	//显示当前题目
	public void showthetest(){
		
		dbHelper db=new dbHelper(this, getString(R.string.ctrl),null,1);
		// Selects the current-set row whose 1-based "id" matches "current_test_id", which
		// itesthandler sets to "1" and next increments.
		Cursor c = db.select("igrammars", "stype='c' and id="+getprefer("current_test_id"));
		c.moveToFirst();
	
		TextView tv=(TextView)findViewById(R.id.tv);
		TextView textView5=(TextView)findViewById(R.id.textView5);
		TextView tvprogress=(TextView)findViewById(R.id.tvprogress);
		
		tv.setText(c.getString(c.getColumnIndex("question")));
		int id=c.getInt(c.getColumnIndex("id"));
		textView5.setText(String .valueOf(id)+".");
		// Progress assumes ten questions: id 3 shows "30%" and sets the bar to 3.
		tvprogress.setText(String .valueOf(id*10)+"%");
		progressBar1.setProgress(id);
		
		rb1.setText("A."+c.getString(c.getColumnIndex("a")));
		rb2.setText("B."+c.getString(c.getColumnIndex("b")));
		rb3.setText("C."+c.getString(c.getColumnIndex("c")));
		rb4.setText("D."+c.getString(c.getColumnIndex("d")));
		answer=c.getString(c.getColumnIndex("answer"));
		// "_id" is read as a string and parsed, so a non-numeric value would throw here.
		subjectid=Integer.valueOf(c.getString(c.getColumnIndex("_id")));
		
		explanation=c.getString(c.getColumnIndex("explanation"));
		
		
		c.close();
		
		db.close();
		
		submit.setVisibility(View .VISIBLE);
		next.setVisibility(View .GONE);
		ireturn.setVisibility(View .VISIBLE);
	    report.setVisibility(View .GONE);
	    
	    rb1.setEnabled(true);
		rb2.setEnabled(true);
		rb3.setEnabled(true);
		rb4.setEnabled(true);
		tvexplanation.setText("");
		// Resets result to "x" so fav before submit stores "x", not the last question's answer.
		result="x";
	    tv4.setText("请选择正确的答案后按提交 \\(^o^)/~");
	    
	    
	}

	
	
	
	//陪验代码
	public void submit(View v){
		// Starts at "nil"; if only the hidden rb5 is checked, no branch below changes it and the
		// user is prompted instead.
		result="nil";
		if(rb1.isChecked()){
			result="a";
		}
		if(rb2.isChecked()){
			result="b";
		}
		if(rb3.isChecked()){
			result="c";
		}
		if(rb4.isChecked()){
			result="d";
		}
		
		if(result.equals("nil")){
			t("请选择答案后再提交");
		} else {
			if(result.equals(answer)) {
				tv4.setText("恭喜你，答对了！ ");
				// "score" is stored as text, so it is parsed, incremented and written back; a
				// correct answer on score "4" stores "5".
				setprefer("score",String.valueOf(Integer.valueOf(getprefer("score"))+1));
				tvexplanation.setTextColor(Color.WHITE);
			} else {
				tv4.setText("哎，太可惜了，你答错了哦~    ");
				inserterrors(subjectid,result);
				tvexplanation.setTextColor(Color.RED);
			}
			// Shows the correct letter in uppercase, such as "【B】", ahead of the explanation, in
			// white when right and red when wrong.
			tvexplanation.setText("【"+answer.toUpperCase()+"】"+explanation);
			rb1.setEnabled(false);
			rb2.setEnabled(false);
			rb3.setEnabled(false);
			rb4.setEnabled(false);
			submit.setVisibility(View .GONE);
			next.setVisibility(View .VISIBLE);
			ireturn.setVisibility(View .VISIBLE);
			report.setVisibility(View .GONE);
			
			// On question 10 the next button is hidden and the report button shown, so next can
			// never step past 10.
			if(getprefer("current_test_id").equals("10")){
				submit.setVisibility(View .GONE);
				next.setVisibility(View .GONE);
				ireturn.setVisibility(View .VISIBLE);
				report.setVisibility(View .VISIBLE);
			}
		}
	}

	//插入错题裤
	private void inserterrors(int id,String selected){
		dbHelper db=new dbHelper(this, getString(R.string.ctrl),null,1);
		
		Map<String , String> values=new HashMap<String , String>();
		// Moves the row from the current set ('c') to stype 'e' and stores the chosen letter; the
		// row keeps its id, so showthetest's current id still matches it only through the 'c'
		// filter.
		values.put("stype","e");
		values.put("selected", selected);
		db.update(id, "igrammars", values);
		db.close();
	}

	//收藏
	private void insertfav(int id,String selected){
		dbHelper db=new dbHelper(this, getString(R.string.ctrl),null,1);
		
		Map<String , String> values=new HashMap<String , String>();
		// Same update as inserterrors, but stype 'f'; if a wrong answer is favourited afterwards,
		// 'f' replaces 'e'.
		values.put("stype","f");
		values.put("selected", selected);
		db.update(id, "igrammars", values);
		db.close();
	}
	
	
	public void next(View v){
		// Increments the stored id as text, for example "3" to "4", before showthetest reads it.
		setprefer("current_test_id",String.valueOf(Integer.valueOf(getprefer("current_test_id"))+1));
		showthetest();
		rb5.setChecked(true);
		submit.setVisibility(View .VISIBLE);
	}
	
	public void ireturn(View v){
		showselector();
	}
	
	
	public void report(View v){
		// All counts assume ten questions; score "7" gives 3 wrong and "7"+"0%" = "70%", and score
		// "10" gives "100%".
		showMessageBox("报告", "题型:"+getprefer("level")+" "+getprefer("itype")+" "+getprefer("itest") +"\n"+
		                                        "题目数:10\n"+
				                                "正确:"+getprefer("score")+"\n"+
				                                "错误:"+String.valueOf(10-Integer.valueOf(getprefer("score")))+"\n"+
		                                        "正确率:"+getprefer("score")+"0%"
		);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////选择试卷
	private LinearLayout selectorlayout;
	
	
   	public void showselector(){
   		// A fresh layout is inflated on every call, so iinitsp binds new spinners each time the
   		// selector opens.
   		selectorlayout=(LinearLayout)getLayoutInflater().inflate(R.layout.selector, null);
   		iinitsp(selectorlayout);
   		selectordialog=new AlertDialog.Builder(Land.this)
   		.setTitle("请选择题型")
   		.setView(selectorlayout)
   		.setPositiveButton("确定", new DialogInterface.OnClickListener() {                                              
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The progress dialog is stored in a field that itesthandler dismisses when the
				// reply arrives.
				progressDialog=ProgressDialog.show(Land.this,"提示","加载题目中...",true,true);
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("level",getprefer("level"));
				params.put("itype",getprefer("itype"));
				params.put("itest",getprefer("itest"));
				
				try {
					// The reply is delivered to itesthandler, which parses it as a JSON array.
					sendParamsPost(
							"http://"+getString(R.string.server)+"/igrammar/index/all.json",
							params,"utf-8",itesthandler);
				} catch (Exception e) {
					e.printStackTrace();
				}  
			}  
   		})  
   		.setNegativeButton("返回", new DialogInterface.OnClickListener() {                                             
   			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
   				// Only a first-time user, with "isnew" still "true", is forced back into the
   				// selector; otherwise "返回" just closes it over the current question.
   				if(getprefer("isnew").equals("true")){
   					t("尚未选择任何题型，请重新选择");
   					showselector();
   				}
			}
   		})
   		.setCancelable(false)
   		.show();
   	}
   	
   	
   	
	//测试标题
	private Handler itesthandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Dismisses before parsing, so the spinner closes even if the JSON is malformed.
			progressDialog.dismiss();
	        String reply=msg.obj.toString();
	        JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(reply);
				dbHelper db=new dbHelper(Land.this, getString(R.string.ctrl),null,1);
				// Old current-set rows are deleted before insertion; rows already marked 'e' or
				// 'f' are kept.
				db.delete("igrammars", "stype='c'");
				
				int i = 0;
				while(i<jsonArray.length())
				{
					JSONObject jo = (JSONObject)jsonArray.opt(i);
					Map<String, String> map=new HashMap<String, String>();
		        	// Ids are assigned 1 to N in array order, which is what "current_test_id" and
		        	// the progress display count through.
		        	map.put("id",String.valueOf(i+1));
		        	map.put("level",jo.getString("level"));
		        	map.put("itype",jo.getString("itype"));
		        	map.put("itest",jo.getString("itest"));
		        	map.put("question",jo.getString("question"));
		        	map.put("a",jo.getString("a"));
		        	map.put("b",jo.getString("b"));
		        	map.put("c",jo.getString("c"));
		        	map.put("d",jo.getString("d"));
		        	map.put("answer",jo.getString("answer"));
		        	map.put("explanation",jo.getString("explanation"));
		        	map.put("stype","c");
			        db.insert("igrammars", map);
		            i++;
				}
				db.close();
				// The question counter and score are reset for the new set even when the set is
				// rejected below.
				setprefer("current_test_id","1");
				setprefer("score","0");
				setprefer("isnew","false");
				// Only a set of exactly ten questions is shown; fewer or more reopens the selector
				// with a notice.
				if(i==10)showthetest();
				else {
					t("此类题型正在紧张制作中，请先换个考点选择其他题型做做!");
					showselector();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};	
   	   	  	

   	
	////////////////////////////////////////////////////////////////////底部更多
   	public void middle(View v){
   		// selectordialog is set by showselector, which onCreate calls first, so it is assigned
   		// before this runs.
   		selectordialog.dismiss();
   	}

    public void more(View v){
   	  openOptionsMenu();
    }
   	
    @Override
	protected void onDestroy() {
	    super.onDestroy();
    	// The AppConnect instance taken in initwaps is finalized when the activity is destroyed.
    	AppConnect.getInstance(this).finalize();
    }
    
}
