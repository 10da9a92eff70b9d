/*
 * Lists installed bicycles with an evaluation-status button, and opens CommentsActivity for a row
 * when its button is tapped. The adapter itself is the click listener for every button. Each bind
 * stores the row position in the button's tag, and onClick reads it back to pass the bicycle ID,
 * evaluated flag and install place as intent extras.
 */
package com.syvaro.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaro.activity.CommentsActivity;
import com.syvaro.activity.R;
import com.syvaro.app.MyApplication;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.utils.Utils;

import java.io.File;
import java.util.List;

public class InstallationEvaluationAdapter extends BaseAdapter implements View.OnClickListener
{
    private List<BicycleEntity> list;

    private LayoutInflater inflater;

    private Context context;

    public InstallationEvaluationAdapter(List<BicycleEntity> list, LayoutInflater inflater, Context context)
    {
        this.list = list;
        this.inflater = inflater;
        this.context = context;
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
        // The holder is made and tagged only when a row is inflated; a recycled row reuses it, so
        // only the bound values change.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.evaluation_item, null);
            viewHolder.evaluation_status = (Button)view.findViewById(R.id.evaluation_status);
            viewHolder.evaluation_img = (ImageView)view.findViewById(R.id.evaluation_img);
            viewHolder.evaluation_brand_color = (TextView)view.findViewById(R.id.evaluation_brand_color);
            viewHolder.evaluation_InstallationTime = (TextView)view.findViewById(R.id.evaluation_InstallationTime);
            viewHolder.evaluation_InstallationPlace = (TextView)view.findViewById(R.id.evaluation_InstallationPlace);

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }
        BicycleEntity entity = list.get(position);
        // The photo is loaded from the cache only when a file exists for this bicycle's ID.
        File file = new File(Utils.getLocalCachePhoto("", entity.get_ID(), context));
        if (file.exists())
        {
            MyApplication.getInstance().imageLoader.displayImage(Utils.getLocalCachePhoto("file:///",entity.get_ID(),context), viewHolder.evaluation_img, MyApplication.getInstance().options);
        }
        else
        {
            // No photo: an empty address clears the row's image and cancels a load still
            // pending for the bicycle the row showed before.
            MyApplication.getInstance().imageLoader.displayImage(null, viewHolder.evaluation_img, MyApplication.getInstance().options);
        }
        
        viewHolder.evaluation_brand_color.setText( entity.get_Model() + "·" + entity.get_Color());
        // Keeps the text before the first "T", so "abcTdef" shows "abc", and a value with no "T"
        // is shown whole; the install time must not be null.
        viewHolder.evaluation_InstallationTime.setText(entity.get_InstallTime().split("T")[0]);
        viewHolder.evaluation_InstallationPlace.setText(entity.get_RegisterPoliceName());
        // An evaluated value of 1 gets the to_be_evaluated drawable; any other value gets
        // has_evaluated.
        if (entity.get_Evaluated() == 1)
        {
            viewHolder.evaluation_status.setBackgroundResource(R.drawable.to_be_evaluated);
        }
        else
        {
            viewHolder.evaluation_status.setBackgroundResource(R.drawable.has_evaluated);
        }
        // The tag is reset on every bind, so a recycled button points at the row now shown; the
        // listener is this adapter.
        viewHolder.evaluation_status.setTag(position);
        viewHolder.evaluation_status.setOnClickListener(this);
        return view;
    }

    class ViewHolder
    {
        Button evaluation_status;

        ImageView evaluation_img;

        TextView evaluation_brand_color;

        TextView evaluation_InstallationTime;

        TextView evaluation_InstallationPlace;
    }

    @Override
    public void onClick(View v)
    {
        // The position comes from the button's tag, set during the latest bind of that row.
        int position = (Integer)v.getTag();
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("bicycleID", list.get(position).get_ID());
        // The evaluated flag is passed as the same numeric value that getView compares with 1, so
        // CommentsActivity sees the same state as the button.
        intent.putExtra("Evaluated", list.get(position).get_Evaluated());
        intent.putExtra("installPlace",list.get(position).get_RegisterPoliceName());
        context.startActivity(intent);
    }

}
