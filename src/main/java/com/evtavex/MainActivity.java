/*
 * Looks up a device by the identifier typed into the text field and shows its details as a
 * two-line list, either from the search button (behind a modal progress dialog) or from a
 * pull-to-refresh gesture. Both paths run getDeviceInfo on an AsyncTask: it fills a raw SOAP
 * template with the escaped identifier and POSTs it over HTTP, and parseResponseXML turns the
 * reply into title/info rows in mCacheList. Back on the main thread, onPostExecute copies
 * mCacheList into mList, which backs the adapter, and a status code chooses which message to show.
 */
package com.evtavex;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

//通过刷新来同步显示服务器上的数据.
public class MainActivity extends Activity {

	protected static final String TAG = null;
	private EditText deviceId;
	private RefreshableView refreshableView;
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Rows shown by the adapter, each keyed by "title" and "info"; changed only in onPostExecute,
	 * so always on the main thread.
	 */
	private List<Map<String, String>> mList;
	/**
	 * Filled on the background thread by parseResponseXML and cleared at the start of each parse,
	 * so a request that fails before parsing leaves the previous rows here to be shown again.
	 */
	private List<Map<String, String>> mCacheList;
	/**
	 * Status codes returned from getDeviceInfo and parseResponseXML and checked in onPostExecute.
	 */
	static final private int RESULT_SUCCESS = 0;
	static final private int RESULT_FAILED = 1;
	static final private int RESULT_NODEV = 2;
	private boolean mRequestRefresh = false;
	final Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		refreshableView = findViewById(R.id.refreshable_view);
		mListView= findViewById(R.id.list_view);
		deviceId = findViewById(R.id.deviceid);
		mList = new ArrayList<Map<String,String>>();
		mCacheList= new ArrayList<Map<String,String>>(); 
		// The adapter keeps a reference to mList, so mList must be cleared and refilled in place
		// rather than replaced by a new list.
		mAdapter = new SimpleAdapter(this, mList, R.layout.vlist, 
						new String[] { "title", "info" }, 
						new int[] { R.id.title, R.id.info });
		mListView.setAdapter(mAdapter);
		
		Button btnSearch=this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final String device=deviceId.getText().toString();
				// Opened here on the main thread but read and closed by readInputStream on the
				// background thread, which is why each click opens a fresh stream.
				final InputStream inStream = getResources().openRawResource(R.raw.devicesoap);
				ProgressBar p = new ProgressBar(MainActivity.this);
				p.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The dialog cannot be cancelled, so input stays blocked until onPostExecute
				// dismisses it; doInBackground turns every exception into a result code so that
				// dismissal is always reached.
				final Dialog d = new Dialog(MainActivity.this, R.style.ProgessDialog);
				d.setContentView(p);
				d.setCancelable(false);
				d.setCanceledOnTouchOutside(false);
				d.show();
				new AsyncTask<Void, Void, Integer>() {
					protected Integer doInBackground(Void... unused) {
						Integer result;
						try {
							result=getDeviceInfo(inStream, device);
						} catch (Exception e) {
							e.printStackTrace();
							result=RESULT_FAILED;
						}
						return result;
					}
					// Executed on main thread.
					protected void onPostExecute(Integer result) {
						mList.clear();
						mList.addAll(mCacheList);
						mAdapter.notifyDataSetChanged();
						if (result.intValue()!=RESULT_SUCCESS) {
							// On RESULT_NODEV the no-results text is written into the input field
							// itself, so a later search sends that text unless the user edits it.
							if(result.intValue()==RESULT_NODEV)
							{
								deviceId.setText(getResources().getString(R.string.no_results)); 
								Toast.makeText(MainActivity.this, getResources().getString(R.string.no_results), Toast.LENGTH_LONG).show();
							}
								
							else
								Toast.makeText(MainActivity.this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
						} 
						d.dismiss();
					}
				}.execute();
			}
		});

		// Same request flow as the search button but without a dialog; the refresh header is
		// closed in onPostExecute instead.
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				final String device=deviceId.getText().toString();
				final InputStream inStream = getResources().openRawResource(R.raw.devicesoap);
				new AsyncTask<Void, Void, Integer>() {
					protected Integer doInBackground(Void... unused) {
						Integer result;
						try {
							result=getDeviceInfo(inStream, device);
						} catch (Exception e) {
							e.printStackTrace();
							result=RESULT_FAILED;
						}
						return result;
					}
					// Executed on main thread.
					protected void onPostExecute(Integer result) {
						mList.clear();
						mList.addAll(mCacheList);
						mAdapter.notifyDataSetChanged();
						refreshableView.finishRefreshing();
						if (result.intValue()!=RESULT_SUCCESS) {
							if(result.intValue()==RESULT_NODEV)
							{
								deviceId.setText(getResources().getString(R.string.no_results)); 
								Toast.makeText(MainActivity.this, getResources().getString(R.string.no_results), Toast.LENGTH_LONG).show();
							}
								
							else
								Toast.makeText(MainActivity.this, getResources().getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
						} 
					}
				}.execute();
			}
		},0);
	
	}
	
	/**
	 * Returns RESULT_FAILED for any non-200 status and otherwise the code from parseResponseXML;
	 * I/O and parse exceptions propagate to doInBackground.
	 */
	private Integer getDeviceInfo(InputStream inStream, String device) throws Exception{
			String soap=readSoapFile(inStream,device);
			// Android's default charset is UTF-8, which matches the charset named in the
			// Content-Type header.
			byte[] data = soap.getBytes();
			URL url = new URL("http://www.device-service.example/webservice/webservice.php");
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);	
			conn.setConnectTimeout(5000);
			conn.setDoOutput(true);//允许输出数据
			conn.setRequestProperty("Host", "www.device-service.example");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The length is the byte count, so a multi-byte character in the identifier counts
			// more than once.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			conn.setRequestProperty("SOAPAction", "http://www.device-service.example/webservice/QueryDvrFullInfo");
			try {
				OutputStream outStream=conn.getOutputStream();
				outStream.write(data);
				outStream.flush();
				outStream.close();
				if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
				{
					return parseResponseXML(conn.getInputStream());
				}
				else
				{
					return RESULT_FAILED;
				}
			} finally {
				// Runs even when writing or parsing throws, so the connection is released before
				// the exception reaches the caller.
				conn.disconnect();
			}

	}
	
	/**
	 * The identifier is passed through htmlEncode so characters such as & and < cannot break the
	 * XML; for example "a&b" is inserted as "a&amp;b".
	 */
	private String readSoapFile(InputStream inStream,String device) throws Exception{  
        byte[] data = readInputStream(inStream);  
        String soapxml = new String(data);  
        Map<String,String> params = new HashMap<String,String>();  
        params.put("device", TextUtils.htmlEncode(device));  
        return replace(soapxml,params);  
	}
	
    /**
     * Replaces every "$key" in the template with its value; a null or empty map returns the
     * template unchanged.
     */
    private String replace(String soapxml,Map<String,String> params) throws Exception {  
        String s=soapxml;
		if (params != null && !params.isEmpty()) {  
            for (Map.Entry<String,String> entry : params.entrySet()) {  
                // The dollar sign is escaped because it is an end-of-input anchor in a regex; the
                // key "device" gives the pattern \$device.
                String tag = "\\$" + entry.getKey();  
                Pattern pattern = Pattern.compile(tag);  
                Matcher matcher = pattern.matcher(s);  
                if (matcher.find()) {  
                    // quoteReplacement stops a $ or \ in the value from being read as a group
                    // reference.
                    s = matcher.replaceAll(Matcher.quoteReplacement(entry.getValue()));  
                }  
            }  
        }  
        return s;  
    } 
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it, so the stream
     * cannot be read again.
     */
    private byte[] readInputStream(InputStream inputStream) throws Exception {  
        byte[] buffer = new byte[1024];  
        int len = 0;  
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();  
        while ((len = inputStream.read(buffer)) != -1) {  
            outSteam.write(buffer, 0, len);  
        }  
        outSteam.close();  
        inputStream.close();  
        return outSteam.toByteArray();  
    }  
    
	/**
	 * Walks the parse events to the end of the document. When it reaches the DvrFullInfo element,
	 * nextTag skips whitespace; landing straight on an end tag means the element is empty, which
	 * is reported as no device. Otherwise each child element becomes one row.
	 */
	private int parseResponseXML(InputStream inStream) throws Exception {// 解析返回的XML相应  
		XmlPullParser xmlParser = Xml.newPullParser();  
        xmlParser.setInput(inStream, "UTF-8");  
        int eventType = xmlParser.getEventType();
        // Cleared on this background thread; mList is not touched until onPostExecute copies this
        // list.
        mCacheList.clear();
        while (eventType != XmlPullParser.END_DOCUMENT) {  
                if ("DvrFullInfo".equals(xmlParser.getName())) {  
                    eventType = xmlParser.nextTag(); 
                    // if there is no device, return
                    if(eventType==XmlPullParser.END_TAG)
                    {
                    	return RESULT_NODEV;
                    }
                    // Loops until the parser is back on a DvrFullInfo tag, which at this point is
                    // the closing one.
                    while (!xmlParser.getName().equals("DvrFullInfo") ) {  
                        if (eventType == XmlPullParser.START_TAG) 
                        { 
                        	// ExterIp, HttpPort and ClientPort are read but marked hidden, so they
                        	// never become rows; a tag not matched below gives a row with info but
                        	// no title.
                        	boolean hidden=false;
                        	Map<String, String> map = new HashMap<String, String>();
                        	if (xmlParser.getName().equals("ExterIp")) {
                        		hidden=true;
                            	map.put("title", getResources().getString(R.string.ExterIp));
                            } else if (xmlParser.getName().equals("HttpPort")) {
                            	hidden=true;
                            	map.put("title", getResources().getString(R.string.HttpPort));
                            } else if (xmlParser.getName().equals("ClientPort")) {
                            	hidden=true;
                            	map.put("title", getResources().getString(R.string.ClientPort));
                            } else if (xmlParser.getName().equals("ChlCounts")) {
                            	map.put("title", getResources().getString(R.string.ChlCounts));
                            } else if (xmlParser.getName().equals("Mac")) {
                            	map.put("title", getResources().getString(R.string.Mac));
                            } else if (xmlParser.getName().equals("Last")) {
                            	map.put("title", getResources().getString(R.string.Last));
                            } else if (xmlParser.getName().equals("MobilePort")) {
                            	map.put("title", getResources().getString(R.string.MobilePort));
                            } else if (xmlParser.getName().equals("InterIp")) {
                            	map.put("title", "网络地址");
                            } else if (xmlParser.getName().equals("InterPort")) {
                            	map.put("title", getResources().getString(R.string.InterPort));
                            } else if (xmlParser.getName().equals("Version")) {
                            	map.put("title", getResources().getString(R.string.Version));
                            } else if (xmlParser.getName().equals("Type")) {
                            	map.put("title", getResources().getString(R.string.Type));
                            } 
                        	eventType=xmlParser.next();
                        	// A row is added only when the element holds text; an empty element
                        	// such as <Mac/> yields END_TAG here and is dropped.
                        	if(eventType==XmlPullParser.TEXT)
                        	{
                        		map.put("info", xmlParser.getText());
                        		if(!hidden)
                        			mCacheList.add(map);
                        	}
                        	// skip to the next field or the closing DvrFullInfo tag
                        	do
                        	{
                        		// Steps past end tags and whitespace text; the constant is on the
                        		// left of equals because getName returns null for text events.
                        		eventType=xmlParser.next();
                        	} while(eventType != XmlPullParser.START_TAG && !"DvrFullInfo".equals(xmlParser.getName()));
                        		
                          }  
                    }  
                }  
            // Moves past the closing DvrFullInfo tag; a second DvrFullInfo element later in the
            // reply would append more rows.
            eventType = xmlParser.next();  
        }
		// Also reached when no DvrFullInfo element appears at all, giving success with an empty
		// list.
		return RESULT_SUCCESS;  
    }  
}
