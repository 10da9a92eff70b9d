/*
 * Lists bicycles in a row layout chosen by the type passed at construction, and in type 2 lets the
 * user make a bicycle the default. Tapping a row's default label checks the local database, then
 * runs setDefaultBicycle, which sends the request on a worker thread. Its onPostExecute then does
 * one of three things: updates the database and reloads the list, logs out, or falls back to
 * loadSyncDataload. That reload fetches the user's bicycles with an HTTP GET on a new thread, then
 * either clears local data or hands the bicycles to DataSync through syncData. Worker code reaches
 * the list, dialogs and toasts through handler messages.
 */
package com.syvaro.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.activity.R;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BicycleSelectAdapter extends BaseAdapter
{
    /**
     * Backing rows for the list; it is replaced as a whole, never edited in place, by REFRESH_DATA
     * and after a successful default change.
     */
    private List<BicycleEntity> list;

    private LayoutInflater inflater;

    /**
     * Picks the row layout: 3 and 4 use the item1 layout, any other value the plain one, and 2
     * also shows and wires the set-default label.
     */
    private int type;

    private Context context;

    /**
     * Supplies the login ID and authorization code for every request; loadSyncDataload reassigns
     * it from MyApplication.getInstance().
     */
    private MyApplication application;

    /**
     * Built once and reused; shown and dismissed through SUBMIT_START and SUBMIT_END around the
     * set-default request.
     */
    private MyProgressDialog progressDialog;

    /**
     * Built once; covers the full reload in loadSyncDataload and stays open until the reload or
     * its DataSync callback ends.
     */
    private MyProgressDialog syncDialog;

    /**
     * Message codes for handler; SUBMIT_START and SUBMIT_END bracket the submit dialog.
     */
    public static final int SUBMIT_START = 1;

    public static final int SUBMIT_END = 2;

    public static final int REFRESH_DATA = 3;
    
    /**
     * Lets the worker thread of setDefaultBicycle show the network toast on the handler's thread.
     */
    public static final int NOT_NETWORK = 4;

    public BicycleSelectAdapter(List<BicycleEntity> list, LayoutInflater inflater, int type, Context context)
    {
        this.list = list;
        this.inflater = inflater;
        this.type = type;
        this.context = context;
        // The cast requires the application context to be a MyApplication.
        application = (MyApplication)this.context.getApplicationContext();
        progressDialog = new MyProgressDialog(context, "", "正在提交...");
        syncDialog = new MyProgressDialog(context, "", "正在同步数据");
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder = null;

        // A fresh view gets a new holder stored in its tag, and a recycled view reuses that
        // holder. This only works because type is fixed for the adapter's life, so every recycled
        // view has the layout this type needs.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            switch (type)
            {
                case 3:
                case 4:
                    view = inflater.inflate(R.layout.bicycle_select_listview_item1, null);
                    viewHolder.bicycle_select_img = (ImageView)view.findViewById(R.id.bicycle_select_img1);
                    viewHolder.bicycle_select_brand = (TextView)view.findViewById(R.id.bicycle_select_brand1);
                    viewHolder.bicycle_select_time = (TextView)view.findViewById(R.id.bicycle_select_InstallationTime1);
                    viewHolder.bicycle_select_place = (TextView)view.findViewById(R.id.bicycle_select_InstallationPlace1);
                    viewHolder.bicycle_select_carnum = (TextView)view.findViewById(R.id.bicycle_select_carnum1);
                    // The plate view is made visible only when IsShowPlateNO is nonzero; otherwise
                    // it keeps the visibility from the layout.
                    if(Utils.IsShowPlateNO != 0){
                        viewHolder.bicycle_select_carnum.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    view = inflater.inflate(R.layout.bicycle_select_listview_item, null);
                    viewHolder.bicycle_select_img = (ImageView)view.findViewById(R.id.bicycle_select_img);
                    viewHolder.bicycle_select_brand = (TextView)view.findViewById(R.id.bicycle_select_brand);
                    viewHolder.bicycle_select_time = (TextView)view.findViewById(R.id.bicycle_select_InstallationTime);
                    viewHolder.bicycle_select_place = (TextView)view.findViewById(R.id.bicycle_select_InstallationPlace);
                    viewHolder.bicycle_select_carnum = (TextView)view.findViewById(R.id.bicycle_select_carnum);
                    if(Utils.IsShowPlateNO != 0){
                        viewHolder.bicycle_select_carnum.setVisibility(View.VISIBLE);
                    }
                    // Only type 2 looks up the default label, so bicycle_select_dafault stays null
                    // for other types, and later code touches it only under type == 2.
                    if (type == 2)
                    {
                        // 设置默认车辆
                        viewHolder.bicycle_select_dafault = (TextView)view.findViewById(R.id.bicycle_select_setDefaultBicycle);
                        viewHolder.bicycle_select_dafault.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }
        final BicycleEntity entity = list.get(position);
        LogUtils.e("arg0:---" + position);
        if (type == 2)
        {
            // The position goes into the label's tag and onClick reads it back, so a recycled row
            // acts on the bicycle now bound to it, not the one it showed first.
            viewHolder.bicycle_select_dafault.setTag(position);
            viewHolder.bicycle_select_dafault.setOnClickListener(new MyOnClickListener(position));
        }
        // The photo is loaded only when a cached file exists for this ID; otherwise an empty
        // address clears the row's image and cancels a load still pending for its last bicycle.
        File file = new File(Utils.getLocalCachePhoto("", entity.get_ID(), context));
        if (file.exists())
        {
            MyApplication.getInstance().imageLoader.displayImage(Utils.getLocalCachePhoto("file:///",entity.get_ID(),context), viewHolder.bicycle_select_img, MyApplication.getInstance().options);
        }
        else
        {
            MyApplication.getInstance().imageLoader.displayImage(null, viewHolder.bicycle_select_img, MyApplication.getInstance().options);
        }
        viewHolder.bicycle_select_brand.setText(entity.get_Model() + "·" + entity.get_Color());
        String time = entity.get_InstallTime();
        // Null, the text "null" or fewer than 15 characters leave just the label. Otherwise the
        // first 10 characters are kept, so a 19-character timestamp is cut to its first 10.
        if (time == null || time.equals("null") || time.length() < 15)
        {
            viewHolder.bicycle_select_time.setText("安装时间：");
        }
        else
        {
            viewHolder.bicycle_select_time.setText("安装时间：" + time.substring(0, 10));
        }
        viewHolder.bicycle_select_place.setText("安装地点：" + entity.get_RegisterPoliceName());
        // A null, "null" or empty number shows the plate label with nothing after it.
        viewHolder.bicycle_select_carnum.setText("车牌号："+ ((entity.get_Number() == null || entity.get_Number().equals("null")||entity.get_Number().equals(""))?"":entity.get_Number()));
        switch (type)
        {
            case 2:
                // Only the text "1" shows "Default" in the highlight colour; anything else, null
                // included, shows "Set as default" in grey.
                String IsDefault = entity.get_IsDefaultBicycle();
                // 1 默认 0 非默认
                if (IsDefault != null && "1".equals(IsDefault))
                {
                    viewHolder.bicycle_select_dafault.setText("默认");
                    viewHolder.bicycle_select_dafault.setTextColor(Color.parseColor("#FB7F0e"));
                }
                else
                {
                    viewHolder.bicycle_select_dafault.setText("设为默认");
                    viewHolder.bicycle_select_dafault.setTextColor(Color.parseColor("#c7c7c7"));
                }
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the adapter; worker code posts here to change dialogs, the list and toasts.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case SUBMIT_START:
                    progressDialog.show();
                    break;
                case SUBMIT_END:
                    progressDialog.dismiss();
                    break;
                case REFRESH_DATA:
                    // The new list comes with the message, so it replaces the shown one on this
                    // thread, together with the notification.
                    list = (List<BicycleEntity>)msg.obj;
                    notifyDataSetChanged();
                    break;
                case NOT_NETWORK:
                    Toast.makeText(context, context.getString(R.string.rules_content_check_network), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caches a row's child views in the view's tag so findViewById runs only when a row is
     * inflated; the default label is filled only for type 2.
     */
    class ViewHolder
    {
        ImageView bicycle_select_img;

        TextView bicycle_select_brand;

        TextView bicycle_select_time;

        TextView bicycle_select_place;

        TextView bicycle_select_carnum;

        TextView bicycle_select_dafault;
    }

    class MyOnClickListener implements View.OnClickListener
    {
        private int position;

        public MyOnClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                // Only the set-default label is handled, and its row comes from the view's tag,
                // not from the constructor argument.
                case R.id.bicycle_select_setDefaultBicycle:
                    BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
                    // 如果当前为默认则提示，否则请求设置默认
                    boolean isDefault = bicycleDao.isDefaultByID(list.get((Integer)view.getTag()).get_ID());
                    if (!isDefault)
                    {
                        // The dialog opens before the task starts; onPostExecute sends SUBMIT_END
                        // after handling the result, including the null result when there is no
                        // network.
                        handler.sendEmptyMessage(SUBMIT_START);
                        // Parameters are passed in the order doInBackground reads them: bicycle ID
                        // first, then the trimmed area code.
                        new setDefaultBicycle().execute(list.get((Integer)view.getTag()).get_ID(), list.get((Integer)view.getTag()).get_AreaCode().trim());
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.bicycle_select_is_default), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends a PUT on a worker thread to make one bicycle the default, then acts on the numeric
     * reply on the main thread.
     */
    private class setDefaultBicycle extends AsyncTask<String, String, String>
    {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; it is
         * set only when the network check passes, and onPostExecute reads it only for a nonempty
         * result.
         */
        private String BicycleID;

        @Override
        protected String doInBackground(String... params)
        {
            String json = null;
            
            // 判断网络是否可用
            if (Utils.checkNetwork(context))
            {
                BicycleID = params[0];
                String AreaCode = params[1];
                // Area code, user ID, authorization code and bicycle ID all travel as query
                // parameters; the PUT body is empty.
                String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/Bicycle/PutBicycleByID?areaCode=" + AreaCode.trim() + "&userID=" + application.getLoginInfo().getID() + "&authorizationCode="
                        + application.getLoginInfo().getAuthorizationCode() + "&bicycleID=" + BicycleID);
                json = HttpClientUtil.httpPut(url,"");
            }
            else
            {
                // With no network the result stays null, so onPostExecute skips to SUBMIT_END.
                handler.sendEmptyMessage(NOT_NETWORK);
            }
            return json;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A positive number means success, -10 logs out with the repeat-login message, -3
            // triggers a full reload, and any other number shows the failure toast. A reply of
            // "2", for example, takes the success branch.
            if (result != null && !"null".equals(result) && !"".equals(result))
            {
                if (Integer.parseInt(result) > 0)
                {
                    BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
                    // The local default flag is written first, so re-reading the list afterwards
                    // makes every row's label follow the new default.
                    bicycleDao.updateBicycleDefault(BicycleID);
                    Toast.makeText(context, context.getString(R.string.bicycle_select_set_default_success), Toast.LENGTH_LONG).show();
                    // 刷数据
                    list = bicycleDao.selectBicyle();
                    notifyDataSetChanged();
                }
                else if (Integer.parseInt(result) == -10)
                {
                    ExitApplication.getInstance().logout(context, application, context.getString(R.string.repeat_login));
                }
                else if (Integer.parseInt(result) == -3)
                {
                    // On -3 the whole bicycle list is fetched again from the server instead of
                    // showing a failure.
                    loadSyncDataload();
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.bicycle_select_set_default_failure), Toast.LENGTH_LONG).show();
                }
            }
            handler.sendEmptyMessage(SUBMIT_END);
        }

    }
    
    
    /**
     * Reloads the user's bicycles from the server. An empty list or "-1" deletes local data and
     * shows an empty list, bicycle data goes to syncData, "-10" logs out, and other replies or
     * errors only close the dialog.
     */
    private void loadSyncDataload()
    {
        // Shown on the calling thread, here the main thread through onPostExecute, before the
        // worker thread starts.
        syncDialog.show();
        application = MyApplication.getInstance();
        try
        {
            // The URL is built before the thread starts and captured by the Runnable.
            String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/Bicycle/GetBicyclesByUserID?userID=" + application.getLoginInfo().getID() + "&authorizationCode=" + application.getLoginInfo().getAuthorizationCode());
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    HttpGet httpRequest;
                    httpRequest = new HttpGet(url);
                    // The user ID and authorization code are sent as headers as well as in the
                    // query string.
                    httpRequest.setHeader("UserID", application.getLoginInfo().getID());
                    httpRequest.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
                    HttpParams httpParams = httpRequest.getParams();
                    // 15 * 1000 ms gives a 15-second limit for opening the connection.
                    httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000);
                    try
                    {

                        HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                        // Only status 200 or 201 is read; any other status just closes the dialog.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)
                        {
                            String strResult = EntityUtils.toString(httpResponse.getEntity());
                            DataSyncEntity dataSyncEntity;
                            try
                            {
                                // The replies "null", "-10" and "-1" are singled out before
                                // parsing; anything else is parsed as a DataSyncEntity.
                                if (!(strResult == null || strResult.equals("null") || strResult.equals("-10") || strResult.equals("-1")))
                                {
                                    Gson gson = new Gson();
                                    dataSyncEntity = gson.fromJson(strResult, new TypeToken<DataSyncEntity>()
                                    {
                                    }.getType());
                                    // 有车辆数据则同步，否则清空本地数据
                                    if (dataSyncEntity.getBicycleInfo() == null || dataSyncEntity.getBicycleInfo().size() <= 0)
                                    {
                                        syncDialog.dismiss();
                                        // 清空本地数据并刷新列表
                                        Utils.deleteLocalData(context);
                                        // The list is emptied and the view refreshed through
                                        // REFRESH_DATA on the handler's thread.
                                        handler.obtainMessage(REFRESH_DATA, new ArrayList<BicycleEntity>()).sendToTarget();
                                    }
                                    else
                                    {
                                        // The dialog stays open here; the DataSync callback closes
                                        // it.
                                        syncData(dataSyncEntity);
                                    }
                                }
                                else if (strResult.equals("-1"))
                                {
                                    syncDialog.dismiss();
                                    // 清空本地数据并刷新列表
                                    Utils.deleteLocalData(context);
                                    handler.obtainMessage(REFRESH_DATA, new ArrayList<BicycleEntity>()).sendToTarget();
                                }
                                else if (strResult.equals("-10"))
                                {
                                    ExitApplication.getInstance().logout(context, application, context.getString(R.string.repeat_login));
                                }
                                else
                                {
                                    syncDialog.dismiss();
                                }
                            }
                            catch (Exception e)
                            {
                                syncDialog.dismiss();
                            }

                        }
                        else
                        {
                            syncDialog.dismiss();
                        }
                    }
                    catch (Exception e)
                    {
                        syncDialog.dismiss();
                    }
                }
            }).start();
        }
        catch (Exception e)
        {
            syncDialog.dismiss();
        }
    }
    
    /**
     * Only the data callback acts. On success it starts PollService, broadcasts "com.synchronous"
     * and posts the list reloaded from the database with REFRESH_DATA. The dialog is closed either
     * way.
     */
    private void syncData(DataSyncEntity dataSyncEntity){
        // The image callback is left empty; the outcome depends on the data callback alone.
        DataSync dataSync = new DataSync(dataSyncEntity, context, new DataSync.Callback()
        {
            @Override
            public void iamgeSyncSuccessful(boolean flag)
            {
                
            }

            @Override
            public void dataSyncSuccessful(boolean flag)
            {
                if (flag)
                {
                    syncDialog.dismiss();
                    // The service is started and the broadcast sent before the list is reloaded.
                    Intent i = new Intent(context, PollService.class);
                    context.startService(i);
                    context.sendBroadcast(new Intent("com.synchronous"));
                    // 刷数据
                    BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
                    // Posting through REFRESH_DATA replaces the list and notifies on the handler's
                    // thread, whatever thread calls this callback.
                    handler.obtainMessage(REFRESH_DATA, bicycleDao.selectBicyle()).sendToTarget();
                }
                else
                {
                    syncDialog.dismiss();
                }
            }
        });
        // Starts the sync; its outcome arrives through the callback above.
        dataSync.sync();
    }
}
