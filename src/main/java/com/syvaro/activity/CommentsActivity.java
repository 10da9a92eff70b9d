/*
 * Runs a per-bicycle appraisal screen that either collects a new questionnaire or shows one
 * already submitted, chosen by the "Evaluated" intent extra. In the collecting path, upload
 * fetches the yes/no questions and autoAddView builds one row per question, keeping answerslist
 * aligned with the question order. The submit handler then drops unanswered entries, serializes
 * the rest with the star rating and text, and oncomments posts them. In the viewing path,
 * haveEvaluationHttp fetches the saved appraisal and haveEvaluationAddView shows it disabled.
 * Network callbacks report through the message codes handled by handler, and a "-3" submit reply
 * starts a bicycle data sync before the screen closes.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.Answers;
import com.syvaro.entity.CommentsEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.GsonToJsonEntity;
import com.syvaro.entity.GsonToJson_commentsEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CommentsActivity extends BaseActivity {
	protected static final String TAG = "CommentsActivity";
	private ImageView back_title_comments_img;
	private EditText edtTxt_comments_text;
	private TextView tv_comments_addr;
	private RatingBar ratBar;
	private Button btn_comments_commit;
	private HttpUtils httpUtils;

	private MyProgressDialog progressDialog; // 进度条对话框
	private MyProgressDialog syncDialog; // 进度条对话框

	private List<CommentsEntity> list;
	private List<Answers> answerslist;
	/**
	 * 发送到服务端的答案实体
	 */
	private Answers answers;
	/**
	 * Starting value given to every Answers built in autoAddView; the submit handler removes any
	 * entry still holding -1, so only questions the user touched are sent.
	 */
	private int answer = -1;// -1表示未作答
	/**
	 * Codes come in pairs per request: 1/2 for the question fetch, 3/4 for the submission and 5/6
	 * for the saved-appraisal fetch, with 7 to 9 driving the sync flow.
	 */
	protected static final int REQUEST_SUCCESS = 1;
	protected static final int REQUEST_FAILURE = 2;
	protected static final int COMMENT_SUCCESS = 3;
	protected static final int COMMENT_FAILURE = 4;
	protected static final int EVALUATE_REQUEST_SUCCESS = 5;
	protected static final int EVALUATE_REQUEST_FAILURE = 6;
	// 单车需要同步
	protected static final int BICYCLE_NEED_SYNCHRO = 7;

	/**
	 * Loop counter of autoAddView; it equals list.size() once the loop ends, which is why each
	 * radio listener reads its question index from the group's tag instead.
	 */
	private int i;
	/**
	 * Set by each radio listener to the button that was just checked.
	 */
	private RadioButton rdoBtn;
	/**
	 * 一次性答完提交到服务器的json实体
	 */
	private GsonToJsonEntity entity;
	/**
	 * 把提交的json实体类转为String，方便走http协议
	 */
	private String entityStr;
	private MyApplication application;
	/**
	 * 单车的ID
	 */
	private String bicycleID;
	/**
	 * 是否评价
	 */
	private int Evaluated;
	private BicycleDao bicycleDao;
	private GsonToJson_commentsEntity gsonToJson_Entity;
	/**
	 * 安装地点
	 */
	private String installPlace;
	protected static final int SYNC_DATA_START = 8;
	protected static final int SYNC_DATA_END = 9;
	/**
	 * 星级评价的星级数
	 */
	private int starLevel;
	/**
	 * Created on the main thread with the no-argument constructor, so handleMessage runs on that
	 * thread even when the message comes from the sync worker thread in loadSyncDataload.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// The question list has been assigned in onSuccess before this message is sent, so
			// autoAddView can read it here.
			case REQUEST_SUCCESS:
				progressDialog.dismiss();
				autoAddView();// 自动填充Linearlayout,内部包含ImageView和TextView以及RadioGroup
				break;
			// Both fetch failures and a failed submission close the screen after the toast, so the
			// user must reopen it to retry.
			case REQUEST_FAILURE:
				progressDialog.dismiss();
				Utils.promptToast(CommentsActivity.this, "加载失败。请检查网络");
				finish();
				break;
			case COMMENT_SUCCESS:
				System.out.println("__________________________"
						+ msg.obj.toString() + msg.obj
						+ "++++++++++++++++++++++++");
				progressDialog.dismiss();
				Utils.promptToast(CommentsActivity.this, "提交成功");
				finish(); // 成功就关掉当前界面
				break;
			case COMMENT_FAILURE:
				System.out.println("__________________________"
						+ msg.obj.toString() + msg.obj
						+ "===========================");
				progressDialog.dismiss();
				Utils.promptToast(CommentsActivity.this, "提交失败。请检查网络");
				finish();
				break;
			case EVALUATE_REQUEST_SUCCESS:
				progressDialog.dismiss();
				haveEvaluationAddView();// 自动填充Linearlayout,内部包含ImageView和TextView以及RadioGroup
				break;
			case EVALUATE_REQUEST_FAILURE:
				progressDialog.dismiss();
				Utils.promptToast(CommentsActivity.this, "加载失败。请检查网络");
				finish();
				break;
			// 单车需要同步
			case BICYCLE_NEED_SYNCHRO:
				// The submit dialog is closed first; the sync flow shows its own syncDialog
				// through SYNC_DATA_START.
				progressDialog.dismiss();
				loadSyncDataload();
				break;
			case SYNC_DATA_START:
				syncDialog.show();
				break;
			// Every exit path of the sync flow except the "-10" logout posts this code, so the
			// screen closes once syncing ends.
			case SYNC_DATA_END:
				syncDialog.dismiss();
				finish();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_logo_activity);
		ExitApplication.getInstance().addActivity(CommentsActivity.this);
		httpUtils = new HttpUtils();

		application = (MyApplication) getApplication();
		progressDialog = new MyProgressDialog(CommentsActivity.this, "",
				"正在加载中...");
		syncDialog = new MyProgressDialog(CommentsActivity.this, "", "正在同步数据");

		edtTxt_comments_text = (EditText) this
				.findViewById(R.id.edtTxt_comments_text);
		// 安装地址
		tv_comments_addr = (TextView) this.findViewById(R.id.tv_comments_addr);
		btn_comments_commit = (Button) this
				.findViewById(R.id.btn_comments_commit);

		// 星评
		ratBar = (RatingBar) findViewById(R.id.ratBar);

		// 数据库对象
		bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		Intent intent = this.getIntent();
		bicycleID = intent.getStringExtra("bicycleID");
		// A missing extra reads as 0, which falls through to the finish below.
		Evaluated = intent.getIntExtra("Evaluated", 0);
		installPlace = intent.getStringExtra("installPlace");
		tv_comments_addr.setText(installPlace);
		/**
		 * 1为需要调查表上传，2为从服务器拉取调查表结果回来
		 */
		if (1 == Evaluated) {
			upload();
		} else if (2 == Evaluated) {
			haveEvaluationHttp();
		} else {
			this.finish();
		}

	}

	/**
	 * Called only at the end of autoAddView, after answerslist has been filled, so the submit
	 * handler can index into it.
	 */
	private void listener() {
		// 评论提交
		btn_comments_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Gson gson = new Gson(); // 创建一个Gson对象

				// 无论如何都要评价，没有则为空，不能为null
				String commentContent = edtTxt_comments_text.getText()
						.toString();
				// 星级评论
				starLevel = (int) ratBar.getRating();
				// 如果有星级评价，才上传到服务端
				if (starLevel != 0) {
					RequestParams params = new RequestParams();
					params.setHeader("UserID", MyApplication.getInstance()
							.getLoginInfo().getID());
					params.setHeader("AuthorizationCode", MyApplication
							.getInstance().getLoginInfo()
							.getAuthorizationCode());
					params.setHeader("Content-type", "application/json");

					// 去掉未作答的题目
					List<Answers> removelist = new ArrayList<Answers>();
					for (int i = 0; i < answerslist.size(); i++) {
						if (answerslist.get(i).getAnswer() == -1)
							removelist.add(answerslist.get(i));
					}
					answerslist.removeAll(removelist);

					// With nothing answered the constructor without an answer list is used; both
					// forms read the area code from the local database and need bicycleID to parse
					// as an int, otherwise parseInt throws.
					if (answerslist.size() == 0) {
						entity = new GsonToJsonEntity(MyApplication
								.getInstance().getLoginInfo().getID(), Integer
								.parseInt(bicycleID), new BicycleDao(
								DBOpenHelper.sqLiteDatabase)
								.selectBicyleAreaCode(bicycleID), starLevel,
								commentContent);
						entityStr = gson.toJson(entity);
					} else if (answerslist.size() > 0) {
						entity = new GsonToJsonEntity(MyApplication
								.getInstance().getLoginInfo().getID(), Integer
								.parseInt(bicycleID), new BicycleDao(
								DBOpenHelper.sqLiteDatabase)
								.selectBicyleAreaCode(bicycleID), answerslist,
								starLevel, commentContent);
						entityStr = gson.toJson(entity);// 转为String。方便params传输
						String ddName = entityStr;
						ddName = entityStr;
					}
					try {
						// The JSON goes as a UTF-8 request body, matching the Content-type header
						// set above; the user ID travels in the headers, not in the URL.
						params.setBodyEntity(new StringEntity(entityStr,
								"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					oncomments(params);
				} else {
					// No request is made without a star rating, and answerslist is left untouched.
					Utils.promptToast(CommentsActivity.this, "星级评价为空");
				}
			}

		});
		// The back arrow is wired here, so it only responds after the questions have loaded.
		back_title_comments_img = (ImageView) this
				.findViewById(R.id.back_title_comments_img);
		back_title_comments_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentsActivity.this.finish();

			}
		});

	}

	/**
	 * 没有调查表过来，需要调查评价表
	 */
	private void upload() {
		progressDialog.show();
        // The credentials go both into the query string and into the request headers below.
        String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/Appraise/GetQuestions?"+"userID="+ MyApplication.getInstance().getLoginInfo()
						.getID()+"&authorizationCode="+MyApplication.getInstance().getLoginInfo().getAuthorizationCode());

		RequestParams params = new RequestParams();
		params.setHeader("UserID", MyApplication.getInstance().getLoginInfo()
				.getID());
		params.setHeader("AuthorizationCode", MyApplication.getInstance()
				.getLoginInfo().getAuthorizationCode());
        // Set on the shared httpUtils instance, which oncomments later reuses for the submission.
        httpUtils.configTimeout(50000);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// Besides the handler's toast, this one shows the error code and message
						// directly.
						Message msg = new Message();
						msg.what = REQUEST_FAILURE;
						msg.obj = "状态：" + arg0.getExceptionCode() + " - "
								+ arg0.getMessage();
						Utils.promptToast(CommentsActivity.this,
								arg0.getExceptionCode() + " - "
										+ arg0.getMessage());
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String result = arg0.result;
						Message msg = new Message();
						msg.what = REQUEST_SUCCESS;
						msg.obj = "状态：" + arg0.statusCode;
						// An empty body, the text "null" or an unparsable reply all yield an empty
						// list, so REQUEST_SUCCESS still fires and the screen shows no questions
						// but a working submit button.
						try {
							if (result != null && !result.equals("")
									&& !result.equals("null")) {
								Gson gson = new Gson();
								list = gson.fromJson(result,
										new TypeToken<List<CommentsEntity>>() {
										}.getType());
							} else {
								list = new ArrayList<CommentsEntity>();
							}
						} catch (Exception e) {
							e.printStackTrace();
							list = new ArrayList<CommentsEntity>();
						}

						handler.sendMessage(msg);
					}
				});
	}

	private void oncomments(RequestParams params) {
		progressDialog.show();
		// Only the authorization code is in the URL; UserID and the body come from the params
		// built in the submit handler.
		String url = HttpClientUtil.combinatForUrl(Constants.IP,Constants.PORT,"/api/Appraise/AddAnswer?"+
				"authorizationCode="+MyApplication.getInstance().getLoginInfo().getAuthorizationCode()
     );
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Message msg = new Message();
						msg.what = COMMENT_FAILURE;
						msg.obj = "状态：" + arg0.getExceptionCode() + " - "
								+ arg0.getMessage();
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String result = arg0.result;
						// 服务端返回-3时需要同步单车
						if ("-3".equals(result)) {
							Message msg = new Message();
							msg.what = BICYCLE_NEED_SYNCHRO;
							handler.sendMessage(msg);
						} else {// 正常提交调查表并提交评论
							Message msg = new Message();
							msg.what = COMMENT_SUCCESS;
							try {
								// The local bicycle row is updated only for a non-empty reply
								// other than "null"; an empty reply still shows "提交成功" but leaves
								// the database unchanged.
								if (result != null && !result.equals("")
										&& !result.equals("null")) {
									// 上传评论后,更新单车字段的状态
									bicycleDao.updateBicycle(bicycleID);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							msg.obj = "状态：" + arg0.statusCode;
							handler.sendMessage(msg);
						}
					}
				});
	}

	/**
	 * 需要评价的
	 */
    public void autoAddView() {
		// 集合用来存答案
		answerslist = new ArrayList<Answers>();
		LinearLayout ll_askandanswer = (LinearLayout) findViewById(R.id.my_askandanswer);// 问题layout
		// 自动填充layout
		for (i = 0; i < list.size(); i++) {
			// The same params object is shared by the three views added with it below.
			LinearLayout.LayoutParams ll_hLayout_askandanswer = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_img = new TextView(this);
			TextView tv_text = new TextView(this);
			// The drawable's resource id is written as the image source, and imageGetter parses it
			// back with Integer.parseInt to load it; the bounds make the icon ten pixels smaller
			// than its minimum size in each direction.
			String imgStr = "<img src=\"" + R.drawable.ask_logo + "\"/>";
			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable draw = getResources().getDrawable(id);
					draw.setBounds(10, 10, draw.getMinimumWidth(),
							draw.getMinimumHeight());
					return draw;
				}
			};
			tv_text.setTextSize(15);
			// These are pixel offsets that move the question text right of the icon and up onto
			// its line.
			tv_text.setX(105);
			tv_text.setY(-35);
			tv_text.setLayoutParams(new ViewGroup.LayoutParams(580,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tv_img.append(Html.fromHtml(imgStr, imageGetter, null));
			tv_text.append(list.get(i).getQuestion());
			RadioGroup radoigGroup = new RadioGroup(this);
			radoigGroup.setOrientation(RadioGroup.HORIZONTAL);// 水平方向
			radoigGroup.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			radoigGroup.setGravity(Gravity.CENTER_HORIZONTAL);
			RadioButton rdoBtnA = new RadioButton(this);
			rdoBtnA.setText("是");
			rdoBtnA.setTextSize(15);
			rdoBtnA.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rdoBtnA.setX(-80);
			RadioButton rdoBtnB = new RadioButton(this);
			rdoBtnB.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rdoBtnB.setText("否");
			rdoBtnB.setTextSize(15);
			rdoBtnB.setX(50);
			// 单选按钮组放RadioButton
			radoigGroup.addView(rdoBtnA);
			radoigGroup.addView(rdoBtnB);
			ImageView imgView = new ImageView(this);
			imgView.setBackgroundResource(R.drawable.lineai_logo);
			ll_askandanswer.addView(tv_img, ll_hLayout_askandanswer);
			ll_askandanswer.addView(tv_text);
			ll_askandanswer.addView(radoigGroup, ll_hLayout_askandanswer);
			ll_askandanswer.addView(imgView, ll_hLayout_askandanswer);

			// The tag holds the question index that the listener maps back into answerslist.
			radoigGroup.setTag(i);
			radoigGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							int position = (Integer) group.getTag();
							int radioButtonId = group
									.getCheckedRadioButtonId();

							// 根据ID获取RadioButton的实例
							rdoBtn = (RadioButton) findViewById(radioButtonId);
							// The label decides the stored value: "是" stores 1 and "否" stores 0.
							if (rdoBtn.getText().equals("是")) {
								answerslist.get(position).setAnswer(1);
							} else if (rdoBtn.getText().equals("否")) {
								answerslist.get(position).setAnswer(0);
							}
						}
					});

			// 给answers赋值，加到List<Answers> list的集合里面
			answers = new Answers(list.get(i).getQuestionID(), list.get(i)
					.getQuestion(), answer);
			answerslist.add(answers);

		}
		// 问卷底下的星级评论与评论按钮
		listener();
	}

	/**
	 * 已经评价的，从服务端拉取评价结果
	 */
	private void haveEvaluationHttp() {
		progressDialog.show();
		// The bicycle's area code is read from the local database and trimmed before it goes into
		// the query.
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/Appraise/GetAppraise?bicycleID=" + bicycleID
						+ "&areaCode="
						+ new BicycleDao(DBOpenHelper.sqLiteDatabase)
								.selectBicyleAreaCode(bicycleID).trim()
						+ "&userID=" + MyApplication.getInstance().getLoginInfo().getID()
						+ "&authorizationCode="
						+ MyApplication.getInstance().getLoginInfo().getAuthorizationCode());

		RequestParams params = new RequestParams();
		params.setHeader("UserID", MyApplication.getInstance().getLoginInfo()
				.getID());
		params.setHeader("AuthorizationCode", MyApplication.getInstance()
				.getLoginInfo().getAuthorizationCode());

		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Message msg = new Message();
						msg.what = EVALUATE_REQUEST_FAILURE;
						msg.obj = "状态：" + arg0.getExceptionCode() + " - "
								+ arg0.getMessage();
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String result = arg0.result;
						Message msg = new Message();
						msg.what = EVALUATE_REQUEST_SUCCESS;
						msg.obj = "状态：" + arg0.statusCode;
						// 问卷来自服务端
						try {
							// The reply is parsed only for status 200 or 0. Without an appraisal
							// from it the failure message is sent instead.
							if (arg0.statusCode == 200 || arg0.statusCode == 0) {
								Gson gson = new Gson();
								gsonToJson_Entity = gson
										.fromJson(
												result,
												new TypeToken<GsonToJson_commentsEntity>() {
												}.getType());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A non-OK status or a parse failure leaves this field null, and the
						// message is switched to the failure code.
						if (gsonToJson_Entity == null) {
							msg.what = EVALUATE_REQUEST_FAILURE;
						}
						handler.sendMessage(msg);
					}
				});

	}

	/**
	 * Shows the saved appraisal read-only: the text and rating are disabled, the submit button is
	 * relabelled "返回" and only closes the screen, and the question rows are built like those in
	 * autoAddView.
	 */
	public void haveEvaluationAddView() {
		back_title_comments_img = (ImageView) this
				.findViewById(R.id.back_title_comments_img);// 返回键
		back_title_comments_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentsActivity.this.finish();

			}
		});
		btn_comments_commit.setText("返回");
		btn_comments_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentsActivity.this.finish();

			}
		});
		edtTxt_comments_text.setText(gsonToJson_Entity.getCommentContent());
		edtTxt_comments_text.setEnabled(false);
		// 星评
		float rating = gsonToJson_Entity.getStarLevel();
		ratBar.setRating(rating);
		ratBar.setEnabled(false);// 不可点
		LinearLayout ll_askandanswer = (LinearLayout) findViewById(R.id.my_askandanswer);// 问题layout
		for (int i = 0; i < gsonToJson_Entity.getAnswers().size(); i++) {
			LinearLayout.LayoutParams ll_hLayout_askandanswer = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView tv_img = new TextView(this);
			TextView tv_text = new TextView(this);
			tv_text.setX(105);
			tv_text.setY(-35);
			tv_text.setLayoutParams(new ViewGroup.LayoutParams(580,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			String imgStr = "<img src=\"" + R.drawable.ask_logo + "\"/>";
			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable draw = getResources().getDrawable(id);
					draw.setBounds(10, 10, draw.getMinimumWidth(),
							draw.getMinimumHeight());
					return draw;
				}
			};
			tv_text.setTextSize(15);
			tv_img.append(Html.fromHtml(imgStr, imageGetter, null));
			tv_text.append(gsonToJson_Entity.getAnswers().get(i).getQuestion());
			RadioGroup radoigGroup = new RadioGroup(this);
			radoigGroup.setOrientation(RadioGroup.HORIZONTAL);// 水平方向
			radoigGroup.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			radoigGroup.setGravity(Gravity.CENTER_HORIZONTAL);
			RadioButton rdoBtnA = new RadioButton(this);
			rdoBtnA.setText("是");
			rdoBtnA.setTextSize(15);
			rdoBtnA.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rdoBtnA.setX(-80);
			RadioButton rdoBtnB = new RadioButton(this);
			rdoBtnB.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rdoBtnB.setText("否");
			rdoBtnB.setTextSize(15);
			rdoBtnB.setX(50);
			// 单选按钮组放RadioButton
			radoigGroup.addView(rdoBtnA);
			radoigGroup.addView(rdoBtnB);
			ImageView imgView = new ImageView(this);
			imgView.setBackgroundResource(R.drawable.lineai_logo);
			ll_askandanswer.addView(tv_img, ll_hLayout_askandanswer);
			ll_askandanswer.addView(tv_text);
			ll_askandanswer.addView(radoigGroup, ll_hLayout_askandanswer);
			ll_askandanswer.addView(imgView, ll_hLayout_askandanswer);

			// This listener only logs the chosen label; nothing here is stored or sent.
			radoigGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// 获取变更后的选中项的ID
							int radioButtonId = group
									.getCheckedRadioButtonId();

							// 根据ID获取RadioButton的实例
							RadioButton rb = (RadioButton) findViewById(radioButtonId);

							Log.i(TAG, "当前分数=" + rb.getText());
						}
					});
			// 显示已提交的答案
			if (gsonToJson_Entity.getAnswers().get(i).getAnswer() == 1) {
				rdoBtnA.setChecked(true);
				rdoBtnB.setEnabled(false);
			} else if (gsonToJson_Entity.getAnswers().get(i).getAnswer() == 0) {
				rdoBtnA.setEnabled(false);
				rdoBtnB.setChecked(true);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Umeng page timing; each start here is paired with the end call in onPause.
		MobclickAgent.onPageStart(TAG); // 手动统计页面(每一页面)
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * 单车需要同步数据
	 */
	private void loadSyncDataload() {
		// Posted rather than shown directly so that syncDialog is opened through the handler like
		// the other dialog changes.
		handler.sendEmptyMessage(SYNC_DATA_START);
		application = MyApplication.getInstance();
		try {
			String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
					"/api/Bicycle/GetBicyclesByUserID?userID="
							+ application.getLoginInfo().getID()
							+ "&authorizationCode="
							+ application.getLoginInfo()
									.getAuthorizationCode());

			final String strUrl = url;

			// The Apache client blocks, so the request runs on its own thread and reports back
			// only through the handler.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpGet reqData = new HttpGet(strUrl);
					reqData.setHeader("UserID", application.getLoginInfo()
							.getID());
					reqData.setHeader("AuthorizationCode", application
							.getLoginInfo().getAuthorizationCode());
					// Fifteen-second connection timeout for this request only.
					reqData.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						HttpResponse httpResponse = client.execute(reqData);
						// Only 200 and 201 are read; any other status ends the sync without
						// changes.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
								|| httpResponse.getStatusLine()
										.getStatusCode() == HttpStatus.SC_CREATED) {
							try {
								String strResult = EntityUtils
										.toString(httpResponse.getEntity());
								// "-1" clears local data, "-10" logs the user out, and null or
								// "null" just ends the sync. A null result reaches the equals call
								// below, whose exception the inner catch turns into SYNC_DATA_END.
								if (strResult == null
										|| strResult.equals("null")
										|| strResult.equals("-10")
										|| strResult.equals("-1")) {
									if (strResult.equals("-1")) {
										// SYNC_DATA_END is queued before the deletion, so the
										// screen may start closing while local data is still being
										// removed on this thread.
										handler.sendEmptyMessage(SYNC_DATA_END);
										Utils.deleteLocalData(CommentsActivity.this);
									} else if (strResult.equals("-10")) {
										// No SYNC_DATA_END is sent on this path; closing is left
										// to the logout call.
										ExitApplication.getInstance().logout(
												CommentsActivity.this,
												application,
												getString(R.string.repeat_login));
									} else {
										handler.sendEmptyMessage(SYNC_DATA_END);
									}
									return;
								}

								DataSyncEntity dataSyncEntity = new Gson()
										.fromJson(strResult,
												new TypeToken<DataSyncEntity>() {
												}.getType());

								// An empty or missing bicycle list is treated like "-1": local
								// data is deleted and the screen closes.
								if (dataSyncEntity.getBicycleInfo() != null
										&& dataSyncEntity.getBicycleInfo()
												.size() > 0) {
									// 数据同步
									syncData(dataSyncEntity);
								} else {
									handler.sendEmptyMessage(SYNC_DATA_END);
									Utils.deleteLocalData(CommentsActivity.this);
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(SYNC_DATA_END);
							}
						} else {
							handler.sendEmptyMessage(SYNC_DATA_END);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(SYNC_DATA_END);
					} finally {
						// Runs on every outcome, including the early return above, so the client's
						// connections are always released.
						client.getConnectionManager().shutdown();
					}

				}
			});
			thread.start();

		} catch (Exception e1) {
			// Only covers building the URL and starting the thread; errors inside the thread are
			// handled there.
			handler.sendEmptyMessage(SYNC_DATA_END);
		}
	}

	/**
	 * 数据同步
	 */
	private void syncData(DataSyncEntity argDataSyncEntity) {
		// Both outcomes post SYNC_DATA_END; on success the polling service is also started and the
		// "com.synchronous" broadcast is sent. The image callback does nothing here.
		DataSync dataSync = new DataSync(argDataSyncEntity, this,
				new DataSync.Callback() {

					@Override
					public void dataSyncSuccessful(boolean argIsSuccessful) {
						if (argIsSuccessful) {
							handler.sendEmptyMessage(SYNC_DATA_END);
							Intent serviceIntent = new Intent(
									CommentsActivity.this, PollService.class);
							startService(serviceIntent);
							Intent intent = new Intent("com.synchronous");
							sendBroadcast(intent);

						} else {
							handler.sendEmptyMessage(SYNC_DATA_END);
						}
					}

					@Override
					public void iamgeSyncSuccessful(boolean argIsSuccessful) {

					}
				});
		dataSync.sync();
	}

}
