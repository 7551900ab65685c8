/*
 * Wraps Apache HttpClient to send GET, POST or DELETE requests, with optional multipart file
 * upload, and records the status code, a failure flag, the response text and analytics timings.
 * Callers first add params, files or the JSON option, then call send or one of the
 * doGet/doPost/doDelete methods, and read results through the getters afterwards. execute builds
 * the request, encodes the POST body and fills statusCode and failed; getResponseString then reads
 * the body lazily. send always posts and, when cacheable is true, routes the request through a
 * shared singleton that caches responses for about five seconds. In that cache, per-key locks make
 * concurrent identical requests wait for one fetch instead of each sending.
 */
package com.galnovio.wonderfie.http;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;
import com.lidroid.xutils.a_2;
import com.lidroid.xutils.c.b.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求类
 * <br><br>例子：
 * <br>　HttpRequest request = new HttpRequest(APIURI + APIURI_ACTIVITY.MyData);
 * <br>　request.addBitmap(bitmap,"image.jpg");
 * <br>　request.addFile(filepath,"image.jpg");
 * <br>　request.addParam("actid", ActID);
 * <br>　request.addParam("acttype", ActType);
 * <br>　request.send();
 */
public class HttpRequest {

    /**
     * Verb codes accepted by execute; createRequest returns null for any other value, which makes
     * execute return false.
     */
    public static final class RequestMethod {
        public static final int GET = 1;
        public static final int POST = 2;
        public static final int DELETE = 3;

        private static final int[] __ALL =
                new int[]{GET, POST, DELETE};
        protected RequestMethod() {}
    }

    /**Ga统计：分类*/
    private String statCategory;
    /**Ga统计：事件*/
    private String statName;
    private HttpEntity entity = null;
    private HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Reset to false at the start of execute and set true on a non-200 status or an exception; on
     * a cache hit, send copies it from the stored entry.
     */
    protected boolean failed;
    /**
     * 1 after setJsonBody, which makes POST params go out as a JSON object; 0 sends them as a
     * url-encoded form.
     */
    private int jsonBody=0;//是JSON还是FORM
    /**
     * Holds Bitmap or String path entries, matched by index with fileNames; when non-null, a POST
     * goes through uploadFiles instead of HttpClient.
     */
    private List<Object> files=null; //上传的文件
    private List<String> fileNames=null; //上传的文件名
    /**
     * null means not read yet; getResponseString then fills it from response.
     */
    private String responseText=null; //返回内容
    /**
     * Milliseconds, used as both the socket and the connection timeout, so 10000 allows 10 s for
     * each.
     */
    private int timeout = 10000;
    /**
     * Keys found in the url or param values are replaced by their values, but only when the text
     * contains "${".
     */
    private HashMap<String,String> variables=null;
    /**
     * A HashMap, so iteration order is unspecified; buildUniqueIdentifier sorts the keys to get a
     * stable cache key.
     */
    private HashMap<String,String> params=null; //URL及POST参数
    private String url="";
    private HttpRequestBase request;
    private HttpResponse response;
    /**
     * Set by abort; when set, execute skips the analytics event.
     */
    private boolean aborted=false;
    /**
     * Set only by uploadFiles; stays -1 for ordinary requests.
     */
    private int speed=-1; //速度 k/s
    /**
     * -1 before any execute; execute sets it to 0 until a response status arrives.
     */
    private int statusCode=-1;
    /**
     * When true, send uses the shared response cache; it defaults to false.
     */
    private boolean cacheable;

    /**仅用于全局缓存单例*/
    private HttpRequest(){
        // Used only by getInstance, which fills in the cache maps; url stays "".
        statCategory = WFApp.getInstance().getString(R.string.ga_network);
    }

    public HttpRequest(String url){
        statCategory = WFApp.getInstance().getString(R.string.ga_network);
        this.url=url;
        failed=false;
    }

    public HttpRequest(URI uri){
        statCategory = WFApp.getInstance().getString(R.string.ga_network);

        this.url=uri.getScheme()+"://"+uri.getHost()+uri.getRawPath();
        if(!TextUtils.isEmpty(uri.getRawQuery())){
            this.url+="?"+uri.getRawQuery();
        }
        failed=false;
    }

    /**
     * The cache fields are set only on the singleton. Entries map "ResponseString", "Error" and
     * "HttpStatus"; cacheTimes holds each entry's store time in ms; cacheLock guards the maps;
     * keyLocks holds one lock per key.
     */
    private Map<String,Map<String,Object>> responseCache;
    private  Map<String,Long> cacheTimes;
    private Lock cacheLock;
    private Map<String, Lock> keyLocks;
    private static HttpRequest instance;

    /**
     * Created on first use; ordinary instances leave their own cache fields null and always reach
     * them through this method.
     */
    private static HttpRequest getInstance() {
        if (instance == null) {
            instance = new HttpRequest();
            instance.responseCache = new HashMap<String, Map<String, Object>>();
            instance.cacheTimes = new HashMap<String, Long>();
            instance.cacheLock = new ReentrantLock();
            instance.keyLocks = new HashMap<String, Lock>();
        }
        return instance;
    }

    /**
     * Returns null when the request is not cacheable or when its key is new; otherwise it returns
     * the key's existing lock, so that send reads from the cache.
     */
    private Lock acquireCacheLock(HttpRequest request) {
        Lock tmpLock = null;
        if (request.cacheable) {
            cacheLock.lock();
            //清理超过5秒的缓存
            long now = System.currentTimeMillis();
            // Drops entries stored more than 5000 ms ago, together with their key locks. Example:
            // stored at 1000, checked at 7000, so 6000 > 5000 and it is removed, and the next
            // request refetches. A key still being fetched has no cacheTimes entry, so its lock
            // survives this purge.
            for(Iterator it = cacheTimes.keySet().iterator();it.hasNext();) {
                String oldKey = (String) it.next();
                Long time = cacheTimes.get(oldKey);
                if (now - time > 5000) {
                    responseCache.remove(oldKey);
                    it.remove();
                    keyLocks.remove(oldKey);
                }
            }

            String key = request.buildUniqueIdentifier(null);

            // The first request for a key registers its lock, already held by that thread, and
            // returns null, which sends it to fetch; any later request gets the existing lock and
            // reads the cache.
            if (!keyLocks.containsKey(key)) {
                responseCache.remove(key);
                Lock newLock = new ReentrantLock();
                // The registering thread keeps holding this lock until send has stored the
                // response, so other threads calling lock() on it block until the data is there.
                newLock.lock();
                keyLocks.put(key, newLock);
            } else {
                tmpLock = keyLocks.get(key);
            }
            // The global lock is released before returning, so waiting on a per-key lock happens
            // outside it.
            cacheLock.unlock();
        }
        return tmpLock;
    }
    /**
     * Always executes as POST. On a cache hit it waits on the key lock, which is held by the
     * fetching thread, and then copies text, failure flag and status from the stored entry.
     */
    public final void send() {
        Log.verbose(this.getClass(), "sendRequest");
        responseText = "";
        //回填缓存Data和Error给数据模型
        Lock cacheKeyLock = getInstance().acquireCacheLock(this);
        if (cacheKeyLock != null) {
        //缓存锁
            cacheKeyLock.lock();

            // Read only after the key lock is acquired, so the fetching thread has already stored
            // this entry.
            Map<String,Object> resultMap = getInstance().responseCache.get(buildUniqueIdentifier(null));
            responseText = CommonUtils.getStringValue(resultMap, "ResponseString", "");
            failed = (Boolean)resultMap.get("Error");
            statusCode = CommonUtils.getIntValue(resultMap, "HttpStatus",-1);
            cacheKeyLock.unlock();
        } else {
            // For a cacheable request this second call finds the key the first call just
            // registered and returns its lock; this thread already holds it, so lock() succeeds at
            // once and raises the hold count to two. For a non-cacheable request both calls return
            // null.
            Lock requestKeyLock = getInstance().acquireCacheLock(this);
            if (requestKeyLock != null) {
                requestKeyLock.lock();
            }

            // The body is read here so that the string stored in the cache is already filled.
            this.doPost();
            getResponseString();

            //回填缓存给全局缓存
            HttpRequest cacheInstance = getInstance();

            if (cacheable) {
                // The entry is stored under the global lock. myLock is reentrant and already held
                // by this thread, so taking it does not block.
                cacheInstance.cacheLock.lock();

                String key = buildUniqueIdentifier(null);
                Lock myLock = cacheInstance.keyLocks.get(key);
                myLock.lock();

                Map<String,Object> cacheData = new HashMap<String,Object>();
                cacheData.put("ResponseString", getResponseString());
                cacheData.put("Error", failed);
                cacheData.put("HttpStatus", statusCode);
                cacheInstance.responseCache.put(key, cacheData);
                cacheInstance.cacheTimes.put(key, System.currentTimeMillis());

                myLock.unlock();

                cacheInstance.cacheLock.unlock();
            }

            // Releasing both holds lets threads waiting in the cache branch go on and read the
            // stored entry.
            if (requestKeyLock != null) {
                requestKeyLock.unlock();
                // Also release the hold taken when the key was registered.
                requestKeyLock.unlock();
            }

        }
    }

    public final String buildUniqueIdentifier(List<String> names) {
        String key = replaceVariables(url);
        if (params != null) {
            String[] paramsK = new String[params.size()];
            Iterator<String> paramsIt = params.keySet().iterator();
            int index = 0;
            while (paramsIt.hasNext()) {
                paramsK[index] = paramsIt.next();
                index++;
            }

            Arrays.sort(paramsK, String.CASE_INSENSITIVE_ORDER);
            for(int i=0;i<paramsK.length;i++) {

                if (names == null || !names.contains(paramsK[i])) {
                    String replaceParam = replaceVariables(params.get(paramsK[i]));
                    key += "&" + paramsK[i] + "=" + replaceParam;
                }
            }
        }
        Log.verbose(this.getClass(), "uniqueIdentifier:"+key);

        try {
            String host = new URI(url).getHost();
            // replace removes every occurrence of the host text, including any inside param
            // values.
            key = key.replace(host, "");
            Log.verbose(this.getClass(), "uniqueIdentifier:"+key);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return CommonUtils.md5Hex(key.getBytes());
    }

    /**
     * 上传图片
     * @param bitmap 图片
     * @param filename 服务器上的文件名
     */
    public final void addBitmap(Bitmap bitmap,String filename){
        // files and fileNames are created lazily and grow in pairs, so index i of one matches
        // index i of the other.
        if(this.files==null){
            this.files=new ArrayList<Object>();
        }
        this.files.add(bitmap);
        if(this.fileNames==null){
            this.fileNames=new ArrayList<String>();
        }
        this.fileNames.add(filename);
    }

    public final void setStatName(String name) {
        this.statName = name;
    }

    /**
     * URL或POST参数
     * @param key
     * @param value
     */
    public final void addParam(String key, String value){
        if(this.params==null){
            this.params=new HashMap<String, String>();
        }
        // A repeated key overwrites its earlier value.
        this.params.put(key, value);
    }
    public final void put(String key, String value) { addParam(key, value); }

    
    
    /**
     * Replaces each variable key literally. Example: with {"${uid}":"42"}, "/u/${uid}" becomes
     * "/u/42". The text is returned unchanged when there are no variables or no "${".
     */
    private String replaceVariables(String text) {
    	if(this.variables!=null&&this.variables.size()!=0){//替换变量
			if(text.indexOf("${")!=-1){
				for(String key:variables.keySet()){
					text=text.replace(key, this.variables.get(key));
				}
			}
		}
    	return text;
    }
    
    /**
     * 依method创建请求
     * @param method 请求方法，只能是RequestMethod的定义值
     * @return 请求对象
     */
    private HttpRequestBase createRequest(int method){
    	// Variables are substituted before parsing; a URISyntaxException is caught, and null comes
    	// back, so execute returns false.
    	String uri = replaceVariables(url);//替换变量
    	Log.verbose(getClass(), "url:"+uri);
    	try{
    		URI u = new URI(uri);
    		if(method == RequestMethod.POST){
    			return new HttpPost(u);
    		}else if(method == RequestMethod.GET){
    			return new HttpGet(u);
    		}else if(method == RequestMethod.DELETE){
    			return new HttpDelete(u);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * 上传文件
     * 以FORM POST（multipart）上传参数和文件
     */
    private void uploadFiles(){
    	com.lidroid.xutils.c.c params2 = new com.lidroid.xutils.c.c();
		//FORM Post参数
    	if(this.params!=null){
    		String value;
			for(String key:this.params.keySet()){
				value=this.params.get(key);
				// Param values get variable substitution here, but the post below uses this.url as
				// it stands.
				value = replaceVariables(value);//替换变量
				params2.a(key, value);
			}
		}
    	
		//文件
		long totalSize=0;
		int count;
		if(this.files!=null){
			count=this.files.size();
			String filepath;
			File file;
			for(int i=0;i<count;i++){
				// Path entries are turned into a File through toString; a Bitmap is written to a
				// temporary JPEG file first. Files and fileNames are matched by index, so addBitmap
				// and addFile keep them in step.
				filepath = this.files.get(i).toString();
				file = new File(filepath.toString());
				if (this.files.get(i) instanceof Bitmap) {
					try {
						file = File.createTempFile("upload", ".jpg");
						FileOutputStream out = new FileOutputStream(file);
						((Bitmap) this.files.get(i)).compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Sums file sizes in bytes for the speed figure.
				totalSize+=file.length();
				params2.a(this.fileNames.get(i), file);
			}
		}

		
		//请求上传
		long begin = System.currentTimeMillis();
		a_2 http2 = new a_2();
		try {
			com.lidroid.xutils.c.e response2 = http2.a(b_2.a.POST, this.url, params2);
			this.statusCode = response2.a();
			this.responseText = response2.b();
			Log.info(this.getClass(), this.responseText);
				
			//计算速度
			long elapse = (System.currentTimeMillis()-begin);
			// Example: 512000 bytes is 500 KB; sent in 2000 ms, that is 2 s, so speed is 250. With
			// 0 ms elapsed the float division gives Infinity, which the cast turns into
			// Integer.MAX_VALUE.
			float finalSize = totalSize/1024f;//KB
			float s = elapse/1000f;//s
			this.speed = (int)(finalSize/s);
		} catch (Exception e) {
			e.printStackTrace();
			this.failed=true;
		}
		this.failed=false;
		// Reports the speed as "N k/s" under statCategory and statName.
		Analytics.getInstance().trackEvent(statCategory,statName, speed+"k/s");
    }

    /**
     * Returns true when failed stays false; the HttpClient path sets failed from the response
     * status, and the upload path takes it from uploadFiles.
     */
    protected boolean execute(int method){
    	responseText = null; //这个不加，可能在服务器上一次获取到记录后，该Responsetext只会停留在此处，直到下一次执行请求给其赋值，这会造成错误
    	failed=false;
    	request = this.createRequest(method);
    	if(request==null){
    		return false;
    	}
		for(String name: headers.keySet())
			request.addHeader(name, headers.get(name));

		statusCode = 0;
		// A new client is created on each call, so connections are not shared between requests.
		HttpClient httpClient=new DefaultHttpClient();
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, timeout);
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
        // Stops HttpClient from waiting for a 100-continue reply before sending the body.
        httpClient.getParams().setParameter("http.protocol.expect-continue", false);
        // HTTPS on port 443 goes through the custom SniSocketFactory for this client.
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SniSocketFactory(),443));
        
        Log.verbose(this.getClass(), "request url:"+this.url);
		// The upload path sends through uploadFiles rather than httpClient, so the headers and
		// timeouts set above do not apply to it.
		if(method==RequestMethod.POST&& this.files!=null){//有文件需要上传
			uploadFiles();
		}else{//普通请求
            long begin = System.currentTimeMillis();
            if(method==RequestMethod.POST){
                HttpPost post = (HttpPost) request;

                if(this.entity!=null){ //如果外界有设置entity，则按外界优先
                    post.setEntity(entity);
                } else if(this.params!=null){
                    try{
                        StringBuilder wholeurl=null;
                        // wholeurl is built only in debug builds, for the log line.
                        if(WFApp.getInstance().isDebug()){
                            wholeurl = new StringBuilder(this.url);
                        }
                        // Every value is added to the JSON as a string.
                        if(jsonBody==1){//把params变成一个JSON对象
                            JSONObject json=new JSONObject();
                            String key,value;
                            for(Iterator it=this.params.keySet().iterator();it.hasNext();){
                                key=(String) it.next();
                                value=this.params.get(key);
                                value=this.replaceVariables(value);
                                json.put(key, value);

                                if(wholeurl!=null)wholeurl.append("&").append(key).append("=").append(value);
                            }
                            post.setEntity(new StringEntity(json.toString(), "utf-8"));//将JSON放入POST
                            Log.verbose(this.getClass(), json.toString());
                            this.request.addHeader("Content-Type", "application/json");
                        }else{
                            List<NameValuePair> values = new ArrayList<NameValuePair>();
                            String name,value;

                            for(String key : params.keySet()){
                                name  = key;
                                value = this.params.get(key);
                                value = this.replaceVariables(value);//替换变量
                                values.add(new BasicNameValuePair(name, value));
                                if(wholeurl!=null)wholeurl.append("&").append(name).append("=").append(value);
                            }
                            Log.verbose(this.getClass(), "post values:"+values);
                            post.setEntity(new UrlEncodedFormEntity(values, "utf-8"));
                            this.request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                        }
                        if(wholeurl!=null){
                            Log.info(this.getClass(), "whole url:"+wholeurl.toString());
                        }

                    }catch(Exception e){
                        // If building the body throws, the exception is printed and the request
                        // below is still executed.
                        e.printStackTrace();
                    }
                }
            }

            try{

                response = httpClient.execute(request);
                statusCode=response.getStatusLine().getStatusCode();
                // Only exactly 200 counts as success; for example, 201 or 204 set failed.
                if(statusCode==200){
                    failed=false;
                }else{
                    failed=true;
                }
            }catch(Exception e){
                failed = true;
                e.printStackTrace();
            }

            //统计信息
            float timeSpan=-1;
            long end = System.currentTimeMillis();
            if(!aborted){//如果刚主动取消手动请求，则不进行统计
                if(!failed){//成功时统计耗时，不足0.1秒记为0.1秒
                    // Integer division gives whole seconds. Example: 1500 ms gives 1, so 1.0s; 800
                    // ms gives 0, which becomes 0.1s. On failure timeSpan stays -1 and is reported
                    // as "-1.0s".
                    long ps =(end-begin)/1000;
                    DecimalFormat df1 = new DecimalFormat("#.#");
                    timeSpan = Float.parseFloat(df1.format(ps));
                    if(timeSpan==0f){
                        timeSpan=0.1f;
                    }
                }
                // The event is sent only when a statName has been set.
                if(!TextUtils.isEmpty(this.statName)){
                    Analytics.getInstance().trackEvent(statCategory,statName, timeSpan+"s");
                }
            }
		}
		return !failed;
    }
    
    /**
     * 上传文件
     * @param filepath 文件路径，支持不同的文件类型
     * @param filename 服务器上的文件名
     */
    public final void addFile(String filepath,String filename){
    	if(this.files==null){
    		this.files=new ArrayList<Object>();
    	}
    	// The path is kept as a String and turned into a File in uploadFiles.
    	this.files.add(filepath);
    	if(this.fileNames==null){
    		this.fileNames=new ArrayList<String>();
    	}
    	this.fileNames.add(filename);
    }
    
    public final boolean doGet(){
    	return this.execute(RequestMethod.GET);
    }
    
    public final boolean doPost(){
    	return this.execute(RequestMethod.POST);
    }
    
    public final boolean doDelete(){
    	return this.execute(RequestMethod.DELETE);
    }

    /**
     * 通过<code>addParam</code>之后，POST参数将以JSON格式上传
     */
    public final void setJsonBody(){
    	// Affects only a POST without files and without a preset entity.
    	this.jsonBody=1;
    }


    /**
     * Acts only on a request created by execute that is not already aborted; setting aborted makes
     * execute skip its analytics.
     */
    public final void abort(){
        if(request!=null){
            if (!request.isAborted()) {
                Log.verbose(this.getClass(),"http abort");
                request.abort();
                aborted = true;
            }
        }
    }
    public final void cancel() { abort(); }

    public final int getSpeed() {
        return speed;
    }

    public final boolean isFailed() {
        return this.failed;
    }
    public final boolean isError() { return isFailed(); }

    /**
     * -1 if nothing has run, and 0 if execute got no response status.
     */
    public final int getStatusCode2() {
        return this.statusCode;
    }

    public final String getResponseString(){
        if(responseText!=null){
            return responseText;
        }else{
            try {
                // The body is decoded as UTF-8 when the server declares no charset. If there
                // is no response, for example when execute failed before sending, the exception is
                // caught and the text becomes "".
                this.responseText = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Log.info(this.getClass(), this.responseText);
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure the text becomes "", so later calls return "" without reading
                // again.
                responseText="";
            }
            return this.responseText;
        }
    }

    /** The name LiveRequests uses for getResponseString. */
    public final String getResponse() { return getResponseString(); }
    public final String getResponseText() { return getResponseString(); }

    /**
     * Throws JSONException when the text is empty or is not a JSON object.
     */
    public final JSONObject getJsonResponse()
        throws JSONException
    {
        String ret = getResponseString();
        return new JSONObject(ret);
    }
}
