/*
 * Shows bicycles as query-result rows in one fixed layout, with photo, model and colour,
 * installation place and time, and plate number. Recycled rows reuse a ViewHolder kept in the
 * view's tag. Each text field is blanked when its value is null or the text "null", and when it is
 * empty (for time, when it has fewer than 15 characters), so those values never appear in a row.
 */
package com.syvaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.activity.R;
import com.syvaro.app.MyApplication;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.utils.Utils;

import java.io.File;
import java.util.List;

public class InformationQueryAdapter extends BaseAdapter
{
    private Context context;

    private LayoutInflater inflater;

    private List<BicycleEntity> list;

    public InformationQueryAdapter(Context context, List<BicycleEntity> list)
    {
        this.context = context;
        // The inflater comes from the context, so callers pass only the context and the list.
        inflater = LayoutInflater.from(context);
        this.list = list;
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
        // The holder is made and tagged only for a freshly inflated row; a recycled row gets it
        // back from the tag, skipping the lookups.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.information_query_itm, null);
            viewHolder.infomation_query_itm_img = (ImageView)view.findViewById(R.id.infomation_query_itm_img);
            viewHolder.infomation_query_itm_brand = (TextView)view.findViewById(R.id.infomation_query_itm_brand);
            viewHolder.infomation_query_itm_place = (TextView)view.findViewById(R.id.infomation_query_itm_place);
            viewHolder.infomation_query_itm_timer = (TextView)view.findViewById(R.id.infomation_query_itm_timer);
            viewHolder.infomation_query_itm_carnum = (TextView)view.findViewById(R.id.infomation_query_itm_carnum);
            // The plate view is made visible only when IsShowPlateNO is nonzero; otherwise it
            // keeps the layout's visibility.
            if(Utils.IsShowPlateNO != 0){
                viewHolder.infomation_query_itm_carnum.setVisibility(View.VISIBLE);
            }
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }
        BicycleEntity entity = list.get(position);
        // The photo is shown only if a cached file exists for this bicycle's ID.
        File file = new File(Utils.getLocalCachePhoto("", entity.get_ID(), context));
        if (file.exists())
        {
            MyApplication.getInstance().imageLoader.displayImage(Utils.getLocalCachePhoto("file:///",entity.get_ID(),context), viewHolder.infomation_query_itm_img, MyApplication.getInstance().options);
        }
        else
        {
            // No photo: an empty address clears the row's image and cancels a load still
            // pending for the bicycle the row showed before.
            MyApplication.getInstance().imageLoader.displayImage(null, viewHolder.infomation_query_itm_img, MyApplication.getInstance().options);
        }
        
        // Model and colour are each blanked on their own, so a null model with colour "Red" shows
        // "·Red".
        String Model = entity.get_Model() == null || entity.get_Model().equals("null") || entity.get_Model().equals("") ? "" : entity.get_Model(); 
        String Color = entity.get_Color() == null || entity.get_Color().equals("null") || entity.get_Color().equals("") ? "" : entity.get_Color(); 
        viewHolder.infomation_query_itm_brand.setText(Model + "·" + Color);
        viewHolder.infomation_query_itm_place.setText("安装地点：" + (entity.get_RegisterPoliceName() == null || entity.get_RegisterPoliceName().equals("null") || entity.get_RegisterPoliceName().equals("")?"":entity.get_RegisterPoliceName()));
        // Fewer than 15 characters gives an empty time; otherwise the first 10 characters are
        // shown, so a 19-character timestamp is cut to its first 10.
        viewHolder.infomation_query_itm_timer.setText("安装时间：" + (entity.get_InstallTime() == null || entity.get_InstallTime().equals("null") || entity.get_InstallTime().length() < 15?"":entity.get_InstallTime().substring(0, 10)));
        viewHolder.infomation_query_itm_carnum.setText("车牌号：" + (entity.get_Number() == null || entity.get_Number().equals("null") || entity.get_Number().equals("")?"":entity.get_Number()));
        return view;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is inflated.
     */
    class ViewHolder
    {
        ImageView infomation_query_itm_img;

        TextView infomation_query_itm_carnum;

        TextView infomation_query_itm_brand;

        TextView infomation_query_itm_place;

        TextView infomation_query_itm_timer;
    }

}
