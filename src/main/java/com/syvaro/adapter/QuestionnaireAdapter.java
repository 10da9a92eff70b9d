/*
 * Renders each QuestionnaireEntity as a numbered question with its answer options shown as
 * button-like radio buttons in a FlowLayout. Every getView call clears the flow layout and builds
 * fresh buttons from entity.getAnswer(), checking the one whose id equals the entity's stored
 * answer id. A click writes the option id onto the entity, then hands the row view to the
 * registered OnQuestionnaireCallBack. The chosen answer therefore lives in the entities, not in
 * the buttons, which lets recycled rows redraw the right state.
 */
package com.syvaro.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvaro.activity.R;
import com.syvaro.custom.FlowLayout;
import com.syvaro.entity.QuestionnaireEntity;
import com.syvaro.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * @ClassName: QuestionnaireAdapter
 * @Description: 问答题列表适配器
 */
public class QuestionnaireAdapter extends BaseAdapter
{
	private Context context;
	private List<QuestionnaireEntity> list;
	
	public OnQuestionnaireCallBack getCallback()
	{
		return callback;
	}

	public void setCallback( OnQuestionnaireCallBack callback )
	{
		this.callback = callback;
	}

	/**
	 * May be null. Clicks then neither record an answer nor notify anyone.
	 */
	private OnQuestionnaireCallBack callback;
	
	public QuestionnaireAdapter(Context context, List<QuestionnaireEntity> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem( int position )
	{
		return list.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from( context ).inflate( R.layout.item_questionnaire, null );

			viewHolder.tvQuestionn = (TextView) convertView.findViewById( R.id.tvQuestionn );
			viewHolder.flContent = (FlowLayout) convertView.findViewById( R.id.flContent );

			convertView.setTag( viewHolder );
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final QuestionnaireEntity entity = list.get( position );
		// Numbering is 1-based. Position 0 shows "1. " followed by the problem text.
		viewHolder.tvQuestionn.setText( ( position + 1 ) + ". " + entity.getProblem() );
		
		// A recycled row still holds the buttons of its previous item, so they are removed before
		// this item's options are added.
		viewHolder.flContent.removeAllViews();
		// Captured as final so the click listener can pass this row to the callback.
		final View view = convertView;
		for (final QuestionnaireEntity.Questionn questionn : entity.getAnswer() )
		{
			RadioButton radioButton = new RadioButton( context );
			// Each button is 30dp high and at least 80dp wide, with dp converted to pixels by
			// Utils.dip2px. The margins are in raw pixels: 10 right and 5 bottom.
			RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dip2px( context, 30 ) );
			radioParams.setMargins( 0, 0, 10, 5 );
			radioButton.setMinWidth( Utils.dip2px( context, 80 ) );
			radioButton.setLayoutParams( radioParams );
			
			radioButton.setBackgroundResource(R.drawable.radio_yes_selector);
			// A transparent button drawable hides the radio circle, so only the selector
			// background marks the checked state.
			radioButton.setButtonDrawable( android.R.color.transparent );
			radioButton.setGravity( Gravity.CENTER );
			radioButton.setText( questionn.getText() );
			radioButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
			radioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The answer id is written only when a callback is registered.
					if (null != callback)
					{
						// Stored on the entity, so the next getView for this row checks this
						// option and unchecks the others.
						entity.setAnswerID( questionn.getId() );
						callback.onGetView( view );
					}
				}
			} );
			try
			{
				// A text colour state list is parsed from XML for each button and the parser is
				// closed after use. If parsing fails, the button keeps its default text colour.
				XmlResourceParser xrp = context.getResources().getXml( R.drawable.radio_yes_txt_selector );
				ColorStateList cl = ColorStateList.createFromXml( context.getResources(), xrp );
				xrp.close();
				radioButton.setTextColor( cl );
			}
			catch ( XmlPullParserException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			
			// An empty or null answer id leaves every option unchecked. Otherwise only the option
			// with an equal id is checked.
			if (!TextUtils.isEmpty( entity.getAnswerID() ) && questionn.getId().equals( entity.getAnswerID() ))
			{
				radioButton.setChecked( true );
			}
			else
			{
				radioButton.setChecked( false );
			}

			viewHolder.flContent.addView( radioButton );
		}

		return convertView;
	}

	/**
	 * Receives the row view after one of its options is clicked.
	 */
	public interface OnQuestionnaireCallBack
	{
		public void onGetView( View view ) ;
	}
	
	class ViewHolder
	{
		TextView tvQuestionn;
		FlowLayout flContent;
	}
}
