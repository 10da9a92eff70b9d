/*
 * Shows a list of lock and alarm records as rows, each with the record time and a text label above
 * an icon picked by the record's operation type. getView reuses row views through a ViewHolder
 * kept in the view tag. It trims the timestamp and maps the integer type through conversionText
 * and conversionImage. Both mappings use the case values 1 to 8, and any other value falls back to
 * the same label and icon as type 5.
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
import com.syvaro.entity.OperationRecordsEntity;

import java.util.List;

public class OperationRecordsAdapter  extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;
	/**
	 * Kept as the caller's list object, not a copy, so edits the caller makes show once the
	 * adapter is notified.
	 */
	private List<OperationRecordsEntity> mList;
	private Context mContext;
	
	public OperationRecordsAdapter(Context context, List<OperationRecordsEntity> list) {
		this.mContext = context;
		this.mList = list;
		this.mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() { return mList.size(); }

	@Override
	public Object getItem(int position) { return mList.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view. A recycled view carries its
		// holder in its tag, which skips the findViewById lookups.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.operation_records_item, null);
			viewHolder.operationInfoText = (TextView)convertView.findViewById(R.id.operationInfoText);
			viewHolder.operationImage = (ImageView)convertView.findViewById(R.id.operationImage);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		OperationRecordsEntity entity = mList.get(position);
		viewHolder.operationInfoText.setText("");
		//--- 去掉时间中的 "T" 和毫秒部分
		String newOperationTime = entity.getOperationTime().replace("T", " ");
		String[] arr = newOperationTime.split("\\.");
		String operationTimeText = arr[0];
		viewHolder.operationInfoText.setText(operationTimeText + "\n" + conversionText(entity.getOperationType()));
		
		// The icon comes from the same type value as the label, so a row's text and image always
		// agree.
		viewHolder.operationImage.setImageResource(conversionImage(entity.getOperationType()));
		
		return convertView;
	}

	/* 转换相应的文字描述 */
	private String conversionText(int operationType) {
		// The default gives the same text as case 5, so an unknown type reads like that record.
		String text = "";
		switch (operationType) {
			case 1: text = "手动锁加锁"; break;
			case 2: text = "手动锁解锁"; break;
			case 3: text = "自动锁加锁"; break;
			case 4: text = "自动锁解锁"; break;
			case 5: text = "异常出行"; break;
			case 6: text = "报警"; break;
			case 7: text = "您的报警已受理，公安民警正在核实中！"; break;
			case 8: text = "您的案情已核实，公安民警正在帮您寻找被盗车，请到附近的派出所立案，并保存好回执单"; break;
			default: text = "异常出行"; break;
		}
		return text;
	}
	
	/* 转换相应的图片 */
	private int conversionImage(int operationType) {
		// Types 6, 7 and 8 differ in text but share one icon. Unmatched types get the type 5 icon.
		int image = 0;
		switch (operationType) {
		case 1: image = R.drawable.shoudongjiasuo; break;
		case 2: image = R.drawable.shoudongjiesuo; break;
		case 3: image = R.drawable.zidongjiasuo; break;
		case 4: image = R.drawable.zidongjiesuo; break;
		case 5: image = R.drawable.yichangchuxing; break;
		case 6: image = R.drawable.baojing; break;
		case 7: image = R.drawable.baojing; break;
		case 8: image = R.drawable.baojing; break;
		default: image = R.drawable.yichangchuxing; break;
		}
		return image;
	}

	class ViewHolder {   
        TextView operationInfoText; 
        ImageView operationImage;
	}	
}
